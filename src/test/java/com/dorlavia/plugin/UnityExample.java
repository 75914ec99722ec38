/*
 * Walks through a session as Unity would: launch with an invite link, init, an access event, save
 * and load, a ranking record and list, then Apple sign-in, printing each reply and finally what
 * UnityPlayer received. It asserts nothing beyond each reply arriving within Replies' ten seconds.
 */
package com.dorlavia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorlavia.player.DorlaViaUnityPlayerActivity;
import com.dorlavia.player.UnityPlugin;
import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.stub.ApiServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's example: plays Unity's part against the stand-in API server, and prints each reply
 * and what reached Unity. The default test run leaves it out; run it with
 * mvn -B test -Dtest=UnityExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer("example-secret");
        // Set before any request, so every ApiLoader call posts to this server.
        System.setProperty(ApiLoader.SERVER_PROPERTY, server.url());
        System.out.println("stand-in API server at " + server.url());

        Uri link = Uri.parse(server.url() + "/invite?invite_code=WELCOME&invite_user_request_code=friend-7");
        // The launch link stores WELCOME and friend-7 as invite codes; init does not touch those
        // fields, so the access event below sends them.
        DorlaViaUnityPlayerActivity activity = Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        System.out.println("launched with " + link);

        Plugin.init(activity, "example-app", "example-service", "example-secret", "player-1", "en");
        UnityPlugin.instance();

        Replies replies = new Replies();
        // Each next blocks until this request's reply arrives, so the calls run one after another
        // and the save finishes before the load.
        Access.event(replies);
        System.out.println(replies.next());
        Storage.save("progress", "{\"level\":12}", false, replies);
        System.out.println(replies.next());
        Storage.load("progress", replies);
        System.out.println(replies.next());
        Ranking.record("stage-1", 4200L, "knight", replies);
        System.out.println(replies.next());
        Ranking.list("stage-1", 10, replies);
        System.out.println(replies.next());

        // Apple's sign-in is not rebuilt: the example plays Apple's redirect to the return address.
        UnityPlugin.instance().openAppleID("com.example.service");
        // The WebView is the first child of the dialog's content frame, where openAppleID put it.
        WebView webView = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("sign-in page " + shadowOf(webView).getLastLoadedUrl());
        // The redirect carries only a code, so the sign-in payload holds that one parameter.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Plugin.APPLE_REDIRECT_URL + "?code=apple-code-1");

        System.out.println("reached Unity: " + UnityPlayer.messages);
        server.stop();
    }
}
