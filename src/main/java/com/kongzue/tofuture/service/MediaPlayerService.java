/*
 * Plays the letter audio named by musicUrl in TFApplication.songInfo as a started service. Each
 * start command calls playMusic, which replaces any current player. When the audio completes, the
 * service clears songInfo, tells TFApplication.playbackListener and stops itself, and onDestroy
 * releases the player and clears songInfo too. Binding returns a plain Binder that exposes no
 * methods of this service.
 */
package com.kongzue.tofuture.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.kongzue.tofuture.TFApplication;

public class MediaPlayerService extends Service {
    private MediaPlayer player;

    public MediaPlayerService() {
        Log.i("TAG", "MediaPlayerService");
    }

    /**
     * Does nothing when songInfo is null. A previous player is stopped and released before it is
     * replaced, so a repeated start command restarts the audio rather than overlapping it. Any
     * exception, including a failed create, is only printed.
     */
    public void playMusic(final Context context) {
        if (TFApplication.songInfo != null) {
            String address = (String) TFApplication.songInfo.get("musicUrl");
            try {
                if (player != null) {
                    player.stop();
                    player.release();
                }
                player = MediaPlayer.create(context, Uri.parse(address));
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Clearing songInfo first means a start command after completion plays
                        // nothing until songInfo is set again.
                        TFApplication.songInfo = null;
                        if (TFApplication.playbackListener != null) {
                            TFApplication.playbackListener.onPlaybackFinished();
                        }
                        // stopSelf leads to onDestroy, which stops and releases this finished
                        // player.
                        stopSelf();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("TAG", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("TAG", "onBind");
        return new Binder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }
        // Cleared here as well, so a stopped service leaves nothing for a later start command to
        // replay.
        TFApplication.songInfo = null;
        Log.i("TAG", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.i("TAG", "onStartCommand");
        // playMusic runs on every start command, including each repeated startService call from
        // GuideActivity.
        playMusic(this);
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TAG", "onCreate");
    }
}
