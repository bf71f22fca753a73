/*
 * Base class for overlay providers: a subclass supplies the view, and the base adds it full-size
 * to a parent, schedules and cancels a capture task on it, and draws it into a bitmap the size of
 * the video. createOverlayView keeps the view so that setUpdater can post the first capture on it.
 * Later captures are rescheduled through postDelayed and stopped by removeOsd, which also detaches
 * the view. The orientation and rotation hooks only invalidate or relayout the view, and
 * subclasses may override them.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * 水印(OSD)构建基类：SDK负责添加、移除和截取叠加视图，子类提供视图内容。
 * 通过RecorderCore.registerOSDBuilder(cls)注册时，子类需有(Context)构造方法。
 */
public abstract class OSDBuilder {

    protected final Context context;
    private boolean textureMode;
    private View overlayView;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    /**
     * 子类提供叠加在预览上的视图
     */
    protected abstract View onCreateView(Context context, boolean landscape, int rotation);

    public void setTextureMode(boolean textureMode) {
        this.textureMode = textureMode;
    }

    public boolean isTextureMode() {
        return textureMode;
    }

    public View createOverlayView(ViewGroup parent, boolean landscape, int rotation) {
        // Uses the parent's context rather than the one given to the constructor. A null view is
        // returned as is, and nothing is added.
        overlayView = onCreateView(parent.getContext(), landscape, rotation);
        if (overlayView != null) {
            parent.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return overlayView;
    }

    /**
     * 设置截取任务，并开始第一次截取
     */
    public void setUpdater(Runnable updater) {
        // Before createOverlayView, after cleanUp, or when the subclass returned null, the updater
        // is not posted.
        if (overlayView != null) {
            overlayView.post(updater);
        }
    }

    public void postDelayed(View view, Runnable updater, long delayMillis) {
        if (view != null) {
            view.postDelayed(updater, delayMillis);
        }
    }

    public void removeOsd(View view, ViewGroup parent, Runnable updater) {
        if (view != null) {
            // The pending capture is cancelled before the view is detached, so it does not run on
            // a removed view.
            view.removeCallbacks(updater);
            parent.removeView(view);
        }
    }

    public void cleanUp() {
        overlayView = null;
    }

    public void onOriChange(View view) {
        refreshView(view);
    }

    public void updateLayout(View view, boolean landscape) {
        if (view != null) {
            view.requestLayout();
        }
    }

    public void setRotation(int rotation, View view) {
        refreshView(view);
    }

    public void refreshView(View view) {
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * 将叠加视图按rect大小绘制，缩放为视频大小的位图；rect返回位图在视频中的位置
     */
    public Bitmap captureOsd(View view, Rect rect, int previewWidth, int previewHeight, int rotation,
                             boolean landscape, int videoWidth, int videoHeight) {
        // An empty rect or video size returns null instead of reaching createBitmap, which rejects
        // a zero width or height.
        if (view == null || rect.width() <= 0 || rect.height() <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        // Layout is forced only when the view's size differs from rect; the view is then measured
        // and laid out exactly at rect's size.
        if (view.getWidth() != rect.width() || view.getHeight() != rect.height()) {
            view.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, rect.width(), rect.height());
        }
        Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps rect space onto video space. A 360x640 rect into a 720x1280 video scales by 2 on
        // both axes. A 480x640 rect into the same video scales by 1.5 horizontally and 2
        // vertically.
        canvas.scale((float) videoWidth / rect.width(), (float) videoHeight / rect.height());
        view.draw(canvas);
        // rect is overwritten with the whole video frame at 0,0, telling the caller where the
        // bitmap sits in the video.
        rect.set(0, 0, videoWidth, videoHeight);
        return bitmap;
    }
}
