/*
 * Runs an intro screen where a letter unfolds out of an envelope while its audio plays, then
 * leaves for MainActivity. initDatas unfolds the paper after 500 ms and stores a sample letter map
 * in TFApplication.songInfo for MediaPlayerService to play. With Wi-Fi it starts the service;
 * without Wi-Fi it shows the play button instead of the wave. Back, skip and view details all go
 * through onBackPressed, which folds the paper back. onFoldedBack then slides the envelope off
 * screen and, 250 ms later, finishes and opens MainActivity, with foldState making that exit run
 * once.
 */
package com.kongzue.tofuture.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alexvasilkov.foldablelayout.UnfoldableView;
import com.hanks.lineheightedittext.LineHeightEditText;
import com.kongzue.tofuture.R;
import com.kongzue.tofuture.TFApplication;
import com.kongzue.tofuture.listener.PlaybackListener;
import com.kongzue.tofuture.service.MediaPlayerService;
import com.kongzue.tofuture.util.BaseActivity;
import com.kongzue.tofuture.util.view.VoiceLineView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GuideActivity extends BaseActivity {

    private ImageView shadowView;
    private RelativeLayout letterWithEnvelopeBox;
    private ImageView envelopeBackground;
    private RelativeLayout letterBox;
    private ImageView envelopeFog;
    private RelativeLayout paperBox;
    private LinearLayout writerBox;
    private LineHeightEditText textEditor;
    private VoiceLineView voiceLine;
    private ImageView playButton;
    private ImageView skipButton;
    private ImageView viewDetailsButton;

    private UnfoldableView unfoldableView;

    private Handler handler;

    /**
     * Feeds the wave a random volume from 20 to 50 (nextInt(31) gives 0 to 30) every 500 ms until
     * onDestroy removes it; with the view's default maxVolume 100 and sensitivity 4, each value
     * clears setVolume's threshold of 16.
     */
    private Runnable volumeUpdater = new Runnable() {
        @Override
        public void run() {
            if (voiceLine != null) {
                voiceLine.setVolume(new Random().nextInt(31) + 20);
            }
            // handler is assigned in initDatas' delayed runnable before the first post, so it is
            // non-null here.
            handler.postDelayed(volumeUpdater, 500);
        }
    };

    /**
     * Each call delivers a new start command, and the service restarts the audio from the
     * beginning instead of layering a second player.
     */
    private void startPlayerService() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
    }

    /**
     * Stopping the service runs its onDestroy, which releases the player and clears songInfo.
     */
    private void stopPlayerService() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        stopService(intent);
    }

    /**
     * True only when an active network exists and is Wi-Fi; no active network, or any other
     * network type, gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 0 while the letter is open; onFoldedBack sets -1 when it starts the exit, after which
     * onBackPressed ignores further presses.
     */
    private int foldState = 0;

    /**
     * Setup goes through onCreate(Bundle, int) rather than a direct super.onCreate call here, hence
     * the lint suppression.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState, R.layout.activity_guide);
    }

    @Override
    public void initViews() {
        shadowView = findViewById(R.id.img_shadow);
        letterWithEnvelopeBox = findViewById(R.id.box_letter_with_envelope);
        envelopeBackground = findViewById(R.id.img_envelope_bkg);
        letterBox = findViewById(R.id.box_letter);
        envelopeFog = findViewById(R.id.img_envelope_fog);
        paperBox = findViewById(R.id.box_paper);
        writerBox = findViewById(R.id.box_writer);
        textEditor = findViewById(R.id.txt_text);
        voiceLine = findViewById(R.id.voicLine);
        playButton = findViewById(R.id.btn_play);
        skipButton = findViewById(R.id.btn_skip);
        viewDetailsButton = findViewById(R.id.btn_view_details);

        unfoldableView = findViewById(R.id.unfoldable_view);
    }

    @Override
    public void initDatas() {
        // Unfolding starts 500 ms in, and the volume updater 1 s after that, so the first volume
        // arrives about 1.5 s after initDatas.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Keeps the unfold and the volume loop from starting if the activity was left
                // during the first 500 ms.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                paperBox.setVisibility(View.VISIBLE);
                unfoldableView.unfold(letterBox, paperBox);
                // handler is only created here, so onDestroy's null check skips removal when the
                // volume loop never started.
                handler = new Handler();
                handler.postDelayed(volumeUpdater, 1000);
            }
        }, 500);

        // MediaPlayerService reads musicUrl from this map, and it sets songInfo back to null when
        // playback completes or the service is destroyed.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("id", "1");//信件id
        item.put("title", "给未来写封信 - 有声信箱");//信件标题
        item.put("musicUrl", "http://cdn.audio.example/letter1.mp3");//信件音频地址
        item.put("shareUrl", "http://share.letters.example/wap/index.html?id=1");//信件分享页面地址
        item.put("shareNum", "0");//信件已分享次数
        item.put("text", "" +
                "从今天开始，给未来写封信不只有文字，还有声音。\n" +
                "\n" +
                "这里面的每一封信都是匿名的，你可以放心的写，不过要记得把电子邮件地址写正确，这样我们才能收到那封来自很久以前的信。\n" +
                "\n" +
                "多年以后，愿你不负所期。");//信件文字内容
        item.put("type", 0);//信件类型
        item.put("isPlaying", true);//是否正在播放
        TFApplication.songInfo = item;

        // Without Wi-Fi nothing plays until the play button is tapped; the wave view is hidden and
        // marked inactive.
        if (isWifiConnected()) {
            voiceLine.active = true;
            startPlayerService();
        } else {
            voiceLine.active = false;
            voiceLine.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        // With gestures off, the paper is not folded by dragging; folding is driven from
        // onBackPressed.
        unfoldableView.setGesturesEnabled(false);
    }

    @Override
    public void initStyle() {
        setTranslucentStatus(true, true);
    }

    @Override
    public void setEvent() {
        unfoldableView.setOnFoldingListener(new UnfoldableView.OnFoldingListener() {
            @Override
            public void onUnfolding(UnfoldableView unfoldableView) {

            }

            @Override
            public void onFoldProgress(UnfoldableView unfoldableView, float v) {

            }

            @Override
            public void onUnfolded(UnfoldableView unfoldableView) {

            }

            @Override
            public void onFoldingBack(UnfoldableView unfoldableView) {

            }

            @Override
            public void onFoldedBack(UnfoldableView unfoldableView) {
                // First fold-back: hide the paper, slide the envelope down by the display height,
                // then leave after 250 ms. Any other state only hides the paper.
                if (foldState == 0) {
                    foldState = -1;
                    paperBox.setVisibility(View.GONE);
                    moveAnimation(letterWithEnvelopeBox, "y", getDisPlayHeight());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips finishing and navigation if the activity is already finishing
                            // or destroyed when the 250 ms wait ends.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            GuideActivity.this.finish();
                            startActivity(new Intent(GuideActivity.this.me, MainActivity.class));
                            // Build.VERSION.SDK is the API level as a string, so it is parsed
                            // here; the fade transition is applied above level 5.
                            if (Integer.valueOf(Build.VERSION.SDK) > 5) {
                                overridePendingTransition(R.anim.fade, R.anim.hold);
                            }
                        }
                    }, 250);
                } else {
                    foldState = 3;
                    paperBox.setVisibility(View.GONE);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the audio before folding back, unlike view details, which leaves the
                // service playing.
                stopPlayerService();
                onBackPressed();
            }
        });
        viewDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                // Set during this click, so it is in place before the 250 ms delayed start of
                // MainActivity posted from onFoldedBack can run.
                MainActivity.shareRequested = true;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses the no-Wi-Fi layout and starts the service; if an earlier playback
                // already completed, songInfo is null and the service plays nothing.
                voiceLine.active = true;
                voiceLine.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                startPlayerService();
            }
        });
        // When the audio ends, the wave stops and hides and the play button shows again, as
        // without Wi-Fi.
        TFApplication.playbackListener = new PlaybackListener() {
            @Override
            public void onPlaybackFinished() {
                voiceLine.active = false;
                voiceLine.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * The volume updater reposts itself, so it is removed here or it would outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(volumeUpdater);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never finishes the activity directly; it only folds the
        // paper while foldState is 0.
        if (foldState == 0) {
            unfoldableView.foldBack();
        }
    }
}
