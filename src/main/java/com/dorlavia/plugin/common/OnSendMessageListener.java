/*
 * Plugin.sendMessage hands every result to the one registered implementation.
 */
package com.dorlavia.plugin.common;

/**
 * Receives the result of a plugin call: the command it reports as, "success" or "fail", and the
 * payload.
 */
public interface OnSendMessageListener {
    void onSendMessage(String command, String eventName, String jsonData);
}
