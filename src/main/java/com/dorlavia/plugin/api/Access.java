/*
 * Reports an access event to the server with one signed POST. It attaches any stored invite code,
 * plus the invite user request code only when an invite code is present. The hash covers appID,
 * serviceKey, uniquUserID and the timestamp. On success it clears both stored codes, then passes
 * the reply's value field on under ACCESS_EVENT.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;

public class Access {
	/**
	 * 접속이벤트 처리
	 * 
	 * @param listener 
	 */
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked", "unused" })
	public static void event(final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				// Timeout and error always go to Plugin.sendMessage, even when a listener was
				// given.
				Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
			}
			
			@Override
			public void onHttpSuccess(String json) {				
				// Clearing only here means the invite codes go out until one access event
				// succeeds; a timeout or error keeps them for the next call.
				Plugin.setInviteCode(null);
				Plugin.setInviteUserRequestCode(null);
				
				if (listener == null) {
					Plugin.sendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", json).toString());
				} else {
					listener.onSendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", json).toString());
				}				
			}
			
			@Override
			public void onHttpError(String json) {
				Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", json)));
			}
		});
		
		String ts = Utils.currentTimeStamp();
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();
		String inviteCode = Plugin.getInviteCode();
		String inviteUserRequestCode = Plugin.getInviteUserRequestCode();
		
		HashMap<String, String> params = new HashMap();
		
		if (inviteCode != null) {
			params.put("invite_code", inviteCode);
			
			if (inviteUserRequestCode != null) {
				params.put("invite_user_request_code", inviteUserRequestCode);
			}
		}
		
		params.put("ts", ts);				
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				ts				
		), secretKey));
		
		loader.requestPost("https://api.dorlavia.com/v4/access/event", params);
	}
}
