/*
 * Receives one push payload as a plain Object, leaving its type to each implementation.
 */
package com.torderia.utils.push;

/**
 * 处理推送事件
 *
 */
public interface PushHandler {
	
	public abstract void handlePushMessage(Object obj);
	
}
