/*
 * Tests the guide screen, which plays a letter's audio through MediaPlayerService, and its link to
 * the home screen. open fakes an active network of the given type, builds the guide and runs the
 * main looper for 2 s. On Wi-Fi the guide fills TFApplication.songInfo and starts the service by
 * itself; otherwise the play button starts it. Before each test, the statics shared by the screens
 * and the service are reset. The letter's audio is registered with ShadowMediaPlayer as 3 s long.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.kongzue.tofuture.activity.GuideActivity;
import com.kongzue.tofuture.activity.MainActivity;
import com.kongzue.tofuture.service.MediaPlayerService;
import com.kongzue.tofuture.util.view.VoiceLineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GuideActivity> guideScreen;
    private GuideActivity guide;

    @Before
    public void setUp() {
        // Static fields outlive a test, so each test starts with no letter and no pending share.
        TFApplication.songInfo = null;
        MainActivity.shareRequested = false;
        // The device's media: the letter's audio lasts 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://cdn.audio.example/letter1.mp3")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private void open(int networkType) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        guideScreen = Robolectric.buildActivity(GuideActivity.class).setup();
        guide = guideScreen.get();
        Host.idleFor(2000);
    }

    private VoiceLineView wave() {
        return guide.findViewById(R.id.voicLine);
    }

    private boolean serviceStarted() {
        // Reading the next started service consumes it, so a later call sees only newer starts.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(MediaPlayerService.class.getName());
    }

    @Test
    public void onWifiTheLetterPlaysUntilItsEnd() {
        open(ConnectivityManager.TYPE_WIFI);
        assertTrue(serviceStarted());
        assertTrue(wave().active);
        assertEquals("http://cdn.audio.example/letter1.mp3", TFApplication.songInfo.get("musicUrl"));

        // Robolectric only records a started service, so the test creates the service itself and
        // delivers the start with id 1.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1);
        // 3.1 s covers the 3 s audio. By then completion has cleared songInfo, hidden the wave,
        // shown the play button and stopped the service.
        Host.idleFor(3100);
        assertNull(TFApplication.songInfo);
        assertFalse(wave().active);
        assertEquals(View.GONE, wave().getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_play).getVisibility());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aNewStartRestartsTheAudioAndDestroyStopsIt() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Only musicUrl is given, and no guide is open.
        TFApplication.songInfo = new HashMap<>(Collections.singletonMap("musicUrl", "http://cdn.audio.example/letter1.mp3"));
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1);
        Host.idleFor(2000);
        service.startCommand(0, 2);
        Host.idleFor(2000);
        assertNotNull(TFApplication.songInfo);
        // After the second start, the first player has been released and a second one is playing,
        // while the letter stays set.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Destroy alone clears the letter and releases the player. Even 2 s later there is no
        // stopSelf, since a released player never completes.
        service.destroy();
        assertNull(TFApplication.songInfo);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        Host.idleFor(2000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutWifiThePlayButtonStartsIt() {
        open(ConnectivityManager.TYPE_MOBILE);
        assertFalse(serviceStarted());
        assertEquals(View.GONE, wave().getVisibility());
        guide.findViewById(R.id.btn_play).performClick();
        assertTrue(serviceStarted());
        assertTrue(wave().active);
        assertEquals(View.VISIBLE, wave().getVisibility());
    }

    private Intent nextScreen() {
        Host.idleFor(2000);
        // After 2 s the guide has finished itself, and the intent it started is returned.
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void skipStopsTheAudioAndBackKeepsIt() {
        open(ConnectivityManager.TYPE_WIFI);
        guide.findViewById(R.id.btn_skip).performClick();
        // Skip sends a stop for MediaPlayerService before leaving for home.
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        guideScreen.destroy();
        Host.idleFor(1000);
        // Robolectric reports Duration.ZERO when no task is queued, so the destroyed guide leaves
        // no callback pending on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        open(ConnectivityManager.TYPE_WIFI);
        // Back also leads home, but leaves the audio playing.
        guide.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void detailsFoldBackAndHomeSharesTheLetterOnce() {
        open(ConnectivityManager.TYPE_WIFI);
        // setUp left shareRequested false, so this click is what requests the share that the next
        // MainActivity makes.
        guide.findViewById(R.id.btn_view_details).performClick();
        // Built from the intent the guide started, this home screen shares during its initDatas.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextScreen()).setup().get();
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // songInfo's title and shareUrl, joined by a space.
        assertEquals("给未来写封信 - 有声信箱 http://share.letters.example/wap/index.html?id=1", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(MainActivity.shareRequested);

        // A second home screen finds the flag cleared and starts nothing.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Reads a private field of VoiceLineView by reflection, so the name must match the field.
     */
    private static Object field(Object view, String name) throws Exception {
        Field field = VoiceLineView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    @Test
    public void voiceLineTakesItsLookFromTheLayout() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        float density = app.getResources().getDisplayMetrics().density;
        // Values the guide's layout sets on its wave: line mode 0, the two colors, and a 1 dp line
        // width, so the stored width equals density.
        Object[][] line = {{"mode", 0}, {"waveStep", 2}, {"tickInterval", 60}, {"maxVolume", 60f}, {"lineColor", Color.parseColor("#B5483B")},
                {"lineWidth", density}, {"sensitivity", 2}, {"waveColor", Color.parseColor("#C0602E")}};
        for (Object[] expected : line) {
            assertEquals(expected[0].toString(), expected[1], field(wave(), (String) expected[0]));
        }
        // A view built from an attribute set: viewMode "bar" maps to mode 1, and each dp size is
        // stored in pixels, so 3 dp becomes 3 × density.
        VoiceLineView bars = new VoiceLineView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.viewMode, "bar")
                .addAttribute(R.attr.barThickness, "2dp").addAttribute(R.attr.barGap, "3dp").addAttribute(R.attr.barWidth, "12dp").build());
        Object[][] bar = {{"mode", 1}, {"barThickness", 2 * density}, {"barGap", 3 * density}, {"barWidth", 12 * density}};
        for (Object[] expected : bar) {
            assertEquals(expected[0].toString(), expected[1], field(bars, (String) expected[0]));
        }
        // Made in code, the view draws its wave with the defaults.
        VoiceLineView plain = new VoiceLineView(app);
        // active is set by hand so that draw runs the wave path. Drawing onto a 400 by 100 canvas
        // must not throw.
        plain.active = true;
        plain.layout(0, 0, 400, 100);
        plain.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
    }
}
