/*
 * Exposes RdMediaPlayer events through listeners typed to AudioPlayer. The constructor registers
 * one adapter per event with the superclass, and does so only once. Each adapter forwards to
 * whichever user listener is stored at the moment the event fires. Listeners can therefore be
 * replaced or set to null at any time without registering again. release clears all four stored
 * listeners after the superclass releases, so later events fall back to the adapters' defaults.
 */
package com.rd.video.recorder;

public final class AudioPlayer extends RdMediaPlayer {
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;

    public interface OnPreparedListener {
        void onPrepared(AudioPlayer audioPlayer);
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer audioPlayer);
    }

    /**
     * Adds nothing to the parent interface; it only gives the progress callback a name under
     * AudioPlayer.
     */
    public interface onProgressListener extends RdMediaPlayer.OnProgressListener {
    }

    public interface OnInfoListener {
        boolean onInfo(AudioPlayer audioPlayer, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(AudioPlayer audioPlayer, int what, int extra);
    }

    public AudioPlayer() {
        setupListeners();
    }

    @Override
    public final void release() {
        // The superclass is released first; dropping the listener references afterwards keeps the
        // player from holding caller objects once it is released.
        super.release();
        this.completionListener = null;
        this.errorListener = null;
        this.infoListener = null;
        this.preparedListener = null;
    }

    private void setupListeners() {
        super.setInfoListener(new RdMediaPlayer.OnInfoListener() {
            // With no info listener stored, this returns false, so the event is reported as not
            // handled.
            public boolean onInfo(RdMediaPlayer mp, int what, int extra) {
                if (AudioPlayer.this.infoListener != null) {
                    return AudioPlayer.this.infoListener.onInfo(AudioPlayer.this, what, extra);
                }
                return false;
            }
        });
        super.setPreparedListener(new RdMediaPlayer.OnPreparedListener() {
            public void onPrepared(RdMediaPlayer mp) {
                if (AudioPlayer.this.preparedListener != null) {
                    AudioPlayer.this.preparedListener.onPrepared(AudioPlayer.this);
                }
            }
        });
        super.setCompletionListener(new RdMediaPlayer.OnCompletionListener() {
            public void onCompletion(RdMediaPlayer mp) {
                if (AudioPlayer.this.completionListener != null) {
                    AudioPlayer.this.completionListener.onCompletion(AudioPlayer.this);
                }
            }
        });
        super.setErrorListener(new RdMediaPlayer.OnErrorListener() {
            // As with info events, the adapter returns false when no error listener is stored.
            public boolean onError(RdMediaPlayer mp, int what, int extra) {
                if (AudioPlayer.this.errorListener != null) {
                    return AudioPlayer.this.errorListener.onError(AudioPlayer.this, what, extra);
                }
                return false;
            }
        });
    }

    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public final void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public final void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public final void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
