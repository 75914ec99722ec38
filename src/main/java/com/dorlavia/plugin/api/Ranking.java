/*
 * Sends ranking requests for one user id to a remote service. The requests cover seasonal and
 * all-time lists, seasonal and all-time personal rank, score recording and season records. Each
 * public method pairs an anonymous ApiLoader.Listener with a signed form post. The listener turns
 * a timeout, an error body or a success body into a message of event tag, "success" or "fail", and
 * a payload. That message goes to the caller's listener when one is given and otherwise to
 * Plugin.sendMessage, never to both. Signing reads the app ID, service key, unique user ID and
 * secret key from Plugin, so these must be set before any call.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method here builds a one-shot ApiLoader, signs a params map and posts it. Results never
 * come back as a return value; they arrive through callbacks tagged with a fixed event name.
 */
public class Ranking {
    // 시즌 구분 랭킹 리스트
    public static void list(String uid, int season, int limit, OnSendMessageListener listener) {
        // The callback object is built first, but nothing goes over the network until requestPost
        // at the end of the method. The RANKING_LIST tag is shared with the all-time overload, so
        // a receiver cannot tell the two lists apart by tag alone.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // A null listener sends the result through Plugin.sendMessage instead; every
                // callback in this class repeats the same null test.
                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                // Only the message field of the error body is forwarded. If the lookup returns
                // null, String.valueOf turns it into the text "null" rather than throwing.
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                // On success the payload is the value field of the response, turned into a string
                // with toString before it is handed on.
                String nSendMessage = Utils.jsonValue("value", result).toString();

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "success", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", nSendMessage);
                }
            }
        });

        // The same ts value goes into both the params and the signed string. Taking a second
        // timestamp could make the two differ.
        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("season", String.valueOf(season));
        params.put("limit", String.valueOf(limit));
        params.put("ts", ts);
        // The signed text is app ID, service key, unique user ID, uid and ts joined with no
        // separators, keyed with the secret key. Season and limit are posted but not covered by
        // the hash. For the same uid and ts, this hash is identical to the one the all-time
        // overload builds.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));

        // Both list overloads post to the same endpoint, so the server can tell a seasonal request
        // only by the presence of the season parameter.
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", params);
    }

    // 전체 랭킹 리스트
    public static void list(String uid, int limit, OnSendMessageListener listener) {
        // Works like the seasonal overload except that no season parameter is posted; the request
        // carries only uid, limit, ts and hash.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                String nSendMessage = Utils.jsonValue("value", result).toString();

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "success", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", nSendMessage);
                }
            }
        });

        // One timestamp is read and used for both the ts parameter and the hash, as in the
        // seasonal overload.
        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("limit", String.valueOf(limit));
        params.put("ts", ts);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", params);
    }

    // 시즌 구분 개인 랭킹 조회
    public static void personal(String uid, int season, OnSendMessageListener listener) {
        // Reports under RANKING_PERSONAL, a tag shared with the all-time personal overload. It
        // takes no limit and posts to its own endpoint.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                String nSendMessage = Utils.jsonValue("value", result).toString();

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", nSendMessage);
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("season", String.valueOf(season));
        params.put("ts", ts);
        // The hash formula is the same five-part one used by the list methods, so season travels
        // unsigned beside it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", params);
    }

    // 전체 개인 랭킹 조회
    public static void personal(String uid, OnSendMessageListener listener) {
        // The all-time personal lookup posts only uid, ts and hash, and its hash matches the
        // seasonal personal one for the same uid and ts.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                String nSendMessage = Utils.jsonValue("value", result).toString();

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", nSendMessage);
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ts", ts);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", params);
    }

    // 랭킹 기록
    public static void record(String uid, Long score, String player_data, OnSendMessageListener listener) {
        // Unlike the read methods, this method's success callback ignores the response body
        // entirely.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                // Any success response is reported as the fixed text "0", whatever the server
                // returned.
                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("RANKING_RECORD", "success", String.valueOf(0));
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        // The sent score and the signed score both come from String.valueOf(score), so they
        // always match. A null score becomes the text "null" in both.
        params.put("score", String.valueOf(score));
        // player_data is posted as given and is not part of the signed text, so only uid, score
        // and ts are bound to the hash.
        params.put("player_data", player_data);
        params.put("ts", ts);
        // This is the one six-part signature, with the score text placed between uid and ts. For
        // example, uid "u1", score 1500 and timestamp T sign app ID + service key + unique user ID
        // + "u1" + "1500" + T.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, String.valueOf(score), ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/record", params);
    }

    // 시즌 기록 조회
    public static void season(String uid, OnSendMessageListener listener) {
        // Fetches season records for uid. It takes no season or limit, posts only uid, ts and
        // hash, and reports under RANKING_SEASON.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String result) {
                String nSendMessage = String.valueOf(Utils.jsonValue("message", result));

                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "fail", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", nSendMessage);
                }
            }

            @Override
            public void onHttpSuccess(String result) {
                String nSendMessage = Utils.jsonValue("value", result).toString();

                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "success", nSendMessage);
                } else {
                    listener.onSendMessage("RANKING_SEASON", "success", nSendMessage);
                }
            }
        });

        String ts = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ts", ts);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/season", params);
    }
}
