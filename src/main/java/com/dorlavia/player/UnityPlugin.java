/*
 * Bridges Plugin messages to Unity: the singleton registers itself as Plugin's send-message
 * listener and forwards only Apple ID and popup-window commands to fixed Unity callback methods.
 */
package com.dorlavia.player;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("all")
public class UnityPlugin implements OnSendMessageListener {
	static UnityPlugin _instance;
		
	/**
	 * Creates the instance on first call, and the constructor's registration means that first call
	 * is what connects Plugin to Unity.
	 */
	public static UnityPlugin instance() {
		if (_instance == null) {
			_instance = new UnityPlugin();
		}

		return _instance;
	}
	
	public UnityPlugin() {
		Plugin.setOnSendMessage(this);
	}
	
	@Override
	public void onSendMessage(String command, String eventName, String jsonData) {
		String callback = null;

		// Matching uses contains, so any command holding either substring qualifies; all others
		// are dropped.
		if (command.contains("APPLE_ID")) {
			callback = "OnSendMessageAppleID";
		} else if (command.contains("POPUPWINDOW_CALLBACK")) {
			callback = "OnPopupWindowCallbackCode";
		}
		
		if (callback == null) { 
			return;
		}
				
		// Unity delivers this only if the scene has a GameObject named exactly "DorlaVia".
		UnityPlayer.UnitySendMessage("DorlaVia", callback, jsonData);
	}
	
	public void openAppleID(String appKey) {
		Plugin.openAppleID(appKey);
	}
}
