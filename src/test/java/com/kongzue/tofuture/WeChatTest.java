/*
 * Drives the app's WeChat entry activities under Robolectric with intents that WeChatStandIn
 * builds as if sent from the com.tencent.mm package, then checks the toasts, saved preferences and
 * server records each result leaves. Sign-in tests send a response into WXEntryActivity, let its
 * requests reach host.server, and read the saved user from the "wechat" preferences and the
 * server's login list. Pay tests drive WXPayEntryActivity against the "pay" preferences and the
 * static AppConstants.productType. Most checks come after idling the looper until the activity
 * finishes. The last test makes the device look as if WeChat is installed, so that the app's
 * registration with AppConstants.appId reaches WeChatStandIn.
 */
package com.kongzue.tofuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.kongzue.tofuture.activity.WriteActivity;
import com.kongzue.tofuture.util.AppConstants;
import com.kongzue.tofuture.util.HttpRequest;
import com.kongzue.tofuture.wxapi.WXEntryActivity;
import com.kongzue.tofuture.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import standin.WeChatStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Wraps the application context; each intent it returns is the one MMessageActV2.send hands to
     * its startActivity override, marked with com.tencent.mm as the sending package.
     */
    private final WeChatStandIn weChat = new WeChatStandIn(app);
    @Rule
    public final Host host = new Host();

    /** Paid answers are made here, among the tests alone: the stand-in itself answers unpaid. */
    private class PaidWeChat extends WeChatStandIn {
        PaidWeChat() {
            super(app);
        }

        /**
         * deliver is protected, which is why a paid answer needs this subclass; ERR_OK is the
         * success code, unlike the cancel that payResult sends.
         */
        Intent paid() {
            PayResp resp = new PayResp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            return deliver(resp, ".wxapi.WXPayEntryActivity");
        }
    }

    /**
     * Runs the full create, start and resume setup, then idles until the activity has called
     * finish, so the caller's checks see everything it did before closing.
     */
    private Activity run(Class<? extends Activity> entry, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
        Host.idleUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void signInSavesTheUserAndLogsIn() throws Exception {
        // If code-1 is the first code host.server sees, accessToken numbers its user as
        // users.size() + 1 = 1, which the openid1, 微信用户1 and unionid1 values below expect.
        assertTrue(run(WXEntryActivity.class, weChat.signInResult(BaseResp.ErrCode.ERR_OK, "code-1")).isFinishing());
        assertEquals("已成功登录", ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = app.getSharedPreferences("wechat", Context.MODE_PRIVATE);
        assertEquals("openid1", saved.getString("openid", null));
        assertEquals("微信用户1", saved.getString("nickname", null));
        // The server sends sex as the number 0, and the app stores it as the string "0".
        assertEquals("0", saved.getString("sex", null));
        assertEquals("zh_CN", saved.getString("language", null));
        assertEquals("unionid1", saved.getString("unionid", null));
        // After saving the user, the app logs in with the server and posts the openid and the
        // device's imei.
        assertEquals("openid1", host.server.logins.get(0).get("openid"));
        assertEquals("device-1", host.server.logins.get(0).get("imei"));
    }

    @Test
    public void aFailedRequestAtAnyStepEndsTheSignIn() throws Exception {
        // The server answers the first `answered` requests (token, userinfo) and is then out of reach.
        for (int answered = 0; answered < 3; answered++) {
            // In round 0 the server is out of reach from the start, so the token request itself
            // fails.
            HttpRequest.serverAddress = answered == 0 ? Host.UNREACHABLE : host.server.address();
            // Only create() is run here, so the round can idle step by step and switch the address
            // between requests.
            Activity activity = Robolectric.buildActivity(WXEntryActivity.class, weChat.signInResult(BaseResp.ErrCode.ERR_OK, "code-1")).create().get();
            for (int i = 1; i <= answered; i++) {
                // A wall-clock wait, which looper idling does not give, so that the request in
                // flight can reach host.server on its own threads.
                Thread.sleep(1000);
                if (i == answered) {
                    // The address turns unreachable right after the last step meant to be
                    // answered: with answered 1 the userinfo request fails, and with answered 2
                    // the login request fails.
                    HttpRequest.serverAddress = Host.UNREACHABLE;
                }
                Host.idleFor(10);
            }
            Host.idleUntil(activity::isFinishing);
            assertTrue(activity.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        }
        // No round records a login, since in round 2 the login request is the one cut off.
        assertEquals(0, host.server.logins.size());
    }

    @Test
    public void refusedSignInsAndShareResultsEachSayTheirWord() throws Exception {
        // words[i] is the toast expected for intents[i]: an OK sign-in with an empty code and a
        // cancelled sign-in both fail, while the two share results each toast according to their
        // own code.
        String[] words = {"登录失败", "登录失败", "分享失败", "分享成功"};
        Intent[] intents = {weChat.signInResult(BaseResp.ErrCode.ERR_OK, ""),
                weChat.signInResult(BaseResp.ErrCode.ERR_USER_CANCEL, null),
                weChat.shareResult(BaseResp.ErrCode.ERR_USER_CANCEL),
                weChat.shareResult(BaseResp.ErrCode.ERR_OK)};
        for (int i = 0; i < intents.length; i++) {
            assertTrue(run(WXEntryActivity.class, intents[i]).isFinishing());
            assertEquals(words[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, host.server.logins.size());
    }

    @Test
    public void anIntentNotFromWeChatFinishesAtOnce() {
        // A bare Intent carries none of the SDK extras, so the activity finishes during setup with
        // no idling.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void payResults() throws Exception {
        SharedPreferences pay = app.getSharedPreferences("pay", Context.MODE_PRIVATE);
        pay.edit().putString("order_sn", "sn-1").commit();
        // A cancelled payment turns the pending order number into an empty string.
        assertTrue(run(WXPayEntryActivity.class, weChat.payResult()).isFinishing());
        assertEquals("", pay.getString("order_sn", null));

        // productType picks what a paid result does: a donation shows a thank-you toast, while an
        // audio letter sets WriteActivity.sending.
        AppConstants.productType = "给未来写封信-APP捐助";
        run(WXPayEntryActivity.class, new PaidWeChat().paid());
        assertEquals("感谢您的支持！", ShadowToast.getTextOfLatestToast());

        AppConstants.productType = "给未来写封信-有声信件";
        // The flag is reset first, so a true value can only come from this paid result.
        WriteActivity.sending = false;
        run(WXPayEntryActivity.class, new PaidWeChat().paid());
        assertTrue(WriteActivity.sending);

        pay.edit().putString("order_sn", "sn-2").commit();
        // With no response at all, the order number survives 900 ms of looper time and is gone by
        // 1100 ms, when the activity has also finished, so the activity closes after a delay
        // between the two.
        Activity noAnswer = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        Host.idleFor(900);
        assertEquals("sn-2", pay.getString("order_sn", null));
        Host.idleFor(200);
        assertTrue(noAnswer.isFinishing());
        assertEquals("", pay.getString("order_sn", null));
    }

    @Test
    public void registersItsAppIdWhenWeChatStarts() throws Exception {
        // The device has WeChat installed: the SDK registers only with the package bearing WeChat's signature.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // The SDK's expected WeChat signature is read by reflection from its internal field, so
        // that the package installed below passes the SDK's signature check.
        signature.setAccessible(true);
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        weChatApp.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChatApp);
        // The stand-in plays WeChat in this process; WeChat holds the permission its messages need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.tencent.mm.permission.MM_MESSAGE");
        // start registers a receiver for ACTION_HANDLE_APP_REGISTER and broadcasts
        // ACTION_REFRESH_WXAPP; the receiver takes the appid query parameter from the CONTENT
        // extra of each reply.
        weChat.start();
        // Idling delivers the broadcast and the app's reply.
        Host.idleFor(10);
        // Exactly one registration came back, carrying the app's own id.
        assertEquals(Collections.singletonList(AppConstants.appId), weChat.registeredAppIds);
    }
}
