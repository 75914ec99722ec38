/*
 * Collects every reply as one string in a thread-safe queue, in arrival order. One call to next
 * takes exactly one reply, so a test must call next even for a reply it ignores.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlavia.plugin.common.OnSendMessageListener;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps each reply as "COMMAND event payload". Replies come on the main looper, so next() idles it
 * until one arrives, for ten seconds at most.
 */
public class Replies implements OnSendMessageListener {
    private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();

    @Override
    public void onSendMessage(String command, String eventName, String jsonData) {
        replies.add(command + " " + eventName + " " + jsonData);
    }

    public String next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;

        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            // ApiLoader's callbacks, posted to the main looper from its own thread, run only when
            // that looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        String reply = replies.poll();
        assertNotNull("no reply within ten seconds", reply);
        return reply;
    }
}
