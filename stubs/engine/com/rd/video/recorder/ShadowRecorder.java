/*
 * Stand-in for the native encoder and muxer behind Recorder (a Robolectric
 * shadow, registered in robolectric.properties). It does not encode: it writes
 * what it is handed into the output file named by the start info, in the plain
 * layout the README describes, and reports the recorded time and fps from what
 * it received. Native result codes follow Recorder.findErrorInfo: an error is
 * -((line << 16) | code).
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import com.rd.ireader.ExImageReader;
import com.rd.ireader.ShadowExImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

@DoNotInstrument
@Implements(className = "com.rd.video.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorder {

    public static final String MAGIC = "RDREC1";
    static final String ENCRYPTED = "RDENC1";
    private static final int ERROR_OPEN = 2;
    private static final int ERROR_IMAGE_READER = 10056;

    /** initialize(type, args) settings, by type */
    public final Map<Integer, int[]> settings = new TreeMap<Integer, int[]>();
    public String outputPath;
    public String soundPath = "";
    public double speed = 1.0;
    public int colorSpace;
    public boolean paused;
    public boolean muted;
    public boolean mixAudio;
    public double mixFactor;
    public RdMediaPlayer[] players;
    public Bitmap osd;
    public ExImageReader imageReader;
    public long transmitContext;
    public int videoFrames;
    public int audioChunks;

    private DataOutputStream out;
    private byte[] previewData;
    private long recordedNanos;
    private long lastFrameNanos;
    private int osdX;
    private int osdY;

    static int error(int code) {
        return -((1 << 16) | code);
    }

    @Implementation
    protected synchronized int initialize(int type, int[] args) {
        settings.put(type, args == null ? new int[0] : args.clone());
        if (type == 3 && (args == null || args.length < 7 || args[5] <= 0 || args[6] <= 0)) {
            return -1;
        }
        if (out != null) {
            chunk('C', 8 + 4 * settings.get(type).length);
            writeSetting(type);
        }
        return 0;
    }

    @Implementation
    protected int initializeTransmit(long sharedContext) {
        transmitContext = sharedContext;
        return 0;
    }

    @Implementation
    protected int uninitializeTransmit() {
        transmitContext = 0;
        return 0;
    }

    @Implementation
    protected synchronized void enableMixAudio(boolean enabled) {
        mixAudio = enabled;
    }

    @Implementation
    protected synchronized void setMixAudioFactor(double factor) {
        mixFactor = factor;
        if (out != null) {
            chunk('M', 12);
            write(factor, players == null ? 0 : players.length);
        }
    }

    @Implementation
    protected void onBind(RdMediaPlayer[] mediaPlayers) {
        players = mediaPlayers;
    }

    /**
     * info: sourceType|rtsp|output|0|sound path|speed for a local record,
     * sourceType|rtsp|url|buffer time for a live one (no server here: it fails).
     */
    @Implementation
    protected synchronized int startStreamTransmission(String info, int colorSpace, long shared,
                                                       RdMediaPlayer[] mediaPlayers, int sourceType) {
        String[] parts = info.split("\\|", -1);
        // Fewer than six fields, as in a live info, fail at once with -((1 << 16) | 2) = -65538;
        // the -1 split limit keeps trailing empty fields in the count.
        if (parts.length < 6) {
            return error(ERROR_OPEN);
        }
        outputPath = parts[2];
        soundPath = "null".equals(parts[4]) ? "" : parts[4];
        // Commas become dots, so a speed written as 1,5 parses as 1.5.
        speed = Double.parseDouble(parts[5].replace(',', '.'));
        this.colorSpace = colorSpace;
        players = mediaPlayers;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)));
            out.writeBytes(MAGIC);
            out.writeInt(settings.size());
            for (Integer type : settings.keySet()) {
                writeSetting(type);
            }
            out.writeUTF(soundPath);
            out.writeDouble(speed);
            out.writeInt(colorSpace);
            out.writeInt(players == null ? 0 : players.length);
        } catch (IOException e) {
            out = null;
            return error(ERROR_OPEN);
        }
        recordedNanos = 0;
        lastFrameNanos = 0;
        videoFrames = 0;
        IdleTimer.reset();
        if (colorSpace == -1) {
            int[] video = settings.get(3);
            imageReader = new ExImageReader(video[5], video[6], PixelFormat.RGBA_8888, 2);
            ShadowExImageReader.request(readerShadow().ref, 1);
        }
        return 0;
    }

    @Implementation
    protected synchronized int pauseStreamTransmission(RdMediaPlayer[] mediaPlayers) {
        paused = true;
        lastFrameNanos = 0;
        return 0;
    }

    @Implementation
    protected synchronized int continueStreamTransmission(RdMediaPlayer[] mediaPlayers) {
        paused = false;
        return 0;
    }

    @Implementation
    protected synchronized int stopStreamTransmission(RdMediaPlayer[] mediaPlayers) {
        if (imageReader != null) {
            ShadowExImageReader.request(readerShadow().ref, 2);
            imageReader = null;
        }
        if (out == null) {
            return -1;
        }
        try {
            chunk('E', 8);
            out.writeInt(videoFrames);
            out.writeInt(getRecordUploadedTime());
            out.close();
        } catch (IOException e) {
            return error(ERROR_OPEN);
        } finally {
            out = null;
        }
        return 0;
    }

    @Implementation
    protected synchronized void setCameraPreviewData(byte[] data) {
        previewData = data.clone();
    }

    /**
     * Nothing is encoded: the preview buffer is copied into an N chunk as it is, and the call
     * returns 0 while no buffer has been set.
     */
    @Implementation
    protected synchronized int videoEncodeAndTransmit() {
        if (previewData == null) {
            return 0;
        }
        if (!countFrame(System.nanoTime())) {
            return 1;
        }
        chunk('N', previewData.length);
        write(previewData);
        return writeOsd();
    }

    @Implementation
    protected synchronized int videoTextureEncodeAndTransmit(long time, boolean faceFront, int[] beautifyParams,
                                                             int[] filterParams, double zoomRatio, float[] textureMatrix,
                                                             int beautifyLevel, int rotation, int flipMode,
                                                             GL2Renderer renderer, boolean rotationEnabled) {
        IdleTimer.checkTimeout();
        if (imageReader != null && readerShadow().lastError != 0) {
            return error(ERROR_IMAGE_READER);
        }
        if (!countFrame(time)) {
            return 1;
        }
        chunk('V', 4 * 4 + 4 * 16);
        write(rotation, flipMode, beautifyLevel, faceFront ? 1 : 0);
        for (int i = 0; i < 16; i++) {
            write(textureMatrix == null || textureMatrix.length <= i ? 0f : textureMatrix[i]);
        }
        return writeOsd();
    }

    @Implementation
    protected synchronized int audioEncodeAndTransmit(short[] buffer, int len) {
        // Microphone audio is dropped whenever a sound path was given, and muted audio is written
        // as zeros.
        if (out == null || paused || len <= 0 || !soundPath.isEmpty()) {
            return 0;
        }
        ByteBuffer pcm = ByteBuffer.allocate(2 * len);
        for (int i = 0; i < len; i++) {
            pcm.putShort(muted ? 0 : buffer[i]);
        }
        chunk('A', pcm.capacity());
        write(pcm.array());
        audioChunks++;
        return 0;
    }

    @Implementation
    protected synchronized int updateOSD(Bitmap bitmap, int x, int y) {
        osd = bitmap;
        osdX = x;
        osdY = y;
        return 0;
    }

    @Implementation
    protected synchronized int setAudioMute(boolean mute) {
        muted = mute;
        return 0;
    }

    @Implementation
    protected synchronized int getRecordUploadedTime() {
        // Speed scales the reported time: 2000 ms recorded at speed 2.0 reads as 1000.
        return (int) (recordedNanos / 1000000L / speed);
    }

    @Implementation
    protected synchronized int getRecordFps() {
        long ms = recordedNanos / 1000000L;
        return ms <= 0 ? videoFrames : (int) (videoFrames * 1000L / ms);
    }

    /**
     * Marks a file as encrypted by putting a mark in front of it.
     *
     * @return 0 done, 1 already marked, -1 no such file
     */
    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        int state = apiIsRDEncyptVideo(path);
        if (state != 0) {
            return state;
        }
        File file = new File(path);
        File marked = new File(path + ".enc");
        try {
            DataOutputStream enc = new DataOutputStream(new FileOutputStream(marked));
            try {
                enc.writeBytes(ENCRYPTED);
                enc.write(java.nio.file.Files.readAllBytes(file.toPath()));
            } finally {
                enc.close();
            }
        } catch (IOException e) {
            return -1;
        }
        return marked.renameTo(file) ? 0 : -1;
    }

    /**
     * @return 1 marked as encrypted, 0 not, -1 no such file
     */
    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                byte[] head = new byte[ENCRYPTED.length()];
                return file.length() >= head.length && file.read(head) == head.length
                        && ENCRYPTED.equals(new String(head, "US-ASCII")) ? 1 : 0;
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private ShadowExImageReader readerShadow() {
        return (ShadowExImageReader) Shadow.extract(imageReader);
    }

    /** @return whether the frame is recorded: not while paused or stopped */
    private boolean countFrame(long nanos) {
        if (out == null || paused) {
            return false;
        }
        // Recorded time here is the sum of the gaps between frame timestamps, and the first frame
        // after start or pause adds nothing. Frames at 1000, 1040 and 1080 ms give 80 ms, so
        // getRecordFps reports 3 * 1000 / 80 = 37.
        if (lastFrameNanos != 0 && nanos > lastFrameNanos) {
            recordedNanos += nanos - lastFrameNanos;
        }
        lastFrameNanos = nanos;
        videoFrames++;
        return true;
    }

    private int writeOsd() {
        if (osd != null && !osd.isRecycled()) {
            chunk('O', 16);
            write(osdX, osdY, osd.getWidth(), osd.getHeight());
        }
        return out == null ? error(ERROR_OPEN) : 1;
    }

    private void writeSetting(int type) {
        int[] args = settings.get(type);
        write(type, args.length);
        write(args);
    }

    /** chunk head: type, recorded milliseconds, payload length */
    private void chunk(char type, int length) {
        if (out == null) {
            return;
        }
        try {
            out.writeByte(type);
            out.writeInt(getRecordUploadedTime());
            out.writeInt(length);
        } catch (IOException e) {
            out = null;
        }
    }

    private void write(Object... values) {
        if (out == null) {
            return;
        }
        try {
            for (Object value : values) {
                if (value instanceof Integer) {
                    out.writeInt((Integer) value);
                } else if (value instanceof Float) {
                    out.writeFloat((Float) value);
                } else if (value instanceof Double) {
                    out.writeDouble((Double) value);
                } else if (value instanceof byte[]) {
                    out.write((byte[]) value);
                } else if (value instanceof int[]) {
                    for (int v : (int[]) value) {
                        out.writeInt(v);
                    }
                }
            }
        } catch (IOException e) {
            out = null;
        }
    }
}
