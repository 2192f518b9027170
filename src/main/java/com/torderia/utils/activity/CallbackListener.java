/*
 * Single no-argument callback that callers implement to run an action when notified.
 */
package com.torderia.utils.activity;

/**
 * 回调接口
 *
 */
public interface CallbackListener {

	void handle();
	
}
