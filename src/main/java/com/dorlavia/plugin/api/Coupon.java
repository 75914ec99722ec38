/*
 * Redeems a coupon code with one signed POST and checks the reply before reporting it under
 * COUPON. The request hash covers appID, serviceKey, uniquUserID, code and ts. The reply's value
 * object must carry a hash equal to one computed locally over appID, serviceKey, uniquUserID and
 * the returned code, or the result is reported as fail with 11.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;

public class Coupon {
	/**
	 * 쿠폰사용
	 * 
	 * @param code	쿠폰코드
	 * @param isTest	테스트(true) 실전(false)
	 * @param listener
	 */
	public static void use(final String code, final boolean isTest, final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				// Timeout and error bypass the listener and always go to Plugin.sendMessage.
				Plugin.sendMessage("COUPON", "fail", "timeout");
			}
			
			@Override
			public void onHttpSuccess(String json) {									
				String secretKey = Plugin.getSecretKey();
				String serviceKey = Plugin.getServiceKey();
				String uniquUserID = Plugin.getUniquUserID();
				String appID = Plugin.getAppID();
				
				String _json = String.valueOf(Utils.jsonValue("value", json));
				// The check hash has no timestamp, so it ties the reply only to this user and the
				// returned code.
				String hash = Utils.Base64SHA256(String.format("%s%s%s%s", 
						appID,
						serviceKey,
						uniquUserID,
						Utils.jsonValue("code", _json).toString()
				), secretKey);
				String _hash = Utils.jsonValue("hash", _json).toString();
				
				if (_hash.equals(hash)) {
					if (listener == null) {
						Plugin.sendMessage("COUPON", "success", _json);
					} else {
						listener.onSendMessage("COUPON", "success", _json);
					}
				} else {				
					if (listener == null) {
						// 11 marks a reply whose hash did not match.
						Plugin.sendMessage("COUPON", "fail", String.valueOf(11));					
					} else {
						listener.onSendMessage("COUPON", "fail", String.valueOf(11));
					}
				}
			}
			
			@Override
			public void onHttpError(String json) {
				Plugin.sendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", json)));
			}
		});
		
		String ts = Utils.currentTimeStamp();
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();
		
		HashMap<String, String> params = new HashMap();		
		params.put("code", code);
		params.put("ts", ts);
		// isTest true sends TEST and false sends LIVE; the flag is not part of the hash.
		params.put("callback_mode", (isTest) ? "TEST" : "LIVE");
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				code,
				ts				
		), secretKey));	
				
		loader.requestPost("https://api.dorlavia.com/v3/coupon/use", params); 
	}
}
