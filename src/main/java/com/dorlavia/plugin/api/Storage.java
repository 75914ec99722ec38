/*
 * Loads and saves a keyed value for the current user through a remote storage service. Each call
 * builds a one-shot ApiLoader whose callbacks report STORAGE_LOAD or STORAGE_SAVE to the caller's
 * listener, or to Plugin.sendMessage when the listener is null. Both requests are signed with
 * Plugin's app ID, service key and unique user ID, plus the key and a single timestamp. A timeout
 * is reported as fail with the text "10". A load also checks a hash inside the returned value and
 * reports fail with "11" when it does not match.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {
    /**
     * The value stored under skey comes back only through the callbacks, and a success is
     * forwarded only after the integrity check in onHttpSuccess passes.
     */
    public static void load(String skey, OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // Unlike the ranking calls, a timeout here sends the code 10 as text rather
                    // than the word "timeout".
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("value", result));

                // The hash is read from inside the value object, not from the top-level response,
                // and the whole value, hash field included, is what gets forwarded on success.
                String nIntegrityKey = Utils.jsonValue("hash", nSendMessage).toString();

                // The expected hash uses only app ID, service key and unique user ID, without skey
                // or ts, so every load for the same app and user expects the same hash.
                String nHashCheck = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());

                // On a mismatch the value is withheld and the receiver gets fail with 11 instead.
                if (nIntegrityKey.equals(nHashCheck)) {
                    if (listener == null) {
                        Plugin.sendMessage("STORAGE_LOAD", "success", nSendMessage);
                    } else {
                        listener.onSendMessage("STORAGE_LOAD", "success", nSendMessage);
                    }
                } else {
                    if (listener == null) {
                        Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                    }
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("skey", skey);
        params.put("ts", ts);
        // Unlike the response check above, the request hash does include skey and ts.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), skey, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/load", params);
    }

    /**
     * isPrivate is unboxed by the ternary below, so a null value throws NullPointerException
     * before any request is posted. The success callback ignores the body and reports "0".
     */
    public static void save(String skey, String svalue, Boolean isPrivate, OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("skey", skey);
        params.put("svalue", svalue);
        // true maps to "on" and false to "off".
        params.put("private", isPrivate ? "on" : "off");
        params.put("ts", ts);
        // svalue and the private flag are posted unsigned; only skey and ts join the app and user
        // values in the hash.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), skey, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/save", params);
    }
}
