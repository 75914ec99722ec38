/*
 * Stateless helpers: a seconds timestamp, an HMAC-SHA256 signature in Base64, a lenient JSON
 * lookup, and reading invite codes from a launch intent into Plugin's static fields.
 */
package com.dorlavia.plugin.common;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dorlavia.plugin.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    /**
     * Unix time in seconds, as a decimal string.
     */
    public static String currentTimeStamp() {
        // Integer division truncates, so 1999 ms gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * The HMAC-SHA256 of data keyed with key, in Base64 without line breaks.
     */
    public static String Base64SHA256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is required on every Java platform, so this is not an expected path;
            // wrapping it unchecked spares callers a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value under key in a JSON object text (JSONObject, JSONArray, String or number), or null
     * when the key is missing or the text is not a JSON object.
     */
    public static Object jsonValue(String key, String json) {
        try {
            // opt gives null for a missing key and JSONObject.NULL for a key whose value is JSON
            // null.
            return new JSONObject(json).opt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps the invite codes that the intent's data URI carries, for the next access event.
     */
    public static void inviteParse(Intent intent) {
        Uri data = intent.getData();

        // A launch without data leaves earlier codes in place.
        if (data == null) {
            return;
        }

        // Both setters run whenever data exists, so a URI missing one parameter clears that code
        // to null.
        Plugin.setInviteCode(data.getQueryParameter("invite_code"));
        Plugin.setInviteUserRequestCode(data.getQueryParameter("invite_user_request_code"));
    }
}
