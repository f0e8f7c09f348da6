/*
 * Exercises WriteActivity under Robolectric: a letter is typed into edit_text, Next moves on to
 * the address, and Send posts the letter to host.server, whose letters list holds what arrived.
 * Each test starts from an emptied "cache" preferences file and a freshly set up WriteActivity.
 * The helpers type straight into views and idle the looper for one second after each click. The
 * checks read toasts, view visibility, the next started activity and the fields the server
 * recorded, covering refused texts and addresses, address warnings that do not block, date
 * picking, failed sends and the draft kept across a restart.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.kongzue.tofuture.activity.ReadyActivity;
import com.kongzue.tofuture.activity.WriteActivity;
import com.kongzue.tofuture.util.HttpRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WriteTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host host = new Host();
    /**
     * Kept so a test can drive the writer through pause, stop and destroy.
     */
    private ActivityController<WriteActivity> controller;
    private WriteActivity writer;

    @Before
    public void setUp() throws Exception {
        // The cache preferences hold sendtext, which the last test shows coming back as the draft;
        // clearing the file keeps one test's text out of the next writer.
        app.getSharedPreferences("cache", Context.MODE_PRIVATE).edit().clear().commit();
        controller = Robolectric.buildActivity(WriteActivity.class).setup();
        writer = controller.get();
        Host.idleFor(1000);
    }

    /**
     * setText fires the field's text listeners, so typing an address can show a toast at once,
     * which addressWarningsShowButDoNotBlock relies on.
     */
    private void type(int id, String text) {
        ((EditText) writer.findViewById(id)).setText(text);
    }

    /**
     * Writes the fixed letter, moves on to the address step and fills in the address, without
     * sending.
     */
    private void writeAndGoOn(String address) {
        type(R.id.edit_text, "多年以后的我，愿你不负所期，一切都好。");
        click(R.id.btn_next);
        type(R.id.edit_emailAddress, address);
    }

    private int visibility(int id) {
        return writer.findViewById(id).getVisibility();
    }

    /**
     * One second of looper time follows each click, so the checks after it see the handlers and
     * timers the click started.
     */
    private void click(int id) {
        writer.findViewById(id).performClick();
        Host.idleFor(1000);
    }

    @Test
    public void aLetterIsSentAndReadyOpens() throws Exception {
        type(R.id.edit_text, "多年以后的我，愿你不负所期，一切都好。");
        click(R.id.btn_next);
        type(R.id.edit_emailAddress, "me@mail.com");
        // rb_time_two goes out as custom 1 with send_time 2, a preset in years; the server turns
        // it into round(2 * 12) = 24 months ahead.
        click(R.id.rb_time_two);
        // After one click on ckb_allowPublic, the letter goes out with open 0.
        click(R.id.ckb_allowPublic);
        click(R.id.btn_send);
        // Waits until ReadyActivity has been started; peek leaves the intent in place for
        // getNextStartedActivity below.
        Host.idleUntil(() -> shadowOf(writer).peekNextStartedActivity() != null);
        Intent next = shadowOf(writer).getNextStartedActivity();
        assertEquals(ReadyActivity.class.getName(), next.getComponent().getClassName());
        Map<String, String> letter = host.server.letters.get(0);
        assertEquals("me@mail.com", letter.get("email"));
        assertEquals("1", letter.get("custom"));
        assertEquals("2", letter.get("send_time"));
        assertEquals("0", letter.get("open"));
        assertEquals("device-1", letter.get("imei"));
        assertEquals("多年以后的我，愿你不负所期，一切都好。", letter.get("content"));
        // Once the letter is sent, the saved sendtext is empty.
        assertEquals("", app.getSharedPreferences("cache", Context.MODE_PRIVATE).getString("sendtext", null));
    }

    @Test
    public void blankAndShortTestTextsStayOnTheWriter() {
        // A whitespace-only text and the word test are both refused: the ready box stays hidden,
        // and exactly one toast shows for each.
        for (String text : new String[]{"   ", "test"}) {
            int toasts = ShadowToast.shownToastCount();
            type(R.id.edit_text, text);
            click(R.id.btn_next);
            assertEquals(View.GONE, visibility(R.id.box_ready));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void emptyAndMalformedAddressesAreNotSent() throws Exception {
        // An empty address, one with no dot after the @, and one with no @ are each refused with
        // exactly one toast.
        for (String address : new String[]{"", "me@mail", "me.mail.com"}) {
            writeAndGoOn(address);
            int toasts = ShadowToast.shownToastCount();
            click(R.id.btn_send);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        // A wall-clock wait and an idle give any request that did leave time to reach the server
        // before the letters are counted.
        Thread.sleep(300);
        Host.idleFor(10);
        assertEquals(0, host.server.letters.size());
    }

    @Test
    public void addressWarningsShowButDoNotBlock() throws Exception {
        String[][] addresses = {{"Me@mail.com", "1"}, {"me@mail.con", "1"}, {"www.me@mail.com", "1"}, {"me@mail.com", "0"}};
        writeAndGoOn("");
        for (String[] address : addresses) {
            int toasts = ShadowToast.shownToastCount();
            type(R.id.edit_emailAddress, address[0]);
            assertEquals(toasts + Integer.parseInt(address[1]), ShadowToast.shownToastCount());
        }
        // The letter goes out with the last address typed, which shows the warnings did not block
        // it.
        click(R.id.btn_send);
        Host.idleUntil(() -> !host.server.letters.isEmpty());
        assertEquals("me@mail.com", host.server.letters.get(0).get("email"));
    }

    @Test
    public void aPastDateIsRefusedAndAFutureOneIsSentAsItsDay() throws Exception {
        writeAndGoOn("me@mail.com");
        Calendar day = Calendar.getInstance();
        // Calendar months start at 0, so month 2 with day 5 is 5 March; a pick one year in the
        // past shows as tomorrow's date, and a pick three years ahead shows as itself.
        String[] expected = {new SimpleDateFormat("yyyy-MM-dd").format(tomorrow()), (day.get(Calendar.YEAR) + 3) + "-03-05"};
        int[][] picks = {{day.get(Calendar.YEAR) - 1, 2, 5}, {day.get(Calendar.YEAR) + 3, 2, 5}};
        for (int i = 0; i < picks.length; i++) {
            // rb_time_other opens a DatePickerDialog; the test sets its date and presses the
            // positive button, as a user would.
            click(R.id.rb_time_other);
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(picks[i][0], picks[i][1], picks[i][2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idleFor(100);
            assertEquals(expected[i], ((RadioButton) writer.findViewById(R.id.rb_time_other)).getText().toString());
        }
        click(R.id.btn_send);
        Host.idleUntil(() -> !host.server.letters.isEmpty());
        // A picked date goes out as custom 0, with send_time in yyyy-MM-dd form, holding the later
        // of the two picks.
        assertEquals("0", host.server.letters.get(0).get("custom"));
        assertEquals(expected[1], host.server.letters.get(0).get("send_time"));
    }

    private static Date tomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return tomorrow.getTime();
    }

    @Test
    public void aRefusedOrFailedSendUnfoldsTheLetterForAnotherTry() throws Exception {
        // The server refuses any address containing example with status 2, and its msg is the
        // toast awaited next.
        writeAndGoOn("me@example.com");
        click(R.id.btn_send);
        Host.idleUntil(() -> "这个地址收不到信，请换一个".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the letter paper shows again for another try.
        Host.idleFor(1000);
        assertEquals(View.VISIBLE, visibility(R.id.box_paper));

        // With the server out of reach, the paper folds away as soon as Send is clicked and comes
        // back once the request fails.
        HttpRequest.serverAddress = Host.UNREACHABLE;
        type(R.id.edit_emailAddress, "me@mail.com");
        click(R.id.btn_send);
        assertEquals(View.GONE, visibility(R.id.box_paper));
        Host.idleUntil(() -> visibility(R.id.box_paper) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(R.id.box_paper));

        // Restoring the address lets the same letter go out on the third press.
        HttpRequest.serverAddress = host.server.address();
        click(R.id.btn_send);
        Host.idleUntil(() -> !host.server.letters.isEmpty());
        assertEquals("me@mail.com", host.server.letters.get(0).get("email"));
    }

    @Test
    public void theDraftIsKeptWhenTheWriterIsLeft() {
        type(R.id.edit_text, "写到一半的信");
        // Leaving the writer through pause, stop and destroy stores the draft, which a new
        // WriteActivity shows again.
        controller.pause().stop().destroy();
        WriteActivity again = Robolectric.buildActivity(WriteActivity.class).setup().get();
        assertEquals("写到一半的信", ((EditText) again.findViewById(R.id.edit_text)).getText().toString());
    }
}
