/*
 * Hosts a GL surface that shows the camera preview and runs opening, switching, restarting and
 * stopping the camera, passing rendered frames to the recorder and screenshots to ScreenShotter.
 * Once the renderer has its texture, onSurfaceTextureReady schedules StartTask, which opens the
 * camera, queues the NV21 callback buffer and starts preview. Each new texture frame then reaches
 * onFrameAvailable, which requests a render. onFrameRendered enqueues frames for encoding while
 * the recorder runs and captures one when a shot is pending. The shared busy flag gates
 * switchCamera, reconfigurePreview and restartPreview, and the next available frame clears it.
 * Delayed handler posts set the order of layout refresh, preparation, finishing and preview
 * resumption.
 */
package com.rd.video.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
class CameraTextureView extends CameraCoderBaseView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {

	final String TAG = "CameraCoderTextureView";

	private GLSurfaceView surfaceView;
	private GL2Renderer renderer;
	/**
	 * The single NV21 array handed to the camera through addCallbackBuffer. allocatePreviewBuffer
	 * sizes it, and onPreviewFrame re-queues it after each frame so the camera has a buffer to
	 * fill.
	 */
	private byte[] previewBuffer;

	public CameraTextureView(Context context) {
		super(context);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		surfaceView = new GLSurfaceView(context);
		RecorderConfig config = RecorderManager.getInstance();
		if (config != null) {
			// The z-order flags come from the global recorder config when one exists; otherwise
			// the GL view keeps its defaults.
			surfaceView.setZOrderOnTop(config.getZOrderOnTop());
			surfaceView.setZOrderMediaOverlay(config.getZOrderMediaOverlay());
		}

		// The renderer is given this view so it can call back into it, and it is attached before
		// the GL view is added to the layout.
		renderer = new GL2Renderer(this);
		surfaceView.setVersion(2);
		surfaceView.setEglConfig(false, 16, 0);
		surfaceView.setRenderer(renderer);

		addView(surfaceView, params);
	}

	@Override
	public void setCustomData(ICustomData customData) {
		this.customData = customData;
		renderer.setCustomData(this.customData);
	}

	GLSurfaceView getSurfaceView() {
		return surfaceView;
	}

	@Override
	protected void onPrepare() {

	}

	/**
	 * Set when the view size changes.
	 */
	boolean restarting = false;

	@Override
	protected void clearBitmap() {
		if (lastBitmap != null) {
			if (!lastBitmap.isRecycled()) {
				lastBitmap.recycle();
			}
			lastBitmap = null;
		}
	}

