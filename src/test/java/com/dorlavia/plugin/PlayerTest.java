/*
 * Checks the player activity and the UnityPlugin bridge under Robolectric: a launch link fills
 * Plugin's invite codes, only some commands reach Unity, and Apple sign-in turns the redirect into
 * one message. UnityPlayer.messages is cleared before each test so earlier messages don't leak in,
 * and init runs with a fresh activity so openAppleID has one to use.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorlavia.player.DorlaViaUnityPlayerActivity;
import com.dorlavia.player.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Before
    public void setUp() {
        Plugin.setInviteCode(null);
        Plugin.setInviteUserRequestCode(null);
        UnityPlayer.messages.clear();
        Plugin.init(Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class).setup().get(), "app-1", "service-1", "secret-1", "user-1", null);
    }

    @Test
    public void launchWithAnInviteLinkKeepsBothCodes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/invite?invite_code=IC7&invite_user_request_code=U9"));
        // A second activity launched with the link fills the codes; the activity from setUp had no
        // data.
        Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class, link).setup();
        assertEquals("IC7", Plugin.getInviteCode());
        assertEquals("U9", Plugin.getInviteUserRequestCode());
    }

    @Test
    public void unityPluginForwardsAppleIdAndPopupCallbacksOnly() {
        // The bridge is created before sending; COUPON must not reach Unity, and the other two
        // must arrive in order under their own Unity method names.
        UnityPlugin.instance();
        Plugin.sendMessage("APPLE_ID", "success", "{\"code\":\"c1\"}");
        Plugin.sendMessage("POPUPWINDOW_CALLBACK", "success", "3");
        Plugin.sendMessage("COUPON", "success", "{}");
        assertEquals("[DorlaVia.OnSendMessageAppleID {\"code\":\"c1\"}, DorlaVia.OnPopupWindowCallbackCode 3]", UnityPlayer.messages.toString());
    }

    /** Opens the sign-in, checks the page it loads, and plays Apple's redirect to the return address. */
    private void signInAndRedirect(String query) {
        UnityPlugin.instance().openAppleID("com.example.service");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the dialog's content frame, since openAppleID set it
        // as the content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("appleid.apple.com", page.getHost());
        assertEquals("com.example.service", page.getQueryParameter("client_id"));
        assertEquals(Plugin.APPLE_REDIRECT_URL, page.getQueryParameter("redirect_uri"));
        // Calls the client as Apple's redirect would; it must return true and leave the dialog
        // closed.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Plugin.APPLE_REDIRECT_URL + "?" + query));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appleSignInResultReachesUnity() {
        signInAndRedirect("code=c42&state=s1");
        // The JSON keeps the query's order.
        assertEquals("[DorlaVia.OnSendMessageAppleID {\"code\":\"c42\",\"state\":\"s1\"}]", UnityPlayer.messages.toString());
    }

    @Test
    public void appleSignInErrorReachesUnity() {
        signInAndRedirect("error=user_cancelled_authorize");
        // The error text is forwarded as is, not as JSON.
        assertEquals("[DorlaVia.OnSendMessageAppleID user_cancelled_authorize]", UnityPlayer.messages.toString());
    }
}
