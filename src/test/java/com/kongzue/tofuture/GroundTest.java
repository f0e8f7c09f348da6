/*
 * Tests the public letter ground against a server that the Host rule starts fresh for each test.
 * Letters are written straight through HttpRequest, and each write waits until the server holds
 * one more. The ground must list only public letters between its header and footer, and reload
 * from its footer button. It must also toast a reason when the device id is missing or the server
 * cannot be reached.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kongzue.tofuture.activity.GroundActivity;
import com.kongzue.tofuture.util.HttpRequest;
import com.kongzue.tofuture.util.Parameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GroundTest {
    @Rule
    public final Host host = new Host();

    private void write(String content, String open) throws Exception {
        int letters = host.server.letters.size();
        // HttpRequest sends this to serverAddress, keeping only the URL's path.
        HttpRequest.getInstance(RuntimeEnvironment.getApplication()).postRequest("https://api.example/index.php/home/Future/write_envelope",
                new Parameter().add("email", "me@mail.com").add("custom", "1").add("send_time", "2")
                        .add("open", open).add("imei", "device-1").add("content", content), (main, error) -> { });
        Host.idleUntil(() -> host.server.letters.size() > letters);
    }

    private ListView list(GroundActivity ground) {
        return ground.findViewById(R.id.list_public);
    }

    @Test
    public void publicLettersShowBetweenHeaderAndFooterAndRefresh() throws Exception {
        write("公开的信", "1");
        write("不公开的信", "0");
        GroundActivity ground = Robolectric.buildActivity(GroundActivity.class).setup().get();
        // The adapter is set only once the server's answer reaches the main thread.
        Host.idleUntil(() -> list(ground).getAdapter() != null);
        ListAdapter rows = list(ground).getAdapter();
        // Three rows: header, the one public letter, and footer. The letter written with open "0"
        // is not listed.
        assertEquals(3, rows.getCount());
        View letter = rows.getView(1, null, list(ground));
        // The year shown is the current one plus the send_time of 2 that write sends.
        assertEquals("寄往" + (Calendar.getInstance().get(Calendar.YEAR) + 2) + "年", ((TextView) letter.findViewById(R.id.txt_time)).getText().toString());
        assertEquals("公开的信", ((TextView) letter.findViewById(R.id.txt_text)).getText().toString());
        assertEquals(1, rows.getItemViewType(0));

        write("又一封公开的信", "1");
        // A fresh footer from getView carries the adapter's refresh listener, so clicking it
        // reloads just as the on-screen button would.
        rows.getView(2, null, list(ground)).findViewById(R.id.btn_refresh).performClick();
        Host.idleUntil(() -> list(ground).getAdapter().getCount() == 4);
        assertEquals(4, list(ground).getAdapter().getCount());
    }

    @Test
    public void aRefusalAndAFailedRequestEachSayWhy() throws Exception {
        // Undoes the device id that Host sets.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Robolectric.buildActivity(GroundActivity.class).setup();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("缺少设备标识", ShadowToast.getTextOfLatestToast());

        HttpRequest.serverAddress = Host.UNREACHABLE;
        Robolectric.buildActivity(GroundActivity.class).setup();
        // Waits for this exact text rather than any toast, since the first toast is still the
        // latest.
        Host.idleUntil(() -> "网络异常，加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("网络异常，加载失败", ShadowToast.getTextOfLatestToast());
    }
}
