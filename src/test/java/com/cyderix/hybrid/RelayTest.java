/*
 * Robolectric tests of DataService relaying JSON messages: strings that arrive with the interface
 * data action are rebroadcast under the service data action in arrival order, other actions are
 * dropped, and core messages sent with a key go out as flagged parts.
 */
package com.cyderix.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyderix.Seen;
import com.cyderix.start.Host;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class RelayTest extends AppCase {
    /**
     * Builds an intent as the interface sends it: the action plus the JSON text in
     * DataService.EXTRA_STRING.
     */
    static Intent fromInterface(String action, String message) {
        return new Intent(action).putExtra(DataService.EXTRA_STRING, message);
    }

    @Test
    public void interfaceMessagesReachTheCoreAndComeBack() throws Exception {
        Host.runService(DataService.class, fromInterface(INTERFACE_DATA, "{\"Name\":\"getExtensions\"}"));
        // This message under another action must not appear in the broadcasts; only the two
        // interface messages do, in the order they came.
        Host.runService(DataService.class, fromInterface("other.action", "{\"Name\":\"ignored\"}"));
        Host.runService(DataService.class, fromInterface(INTERFACE_DATA, "{\"Name\":\"InterfaceEnter\"}"));

        assertSame(core, DataService.MDCore);
        assertEquals(Arrays.asList("{\"Name\":\"getExtensions\"}", "{\"Name\":\"InterfaceEnter\"}"), Seen.broadcasts(SERVICE_DATA));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A plainly relayed message carries no parts flag.
        assertFalse(sent.get(sent.size() - 1).hasExtra("extra.intentHasBeenSentInParts"));
    }

    @Test
    public void coreMessageWithKeyGoesInParts() {
        // A key other than a single space marks a multipart message: each part carries the parts
        // flag and the key, and third argument 1 marks the last part. A single-space key sends the
        // text whole, without the flag.
        core.InterfaceMessage("part 1", "key", 0);
        core.InterfaceMessage("part 2", "key", 1);
        core.InterfaceMessage("whole", " ", 1);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last three broadcasts are these three calls in order.
        Intent first = sent.get(sent.size() - 3);
        Intent last = sent.get(sent.size() - 2);
        assertTrue(first.getBooleanExtra("extra.intentHasBeenSentInParts", false));
        assertEquals("key", first.getStringExtra("extra.key"));
        assertFalse(first.getBooleanExtra("extra.isLastPart", true));
        assertTrue(last.getBooleanExtra("extra.isLastPart", false));
        assertEquals("part 2", last.getStringExtra(DataService.EXTRA_STRING));
        assertFalse(sent.get(sent.size() - 1).hasExtra("extra.intentHasBeenSentInParts"));
    }
}
