/*
 * Stand-in for the native decoder behind RdMediaPlayer (a Robolectric shadow,
 * registered in robolectric.properties). It decodes nothing: it reads the
 * video size and duration of a file written by the recorder stand-in, reports
 * prepared, completion and errors through RdMediaPlayer.postEventFromNative,
 * and keeps the video surface it is given and a play position from the clock.
 * Other files are reported as unsupported.
 */
package com.rd.video.recorder;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

@DoNotInstrument
@Implements(value = RdMediaPlayer.class, isInAndroidSdk = false)
public class ShadowRdMediaPlayer {

    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static long nextContext = 1;

    @RealObject
    private RdMediaPlayer realPlayer;

    private Object ref;
    private final Handler clock = new Handler(Looper.getMainLooper());
    public String path;
    public boolean prepared;
    public boolean playing;
    public boolean autoRepeat;
    public boolean muted;
    public int mixIndex;
    public RectF mixTarget;
    public float mixTargetOff = 1f;
    public Surface surface;
    private int duration;
    private int position;
    private long startedAt;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (autoRepeat) {
                position = 0;
                startedAt = SystemClock.uptimeMillis();
                clock.postDelayed(this, duration);
                return;
            }
            position = duration;
            playing = false;
            post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
        }
    };

    @Implementation
    protected void native_setup(Object weakThis, boolean debugable) {
        ref = weakThis;
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", nextContext++);
    }

    @Implementation
    protected void native_setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void native_setDataSource(String urlSrc) {
        path = urlSrc;
        prepared = false;
    }

    /**
     * This stub prepares on the calling thread: it reads the whole file and posts prepared, or an
     * unsupported or IO error, before it returns.
     */
    @Implementation
    protected void native_prepareAsync() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            try {
                byte[] head = new byte[ShadowRecorder.MAGIC.length()];
                in.readFully(head);
                if (ShadowRecorder.ENCRYPTED.equals(new String(head, "US-ASCII"))) {
                    in.readFully(head);
                }
                if (!ShadowRecorder.MAGIC.equals(new String(head, "US-ASCII"))) {
                    post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                    return;
                }
                int width = 0;
                int height = 0;
                for (int n = in.readInt(); n > 0; n--) {
                    int type = in.readInt();
                    int[] values = new int[in.readInt()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = in.readInt();
                    }
                    if (type == 3) {
                        width = values[5];
                        height = values[6];
                    }
                }
                in.readUTF();
                in.readDouble();
                in.readInt();
                in.readInt();
                duration = 0;
                try {
                    while (true) {
                        in.readByte();
                        // Duration is the largest recorded-time stamp among the chunk heads that
                        // ShadowRecorder wrote, not a decoded stream length; the chunk payloads
                        // are skipped without being read.
                        duration = Math.max(duration, in.readInt());
                        in.skipBytes(in.readInt());
                    }
                } catch (EOFException end) {
                    // all chunks read
                }
                position = 0;
                prepared = true;
                post(MEDIA_PREPARED, width, height);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
    }

    @Implementation
    protected void native_start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis() - position;
        clock.postDelayed(completion, Math.max(0, duration - position));
    }

    @Implementation
    protected void native_pause() {
        if (playing) {
            position = native_getCurrentPosition();
            playing = false;
            clock.removeCallbacks(completion);
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
        position = 0;
    }

    @Implementation
    protected void native_seekTo(int msec) {
        boolean wasPlaying = playing;
        native_pause();
        position = Math.max(0, Math.min(duration, msec));
        if (wasPlaying) {
            native_start();
        }
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        // Position comes from the uptime clock since start, capped at duration, rather than from
        // decoded frames.
        return playing ? (int) Math.min(duration, SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Implementation
    protected int native_getDuration() {
        return prepared ? duration : 0;
    }

    @Implementation
    protected void native_setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
    }

    @Implementation
    protected void native_mute(boolean mute) {
        muted = mute;
    }

    @Implementation
    protected void native_setAudioMixIndex(int index) {
        mixIndex = index;
    }

    @Implementation
    protected void native_setVideoMixTarget(boolean shown, float x, float y, float w, float h, boolean mask) {
        mixTarget = shown ? new RectF(x, y, x + w, y + h) : null;
    }

    @Implementation
    protected void native_setVideoMixTargetOff(float alpha) {
        mixTargetOff = alpha;
    }

    @Implementation
    protected void native_reset() {
        native_stop();
        prepared = false;
    }

    @Implementation
    protected void native_release() {
        native_reset();
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", 0L);
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(RdMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, ref), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
