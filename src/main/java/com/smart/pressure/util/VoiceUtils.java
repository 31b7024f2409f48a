package com.smart.pressure.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** 使用MediaPlayer播放assets中的音频 */
public class VoiceUtils {
    private Context mContext;
    private MediaPlayer mBackgroundMediaPlayer;
    /**
     * Lazy singleton with no locking; the first caller's Context is kept for asset access for the
     * life of the instance.
     */
    public static VoiceUtils sVoiceUtils;
    private boolean isPause;
    private List<String> mPaths = new ArrayList<>();

    /** 获取声音管理单例 */
    public static VoiceUtils getVoiceUtils(Context context) {
        if (sVoiceUtils == null) sVoiceUtils = new VoiceUtils(context);
        return sVoiceUtils;
    }

    private VoiceUtils(Context context) {
        this.mContext = context;
        initData();
    }

    private void initData() {
        mPaths.clear();
    }

    /** 播放声音 */
    public void playVoice(String path) {
        // A single clip replaces the queue as its head, so its completion plays only what
        // continuePlay queues behind it.
        mPaths.clear();
        mPaths.add(path);

        // 关闭播放器功能
        if (mBackgroundMediaPlayer != null) {
            // 停止播放
            stopVoice();
            // 释放播放器
            mBackgroundMediaPlayer.release();
        }
        // 重新创建播放器
        mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
        if (mBackgroundMediaPlayer != null) mBackgroundMediaPlayer.start();
    }

    /** 播放声音集 */
    public void playVoice(List<String> paths) {
        if (paths == null || paths.size() == 0) return;
        // Copy first: paths may be mPaths itself, which the clear below would empty.
        List<String> copyPaths = new ArrayList<>(paths);
        mPaths.clear();
        // The head stays in mPaths until its completion removes it, and then the rest plays in
        // order.
        mPaths.addAll(copyPaths);
        if (mBackgroundMediaPlayer != null) {
            // 停止播放
            stopVoice();
            // 释放播放器
            mBackgroundMediaPlayer.release();
        }
        // 重新创建播放器
        mBackgroundMediaPlayer = createMediaplayerFromAssets(mPaths.get(0));
        // A head that fails to load is dropped, and the rest plays on.
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.seekTo(0);
            mBackgroundMediaPlayer.start();
        } else {
            mPaths.remove(0);
            playVoice(mPaths);
        }
    }

    /** 将当前语音播放再添加一个语音集中尾部 */
    public void continuePlay(String path) {
        // Queued behind the clip now playing; while paused, isVoicePlaying is false, so the queue
        // restarts from its head.
        mPaths.add(path);
        // 添加后，如果当前没有语音正在播放，那么马上开始播放
        if (!isVoicePlaying()) playVoice(mPaths);
    }

    public void stopVoice() {
        // Clearing isPause stops resumeVoice from starting a player that has been stopped.
        isPause = false;
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying())
            mBackgroundMediaPlayer.stop();
    }

    public void pauseVoice() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            isPause = true;
            mBackgroundMediaPlayer.pause();
        }
    }

    public void resumeVoice() {
        if (mBackgroundMediaPlayer != null && isPause) {
            isPause = false;
            mBackgroundMediaPlayer.start();
        }
    }

    /** 当前是否正播放 */
    public boolean isVoicePlaying() {
        return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
    }

    /**
     * Detaches the listener, releases the player and empties the queue; the instance stays usable
     * and makes a new player on the next play.
     */
    public void end() {
        stopVoice();
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setOnCompletionListener(null);
            mBackgroundMediaPlayer.release();
            mBackgroundMediaPlayer = null;
        }
        initData();
    }

    /**
     * 根据传入的文件名创建MediaPlayer
     *
     * @param fileName 文件名
     * @return 创建失败时返回null
     */
    private MediaPlayer createMediaplayerFromAssets(String fileName) {
        // Returns null on any failure, such as a missing asset or a compressed one that openFd
        // rejects.
        MediaPlayer mediaPlayer = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            // The descriptor is closed once setDataSource has taken it, or has failed.
            try (AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName)) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
            }
            mediaPlayer.prepare(); // must call this method before start
            mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Drops the finished head and plays the rest; playback ends once the
                            // queue is empty.
                            if (mPaths.size() > 0) {
                                mPaths.remove(0); // 播放完毕后移除最顶部一个语音
                                playVoice(mPaths);
                            }
                        }
                    });
        } catch (Exception e) {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
        return mediaPlayer;
    }
}
