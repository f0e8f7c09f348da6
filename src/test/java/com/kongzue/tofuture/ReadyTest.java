/*
 * Checks the ready screen's three buttons. Share sends the R.string.share_text text, send-test
 * copies an address to the clipboard, and goHome finishes the screen.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.kongzue.tofuture.activity.ReadyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadyTest {
    @Test
    public void sharesCopiesTheAddressAndGoesHome() {
        ReadyActivity ready = Robolectric.buildActivity(ReadyActivity.class).setup().get();
        ready.findViewById(R.id.btn_share).performClick();
        Intent shared = shadowOf(ready).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is the string resource as it is, with nothing appended.
        assertEquals(ready.getString(R.string.share_text), shared.getStringExtra(Intent.EXTRA_TEXT));

        ready.findViewById(R.id.btn_send_test).performClick();
        ClipboardManager clipboard = (ClipboardManager) ready.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("letter@mail.example", clipboard.getText().toString());

        ready.findViewById(R.id.btn_goHome).performClick();
        // Going home means finishing this screen; no new activity is checked for.
        assertTrue(ready.isFinishing());
    }
}
