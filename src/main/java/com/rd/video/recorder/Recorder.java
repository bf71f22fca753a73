/*
 * Drives a native recording and live-streaming engine through JNI and runs its start, encode and
 * stop steps on a dedicated HandlerThread. Calls such as startRecord, requestStop,
 * pushCameraPreview and enqueueVideoFrame post messages (5 start, 6 stop, 4 and 7 frames, 9
 * progress poll) to workerHandler, and handleMessage executes them there one at a time. The
 * running, starting, stopping and paused flags, read under the instance monitor, decide which
 * messages are posted, while the lock object keeps frame posting and native texture encoding
 * apart. Native result codes are translated through ERROR_TABLE and reported to RecorderManager,
 * the UI handler and BroadcastIntents broadcasts.
 */
package com.rd.video.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;

import java.security.InvalidParameterException;
import java.util.Locale;

@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
	// accessed by native code
	private int m_nNativeHandle;
	private Context context;
	private HandlerThread workerThread;
	private Handler workerHandler;
	private Handler uiHandler;
	/**
	 * Set to true only after a successful native start in onStartRecord and cleared by finishStop;
	 * frame, pause and stop paths check it.
	 */
	private boolean running;
	/**
	 * True from startRecord until onStartRecord finishes on the worker thread, whether the start
	 * succeeded or not.
	 */
	private boolean starting;
	private int sourceType = 0;
	/**
	 * 2 means local recording and 1 live streaming, the same values BroadcastIntents routes on;
	 * startRecord rejects anything else.
	 */
	private int recordType = 0;

	public int getEngineMode() {
		return engineMode;
	}

	private int engineMode;

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	int getRecordType() {
		return recordType;
	}

	private String sourceUrl = null;

	private String extraInfo = "";

	private double speed = 1.0;//录制速度

	/**
	 * Set by requestStop and cleared by finishStop, so a second stop request while one is pending
	 * is refused.
	 */
	private boolean stopping;

	/**
	 * NV21 feeds preview bytes; -1 selects the EGL texture path set up by setEglContext.
	 */
	private int colorSpace = ImageFormat.NV21;

	/**
	 * enqueueVideoFrame posts under this lock and encodeVideoFrame runs the native texture encode
	 * under it, so posting a new frame waits for an encode in progress.
	 */
	public final Object lock = new Object();


	/**
	 * @param context    context
	 * @param sourceType Recording source
	 */
	Recorder(Context context, int sourceType, Handler handler) {
		this.context = context;
		this.sourceType = sourceType;
		this.uiHandler = handler;
		//init: 1--Debug mode, 0--Release mode
		initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});

		// initialize(7) above runs on the caller's thread; from here the handler uses this object
		// as its callback, so handleMessage runs every later start, encode and stop on this
		// per-source thread.
		this.workerThread = new HandlerThread("RecorderThread" + sourceType);
		this.workerThread.start();
		this.workerHandler = new Handler(this.workerThread.getLooper(), this);
	}

	/**
	 * release recorder
	 */
	@SuppressLint("NewApi")
	void release() {
		//release recorder
		initialize(8, null);

		if (workerHandler != null) {
			// Only frame messages 4 and 7 are purged; start, stop or poll messages still queued
			// are ignored by handleMessage once workerHandler is null.
			workerHandler.removeMessages(4);
			workerHandler.removeMessages(7);
			workerHandler = null;
		}

		if (workerThread != null) {
			// quitSafely, available from API 18, still delivers messages already due before the
			// looper stops; older releases use quit, which drops them.
			if (CoreUtils.hasJELLY_BEAN_MR2())
				workerThread.quitSafely();
			else
				workerThread.quit();
			workerThread = null;
		}

		uiHandler = null;
	}

	int getSourceType() {
		return sourceType;
	}

	int getColorSpace() {
		return colorSpace;
	}

	/**
	 * 设置图像编码格式（-1为EGL编码）
	 * 默认格式：NV21 = 17
	 * <p>
	 * EGL 图片: -1
	 *
	 * @param colorSpace
	 */
	void setColorSpace(int colorSpace) {
		//采用EGL需要OS不低于JELLY_BEAN_MR2
		boolean canEGLVersion = (colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

		// NV21 (17) is always accepted and -1 only on API 18 or later; any other value throws and
		// leaves the previous colorSpace in place.
		if (colorSpace != ImageFormat.NV21 && !canEGLVersion) {
			throw new InvalidParameterException("颜色空间不支持");
		}

		this.colorSpace = colorSpace;
	}

	void setEglContext(EGLContext eglContext) {

		// Does nothing unless setColorSpace(-1) ran first. API 21 added getNativeHandle returning
		// a long; older releases only have getHandle, whose int is widened to long here.
		if (getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long handle;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				handle = eglContext.getNativeHandle();
			} else {
				handle = eglContext.getHandle();
			}
			initializeTransmit(handle);
		}

	}

	/**
	 * 初始化上下文
	 * （EGL渲染时需要先调用此方法）
	 *
	 * @param
	 * @return
	 */
	private native int initializeTransmit(long eglContextHandle);

	native int uninitializeTransmit();

	private void setRunning(boolean running) {
		// Uses the same monitor as the synchronized startRecord, so flag reads and writes line up
		// with it.
		synchronized (this) {
			this.running = running;
		}
	}

	boolean isRunning() {
		synchronized (this) {
			return running;
		}
	}

	boolean isStarting() {
		synchronized (this) {
			return starting;
		}
	}

	void setStarting(boolean starting) {
		this.starting = starting;
	}

	private boolean prepareOnly = false;// 是否准备操作, 不点“开始录制”就推流或录视频

	void setPrepareOnly(boolean prepareOnly) {
		this.prepareOnly = prepareOnly;
	}

	private native int initialize(int type, int[] args);

	/**
	 * 设置是否启用混音
	 *
	 * @param b
	 */
	public native void enableMixAudio(boolean b);

	/**
	 * 设置混音音量
	 *
	 * @param factor
	 */
	private native void setMixAudioFactor(double factor);

	private int mixVolume = 10000;

	private final int MAX_MIX_VOLUME = 10000;//默认最大音量

	/**
	 * 设置混音音量
	 *
	 * @param mixVolume
	 */
	public void setMixVolume(int mixVolume) {
		// The factor is mixVolume / 100.0, so 10000 gives 100.0 and 50 gives 0.5; no clamping is
		// applied.
		double factor = mixVolume / 100.0;
		setMixAudioFactor(factor);
	}

	/**
	 * 应用编码参数
	 *
	 * @return
	 */
	private int applyRecordConfig() {
		// onStartRecord calls this right after startStreamTransmission, passing the encode flags
		// held by RecorderManager.
		return initialize(9, new int[]{RecorderManager.getEncodeFlags()});
	}

	/**
	 * Enable front camera mirror
	 *
	 * @param enabled
	 */
	void setMirrorEnabled(boolean enabled) {
		initialize(6, new int[]{enabled ? 1 : 0});
	}

	void setVideoConfig(VideoConfig config) {

		if (config != null) {
			// A non-zero native return means the values were rejected; it is only logged and not
			// reported to the caller.
			if (initialize(3, config.getValues()) != 0)
				LogUtil.e("Recorder", "配置了无效视频参数！");
		}

		// Runs even when config is null, so the front-mirror flag from RecorderManager is pushed
		// on every call.
		initialize(10, new int[]{RecorderManager.getInstance().isEnableFrontMirror() ? 1 : 0});
	}

	void setAudioConfig(AacConfig audioSettings) {

		if (audioSettings != null) {
			if (initialize(2, audioSettings.getConfiguration()) != 0)
				LogUtil.e("Recorder", "配置了无效音频参数！");
		}

	}


	void setCaptureMode(int type) {
		initialize(5, new int[]{type});
	}

	/**
	 * 硬件编码开关
	 */
	void setHardwareEncoding(boolean enabled) {
		initialize(1, new int[]{enabled ? 1 : 0});
	}

	/**
	 * 录制画面的旋转角度
	 */
	void setRotation(int rotation) {
		initialize(4, new int[]{rotation});
	}

	private boolean audioEnabled = true;// 是否录制音频
	private boolean videoOnly = false;// 是否纯视频录制

	void setAudioEnabled(boolean enabled) {
		this.audioEnabled = enabled;
	}

	void setVideoEnabled(boolean videoOnly) {
		this.videoOnly = videoOnly;
	}

	/**
	 * 按音频设置应用采集模式（0：音视频，1：纯视频）
	 *
	 * @return 是否录制中
	 */
	boolean startVideo(boolean enabled) {
		if (enabled) {
			// Capture mode 1 (video only) when video-only is set or audio is off, otherwise 0;
			// with enabled false the mode is left unchanged.
			setCaptureMode(videoOnly || !audioEnabled ? 1 : 0);
		}
		return isRunning();
	}

	/**
	 * 传入RdMediaPlayer数组用于合图
	 *
	 * @param mediaPlayer
	 */
	public native void onBind(RdMediaPlayer[] mediaPlayer);

	private final double MIN_SPEED = 0.1;
	private final double MAX_SPEED = 10;

	/**
	 * 设置上传的直播信息
	 *
	 * @param sourceUrl
	 * @param extraInfo
	 */
	void setSourceInfo(String sourceUrl, String extraInfo, double speed) {
		this.sourceUrl = sourceUrl;
		this.extraInfo = extraInfo;
		// Speed is clamped to [0.1, 10]: 20 becomes 10 and 0.05 becomes 0.1.
		this.speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
	}

	/**
	 * 开始录制
	 */
	synchronized void startRecord() throws RecorderStateException {
		String info = "";
		// An active recording is refused with code -4; the inner synchronized block re-enters the
		// monitor this method already holds.
		if (isRunning())
			throw new RecorderStateException(-4, "录制进行中...");

		synchronized (this) {

			if (recordType == 2) {
				// Local info joins source type, RTSP URL, source URL, a literal 0, extra info and
				// speed with '|'; onStartRecord passes the string unchanged to
				// startStreamTransmission.
				info = String.format(Locale.getDefault(), "%d|%s|%s|0|%s|%f", this.sourceType,
						RecorderManager.getInstance().getSourceRTSPUrl(), this.sourceUrl, extraInfo, speed);

				starting = true;
				//本地录制则发送开始录制的消息
				workerHandler.removeMessages(5);
				workerHandler.obtainMessage(5, info).sendToTarget();
			} else if (recordType == 1) {
				//直播则发送准备推流的消息
				info = String.format(Locale.getDefault(), "%d|%s|%s|%s", this.sourceType,
						RecorderManager.getInstance().getSourceRTSPUrl(), this.sourceUrl, RecorderManager.getInstance().getBufferTime() + "");

				// Live info has four fields: source type, RTSP URL, source URL and buffer time.
				starting = true;
				com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "startRecord"
						+ "MSG_WHAT_START_RECORDlive");
				workerHandler.removeMessages(5);
				workerHandler.obtainMessage(5, info).sendToTarget();
			} else {
				// Any other record type clears starting and throws -1 without posting anything.
				starting = false;
				com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "Start record  failed,wrong recording type");
				throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
			}
		}

	}

	private void onStartRecord(String str) {
		int result = 0;

		String resultInfo = "";
		try {
			// With prepareOnly set, the native start is skipped and result stays 0, so the code
			// below marks the recorder running and then requests a stop instead of reporting a
			// result.
			if (!prepareOnly) {
				result = startStreamTransmission(str, getColorSpace(), 0, RecorderManager.getMediaPlayers(), getSourceType());

				// Encode flags and audio mixing are applied after startStreamTransmission returns,
				// whatever its result.
				applyRecordConfig();

				boolean isEnable = RecorderManager.isEnableMixAudio();
				enableMixAudio(isEnable);

				if (isEnable) {
					setMixVolume(RecorderManager.getMixFactor());
				}
			}
		} catch (Exception e) {
			LogUtil.i(Recorder.this.toString(), "onStartRecord" + "Exception" + e.getMessage());
			com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "onStartRecord:"
					+ "Exception：" + resultInfo + "ex-" + e.toString());
			e.printStackTrace();
			resultInfo = e.getMessage();
		}

		// A non-zero native code is mapped through ERROR_TABLE; an unknown code becomes -8 for
		// live and keeps its raw value otherwise. For example, -327682 maps to -8 with its
		// message.
		if (result != 0) {
			NativeErrorInfo errInfo = findErrorInfo(result);
			if (errInfo != null) {
				LogUtil.e(Recorder.this.toString(), "onStartRecord" + "Exception" + errInfo.errorInfo + "-" + errInfo.appResult);
				resultInfo = errInfo.errorInfo;
				result = errInfo.appResult;

				com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "//11-onStartRecord:"
						+ result + "-" + resultInfo);
			} else if (recordType == 1) {
				result = -8;
			}
			com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "onStartRecord:" + result);

			synchronized (this) {
				starting = false;
			}

			com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "onStartRecord:" + starting);
		} else {
			// Success is reported as 1, and running becomes true only here.
			result = 1;
			setRunning(true);
		}

		// starting is cleared on both paths before the result leaves this method.
		synchronized (this) {
			starting = false;
		}

		if (prepareOnly) {
			requestStop(false);
		} else {
			// RecorderManager receives the record type with the mapped result and message.
			RecorderManager.onRecordResult(recordType, result, resultInfo);
		}
	}

	boolean requestStop(boolean normalExit) {
		synchronized (this) {
			// Returns false while a stop is pending, so repeated requests queue at most one stop.
			if (stopping)
				return false;

			stopping = true;

			if (workerHandler != null) {
				// Queued poll (9) and stop (6) messages are dropped so only this stop remains.
				workerHandler.removeMessages(9);
				workerHandler.removeMessages(6);

				workerHandler.obtainMessage(6,
						normalExit ? 0 : 1,
						normalExit ? 0 : 1)
						.sendToTarget();
			}

			return true;
		}

	}

	protected void finishStop(boolean normalExit) {
		synchronized (this) {
			// If the recorder never started, only the stopping flag is reset; no native stop and
			// no broadcast happen.
			if (!running) {
				stopping = false;
				return;
			}
		}

		String resultInfo = "";
		// Queued frames are dropped before the native stop so none is encoded against a stopped
		// stream.
		workerHandler.removeMessages(7);
		workerHandler.removeMessages(4);
		int result = stopStreamTransmission(RecorderManager.getMediaPlayers());
		setRunning(false);
		if (!normalExit) {
			int appResult;

			// Mapping for the broadcast: a negative native result goes through ERROR_TABLE (an
			// unknown code gives -1), 1 becomes 4, and any other non-negative value becomes 1.
			if (result < 0) {
				final NativeErrorInfo errInfo = findErrorInfo(result);
				if (errInfo != null) {
					resultInfo = errInfo.errorInfo;
					appResult = errInfo.appResult;
				} else {
					appResult = -1;
				}
			} else if (result == 1) {
				appResult = 4;
			} else {
				appResult = 1;
			}

			// Only this path broadcasts, as a TYPE_ERROR message that BroadcastIntents routes by
			// recordType.
			context.sendBroadcast(BroadcastIntents.createErrorIntent(this.sourceType, recordType, appResult, resultInfo));
		}

		starting = false;

		synchronized (this) {
			stopping = false;
		}

	}

	/**
	 * 开始上传直播流
	 *
	 * @param sourceInfo
	 * @return
	 */
	private native int startStreamTransmission(String sourceInfo, int colorSpace,
											   long nativeSharepreference, RdMediaPlayer[] mediaPlayer, int sourceType);

	/**
	 * 暂停上传直播流（取消合图）
	 *
	 * @param mediaPlayers
	 * @return
	 */
	public native int pauseStreamTransmission(RdMediaPlayer[] mediaPlayers);

	/**
	 * 继续上传上传直播流（合图）
	 *
	 * @param mediaPlayers
	 * @return
	 */
	public native int continueStreamTransmission(RdMediaPlayer[] mediaPlayers);

	// 结束合图
	private native int stopStreamTransmission(RdMediaPlayer[] mediaPlayers);

	/**
	 * 添加自定义数据
	 *
	 * @param slideBitmap 幻灯片图片
	 * @param data        幻灯片信息字串
	 */
	private native void setCustomData(Bitmap slideBitmap, byte[] data);

	/**
	 * 设置摄像头采集数据
	 *
	 * @param data
	 */
	private native void setCameraPreviewData(byte[] data);

	void pushCameraPreview(byte[] data) {
		synchronized (this) {
			// The preview bytes go to native at once on the caller's thread and only the encode is
			// deferred; removing message 4 first keeps at most one encode request queued.
			if (running && workerHandler != null) {
				setCameraPreviewData(data);
				workerHandler.removeMessages(4);
				workerHandler.sendEmptyMessage(4);
			}
		}
	}

	private boolean paused = false;

	public boolean isPaused() {
		synchronized (this) {
			return paused;
		}
	}

	/**
	 * 暂停合图
	 */
	int pauseLive() {
		// Returns -1 when not running; only camera-frame messages (4) are purged before the native
		// pause.
		if (isRunning()) {
			workerHandler.removeMessages(4);
			paused = true;
			int result = pauseStreamTransmission(RecorderManager.getMediaPlayers());
			LogUtil.e("onLivePause", result + "...");
			return result;
		}
		return -1;
	}

	/**
	 * 开始合图
	 */
	int resumeLive() {

		// Returns -1 unless pauseLive set paused; otherwise clears the flag and resumes with the
		// current media players.
		if (isPaused()) {
			paused = false;
			return continueStreamTransmission(RecorderManager.getMediaPlayers());
		}

		return -1;
	}

	/**
	 * 视频合图及录制
	 *
	 * @param msg
	 */
	private void encodeVideoFrame(Message msg) {

		if (isRunning()) {
			int result;
			synchronized (lock) {
				// Message 7 carries a texture frame with its CameraConfig; message 4 encodes
				// preview bytes already handed to native by pushCameraPreview.
				if (msg.what == 7) {
					// arg1/arg2 carry the high and low halves of the timestamp
					long time = ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
					CameraConfig cfg = (CameraConfig) msg.obj;
					result = videoTextureEncodeAndTransmit(
							time,
							RecorderManager.isFaceFront(),
							cfg.beautifyParams,
							cfg.filterParams,
							cfg.zoomRatio,
							cfg.textureMatrix,
							RecorderManager.getBeautifyLevel(),
							cfg.rotation,
							cfg.mode, cfg.renderer, RecorderManager.isRotationEnabled);
				} else {
					result = videoEncodeAndTransmit();
				}
			}
			// Result handling runs outside lock, so the stop and broadcast it may trigger do not
			// hold up enqueueVideoFrame.
			handleEncodeResult(result);
		}

	}

	// 处理视频合图或文件录制或直播结果
	private void handleEncodeResult(int result) {
		// A positive result means the frame went through; for local or live recording, progress is
		// reported with the uploaded time and frame rate read from native.
		if (result > 0) {

			if (recordType == 2 ||
					recordType == 1) {

				//录制进度
				RecorderManager.onRecordProgress(getRecordUploadedTime(), getRecordFps());
			}

		} else {

			com.rd.recorder.log.RecorderLog.writeLog("handleVideoEncode" + "OrNotify" + "--result <= 0:" + result);

			// A result of zero or below ends the recording.
			String resultInfo = "";

			//检测到错误则设置相应的错误码并停止
			NativeErrorInfo errInfo = findErrorInfo(result);
			if (errInfo != null) {
				resultInfo = errInfo.errorInfo;
				result = errInfo.appResult;

				com.rd.recorder.log.RecorderLog.writeLog("handleVideoEncode" + "OrNotify" + "->" + result + "---resultInfo" + errInfo.errorInfo);
			} else {
				// Fallbacks for codes not in the table: -10 for live and -1 for local; other
				// record types keep the raw code.
				if (recordType == 1) {
					result = -10;
					resultInfo = "推送直播数据失败！";
				} else if (recordType == 2) {
					result = -1;
					resultInfo = "本地录制失败！";
				}

				com.rd.recorder.log.RecorderLog.writeLog("handleVideoEncode" + "OrNotify" + "-live>" + result + "---resultInfo" + resultInfo);
			}

			// Zero is never reported as a failure code: a 0 from native with a record type other
			// than 1 or 2 leaves here as -1.
			if (result == 0) {
				result = -1;
			}

			// finishStop(true) stops native without its own error broadcast; the failure is
			// reported by notifyResult and by a TYPE_START broadcast with the negative result,
			// which BroadcastIntents routes to onLocalStarted or onLiveStarted.
			this.finishStop(true);

			this.notifyResult(result);

			final Intent intent = BroadcastIntents.createStartIntent(0, recordType);
			intent.putExtra("result", result);
			intent.putExtra("result_info", resultInfo);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 视频合图及录制（不从Surface中获取数据）
	 *
	 * @return
	 */
	private native int videoEncodeAndTransmit();

	/**
	 * 发送处理消息
	 *
	 * @param pts
	 * @param cfg
	 */
	void enqueueVideoFrame(long pts, CameraConfig cfg) {
		synchronized (lock) {
			if (running && workerHandler != null) {
				// Only the newest texture frame stays queued. The 64-bit pts is split into arg1
				// (high half) and arg2 (low half) because Message arguments are ints.
				workerHandler.removeMessages(7);
				workerHandler.obtainMessage(7, (int) (pts >> 32),
						(int) pts, cfg).sendToTarget();
			}
		}
	}

	private native int videoTextureEncodeAndTransmit(
			long time,
			boolean faceFront, int[] beautifyParams, int[] filterParams, double zoomRatio, float[] textureMatrix, int beautifyLevel, int rotation,
			final int flipMode,
			GL2Renderer renderer, boolean rotationEnabled
	);

	/**
	 * 音频合图及录制
	 *
	 * @param buffer
	 * @param len
	 * @return
	 */
	public native int audioEncodeAndTransmit(short[] buffer, int len);

	/**
	 * 合图添加OSD数据
	 *
	 * @param osdBitmap
	 * @return
	 */
	public native int updateOSD(Bitmap osdBitmap, int x, int y);

	/**
	 * 设置直播倒计时时间
	 *
	 * @param countdownTime
	 * @return
	 */
	private native int setCountdownTime(long countdownTime);

	/**
	 * 设置静音
	 *
	 * @return
	 */
	public native int setAudioMute(boolean mute);

	/**
	 * 判断视频是否是加密视频
	 *
	 * @param file
	 * @return
	 */
	public static native int apiIsRDEncyptVideo(String file);

	/**
	 * 加密视频接口
	 *
	 * @param file
	 * @return
	 */
	public static native int apiRDVideoEncypt(String file);

	/**
	 * 拿到直播上传时间
	 *
	 * @return
	 */
	native int getRecordUploadedTime();

	/**
	 * 获取实时帧率
	 *
	 * @return
	 */
	private native int getRecordFps();

	@Override
	public boolean handleMessage(Message msg) {
		try {

			// After release workerHandler is null, so messages still being delivered do nothing.
			if (workerHandler == null) {
				return true;
			}

			switch (msg.what) {
				case 4:
				case 7:
					encodeVideoFrame(msg);
					break;
				case 5:
					onStartRecord(String.valueOf(msg.obj));
					break;
				case 6:
					com.rd.recorder.log.RecorderLog.writeLog("handleMessage" + "->" + "MSG_WHAT_STOP_RECORD6");
					finishStop(msg.arg1 == 1);
					break;
				case 9:
					com.rd.recorder.log.RecorderLog.writeLog("handleMessage" + "->" + "MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
					//@注意这个消息要一直发不要停止
					handleEncodeResult(1);

					// The poll reports progress through handleEncodeResult(1) and re-posts itself
					// every 100 ms while running; requestStop removes it, and it stops once
					// running is false.
					workerHandler.removeMessages(9);
					if (isRunning()) {
						Message messageUpdate = workerHandler.obtainMessage(9);
						workerHandler.sendMessageDelayed(messageUpdate, 100);
					}

					break;
				default:
					com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "handleMessage-default" + msg.what);
					break;
			}

		} catch (Exception e) {
			// Any exception is logged and the message still counts as handled, so the worker
			// looper keeps running.
			com.rd.recorder.log.RecorderLog.writeLog(Recorder.this.toString() + "Check handler" + msg.what + "," + e.getMessage());

			LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
		}

		return true;
	}

	// 发送合图或文件录制或直播结果
	private void notifyResult(int result) {
		if (uiHandler != null) {
			// arg1 carries the record type and arg2 the result; nothing is sent after release
			// clears uiHandler.
			uiHandler.obtainMessage(1, recordType, result).sendToTarget();
		}
	}


	/**
	 * Each entry pairs a native error number with the app result code and message reported to
	 * callers; findErrorInfo matches on the native number alone.
	 */
	private static final NativeErrorInfo[] ERROR_TABLE = new NativeErrorInfo[]{
			new NativeErrorInfo(2, -8, "打开文件或连接服务器失败！"),
			new NativeErrorInfo(3, -10, "推送直播数据失败！"),
			new NativeErrorInfo(4, -11, "打开视频编码器失败！"),
			new NativeErrorInfo(5, -12, "打开音频编码器失败！"),
			new NativeErrorInfo(6, -13, "打开视频解码器失败！"),
			new NativeErrorInfo(7, -14, "打开音频编码器失败！"),
			new NativeErrorInfo(8, -15, "视频编码失败！"),
			new NativeErrorInfo(9, -16, "音频编码失败！"),
			new NativeErrorInfo(10, -17, "视频解码失败！"),
			new NativeErrorInfo(11, -18, "音频编码失败！"),
			new NativeErrorInfo(14, -19, "无效参数！"),
			new NativeErrorInfo(10056, -201, "ImageReader颜色格式不匹配!")
	};

	/**
	 * Finds the error information for a native result code.
	 * Codes below -65535 carry the source line in the high bits and the
	 * error number in the low 16 bits of the negated value.
	 *
	 * @param errorCode
	 * @return the table entry, or null for a code not in the table
	 */
	public static NativeErrorInfo findErrorInfo(int errorCode) {

		int line = 0, ecode = (errorCode < -65535) ? -errorCode : 0;

		if (ecode != 0) {
			line = ecode >> 16;
			ecode &= 0xFFFF;
		}

		// Linear scan; the first entry with a matching native number is returned.
		for (int i = 0; i < ERROR_TABLE.length; i++) {
			if (ERROR_TABLE[i].nativeErrorNo == ecode) {
				LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", line, ERROR_TABLE[i].nativeErrorNo, ERROR_TABLE[i].appResult));
				return ERROR_TABLE[i];
			}
		}

		return null;
	}
}
