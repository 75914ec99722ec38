/*
 * Drives each API helper end to end against ApiServer, with ApiLoader pointed at it through the
 * server property, and checks the exact "COMMAND event payload" strings that Replies collects.
 * setUp registers Replies, clears invite codes left by other tests and signs in as user-1 with
 * secret-1; tearDown stops the server and clears the property. Switching users mid-test calls init
 * again, which changes the uuid sent with later requests. Tests needing a server with another
 * secret stop it and call start again.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dorlavia.player.DorlaViaUnityPlayerActivity;
import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Invite;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Each API job through the stand-in API server. Replies reaches both the listener and
 * Plugin.sendMessage, since some calls report failures only through the latter.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    private final Replies replies = new Replies();
    private ApiServer server;

    /**
     * signIn always uses secret-1, so any other serverSecret gives a server whose replies fail the
     * hash check, as the wrong-hash test needs.
     */
    private void start(String serverSecret, String uuid) throws Exception {
        server = new ApiServer(serverSecret);
        // ApiLoader reads this property on every request, so setting it before sign-in is enough
        // for all later calls.
        System.setProperty(ApiLoader.SERVER_PROPERTY, server.url());
        signIn(uuid);
    }

    private void signIn(String uuid) {
        // Each call builds a fresh activity and re-runs init, keeping app-1, service-1, secret-1
        // and ko and changing only the uuid.
        Plugin.init(Robolectric.buildActivity(DorlaViaUnityPlayerActivity.class).setup().get(), "app-1", "service-1", "secret-1", uuid, "ko");
    }

    @Before
    public void setUp() throws Exception {
        Plugin.setOnSendMessage(replies);
        // Plugin's fields are static and outlive a test, so codes from one test would otherwise
        // reach the next access event.
        Plugin.setInviteCode(null);
        Plugin.setInviteUserRequestCode(null);
        start("secret-1", "user-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiLoader.SERVER_PROPERTY);
    }

    @Test
    public void accessEventSendsTheInviteCodesAndClearsThem() throws Exception {
        // The access event must send both codes and then null them, so a second event would send
        // none.
        Plugin.setInviteCode("IC7");
        Plugin.setInviteUserRequestCode("user-9");
        Access.event(replies);
        assertEquals("ACCESS_EVENT success {\"invite_code\":\"IC7\",\"invite_user_request_code\":\"user-9\"}", replies.next());
        assertNull(Plugin.getInviteCode());
        assertNull(Plugin.getInviteUserRequestCode());
    }

    @Test
    public void inviteUrlCarriesTheInviteCodes() throws Exception {
        // The link must carry the given code and the signed-in uuid as invite_user_request_code.
        Invite.url("IC7", replies);
        String reply = replies.next();
        assertTrue(reply, reply.startsWith("INVITE_URL success "));
        Uri link = Uri.parse(reply.substring("INVITE_URL success ".length()));
        assertEquals("IC7", link.getQueryParameter("invite_code"));
        assertEquals("user-1", link.getQueryParameter("invite_user_request_code"));
    }

    @Test
    public void couponIsCheckedAndUsedOnce() throws Exception {
        Coupon.use("WELCOME", true, replies);
        String reply = replies.next();
        assertTrue(reply, reply.startsWith("COUPON success {\"code\":\"WELCOME\",\"hash\":"));
        // The second use of the same code must fail with the server's message.
        Coupon.use("WELCOME", true, replies);
        assertEquals("COUPON fail coupon WELCOME can not be used", replies.next());
    }

    @Test
    public void forumThreadsOfASection() throws Exception {
        Forum.thread("notice", 5, replies);
        // The payload echoes the section, the ko language from signIn and the limit as a string,
        // with no threads on a fresh server.
        assertEquals("FORUM_THREAD success {\"section\":\"notice\",\"language\":\"ko\",\"limit\":\"5\",\"threads\":[]}", replies.next());
    }

    @Test
    public void googlePlayReceiptIsUnpaidUntilMarkedPaid() throws Exception {
        // Fails until markPaid tells the server the token is paid; the identical call then
        // succeeds.
        InAppPurchase.android("gem_100", "token-1", "signature", "KRW", 1200, true, replies);
        assertEquals("IAP fail purchase token-1 is not paid", replies.next());
        server.markPaid("token-1");
        InAppPurchase.android("gem_100", "token-1", "signature", "KRW", 1200, true, replies);
        assertTrue(replies.next().startsWith("IAP success {\"product_id\":\"gem_100\",\"hash\":"));
    }

    @Test
    public void oneStoreReceiptIsUnpaidUntilMarkedPaid() throws Exception {
        // The same sequence for the androidOneStoreKR call, with the purchase id as the key that
        // markPaid takes.
        InAppPurchase.androidOneStoreKR("gem_100", "purchase-1", "receipt", "KRW", 1200, true, true, replies);
        assertEquals("IAP fail purchase purchase-1 is not paid", replies.next());
        server.markPaid("purchase-1");
        InAppPurchase.androidOneStoreKR("gem_100", "purchase-1", "receipt", "KRW", 1200, true, true, replies);
        assertTrue(replies.next().startsWith("IAP success {\"product_id\":\"gem_100\",\"hash\":"));
    }

    @Test
    public void postboxItemsAreSentListedUsedAndCleared() throws Exception {
        Postbox.itemSend("gold", 3, "hello", 7, replies);
        // Items get uids 1, 2 and 3 in send order, which the listing and the later use calls rely
        // on.
        assertEquals("POSTBOX_ITEM_SEND success 0", replies.next());
        Postbox.itemSend("gem", 1, null, 7, replies);
        assertEquals("POSTBOX_ITEM_SEND success 0", replies.next());
        Postbox.itemSend("ticket", 2, null, 7, replies);
        assertEquals("POSTBOX_ITEM_SEND success 0", replies.next());
        Postbox.item(replies);
        // A null message leaves item_message out of that entry.
        assertEquals("POSTBOX success [{\"uid\":\"1\",\"item_code\":\"gold\",\"item_count\":3,\"item_message\":\"hello\",\"item_expire_day\":7},"
                + "{\"uid\":\"2\",\"item_code\":\"gem\",\"item_count\":1,\"item_expire_day\":7},"
                + "{\"uid\":\"3\",\"item_code\":\"ticket\",\"item_count\":2,\"item_expire_day\":7}]", replies.next());

        Postbox.itemUse("1", replies);
        assertTrue(replies.next().startsWith("POSTBOX_ITEM_USE success {\"uid\":\"1\",\"item_code\":\"gold\""));
        // Using uid 1 again fails, so each item can be used once.
        Postbox.itemUse("1", replies);
        assertEquals("POSTBOX_ITEM_USE fail no item 1", replies.next());
        Postbox.multiItemUse("2,3", replies);
        String reply = replies.next();
        assertTrue(reply, reply.startsWith("POSTBOX_MULTI_ITEM_USE success {\"items\":[{\"uid\":\"2\""));
        assertTrue(reply, reply.contains("{\"uid\":\"3\""));

        // A fresh item is added so clear has something to remove; the listing after it must be
        // empty.
        Postbox.itemSend("gold", 1, null, 7, replies);
        replies.next();
        Postbox.clear(replies);
        assertEquals("POSTBOX_CLEAR success 0", replies.next());
        Postbox.item(replies);
        assertEquals("POSTBOX success []", replies.next());
    }

    @Test
    public void postboxItemReachesAFriend() throws Exception {
        // Sent as user-1; signing in as friend-1 then shows it as that user's only item, with uid
        // 1.
        Postbox.itemFriendSend("friend-1", "gold", 5, "for you", 3, replies);
        assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", replies.next());
        signIn("friend-1");
        Postbox.item(replies);
        assertEquals("POSTBOX success [{\"uid\":\"1\",\"item_code\":\"gold\",\"item_count\":5,\"item_message\":\"for you\",\"item_expire_day\":3}]", replies.next());
    }

    @Test
    public void subscriptionIsRegisteredThenCancelled() throws Exception {
        Postbox.subscriptionRegister("monthly", 9, replies);
        assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", replies.next());
        Postbox.subscriptionCancel("monthly", replies);
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL success 0", replies.next());
        // Cancelling again fails because the subscription is no longer registered.
        Postbox.subscriptionCancel("monthly", replies);
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL fail subscription monthly is not registered", replies.next());
    }

    @Test
    public void rankingRecordsAreListedRankedAndBySeason() throws Exception {
        // user-1 scores 900 and user-2 1500, so user-2 ranks first.
        Ranking.record("stage-1", 900L, "knight", replies);
        assertEquals("RANKING_RECORD success 0", replies.next());
        signIn("user-2");
        Ranking.record("stage-1", 1500L, "mage", replies);
        assertEquals("RANKING_RECORD success 0", replies.next());

        // With 1 only user-2 is listed; with 1 and 10 user-1 also appears at rank 2, and with 2
        // and 10 the list is empty.
        Ranking.list("stage-1", 1, replies);
        assertEquals("RANKING_LIST success [{\"uuid\":\"user-2\",\"score\":1500,\"player_data\":\"mage\",\"rank\":1}]", replies.next());
        Ranking.list("stage-1", 1, 10, replies);
        String reply = replies.next();
        assertTrue(reply, reply.contains("\"uuid\":\"user-1\",\"score\":900,\"player_data\":\"knight\",\"rank\":2"));
        Ranking.list("stage-1", 2, 10, replies);
        assertEquals("RANKING_LIST success []", replies.next());

        // Signs back in as user-1, since personal and season report the signed-in user's own rank
        // and scores.
        signIn("user-1");
        Ranking.personal("stage-1", replies);
        assertEquals("RANKING_PERSONAL success {\"rank\":2,\"score\":900}", replies.next());
        Ranking.personal("stage-1", 1, replies);
        assertEquals("RANKING_PERSONAL success {\"rank\":2,\"score\":900}", replies.next());
        Ranking.season("stage-1", replies);
        assertEquals("RANKING_SEASON success [{\"season\":1,\"score\":900}]", replies.next());
    }

    @Test
    public void storageLoadsWhatWasSaved() throws Exception {
        // The saved JSON text comes back from load as an escaped string under svalue, followed by
        // a hash.
        Storage.save("slot-1", "{\"level\":3}", false, replies);
        assertEquals("STORAGE_SAVE success 0", replies.next());
        Storage.load("slot-1", replies);
        String reply = replies.next();
        assertTrue(reply, reply.startsWith("STORAGE_LOAD success {\"skey\":\"slot-1\",\"svalue\":\"{\\\"level\\\":3}\",\"hash\":"));
        // A key never saved fails with the server's message.
        Storage.load("slot-2", replies);
        assertEquals("STORAGE_LOAD fail no value under slot-2", replies.next());
    }

    @Test
    public void replyWithAWrongHashFailsWith11() throws Exception {
        // Stops setUp's server first; start then builds one with another secret and points the
        // property at it.
        server.stop();
        start("another-secret", "user-1");
        Storage.save("slot-1", "3", false, replies);
        replies.next();
        Storage.load("slot-1", replies);
        // save and itemSend replies are taken unchecked, while load and itemUse must fail with 11.
        assertEquals("STORAGE_LOAD fail 11", replies.next());
        Postbox.itemSend("gold", 1, null, 7, replies);
        replies.next();
        Postbox.itemUse("1", replies);
        assertEquals("POSTBOX_ITEM_USE fail 11", replies.next());
    }

    @Test
    public void noAnswerGivesTheTimeoutPayloadAndKeepsTheInviteCodes() throws Exception {
        // Binding a free loopback port and closing it at once leaves a port with nothing
        // listening, so connections fail at once instead of waiting out the timeout.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(ApiLoader.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        Storage.load("slot-1", replies);
        // A refused connection reaches ApiLoader's timeout path, which load reports as fail 10.
        assertEquals("STORAGE_LOAD fail 10", replies.next());
        Plugin.setInviteCode("IC7");
        // A null listener is accepted; the failure still reaches Replies through
        // Plugin.sendMessage, and the invite code survives for a later event.
        Access.event(null);
        assertEquals("ACCESS_EVENT fail timeout", replies.next());
        assertEquals("IC7", Plugin.getInviteCode());
    }
}
