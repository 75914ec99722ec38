/*
 * Validates in-app purchase receipts from two Android stores, each with one signed POST whose
 * outcome is reported under IAP. Both methods apply the same reply rule: the value object's hash
 * must equal one computed locally over appID, serviceKey, uniquUserID and the returned product_id,
 * or the result is fail with 11. A timeout reports fail with 10 and an error reports the server
 * message, and both always use Plugin.sendMessage. Success and hash mismatch go to the listener
 * when one is given. The methods differ only in their request fields and in what the request hash
 * covers.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;

public class InAppPurchase {
	
	/**
	 * 구글 스토어를 통한 인앱영수증 유효성검사
	 */
	public static void android(final String productID, final String purchase, final String signature, final String currency, final double price, final boolean isTest, final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				// 10 marks a timeout; the 11 below marks a reply hash mismatch.
				Plugin.sendMessage("IAP", "fail", String.valueOf(10));
			}
			
			@Override
			public void onHttpSuccess(String json) {
				String secretKey = Plugin.getSecretKey();
				String serviceKey = Plugin.getServiceKey();
				String uniquUserID = Plugin.getUniquUserID();
				String appID = Plugin.getAppID();				
		
				String _json = String.valueOf(Utils.jsonValue("value", json));		
				// The reply hash omits ts and every request field but product_id, so it ties the
				// reply only to the user and the product.
				String hash = Utils.Base64SHA256(String.format("%s%s%s%s", 
						appID,
						serviceKey,
						uniquUserID,
						Utils.jsonValue("product_id", _json).toString()
				), secretKey);
				
				String _hash = Utils.jsonValue("hash", _json).toString();
				if (_hash.equals(hash)) {
					if (listener == null) {
						Plugin.sendMessage("IAP", "success", _json);					
					} else {
						listener.onSendMessage("IAP", "success", _json);
					}
				} else {			
					if (listener == null) {
						Plugin.sendMessage("IAP", "fail", String.valueOf(11));					
					} else {
						listener.onSendMessage("IAP", "fail", String.valueOf(11));
					}
				}
			}
			
			@Override
			public void onHttpError(String json) {
				Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", json)));
			}
		});
		
		String ts = Utils.currentTimeStamp();
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();		

		HashMap<String, String> params = new HashMap();
		params.put("product_id", productID);
		params.put("purchase", purchase);
		params.put("signature", signature);
		params.put("currency", currency);
		// price is sent as Java double text, e.g. 1.5 gives "1.5" and 1000 gives "1000.0"; neither
		// price nor currency is hashed.
		params.put("price", String.valueOf(price));
		params.put("ts", ts);
		params.put("callback_mode", (isTest) ? "TEST" : "LIVE");
		// Request hash covers appID, serviceKey, uniquUserID, productID and ts; purchase and
		// signature are sent but not hashed.
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				productID,
				ts				
		), secretKey));
		
		loader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);
	}
	
	/**
	 * 원스토어를 통한 인앱영수증 유효성검사
	 * 
	 * @param String productID		상품아이디
	 * @param String purchaseID		원스토어 puchase_id 값
	 * @param String receipt		원스토어 purchase_signature 값
	 * @param String currency		통화코드
	 * @param double price			결제금액
	 * @param boolean sandbox		테스트모드(true) 실전모드
	 * @param boolean isTest		테스트모드(true) 실전모드
	 * @param OnSendMessageListener listener
	 */   
	public static void androidOneStoreKR(final String productID, final String purchaseID, final String receipt, final String currency, final double price, final boolean sandbox, final boolean isTest, final OnSendMessageListener listener) {
		final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("IAP", "fail", String.valueOf(10));
			}
			
			@Override
			public void onHttpSuccess(String json) {
				String secretKey = Plugin.getSecretKey();
				String serviceKey = Plugin.getServiceKey();
				String uniquUserID = Plugin.getUniquUserID();
				String appID = Plugin.getAppID();				
		
				String _json = String.valueOf(Utils.jsonValue("value", json));		
				String hash = Utils.Base64SHA256(String.format("%s%s%s%s", 
						appID,
						serviceKey,
						uniquUserID,
						Utils.jsonValue("product_id", _json).toString()
				), secretKey);
				String _hash = Utils.jsonValue("hash", _json).toString();
				if (_hash.equals(hash)) {
					if (listener == null) {
						Plugin.sendMessage("IAP", "success", _json);
					} else {
						listener.onSendMessage("IAP", "success", _json);
					}					
				} else {					
					if (listener == null) {
						Plugin.sendMessage("IAP", "fail", String.valueOf(11));
					} else {
						listener.onSendMessage("IAP", "fail", String.valueOf(11));
					}					
				}
			}
			
			@Override
			public void onHttpError(String json) {
				Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", json)));
			}
		});
		
		String ts = Utils.currentTimeStamp();
		String secretKey = Plugin.getSecretKey();
		String serviceKey = Plugin.getServiceKey();
		String uniquUserID = Plugin.getUniquUserID();
		String appID = Plugin.getAppID();		

		HashMap<String, String> params = new HashMap();
		params.put("product_id", productID);
		params.put("purchase_id", purchaseID);
		params.put("receipt", receipt);
		params.put("currency", currency);
		params.put("price", String.valueOf(price));
		params.put("ts", ts);
		// sandbox false sends PRODUCTION and true sends SANDBOX; the same word is also part of the
		// hash below, so the two expressions must stay in step.
		params.put("sandbox", (!sandbox) ? "PRODUCTION" : "SANDBOX");
		// isTest picks TEST or LIVE independently of sandbox, so all four combinations can be
		// sent.
		params.put("callback_mode", (isTest) ? "TEST" : "LIVE");
		
		// Seven parts: appID, serviceKey, uniquUserID, productID, purchaseID, the sandbox word and
		// ts; receipt, currency, price and callback_mode are not hashed.
		params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s", 
				appID,
				serviceKey,
				uniquUserID,
				productID,
				purchaseID,
				(!sandbox) ? "PRODUCTION" : "SANDBOX",
				ts				
		), secretKey));
		
		loader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
	}
}
