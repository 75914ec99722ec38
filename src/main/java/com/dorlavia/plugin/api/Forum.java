/*
 * Fetches forum threads with one signed POST and reports the reply's value field under
 * FORUM_THREAD. Unlike Access and Coupon, every outcome (timeout, success, error) goes to the
 * listener when one is given and to Plugin.sendMessage otherwise.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;

public class Forum {
	/**
	 * 포럼 주제 가져오기
	 * 
	 * @param section	주제 별명
	 * @param limit		리스트 수
	 * @param listener
	 */
	public static void thread(final String section, final int limit, final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
				} else {
					listener.onSendMessage("FORUM_THREAD", "fail", "timeout");
				}				
			}
			
			@Override
			public void onHttpSuccess(String json) {
				if (listener == null) {
					Plugin.sendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", json).toString());
				} else {
					listener.onSendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", json).toString());
				}				
			}
			
			@Override
			public void onHttpError(String json) {
				if (listener == null) {
					// String.valueOf yields the text "null" if the message lookup returns null.
					Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", json)));
				} else {
					listener.onSendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", json)));
				}				
			}
		});
		
		String ts = Utils.currentTimeStamp();
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();
		String language = Plugin.getLanguage();		
		HashMap<String, String> params = new HashMap();
		
		// language and section are sent only when non-null, and neither is in the hash, which
		// covers just appID, serviceKey, uniquUserID and ts.
		if (language != null) {
			params.put("language", language);
		}
		
		if (section != null) {
			params.put("section", section);
		}
		
		// limit is sent as decimal text with no range check, e.g. 20 becomes "20".
		params.put("limit", String.valueOf(limit));
		params.put("ts", ts);		
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				ts				
		), secretKey));
		
		loader.requestPost("https://api.dorlavia.com/v3/forum/thread", params);
	}	
}
