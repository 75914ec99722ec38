/*
 * Runs under Robolectric and pins two Utils helpers: Base64SHA256 takes the data first and the key
 * second, and jsonValue gives the value under a key or null.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlavia.plugin.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void signsWithHmacSha256InBase64() {
        // RFC 4231, test case 2.
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", Utils.Base64SHA256("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void jsonValueIsNullForAMissingKeyOrText() {
        assertEquals("7", Utils.jsonValue("hash", "{\"hash\":\"7\"}"));
        assertNull(Utils.jsonValue("hash", "{\"value\":1}"));
        // Body text that is not JSON yields null instead of an exception.
        assertNull(Utils.jsonValue("message", "Bad Gateway"));
    }
}
