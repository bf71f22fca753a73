/*
 * Wraps a native JNI media player behind a MediaPlayer-like API, and falls back to the mediaPlayer
 * field when no native context exists. Each control call checks m_nNativeContext first and
 * mediaPlayer second. Native events come in through postEventFromNative, which finds the instance
 * through the weak reference given to native_setup and queues a Message on EventHandler's looper;
 * the handler updates video size and the prepared flag, then calls the listeners. Calls should run
 * in the order setDataSource, prepareAsync, start, and the mix-target methods work only after a
 * prepared event. A progress runnable, posted on start, reposts itself until pause, stop, reset,
 * release, completion or error removes it.
 */
package com.rd.video.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 对内部的MedioPlayer封装
 * 返回的监听接口是本内部类，便于其他类使用
 */
public class RdMediaPlayer {
	/**
	 * Bound to the looper chosen in initEventHandler; when null, progress ticks and every native
	 * event are silently dropped.
	 */
	private EventHandler eventHandler;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private OnVideoSizeChangedListener videoSizeListener;
	private OnProgressListener progressListener;
	private Surface surface;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	/**
	 * Read only in setDataSourceInternal, so it must be set before setDataSource to take effect.
	 */
	private boolean dropFrameEnabled;

	public RdMediaPlayer() {
		// Runs the static native initialisation on every construction, before native_setup is
		// reached through setDataSource.
		native_init();
	}

	/**
	 * 是否允许丢帧
	 */
	public final void setEnableDropFrame(boolean enabled) {
		this.dropFrameEnabled = enabled;
	}

