/*
 * Checks the app's first two steps. The splash FirstActivity opens the home screen after its
 * delay, and the home screen's two buttons open the writer and the ground.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.kongzue.tofuture.activity.GroundActivity;
import com.kongzue.tofuture.activity.MainActivity;
import com.kongzue.tofuture.activity.WriteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashOpensMainAfterTwoSeconds() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Nothing has started at 1.9 s, and MainActivity has by 2.1 s, which places the splash
        // delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void homeOpensWriterAndGround() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_write).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // ground's intent.
        assertEquals(WriteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_ground).performClick();
        assertEquals(GroundActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
