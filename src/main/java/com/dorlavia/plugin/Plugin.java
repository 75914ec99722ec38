/*
 * Holds static state that init fills from Unity's C# and the API helpers read, and routes every
 * result to Unity through one listener. init must run before anything reads the activity or keys,
 * since every field starts null and nothing checks it. The invite codes are set later and
 * separately, by Utils.inviteParse or a caller. openAppleID builds a WebView dialog on the UI
 * thread, loads Apple's authorize page, and turns the redirect to the return address into one
 * APPLE_ID message.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlavia.plugin.common.OnSendMessageListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugin's state, set once by Unity's C# through init, and the channel its results take back
 * to Unity.
 */
public class Plugin {
    /**
     * openAppleID appends the response type, response mode, client id and return address to this
     * as query parameters.
     */
    static final String APPLE_AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize";
    /** Where Apple sends the sign-in back; the dialog closes when the WebView is sent here. */
    static final String APPLE_REDIRECT_URL = "https://api.dorlavia.com/v4/apple/callback";

    /**
     * Set only by init; openAppleID calls runOnUiThread on it, so calling that before init throws
     * NullPointerException.
     */
    private static Activity activity;
    private static String appID;
    private static String serviceKey;
    private static String secretKey;
    private static String uniquUserID;
    private static String language;
    private static String inviteCode;
    /**
     * Unlike the fields above, the two invite fields change after init through their setters, and
     * they stay null until something sets them.
     */
    private static String inviteUserRequestCode;
    private static OnSendMessageListener onSendMessage;

    /**
     * What Unity's C# calls once at start. language may be null.
     */
    public static void init(Activity activity, String appID, String serviceKey, String secretKey, String uniquUserID, String language) {
        Plugin.activity = activity;
        Plugin.appID = appID;
        Plugin.serviceKey = serviceKey;
        Plugin.secretKey = secretKey;
        Plugin.uniquUserID = uniquUserID;
        Plugin.language = language;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getAppID() {
        return appID;
    }

    public static String getServiceKey() {
        return serviceKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static String getUniquUserID() {
        return uniquUserID;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getInviteCode() {
        return inviteCode;
    }

    public static void setInviteCode(String inviteCode) {
        Plugin.inviteCode = inviteCode;
    }

    public static String getInviteUserRequestCode() {
        return inviteUserRequestCode;
    }

    public static void setInviteUserRequestCode(String inviteUserRequestCode) {
        Plugin.inviteUserRequestCode = inviteUserRequestCode;
    }

    public static void setOnSendMessage(OnSendMessageListener listener) {
        onSendMessage = listener;
    }

    /**
     * Does nothing while no listener is registered, so results sent before setOnSendMessage are
     * dropped rather than queued.
     */
    public static void sendMessage(String command, String eventName, String jsonData) {
        if (onSendMessage != null) {
            onSendMessage.onSendMessage(command, eventName, jsonData);
        }
    }

    /**
     * Shows Apple's sign-in page in a dialog and sends its result as APPLE_ID: the error on "fail",
     * or the return address's query parameters as a JSON object on "success".
     */
    public static void openAppleID(final String appKey) {
        // The dialog and WebView are built on the UI thread whatever thread calls openAppleID.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // This is a prefix match, so the return address with any query string is
                        // intercepted; every other address, Apple's own pages included, loads
                        // normally.
                        if (!url.startsWith(APPLE_REDIRECT_URL)) {
                            return false;
                        }

                        dialog.dismiss();
                        Uri uri = Uri.parse(url);
                        String error = uri.getQueryParameter("error");

                        // An error parameter wins even when other parameters are present; the fail
                        // payload is the raw error text, not JSON, e.g. user_cancelled_authorize.
                        if (error != null) {
                            sendMessage("APPLE_ID", "fail", error);
                            return true;
                        }

                        // LinkedHashMap keeps URL order, so code=c42&state=s1 becomes
                        // {"code":"c42","state":"s1"}; a repeated name appears once, with its
                        // first value.
                        Map<String, String> result = new LinkedHashMap<>();

                        for (String name : uri.getQueryParameterNames()) {
                            result.put(name, uri.getQueryParameter(name));
                        }

                        sendMessage("APPLE_ID", "success", new JSONObject(result).toString());
                        // Returning true keeps the WebView from loading the return address itself;
                        // the dialog is already closed on both paths.
                        return true;
                    }
                });
                // response_mode=query puts Apple's result in the redirect's query string, which is
                // where the handler above looks; the builder percent-encodes appKey and the return
                // address.
                webView.loadUrl(Uri.parse(APPLE_AUTHORIZE_URL).buildUpon()
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("response_mode", "query")
                        .appendQueryParameter("client_id", appKey)
                        .appendQueryParameter("redirect_uri", APPLE_REDIRECT_URL)
                        .build().toString());
                dialog.setContentView(webView);
                dialog.show();
            }
        });
    }
}