	/**
	 * 设置路径
	 */
	public final void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		// Passes isNetWork as false; the path is trimmed before use.
		setDataSourceInternal(path, false);
	}

	/**
	 * 重复播放
	 */
	public final void setAutoRepeat(boolean repeat) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		native_setAutoRepeat(repeat);
	}

	/**
	 * 播放的时间区域
	 */
	public final void setTimeRange(int start, int end) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		native_setTimeRange(start, end);
	}

	/**
	 * 初始数据源
	 */
	private void setDataSourceInternal(String path, boolean isNetWork) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		// A null path throws NullPointerException here, before any native call.
		String tmpPath = path.trim();
		// Creates the event handler and runs native_setup; the context check below only happens
		// after that setup.
		initEventHandler();
		if (m_nNativeContext != 0) {
			native_enableDropFrame(dropFrameEnabled);
			native_setDataSource(tmpPath);
			// Reapplies an output given before the data source; a Surface wins over a
			// SurfaceHolder when both were set.
			if (surface != null) {
				setSurface(surface);
			} else if (surfaceHolder != null) {
				setDisplay(surfaceHolder);
			}
		}
	}

	/**
	 * 初始化事件
	 */
	private void initEventHandler() {
		Looper looper;
		// Prefers the calling thread's looper so listener callbacks run on that thread, else the
		// main looper.
		if ((looper = Looper.myLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else {
			eventHandler = null;
		}
		// The weak reference lets this object be collected; postEventFromNative returns early once
		// get() yields null.
		native_setup(new WeakReference(this), RecorderManager.isDebugable());
	}

	/**
	 * 设置surface
	 */
	public final void setSurface(Surface surface) {
		// Kept so setDataSourceInternal can reattach it after a new data source is set.
		this.surface = surface;
		if (m_nNativeContext != 0) {
			native_setVideoSurface(surface);
		} else if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	/**
	 * Sets the {@link SurfaceHolder} to use for displaying the video portion
	 */
	public final void setDisplay(SurfaceHolder sh) {
		this.surfaceHolder = sh;
		if (m_nNativeContext != 0) {
			// A null holder detaches the native video surface.
			if (surfaceHolder == null) {
				native_setVideoSurface(null);
			} else {
				native_setVideoSurface(surfaceHolder.getSurface());
			}
		} else if (mediaPlayer != null) {
			mediaPlayer.setDisplay(surfaceHolder);
		}
	}

	/**
	 * 跳至指定的时间
	 */
	public final void seekTo(int msec) throws IllegalStateException {
		logDebug("seekTo:" + msec);
		if (m_nNativeContext != 0) {
			native_seekTo(msec);
		} else if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}

	private boolean muted = false;

	/**
	 * mute the audio stream
	 */
	public final void setMute(boolean value) {
		muted = value;
		native_mute(muted);
	}

	/**
	 * 预加载
	 */
	public final void prepareAsync() throws IllegalStateException {
		if (m_nNativeContext != 0) {
			native_prepareAsync();
		} else if (mediaPlayer != null) {
			mediaPlayer.prepareAsync();
		}
	}

	/**
	 * 重置
	 */
	public final void reset() {
		logDebug("reset");
		// Cleared so the mix-target methods refuse work until the next MEDIA_PREPARED event.
		prepared = false;
		if (eventHandler != null)
			eventHandler.removeCallbacks(progressRunnable);
		if (m_nNativeContext != 0) {
			native_reset();
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		// Sizes return to the 1x1 placeholder rather than 0.
		resetVideoSize();
	}

	/**
	 * Restores the same 1x1 values the fields start with, used until a prepared or size event
	 * reports real dimensions.
	 */
	private final void resetVideoSize() {
		videoWidth = 1;
		videoHeight = 1;
	}

	/**
	 * 释放
	 */
	public void release() {
		logDebug("release");
		resetVideoSize();
		// Takes this player out of RecorderManager's mix list, whether or not it was added.
		RecorderManager.removeMixPlayer(this);

		prepared = false;
		// Listeners are cleared before the native release, so events still queued on the handler
		// find no listener to call.
		completionListener = null;
		errorListener = null;
		infoListener = null;
		preparedListener = null;
		videoSizeListener = null;
		progressListener = null;
		if (m_nNativeContext != 0) {
			native_release();
		} else if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (eventHandler != null) {
			eventHandler.removeCallbacks(progressRunnable);
		}
		surface = null;
		surfaceHolder = null;
		System.gc();
	}

	/**
	 * 是否正在播放
	 */
	public final boolean isPlaying() {
		if (m_nNativeContext != 0) {
			return native_isPlaying();
		} else if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		// False when neither a native context nor a MediaPlayer exists.
		return false;
	}

	/**
	 * 开始播放
	 */
	public final void start() throws IllegalStateException {
		logDebug("start");
		if (m_nNativeContext != 0) {
			native_start();
			// First progress tick comes 100 ms after start; the runnable then reposts itself every
			// 300 ms.
			if (eventHandler != null)
				eventHandler.postDelayed(progressRunnable, 100);
		} else if (mediaPlayer != null) {
			mediaPlayer.start();
			if (eventHandler != null)
				eventHandler.postDelayed(progressRunnable, 100);
		}
	}

	/**
	 * 暂停
	 */
	public final void pause() throws IllegalStateException {
		logDebug("pause");
		if (m_nNativeContext != 0) {
			native_pause();
			if (eventHandler != null)
				eventHandler.removeCallbacks(progressRunnable);
		} else if (mediaPlayer != null) {
			mediaPlayer.pause();
			if (eventHandler != null)
				eventHandler.removeCallbacks(progressRunnable);
		}
	}

	/**
	 * 停止
	 */
	public final void stop() throws IllegalStateException {
		logDebug("stop");
		if (m_nNativeContext != 0) {
			native_stop();
			if (eventHandler != null)
				eventHandler.removeCallbacks(progressRunnable);
		} else if (mediaPlayer != null) {
			mediaPlayer.stop();
			if (eventHandler != null)
				eventHandler.removeCallbacks(progressRunnable);
		}
	}

	/**
	 * 当前播放时间点
	 */
	public final int getCurrentPosition() {
		if (m_nNativeContext != 0) {
			return native_getCurrentPosition();
		} else if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		// Returns -1 with no player, which progressRunnable would pass on to the listener as is.
		return -1;
	}

	/**
	 * 获取视频总时间
	 */
	public final int getDuration() {
		if (m_nNativeContext != 0) {
			return native_getDuration();
		} else if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		}
		// Unlike getCurrentPosition, the no-player value here is 0.
		return 0;
	}

	/**
	 * Only acts on the native player; a no-op otherwise.
	 */
	public final void setRateRange(long begin, long end, float rate) {
		if (m_nNativeContext != 0) {
			native_setRateRange(begin, end, rate);
		}
	}

	/**
	 * 设置预加载回调接口
	 */
	public final void setPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	/**
	 * 设置播放完成回调接口
	 */
	public final void setCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * 设置错误回调接口
	 */
	public final void setErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * 设置播放进度回调接口
	 */
	public final void setProgressListener(OnProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Runs on the handler's looper. Removing before reposting keeps at most one pending copy: if
	 * start is called twice, two copies are queued at 100 ms, and the first to run removes the
	 * other before posting one for 300 ms later.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (progressListener != null) {
				progressListener.onProgress(getCurrentPosition());
			}
			if (eventHandler != null) {
				// 0.3s
				eventHandler.removeCallbacks(progressRunnable);
				eventHandler.postDelayed(progressRunnable, 300);
			}
		}
	};

	/**
	 * 设置信息回调接口
	 */
	public final void setInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	/**
	 * 回调接口
	 */
	public interface OnPreparedListener {
		/**
		 * @param mp
		 *            mp in
		 */
		void onPrepared(RdMediaPlayer mp);
	};

	public interface OnCompletionListener {
		/**
		 * @param mp
		 *            mp in
		 */
		void onCompletion(RdMediaPlayer mp);
	};

	/**
	 * Interface definition of a callback to be invoked to communicate some info and/or warning about the media or its
	 * playback. The arg1 argument is the info code to be delivered
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 * 
		 * @param mp
		 *            mp in
		 * @param what
		 *            The info or warning type p in
		 * @param extra
		 *            an extra code, specific to the info.
		 */
		boolean onInfo(RdMediaPlayer mp, int what, int extra);
	};

	/**
	 * Interface definition of a callback to be invoked when an error occurs during playback.
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 * 
		 * @param mp
		 *            mp in
		 * @param what
		 *            The error type
		 * @param extra
		 *            an extra code, specific to the error.
		 */
		boolean onError(RdMediaPlayer mp, int what, int extra);
	};

	/**
	 * Interface definition for a callback to be invoked on buffering updates.
	 */
	private interface OnBufferingUpdateListener {
		/**
		 * @param mp
		 *            the player the update pertains to
		 * @param percent
		 *            the buffered percentage
		 */
		void onBufferingUpdate(RdMediaPlayer mp, int percent);
	};

	private interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(RdMediaPlayer mp, int width, int height);
	};

	/**
	 * Interface definition of a callback to be invoked with the current playback position.
	 */
	public interface OnProgressListener {
		/**
		 * @param value
		 *            value in
		 */
		void onProgress(int value);
	}

	/**
	 * Event codes arrive as msg.what through postEventFromNative; any code without a case here
	 * reaches the default branch and is logged.
	 */
	private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	/**
	 * Info codes arrive as arg1 of a MEDIA_INFO event; 700 is passed to the listener but not
	 * logged.
	 */
	public static final int MEDIA_INFO_UNKNOWN = 1;
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	/**
	 * Stay 1x1 until MEDIA_PREPARED or MEDIA_SET_VIDEO_SIZE supplies real values.
	 */
	private int videoWidth = 1;
	private int videoHeight = 1;

	/**
	 * Get the width of the video.
	 * 
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * Get the height of the video.
	 * 
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Non-static inner class, so it reads and writes the outer player's fields directly; player
	 * refers to the same outer instance.
	 */
	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler {
		private RdMediaPlayer player;

		public EventHandler(RdMediaPlayer mp, Looper looper) {
			super(looper);
			this.player = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			// Events queued after the native context dropped to 0 are logged and discarded.
			if (player.m_nNativeContext == 0) {
				Log.w("RdMediaPlayer", "mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case MEDIA_PREPARED:
				// A prepared event carries the video width in arg1 and the height in arg2.
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				prepared = true;
				// Each prepare takes the next index from a counter shared by all instances: the
				// first prepared player gets 1, the next 2, and a re-prepared player gets a fresh
				// index.
				setAudioMixIndex(mixIndexCounter);
				mixIndexCounter++;
				if (preparedListener != null) {
					preparedListener.onPrepared(player);
					// The player joins the mix list here only when a prepared listener is set.
					RecorderManager.addMixPlayer(RdMediaPlayer.this);
				}
				return;

			case MEDIA_PLAYBACK_COMPLETE:
				if (completionListener != null)
					completionListener.onCompletion(player);
				// eventHandler is the outer field that normally refers to this same handler, so
				// this stops the progress ticks.
				if (eventHandler != null)
					this.removeCallbacks(progressRunnable);
				return;

			case MEDIA_INFO:
				if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
					Log.i("RdMediaPlayer", "Info (" + msg.arg1 + "," + msg.arg2 + ")");
				}

				if (infoListener != null) {
					infoListener.onInfo(player, msg.arg1, msg.arg2);
				}
				return;

			case MEDIA_ERROR:
				Log.e("RdMediaPlayer", player.m_nNativeContext + "->Error (" + msg.arg1 + "," + msg.arg2 + ")");
				prepared = false;
				// If the error listener returns true, completion is not fired; with no listener or
				// a false result, the completion listener runs.
				boolean error_was_handled = false;
				if (errorListener != null) {
					error_was_handled = errorListener.onError(player, msg.arg1, msg.arg2);
				}
				if (completionListener != null && !error_was_handled) {
					completionListener.onCompletion(player);
				}
				if (eventHandler != null)
					this.removeCallbacks(progressRunnable);
				return;

			case MEDIA_SET_VIDEO_SIZE:
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				if (videoSizeListener != null) {
					videoSizeListener.onVideoSizeChanged(player, videoWidth, videoHeight);
				}
				return;

			case MEDIA_NOP:
				break;

			// Unknown codes are only logged; no listener is called.
			default:
				Log.e("RdMediaPlayer", "Unknown message type " + msg.what);
			}
		}
	}

	/*
	 * Called from native code when an event happens. This method posts the event to the EventHandler's looper. A weak
	 * reference to the RdMediaPlayer object is used (this is the cookie passed to native_setup()).
	 */
	private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj) {
		// mediaplayer_ref is the weak reference passed to native_setup; null means the player was
		// already collected.
		RdMediaPlayer mp = (RdMediaPlayer) ((WeakReference) mediaplayer_ref).get();
		if (mp == null) {
			return;
		}

		// Without a handler the event is dropped, so listeners never see it.
		if (mp.eventHandler != null) {
			Message m = mp.eventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.eventHandler.sendMessage(m);
		}
	}

	// JNI

	/**
	 * used by the native code, do not use or modify.
	 */
	private long m_nNativeContext; // accessed by native methods

	private static final native void native_init();

	private final native void native_setup(Object RdMediaPlayer_this, boolean debugable);

	private final native void native_finalize();

	/**
	 * Native cleanup runs only when a native context is still set.
	 */
	protected void finalize() {
		if (m_nNativeContext != 0) {
			native_finalize();
		}
	}

	private native void native_release();

	private native void native_setVideoSurface(Surface surface);

	private native void native_setDataSource(String urlSrc);

	private native void native_setTimeRange(int startMS, int endMS);

	private native void native_setAutoRepeat(boolean repeat);

	/**
	 * Calls the native side directly, without checking the context or the prepared flag.
	 */
	public void setAudioMixIndex(int index) {
		native_setAudioMixIndex(index);
	}

	private native void native_setAudioMixIndex(int index);

	private native void native_setVideoMixTarget(boolean shown, float x, float y, float w, float h, boolean mask);

	private native void native_setVideoMixTargetOff(float alpha);

	private native void native_prepareAsync();

	private native void native_mute(boolean muted);

	private native void native_start();

	private native void native_pause();

	private native void native_stop();

	private native void native_seekTo(int msec);

	private native boolean native_isPlaying();

	private native int native_getCurrentPosition();

	private native int native_getDuration();

	private native void native_reset();

	private native void native_setRateRange(long startTS, long endTS, float rate);

	private static native synchronized boolean native_getSnapshot(long objectPointerJni, Bitmap bmp, boolean adjTS);

	private native void native_enableDropFrame(boolean enable);

	/**
	 * Set true by MEDIA_PREPARED and false by reset, release and MEDIA_ERROR; gates both
	 * mix-target methods.
	 */
	private boolean prepared = false;
	/**
	 * Static, so indices keep rising across all players and are never reset in this class; it is
	 * updated on the handler's thread.
	 */
	private static int mixIndexCounter = 1;

	/**
	 * setMixVideoTarget
	 * 
	 * @param target
	 *            RectF(x,y,right-x,bottom-y)
	 */
	public final void setMixVideoTarget(RectF target) {
		// Defaults mask to false.
		setMixVideoTarget(target, false);
	}

	/**
	 * setMixVideoTarget
	 * 
	 * @param target
	 *            RectF(x,y,right-x,bottom-y)
	 * @param mask
	 *            whether the target rect is occupied otherwise.
	 */
	public final void setMixVideoTarget(RectF target, boolean mask) {
		if (prepared) {
			// A null, zero-width or zero-height rect turns mixing off; for example
			// RectF(10,10,10,50) has width 0. Otherwise left, top, width and height are passed to
			// the native side.
			if (target != null && target.width() > 0 && target.height() > 0) {
				native_setVideoMixTarget(true, target.left, target.top, target.width(), target.height(), mask);
				RecorderManager.addMixPlayer(this);
			} else {
				native_setVideoMixTarget(false, 0, 0, 0, 0, false);
				RecorderManager.removeMixPlayer(this);
			}
		} else {
			// When not prepared, the call is logged and ignored rather than throwing.
			Log.e("RdMediaPlayer", "unprepared, state is " + prepared);
		}
	}

	/**
	 * setMixVideoTargetOff
	 */
	public final void setMixVideoTargetOff(float alpha) {
		if (prepared) {
			// Passes alpha straight through; nothing here checks its range.
			native_setVideoMixTargetOff(alpha);
		} else {
			Log.e("RdMediaPlayer", "setMixVideoTargetOff, state is " + prepared);
		}
	}

	private void logDebug(String msg) {
		// Debug logs appear only when RecorderManager reports debug mode, the same flag given to
		// native_setup.
		if (RecorderManager.isDebugable()) {
			Log.d("RdMediaPlayer", msg);
		}
	}

}
