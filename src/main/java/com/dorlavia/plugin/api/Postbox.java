/*
 * Wraps the server's postbox calls as static methods. Each method builds an ApiLoader with an
 * inline listener, fills a form map with call-specific fields, a timestamp and a signature, then
 * posts it. Every outcome becomes a triple of tag, "success" or "fail", and a payload string. That
 * triple goes to the caller's OnSendMessageListener, or to Plugin.sendMessage when the caller
 * passed null. The methods share no fields, only Plugin's global getters for app, service, user
 * and key values; the two item-use calls also check a hash in the response before they report
 * success.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state, so calls are independent: each one creates its own ApiLoader and callbacks, and
 * concurrent calls do not share request data.
 */
public class Postbox
{
    /**
     * Sends only the timestamp and signature. On success it reports "0" and ignores the response
     * body; on an HTTP error it forwards the response's "message" field; on timeout it reports
     * "10".
     */
    static public void clear(final OnSendMessageListener listener)
    {
        // Each callback chooses exactly one receiver, the listener when it is non-null, otherwise
        // Plugin.sendMessage, so an outcome is never delivered twice.
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    // Wrapping the lookup in String.valueOf turns a null result into the text
                    // "null" rather than passing a null payload on.
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }

            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
            }
        });

        // The timestamp is read once and used both as the ts field and inside the signed string,
        // so both carry the same value; reading the clock twice could give two different values.
        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", timestamp);
        // The fields are joined with no separators, so their order must match what the server
        // recomputes. For example, app ID "A1", service key "S2", user "U3" and ts "100" give
        // "A1S2U3100", which Utils.Base64SHA256 digests with the secret key as its second
        // argument.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/clear", params);
    }

    /**
     * Uses the same signing as clear, but on success it returns the response's "value" field
     * instead of a fixed code.
     */
    static public void item(final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                // The "value" field is passed on as its string form, and this method does not
                // parse or inspect it.
                String data = Utils.jsonValue("value", response).toString();
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX", "success", data);
                } else {
                    listener.onSendMessage("POSTBOX", "success", data);
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // On timeout this call reports the literal "timeout", while the other calls
                    // report "10", so a receiver that handles timeouts has to check the payload
                    // per tag.
                    Plugin.sendMessage("POSTBOX", "fail", "timeout");
                } else {
                    listener.onSendMessage("POSTBOX", "fail", "timeout");
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/item", params);
    }

    /**
     * Sends an item to the user given by friendUuid. The signature covers the friend, the item
     * code and the timestamp, but not the count, message or expiry, which travel unsigned in the
     * form.
     */
    static public void itemFriendSend(String friendUuid,
                                      String itemCode,
                                      int itemCount,
                                      String itemMessage,
                                      int itemExpireDay, final OnSendMessageListener listener)
    {
        // The callbacks report only "0" on success, so the caller learns nothing from the response
        // body beyond the fact that it succeeded.
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }

            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("friend_uuid", friendUuid);
        params.put("item_code", itemCode);
        // Numbers are sent as decimal text without a range check. For example, itemCount 5 becomes
        // "5", and a negative value is sent unchanged.
        params.put("item_count", String.valueOf(itemCount));
        // A null message leaves the item_message key out of the form altogether rather than
        // sending it empty.
        if( itemMessage != null )
            params.put("item_message", itemMessage);
        // The expiry in days goes out as text exactly like the count, for example 30 becomes "30",
        // and zero is not treated specially here.
        params.put("item_expire_day", String.valueOf(itemExpireDay));
        params.put("ts", timestamp);
        // The signed string is app ID + service key + user ID + friendUuid + itemCode + ts;
        // through %s, a null friendUuid or itemCode is formatted as the text "null".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), friendUuid, itemCode,  timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send_friend", params);
    }

    /**
     * Works like itemFriendSend without a recipient field, and its signature drops the friend ID,
     * leaving five joined values.
     */
    static public void itemSend(String itemCode, int itemCount, String itemMessage, int itemExpireDay, final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }

            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();


        Map<String, String> params = new HashMap<String, String>();
        params.put("item_code", itemCode);
        params.put("item_count", String.valueOf(itemCount));
        if( itemMessage != null )
            params.put("item_message", itemMessage);
        params.put("item_expire_day", String.valueOf(itemExpireDay));
        params.put("ts", timestamp);
        // This has one fewer %s than the friend variant, so adding a signed field means changing
        // the format string and its argument list together.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), itemCode,  timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send", params);
    }

    /**
     * Consumes one postbox entry identified by uid. The request is signed over uid and the
     * timestamp, and the response has to pass a hash check before it counts as success.
     */
    static public void itemUse(String uid, final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                // data is the response's "value" object in text form, and the lookups that follow
                // read hash, uid and item_code out of that string.
                String data = String.valueOf(Utils.jsonValue("value", response));

                String hash = Utils.jsonValue("hash", data).toString();
                // The expected hash is rebuilt from app ID + service key + user ID + the uid and
                // item_code taken from the response, with no timestamp. For example, uid "77" and
                // item_code "gem" give the appID, service key and user ID followed by "77gem". The
                // uid comes from the response, not from the request argument.
                String verifyHash = Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("uid", data).toString(), Utils.jsonValue("item_code", data).toString()), Plugin.getSecretKey());

                // Only a matching hash passes the full data through as success; a mismatch reports
                // "11" and discards the data.
                if (hash.equals(verifyHash) == true) {
                    if (listener == null) {
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "success", data);
                    } else {
                        listener.onSendMessage("POSTBOX_ITEM_USE", "success", data);
                    }
                } else {
                    if (listener == null) {
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_use", params);
    }

    /**
     * Sends all the uids in one string field, whose format this method does not interpret. The
     * request signature covers only the three identifiers and the timestamp, not the uids.
     */
    static public void multiItemUse(String uids, final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                // Same as in itemUse: the "value" object's text is both the payload on success and
                // the source of the returned hash.
                String data = String.valueOf(Utils.jsonValue("value", response));

                String hash = Utils.jsonValue("hash", data).toString();
                // The expected value joins only app ID, service key and user ID, so it is the same
                // for every response to this user and does not depend on which items were used.
                String verifyHash = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());

                // A mismatch reports "11" and discards the data, just as in itemUse.
                if (hash.equals(verifyHash) == true) {
                    if (listener == null) {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "success", data);
                    } else {
                        listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "success", data);
                    }
                } else {
                    if (listener == null) {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uids", uids);
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/multi_item_use", params);
    }

    /**
     * Cancels the subscription named by productUid. The signature covers productUid and the
     * timestamp. Success reports "0", a timeout "10", and an HTTP error the server's message;
     * receivers match the tag exactly as written here.
     */
    static public void subscriptionCancel(String productUid, final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }

            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<String, String>();
        params.put("product_uid", productUid);
        params.put("ts", timestamp);
        // The signature has the same shape as in subscriptionRegister, so for the same product and
        // timestamp both produce the same hash value.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_cancel", params);
    }

    /**
     * Registers productUid with a numeric offset. The offset goes out as a decimal string, for
     * example 3600L becomes "3600", but is left out of the signature, which covers only productUid
     * and the timestamp.
     */
    static public void subscriptionRegister(String productUid, long offset, final OnSendMessageListener listener)
    {
        ApiLoader postLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }

            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
            }
        });

        String timestamp = Utils.currentTimeStamp();


        Map<String, String> params = new HashMap<String, String>();
        params.put("product_uid", productUid);
        // The offset is the only long sent by this class; String.valueOf keeps its full range, and
        // a negative value appears with a leading minus sign.
        params.put("offset", String.valueOf(offset));
        params.put("ts", timestamp);
        // The string is built from productUid and the timestamp only, so changing the offset does
        // not change the hash.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, timestamp ), Plugin.getSecretKey()));

        postLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_register", params);
    }
}
