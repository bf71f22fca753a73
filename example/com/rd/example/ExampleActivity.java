/*
 * Shows an app driving the recorder through RecorderCore, with the activity itself as the callback
 * receiver. onCreate makes a RelativeLayout the whole content view, initializes the SDK, sets a
 * 480x640 encoder size at 24 fps, and then passes the layout and the activity to onPrepare.
 * startRecording and stopRecording bracket one recording. onDestroy calls onExit before the
 * superclass teardown. Each callback only prints its arguments.
 */
package com.rd.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

/**
 * An app's use of the SDK: a preview in a RelativeLayout, a recording to a file, and every callback printed.
 */
public class ExampleActivity extends Activity implements IRecorderCallBack {

    /**
     * ExampleMain reads this directly from the same package; it reports surfaces to the views
     * under it and delivers frames to them.
     */
    RelativeLayout preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new RelativeLayout(this);
        setContentView(preview);
        RecorderCore.initialize(this, "appId", "appKey", "appSecret");
        RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(480, 640).setVideoFrameRate(24));
        RecorderCore.onPrepare(preview, this);
    }

    /**
     * ExampleMain calls this with an absolute path under the app's files directory and lets any
     * exception fail the test.
     */
    void startRecording(String path) throws Exception {
        RecorderCore.startRecord(path);
    }

    void stopRecording() {
        RecorderCore.stopRecord();
    }

    @Override
    protected void onDestroy() {
        RecorderCore.onExit(this);
        super.onDestroy();
    }

    @Override
    public void onPrepared(int result, String resultInfo) {
        System.out.println("onPrepared: " + result + " " + resultInfo);
    }

    @Override
    public void onRecordBegin(int result, String resultInfo) {
        System.out.println("onRecordBegin: " + result + " " + resultInfo);
    }

    @Override
    public void onRecordProgress(int progress, int fps) {
        System.out.println("onRecordProgress: " + progress + " ms, " + fps + " fps");
    }

    @Override
    public void onRecordEnd(int result, String resultInfo) {
        System.out.println("onRecordEnd: " + result + " " + resultInfo);
    }

    @Override
    public void onRecordFailed(int result, String resultInfo) {
        System.out.println("onRecordFailed: " + result + " " + resultInfo);
    }

    @Override
    public void onScreenShot(int result, String path) {
        System.out.println("onScreenShot: " + result + " " + path);
    }
}