	/**
	 * Drops the cached bitmap, then debounces. Each size change cancels and re-posts both tasks,
	 * so the renderer refresh runs 50 ms and prepareTask 300 ms after the last change.
	 */
	@Override
	protected void onSizeChanged() {
		clearBitmap();

		notifyOrientationChanged();
		restarting = true;
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 50);
		handler.removeCallbacks(prepareTask);
		handler.postDelayed(prepareTask, 300);

	}

	/**
	 * Recomputes the renderer's preview size, then pushes the current display orientation to the
	 * open camera.
	 */
	Runnable refreshRunnable = new Runnable() {
		public void run() {
			refreshRenderer();
			updateDisplayOrientation();
		}
	};

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This post is not removed first, so each configuration change queues one more prepareTask
		// run 50 ms later.
		postDelayed(prepareTask, 50);
	}

	@Override
	protected void applyLayout() {
		super.applyLayout();
		refreshAll();

		// Re-sizes the callback buffer after the layout pass, using the preview size now in the
		// video config.
		allocatePreviewBuffer();
	}

	private void allocatePreviewBuffer() {
		VideoConfig config = getVideoConfig();
		// NV21 预览帧大小: 宽 * 高 * 1.5
		int size = (int) (config.getPreviewWidth() * config.getPreviewHeight() * 1.5);
		// NV21 example: a 1280x720 preview gives 921600 * 1.5 = 1382400 bytes. The existing array
		// is kept when the size is unchanged.
		if (previewBuffer == null || previewBuffer.length != size) {
			previewBuffer = new byte[size];
		}
	}

	public void acknowledgeRenderer() {

		if (renderer != null) {
			// Asks the renderer to reinitialise its player. Does nothing once releaseAll has
			// nulled the renderer.
			renderer.requestPlayerInit();
		}
	}

	/**
	 * Uses the video size, not the preview size, and swaps it on a quarter turn. A 1280x720 config
	 * reports {720, 1280} at 90 or 270 degrees and {1280, 720} at 0 or 180.
	 */
	@Override
	public int[] getPreviewSize() {
		VideoConfig config = getVideoConfig();
		int degrees = getDisplayOrientation();
		int[] size = new int[2];
		if (degrees % 180 != 0) {
			size[0] = config.getVideoHeight();
			size[1] = config.getVideoWidth();
		} else {
			size[0] = config.getVideoWidth();
			size[1] = config.getVideoHeight();
		}
		return size;
	}

	/**
	 * Order: camera orientation, EGL surface, renderer preview size, then video parameters.
	 */
	public void refreshAll() {
		updateDisplayOrientation();
		updateEglSurface();
		refreshRenderer();
		updateVideoParams();
	}

	public void refreshRenderer() {
		renderer.updatePreviewSize();
	}


	@Override
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Effect ids held as decimal strings. Null until addValue or initValues runs, and set back to
	 * null by releaseAll.
	 */
	private ArrayList<String> values;

	@Override
	public List<String> getValues() {

		// Returns a sorted copy in ascending numeric order, leaving the stored list as inserted.
		// Returns null when the list was never built.
		if (values != null) {
			List<String> sorted = new ArrayList<String>();
			sorted.addAll(values);
			Collections.sort(sorted, new IntStringComparator(false));
			return sorted;
		}
		return values;

	}

	/**
	 * The runnable is created once and reused. Each call queues one more finishRecord 300 ms
	 * later, and cancelFinish removes every pending run and drops the instance.
	 */
	public void scheduleFinish() {
		if (finishRunnable == null) {
			finishRunnable = new Runnable() {
				public void run() {
					finishRecord();
				}
			};
		}
		handler.postDelayed(finishRunnable, 300);
	}

	@Override
	public void cancelFinish() {
		if (finishRunnable != null) {
			handler.removeCallbacks(finishRunnable);
			finishRunnable = null;
		}
	}

	private Runnable finishRunnable = null;

	private class IntStringComparator implements Comparator<String> {

		private boolean descending;

		public IntStringComparator(boolean descending) {

			this.descending = descending;
		}

		/**
		 * Every entry must parse as an int, otherwise NumberFormatException leaves the sort.
		 * Ascending example: "2" against "10" gives 2 - 10 = -8, so "2" comes first, unlike string
		 * order.
		 */
		public int compareNumeric(String r, String l) {
			if (descending)
				return (Integer.parseInt(l)) - (Integer.parseInt(r));
			else
				return (Integer.parseInt(r)) - (Integer.parseInt(l));
		}

		public int compare(String o1, String o2) {
			return this.compareNumeric(o1, o2);
		}
	}

	/**
	 * The first call seeds 0..4 before appending i; reset clears and reseeds. On a fresh view
	 * addValue(7, false) yields [0,1,2,3,4,7]. Duplicates are kept, and the live list is returned.
	 */
	public List<String> addValue(int i, boolean reset) {
		if (values == null) {
			values = new ArrayList<String>();
			initValues();
		} else if (reset) {
			values.clear();
			initValues();
		}
		values.add("" + i);

		return values;
	}

	/**
	 * Appends without clearing, so calling it twice on the same list repeats 0..4.
	 */
	public void initValues() {
		if (values == null) {
			values = new ArrayList<String>();
		}

		values.add("0");
		values.add("1");
		values.add("2");
		values.add("3");
		values.add("4");
	}

	@Override
	public void setFilterParams(String filter) {
		// An empty filter is ignored, and non-numeric text falls back to id 0. With beautify on
		// and external preview off, the beautify base filter follows the chosen id, so "3" gives
		// {3, BASE_FILTER_ID_BEAUTIFY}.
		if (!TextUtils.isEmpty(filter)) {
			int id = 0;
			try {
				id = Integer.parseInt(filter);
			} catch (Exception e) {
			}
			int[] params = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.externalPreviewEnabled) {
				params = new int[]{id, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
			} else {
				params = new int[]{id};
			}

			if (renderer != null) {
				renderer.setBeautifyParams(params);
			}
		}
	}

	/**
	 * Two-filter variant. Both strings must be non-empty; each becomes a param array as in the
	 * single-filter version, and both go to the renderer with alpha.
	 */
	public void setFilterParams(String filter, String filter2, double alpha) {
		if (!TextUtils.isEmpty(filter) && !TextUtils.isEmpty(filter2)) {
			int id = 0;
			try {
				id = Integer.parseInt(filter);
			} catch (Exception e) {
			}
			int[] params = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.externalPreviewEnabled) {
				params = new int[]{id, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
			} else {
				params = new int[]{id};
			}

			// 解析失败时沿用第一个滤镜 id
			int id2 = id;
			try {
				id2 = Integer.parseInt(filter2);
			} catch (Exception e) {
			}
			int[] params2 = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.externalPreviewEnabled) {
				params2 = new int[]{id2, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
			} else {
				params2 = new int[]{id2};
			}

			if (renderer != null) {
				renderer.setBeautifyParams(params, params2, alpha);
			}
		}
	}

	/**
	 * Runs the base release first, then resets the renderer's size and drops it. Methods that
	 * check the renderer for null do nothing afterwards.
	 */
	@Override
	public void releaseAll() {
		super.releaseAll();
		if (renderer != null) {
			renderer.resetSize();
			renderer = null;
		}

		if (values != null) {
			values.clear();
			values = null;
		}

		previewBuffer = null;
	}

	public void updateDisplayOrientation() {

		// Runs only while a camera is open. The cached displayOrientation is what transformBitmap
		// later reads.
		if (camera != null) {
			displayOrientation = getDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);
		}

	}

	/**
	 * Opens the camera and starts preview on the given texture. It runs on the UI thread 100 ms
	 * after the renderer reports the texture, and it skips everything if stopAll has since cleared
	 * viewPrepared. The callback buffer is queued before startPreview so buffered preview frames
	 * have somewhere to land.
	 */
	private class StartTask implements Runnable {

		SurfaceTexture texture;

		public StartTask(SurfaceTexture texture) {
			this.texture = texture;
		}

		public void run() {

			if (viewPrepared) {
				openCamera();

				if (camera != null) {
					texture.setOnFrameAvailableListener(CameraTextureView.this);

					try {
						allocatePreviewBuffer();
						camera.addCallbackBuffer(previewBuffer);
						camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
						camera.setPreviewTexture(texture);

						displayOrientation = getDisplayOrientation();
						camera.setDisplayOrientation(displayOrientation);
						camera.startPreview();
						previewStarted = true;
						rootView.post(readyRunnable);
						RecorderManager.postInfo(1, "打开预览成功");
					} catch (Exception ioe) {
						// Error -2 is reported only while the view is still prepared, and the view
						// is torn down in either case.
						LogUtil.e(RecorderManager.TAG, "onSetCameraTexture->-2-msg:->" + ioe.getMessage() + "------viewPrepared:" + viewPrepared);
						if (viewPrepared) {
							RecorderStateException exception = new RecorderStateException(-2, ioe.getMessage());
							RecorderManager.reportError(getContext(), 0, exception);
						}
						releaseAll();
					}
				}
			}
			// Cleared so releaseInternal does not try to remove a task that has already run.
			startTask = null;
		}

	}

	@SuppressLint("NewApi")
	void onSurfaceTextureReady(SurfaceTexture surfaceTexture, EGLContext eglContext, int textureId) {

		// The recorder gets the global hardware-encoding flag and the renderer's EGL context
		// before the camera opens. The StartTask handle is kept so releaseInternal can cancel it
		// during the 100 ms delay.
		recorder.setColorSpace(-1);
		// 获取视频配置文件 判断是否是GPU模式
		recorder.setHardwareEncoding(RecorderManager.getInstance().isEnableHW());
		recorder.setEglContext(eglContext);

		startTask = new StartTask(surfaceTexture);
		postDelayed(startTask, 100);

	}

	StartTask startTask;
	boolean pendingStart = false;
	boolean active = false;

	/**
	 * Cancels any pending finish and start. Releasing the OSD is posted to the handler, so it runs
	 * after work already queued on that looper.
	 */
	private void releaseInternal() {
		cancelFinish();

		if (startTask != null) {
			removeCallbacks(startTask);
			startTask = null;
		}

		handler.post(new Runnable() {
			public void run() {
				releaseOsd();
			}
		});

	}

	@Override
	public void stopAll() {

		// Cleared first so a queued or running StartTask skips opening the camera and skips its
		// error report.
		viewPrepared = false;

		releaseInternal();

		release();

		releaseCamera();
	}

	/**
	 * The first frame after a switch or reconfigure clears busy and marks the renderer ready,
	 * which lets those operations run again. Every frame requests one render pass.
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (busy) {
			renderer.setReady(true);
			busy = false;
		}
		surfaceView.requestRender();

	}

	/**
	 * Lets code holding this handler trigger stopAll on the handler's looper.
	 */
	final int MSG_STOP_ALL = 0x236;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STOP_ALL:
					stopAll();
					break;
			}
		};
	};

	private ScreenShotter screenShotter;
	private boolean shotPending = false;

	/**
	 * Needs both storage checks to pass, otherwise nothing happens and no broadcast is sent. The
	 * shotter is built now, but capture waits: 300 ms later shotPending is set, and the next
	 * onFrameRendered performs the shot.
	 */
	@Override
	protected void takeShot() {
		if (isSdcardReady() && isStorageReady()) {
			screenShotter = new ScreenShotter(new ScreenShotter.ShotCallback() {
				@Override
				public void onBitmap(Bitmap bitmap) {
					boolean saved = false;
					if (bitmap != null) {
						// transformBitmap may return its input unchanged. The source is recycled
						// only when a new bitmap was made, and saveBitmap recycles whichever
						// bitmap it is given once it saves.
						Bitmap transformed = transformBitmap(bitmap);
						if (transformed != bitmap) {
							bitmap.recycle();
						}

						saved = saveBitmap(transformed, screenShotter.getQuality(), screenShotter.getFilePath());
					}

					// Broadcasts code 1 with the file path on success and -1 otherwise, then
					// clears the flag so one shot gives one broadcast.
					if (recordConfig.isShotFlag()) {
						getContext().sendBroadcast(saved ? BroadcastIntents.createShotIntent(1, screenShotter.getFilePath())
								: BroadcastIntents.createShotIntent(-1, null));
						recordConfig.setShotFlag(false);
					}

					// Quality returns to 80 after every shot, so a custom quality lasts for one
					// shot.
					recordConfig.quality = 80;

				}
			});
			postDelayed(new Runnable() {
				public void run() {
					shotPending = true;
				}
			}, 300);
		}

	}

	public void onFrameRendered(EGLContext eglContext, SurfaceTexture surfaceTexture, CameraConfig config) {

		if (recorder.isRunning()) {
			long timestamp = surfaceTexture.getTimestamp();
			// A zero texture timestamp is replaced by System.nanoTime, so the recorder never gets
			// a zero time.
			if (timestamp == 0L) {
				timestamp = System.nanoTime();
			}
			recorder.enqueueVideoFrame(timestamp, config);
		}

		// The pending shot is used once. The mirror flag is copied now because transformBitmap
		// reads it later, inside the shot callback.
		if (shotPending) {
			shotPending = false;
			if (camera != null) {
				mirrored = renderer.mirror;
				if (screenShotter != null) {
					screenShotter.shoot(eglContext, renderer.viewWidth, renderer.viewHeight, recordConfig.outputPath, recordConfig.quality, config);
				}
			}

		}

	}

	private boolean mirrored = false;

	/**
	 * Picks a matrix from camera facing, displayOrientation and the mirror flag taken at shot
	 * time, then redraws into a new ARGB_8888 bitmap of the same size. Front camera at 90 or 270
	 * when mirrored, and back camera at 270 when not mirrored, return the input itself, and
	 * callers detect this by reference. Orientations other than 0/90/180/270 keep an identity
	 * matrix and give an unchanged copy.
	 */
	private Bitmap transformBitmap(Bitmap bmp) {

		Matrix matrix = new Matrix();
		if (isFrontCamera()) {
			if (displayOrientation == 90) {
				if (mirrored) {
					return bmp;
				} else {
					matrix.postScale(-1.0f, 1.0f); // 镜像水平翻转
					matrix.postTranslate(bmp.getWidth(), 0); // 左右反转后，
					// 向右边移动图像宽度距离
				}
			} else if (displayOrientation == 0) {

				if (mirrored) {
					// Rotating about the centre keeps the image in frame; a 720x1280 bitmap turns
					// around (360, 640).
					matrix.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f); // 旋转180度
				} else {
					matrix.postScale(1.0f, -1.0f); // 上下反转图像
					matrix.postTranslate(0, bmp.getHeight()); // 上下反转后，向下移动图像高度距离
				}

			} else if (displayOrientation == 180) {

				if (mirrored) {
					matrix.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f); // 旋转180度
				} else {
					matrix.postScale(1.0f, -1.0f); // 上下反转图像
					matrix.postTranslate(0, bmp.getHeight()); // 上下反转后，向下移动图像高度距离
				}

			} else if (displayOrientation == 270) {
				if (mirrored) {
					return bmp;
				} else {
					matrix.postScale(-1.0f, 1.0f); // 镜像水平翻转
					matrix.postTranslate(bmp.getWidth(), 0); // 左右反转后，
					// 向右边移动图像宽度距离
				}

			}
		} else {
			if (displayOrientation == 90) {
				matrix.postScale(-1.0f, 1.0f); // 镜像水平翻转
				matrix.postTranslate(bmp.getWidth(), 0); // 左右反转后，
				// 向右边移动图像宽度距离

			} else if (displayOrientation == 0) {

				if (mirrored) {
					matrix.postScale(1.0f, -1.0f); // 上下反转图像
					matrix.postTranslate(0, bmp.getHeight()); // 上下反转后，向下移动图像高度距离
				} else {
					// Together these three steps map (x, y) to (x, h - y). The 180 turn gives (w -
					// x, h - y), the flip gives (x - w, h - y), and the shift by w gives (x, h -
					// y), which is a vertical flip.
					matrix.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f); // 旋转180度
					matrix.postScale(-1.0f, 1.0f); // 镜像水平翻转
					matrix.postTranslate(bmp.getWidth(), 0); // 左右反转后，
					// 向右边移动图像宽度距离
				}

			} else if (displayOrientation == 180) {

				matrix.postScale(1.0f, -1.0f); // 上下反转图像
				matrix.postTranslate(0, bmp.getHeight()); // 上下反转后，向下移动图像高度距离

			} else if (displayOrientation == 270) {
				if (!mirrored) {
					return bmp;
				}
				matrix.postScale(-1.0f, 1.0f); // 镜像水平翻转
				matrix.postTranslate(bmp.getWidth(), 0); // 左右反转后，
				// 向右边移动图像宽度距离
			}
		}

		Paint paint = new Paint();
		/* 去除画笔锯齿 */
		paint.setAntiAlias(true);

		// The output keeps the input's dimensions, so every matrix here only flips or turns the
		// image 180 degrees.
		Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp, matrix, paint);
		canvas.save();

		return result;
	}

	private boolean saveBitmap(Bitmap bmp, int quality, String filepath) {

		// Aspect ratios are compared with exact double equality. A 720x1280 shot (0.5625) against
		// a 720x720 crop (1.0) takes the getScaleBitmap path; equal ratios use getZoomBitmap.
		double ratio = (double) bmp.getWidth() / bmp.getHeight();
		double cropRatio = (double) recordConfig.cropX / recordConfig.cropY;

		Bitmap scaleBitmap = null;
		if (cropRatio != ratio) {
			scaleBitmap = BitmapUtils.getScaleBitmap(bmp, recordConfig.cropX, recordConfig.cropY);
		} else {
			scaleBitmap = BitmapUtils.getZoomBitmap(bmp, recordConfig.cropX, recordConfig.cropY);
		}

		// Saves the unscaled bitmap when scaling gives null. On success the input is recycled; on
		// any exception it returns false and the input is not recycled.
		try {
			if (scaleBitmap != null) {
				BitmapUtils.saveBitmapToFile(scaleBitmap, quality, filepath);
				scaleBitmap.recycle();
			} else {
				BitmapUtils.saveBitmapToFile(bmp, quality, filepath);
			}
			bmp.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void reconfigurePreview() {
		try {
			// A second call before the next frame clears busy returns at once.
			if (!busy) {
				busy = true;
			} else {
				return;
			}

			// Stops preview, re-derives the preview size and view state, restarts preview and
			// refocuses. busy stays set until onFrameAvailable sees a new frame; an exception
			// clears it and reports error -2.
			if (camera != null) {
				camera.stopPreview();
				previewStarted = false;
				configurePreviewSize();
				refreshAll();
				camera.startPreview();
				previewStarted = true;
				focusCenter();
			}

		} catch (Exception e) {
			busy = false;
			RecorderManager.reportError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
		}
	}

	/**
	 * Runs the same steps as reconfigurePreview.
	 */
	public void reconfigurePreviewAgain() {
		try {
			if (!busy) {
				busy = true;
			} else {
				return;
			}

			if (camera != null) {
				camera.stopPreview();
				previewStarted = false;
				configurePreviewSize();
				refreshAll();
				camera.startPreview();
				previewStarted = true;
				focusCenter();
			}

		} catch (Exception e) {
			busy = false;
			RecorderManager.reportError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
		}
	}

	protected boolean pendingRestart = false;

	/**
	 * Runs only when not busy and the recorder is neither running nor starting. Stopping preview,
	 * clearing the config and laying out happen now. Buffers and startPreview wait 500 ms for
	 * resumePreviewRunnable, which is scheduled on failure too so switchingCamera and
	 * previewStarted get reset. Removing before posting keeps a single resume pending.
	 */
	@Override
	public void restartPreview() {
		if (!busy && !recorder.isRunning() && !recorder.isStarting()) {
			pendingRestart = true;
			busy = true;
			try {
				if (camera != null) {

					switchingCamera = true;

					camera.stopPreview();
					clearVideoConfig();
					previewStarted = false;
					applyLayout();

					refreshAll();

					handler.removeCallbacks(resumePreviewRunnable);
					handler.postDelayed(resumePreviewRunnable, 500);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.removeCallbacks(resumePreviewRunnable);
				handler.postDelayed(resumePreviewRunnable, 500);
			}
		}

	}

	/**
	 * Re-sizes and re-queues the callback buffer before startPreview, because applyLayout may have
	 * changed the preview size.
	 */
	Runnable resumePreviewRunnable = new Runnable() {
		public void run() {
			allocatePreviewBuffer();
			if (camera != null) {
				camera.addCallbackBuffer(previewBuffer);
				camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
				camera.startPreview();
			}

			switchingCamera = false;
			previewStarted = true;
		}
	};

	/**
	 * Releases the current camera fully (callbacks, preview, texture) before opening the next id.
	 * Returns false with busy cleared if any step fails; by then the previous camera is already
	 * released.
	 */
	@Override
	public boolean switchCamera() {
		if (!busy) {
			busy = true;
		} else {
			return false;
		}

		if (camera != null) {
			stopFaceDetection();
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewStarted = false;
			try {
				camera.setPreviewTexture(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.release();
			camera = null;
		}

		int numberOfCameras = getCameraCount();
		// Cycles through the ids: with 2 cameras, id 1 becomes (1 + 1) % 2 = 0.
		cameraId = (cameraId + 1) % numberOfCameras;
		try {
			if (CoreUtils.hasFroyo()) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			if (camera == null) {
				busy = false;
				return false;
			}

			if (zoomHandler != null) {
				zoomHandler.setMainCamera(camera);
			}
			configurePreviewSize();
			recorder.setRotation(getCurrentRotation());
			configureCameraParameters();

			if (zoomHandler != null) {
				zoomHandler.initializeZoom();
			}
			renderer.updatePreviewSize();

			this.displayOrientation = getDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);
			try {
				allocatePreviewBuffer();
				camera.addCallbackBuffer(previewBuffer);
				camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
				camera.setPreviewTexture(renderer.getSurfaceTexture());
			} catch (IOException e) {
				e.printStackTrace();
				busy = false;
				return false;
			}

			// The renderer is marked ready directly, but busy stays set until the next
			// onFrameAvailable.
			renderer.setReady(true);

			camera.startPreview();
			previewStarted = true;
			focusCenter();
			rootView.postDelayed(readyRunnable, 1000);

			// A recording in progress resumes on the new camera.
			if (recording)
				resumeRecording();
			return true;
		} catch (Exception e) {
			busy = false;
			return false;
		}
	}

	/**
	 * Rebuilds the filter params from RecorderManager's global beautify state, with the renderer's
	 * current filter id first.
	 */
	@Override
	protected void applyBeautify(boolean enabled) {
		if (renderer != null) {
			int[] params = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.externalPreviewEnabled) {
				params = new int[]{renderer.getBeautifyParam(), RecorderCore.BASE_FILTER_ID_BEAUTIFY};
			} else {
				params = new int[]{renderer.getBeautifyParam()};
			}
			renderer.setBeautifyParams(params);
		}
	}

	/**
	 * Message 1 is consumed after the base class sees it; every other message returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			case 1: {
				return true;
			}
		}

		return false;
	}

	/**
	 * Forwards frames only when external preview is on and a listener is set; a null or
	 * wrong-sized frame is reported as (null, 0, 0). The buffer is re-queued after the listener
	 * returns, so the listener must copy any data it keeps.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.camera != null && RecorderManager.externalPreviewEnabled) {
			if (null != RecorderManager.getPreviewFrameListener()) {
				VideoConfig config = getVideoConfig();
				if (null == data || data.length != previewBuffer.length) {
					RecorderManager.getPreviewFrameListener().onPreviewFrame(null, 0, 0);
				} else {
					RecorderManager.getPreviewFrameListener().onPreviewFrame(data, config.getPreviewWidth(), config.getPreviewHeight());
				}
				this.camera.addCallbackBuffer(previewBuffer);
			}
		}
	}

	public void reconfigureRenderer() {
		if (renderer != null) {
			renderer.requestReconfigure();
		}

	}

	@Override
	protected int[] getDefaultPreviewSize() {
		// Default preview size the base view asks for: 1280x720.
		return new int[]{1280, 720};
	}

	/**
	 * 相机配置完成时以美颜开关调用
	 */
	@Override
	protected void onBeautifyConfigured(boolean enabled) {
		applyBeautify(enabled);
	}

	/**
	 * Only makes sure the preview buffer matches the current config.
	 */
	@Override
	protected void prepareRecording() throws IOException {
		allocatePreviewBuffer();
	}

	/**
	 * Starting a recording schedules finishRecord 300 ms later; onRecycle cancels it.
	 */
	@Override
	protected void onRecordStarted() {
		scheduleFinish();
	}

	@Override
	public List<String> getColorEffects() {
		return getValues();
	}

	@Override
	protected void onRecycle() {
		cancelFinish();
	}
}
