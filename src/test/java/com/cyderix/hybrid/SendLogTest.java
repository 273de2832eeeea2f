/*
 * Robolectric tests of log sending: one dynamic shortcut opens MotordataELM with the send-log
 * action, and a screen started that way finishes at once and opens a chooser for a
 * multi-attachment mail. The mail holds device JSON as its text and the log dump served through
 * the file provider. The dump file stays on disk until the next ordinary start of a main screen
 * deletes it.
 */
package com.cyderix.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SendLogTest extends AppCase {
    /**
     * Action carried by the shortcut intent; a screen launched with it sends the log instead of
     * showing the app.
     */
    static final String SEND_LOGCAT = "com.cyderix.hybrid.intent.action.sendLogcat";

    @Test
    public void sendLogShortcut() {
        // Exactly one dynamic shortcut, id "id1", exists once the app has started.
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("id1", shortcuts.get(0).getId());
        assertEquals("Send log", shortcuts.get(0).getShortLabel());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals(SEND_LOGCAT, intent.getAction());
        assertEquals(MotordataELM.class.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getDrawable(R.drawable.icon));
    }

    @Test
    public void sendLog() throws Exception {
        // Only create is run, so the screen must call finish during onCreate.
        MotordataELM sender = Robolectric.buildActivity(MotordataELM.class, new Intent(SEND_LOGCAT)).create().get();
        assertTrue(sender.isFinishing());

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Logcat 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("{\"DEVICE\":"));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.cyderix.hybrid.fileprovider/logs/logcat.txt", attached.get(0).toString());
        // The attachment is read back through the content resolver; it contains a line logged
        // during billing helper setup, so it holds the app's own log.
        InputStream dump = app.getContentResolver().openInputStream(attached.get(0));
        assertTrue(new Scanner(dump, "UTF-8").useDelimiter("\\A").next().contains("Creating IAB helper."));

        // The dump under Debug is deleted when a main screen is next set up and destroyed.
        File old = new File(app.getFilesDir(), "Debug/logcat.txt");
        assertTrue(old.isFile());
        Robolectric.buildActivity(MotordataELM.class).setup().destroy();
        assertFalse(old.exists());
    }
}
