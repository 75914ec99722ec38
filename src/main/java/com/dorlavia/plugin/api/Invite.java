/*
 * Requests an invite URL for the invite code ic with one signed POST and reports the reply's value
 * field under INVITE_URL. Every outcome goes to the listener when one is given and to
 * Plugin.sendMessage otherwise.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;

public class Invite {
	/**
	 * 초대 URL 생성
	 * 
	 * @param ic
	 * @param listener
	 */
	public static void url(final String ic, final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("INVITE_URL", "fail", "timeout");
				} else {
					listener.onSendMessage("INVITE_URL", "fail", "timeout");
				}				
			}
			
			@Override
			public void onHttpSuccess(String json) {
				if (listener == null) {
					Plugin.sendMessage("INVITE_URL", "success", Utils.jsonValue("value", json).toString());
				} else {
					listener.onSendMessage("INVITE_URL", "success", Utils.jsonValue("value", json).toString());
				}				
			}
			
			@Override
			public void onHttpError(String json) {
				if (listener == null) {
					Plugin.sendMessage("INVITE_URL", "fail", String.valueOf(Utils.jsonValue("message", json)));
				} else {
					listener.onSendMessage("INVITE_URL", "fail", String.valueOf(Utils.jsonValue("message", json)));
				}				
			}
		});
		
		String ts = Utils.currentTimeStamp();
		// secretKey is used only as the key passed to Utils.Base64SHA256 and is never a request
		// field.
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();
		HashMap<String, String> params = new HashMap();		
		// ic is sent as given, even when null, since HashMap accepts null values. It is not in the
		// hash, which covers only appID, serviceKey, uniquUserID and ts.
		params.put("ic", ic);
		params.put("ts", ts);
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				ts				
		), secretKey));		
		
		loader.requestPost("https://api.dorlavia.com/v4/invite/url", params);
	}
}
