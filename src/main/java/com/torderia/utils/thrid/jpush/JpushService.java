/*
 * Empty subclass of the JPush common service, adding no behavior of its own.
 */
package com.torderia.utils.thrid.jpush;

import cn.jpush.android.service.JCommonService;

public class JpushService extends JCommonService {

}
