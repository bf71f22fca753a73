/*
 * Captures one rendered frame as a bitmap on a short-lived looper thread. shoot waits for any
 * earlier capture thread to quit, creates an EGL context that shares the caller's, starts the
 * thread, then queues a config message and a frame message. On that thread the config builds an
 * offscreen EGL surface of the given size and makes it current. The frame renders through the
 * config's renderer, the pixels go to the callback as a bitmap (or null), and release and shutdown
 * follow. The lock guards running, ready and handler between the calling thread and the worker.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

class ScreenShotter implements Runnable {
	
	private com.gles.core.EglSurfaceRenderer surface;
	private com.gles.core.EglContextHolder eglContext;
	/**
	 * Published by the worker once its looper exists and cleared when the thread ends; volatile so
	 * the calling thread sees the change.
	 */
	private volatile PreviewerHandler handler;
	private Object lock = new Object();
	/**
	 * ready covers the time from handler creation to looper exit; running covers thread start to
	 * looper exit.
	 */
	private boolean ready;
	private boolean running;
	private ShotCallback callback;
	private String filePath;
	private int quality;
	
	public interface ShotCallback {
        void onBitmap(Bitmap bitmap);
    }
	
	public ScreenShotter(ShotCallback shotCallback) {
		// The callback runs on the capture thread, not the caller's.
		callback = shotCallback;
	}
	
	private class TexturePreviewConfig {

		int width;
		int height;
		String filePath;
		int quality ;

		public TexturePreviewConfig(int width, int height, String filepath, int quality) {
			this.width = width;
			this.height = height;
			this.filePath = filepath;
			this.quality = quality;
		}

		@Override
		public String toString() {
			return "TexturePreviewConfig [mWidth=" + width + ", mHeight=" + height + ", mfilepath=" + filePath
					+ "]";
		}
		
	}
	
	public void shoot(EGLContext sharedContext, int width, int height, String filePath,int quality, CameraConfig config
    ) {
		// wait for the previous shot's thread to release its context and quit
		synchronized (lock) {
			// running drops only after the previous thread's looper quits. Interrupts are
			// swallowed and the wait resumes.
			while (running) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Created only when absent. handleRelease nulls it after each shot, so each new shot makes
		// a fresh context from the given sharedContext.
		if(eglContext == null) {
			eglContext = new com.gles.core.EglContextHolder(sharedContext, 0);
		}
        startThread(new TexturePreviewConfig(width, height, filePath, quality));
        postFrame(config);
    }

	public String getFilePath() {
		return filePath;
	}

	public int getQuality() {
		return quality;
	}


    public void startThread(TexturePreviewConfig previewConfig) 	{

		// If a thread is already running this logs, returns and sends no config. Otherwise it
		// blocks until the worker has published its handler, then queues the config ahead of the
		// frame on the same looper.
		synchronized (lock) {
			if (running) {
				Log.w("EglShotView", "Previewer thread already running");
				return;
			}
			running = true;
			new Thread(this, "ScreenShot").start();
			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		handler.sendMessage(handler.obtainMessage(PreviewerHandler.MSG_SET_CONFIG, previewConfig));
	}

    public void stop() {
		if(handler != null) {
			handler.sendMessage(handler.obtainMessage(PreviewerHandler.MSG_RELEASE));
			handler.sendMessage(handler.obtainMessage(PreviewerHandler.MSG_SHUTDOWN));
		}
	}

    public void postFrame(CameraConfig config) {

        synchronized (lock) {
			// The frame is dropped silently when the worker is not ready.
			if(!ready) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(PreviewerHandler.MSG_FRAME, 0, 0, config));
		}
    }


	/**
	 * Publishes the handler and ready under the lock, then loops until MSG_SHUTDOWN quits.
	 * Afterwards it resets the state, and notifyAll wakes a shoot waiting to start the next
	 * capture.
	 */
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			handler = new PreviewerHandler(this);
			ready = true;
			lock.notify();
		}
		Looper.loop();
		synchronized (lock) {
			running = false;
			ready = false;
			handler = null;
			lock.notifyAll();
		}
	}

	/**
	 * Handles messages for the screenshot thread.
	 */
	private static class PreviewerHandler extends Handler {

		private static final int MSG_SET_CONFIG = 0;
		private static final int MSG_RELEASE = 1;
		private static final int MSG_FRAME = 2;
		private static final int MSG_SHUTDOWN = 5;

		/**
		 * Weak, so a queued message does not keep the shotter alive; messages arriving after it is
		 * collected are ignored.
		 */
		private WeakReference<ScreenShotter> ref;

		public PreviewerHandler(ScreenShotter previewer) {
			ref = new WeakReference<ScreenShotter>(previewer);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Object obj = inputMessage.obj;

			ScreenShotter previewer = ref.get();
			if (previewer == null) {
				Log.w("EglShotView", "PreviewerHandler.handleMessage: Previewer is null");
				return;
			}

			switch (what) {
				case MSG_SET_CONFIG:
					previewer.handleConfig((TexturePreviewConfig) obj);
					break;
				case MSG_RELEASE:
					previewer.handleRelease();
					break;
				case MSG_FRAME:
					previewer.handleFrame((CameraConfig)obj);
					break;
				case MSG_SHUTDOWN:
					Looper.myLooper().quit();
					break;
				default:
					// Any other message code throws on the capture thread.
					throw new RuntimeException("Unhandled msg what=" + what);
			}
		}

	}

    private void handleConfig(TexturePreviewConfig previewConfig) {
		
		filePath = previewConfig.filePath;
		quality = previewConfig.quality;
		createSurface(previewConfig.width, previewConfig.height);
    }


	/**
	 * With no renderer the callback gets null. Either way release and shutdown are queued, so the
	 * thread ends after this single frame.
	 */
	private void handleFrame(CameraConfig config) {
		
		if(config.renderer != null) {
			config.renderer.renderWithConfig(config);
			captureBitmap();
		} else if (callback != null) {
			callback.onBitmap(null);
		}
        stop();
    }

	private void handleRelease() {		
		releaseResources();		
	}

    private void captureBitmap() {
    	
    	// If the pixel read fails, the callback still runs, with null.
    	try {
    		Bitmap bitmap = surface.readBitmap();
    		if (callback != null) {
    			callback.onBitmap(bitmap);
            }
		} catch (IOException e) {
			if (callback != null) {
    			callback.onBitmap(null);
            }
		}
		
    }

	private void createSurface(int width, int height) {

		// The surface must be current before handleFrame renders into it.
		surface = new com.gles.core.EglSurfaceRenderer(eglContext, width, height);
		surface.makeCurrent();
	}

	private void releaseResources() {

		// The surface is released before the context it was created from.
		if(surface != null) {
			surface.release();
			surface = null;
		}

		if(eglContext != null) {
			eglContext.release();
			eglContext = null;
		}
	}

}
