/*
 * Checks that a raw business-data request from a signed-in account comes back as a server error,
 * not a response. The error has code 400 and the text BIZ_METHOD_UNKNOWN.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.start.AppStart;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BizRequestTest {
    @Test
    public void bizRequestEndsWithUnknownMethodError() throws Exception {
        AppStart.signIn(0, String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        // The payload is a small JSON object.
        request.biz_data.data = "{\"\":\"\"}".getBytes(StandardCharsets.UTF_8);

        // FailOnServerErrors sends the error to the callback, so it appears in slot 1 while slot 0
        // stays null.
        TLObject[] result = AppStart.request(0, request, ConnectionsManager.RequestFlagFailOnServerErrors);

        assertNull(result[0]);
        assertEquals(400, ((TLRPC.TL_error) result[1]).code);
        assertEquals("BIZ_METHOD_UNKNOWN", ((TLRPC.TL_error) result[1]).text);
    }
}
