/*
 * Plays a loaded overlay animation by running a tick loop on a Handler. load clears running, loads
 * the folder into the renderer and starts ticking only if loading worked. Each tick message
 * advances the renderer's clock by one frame duration, then posts tickTask after that many
 * milliseconds, and tickTask sends the next message. The loop continues until stop removes both
 * the pending task and the message. draw forwards to the renderer only while running.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class FrameShotController {

	
	private FrameShotRenderer renderer;

	public FrameShotController(Context context) {
		renderer = new FrameShotRenderer(context);
	}

	private boolean running = false;

	void load(String path) {
		running = false;
		renderer.load(path);
		if (renderer.isLoaded()) {
			start();
		}
	}

	boolean isLoaded() {
		return renderer.isLoaded();
	}

	boolean isRunning() {
		return running;
	}

	void start() {
		running = true;
		
		// Clearing any queued task and message first keeps a single tick chain alive, even when
		// start is called twice.
		tickHandler.removeCallbacks(tickTask);
		tickHandler.removeMessages(tickMessageWhat);
		tickHandler.sendEmptyMessage(tickMessageWhat);
	}

	void stop() {
		if (running) {
			running = false;
		}
		// Pending work is removed even when not running, so calling stop again has no further
		// effect.
		tickHandler.removeCallbacks(tickTask);
		tickHandler.removeMessages(tickMessageWhat);
	}

	private final int tickMessageWhat = 6000;
	
	private Handler tickHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == tickMessageWhat) {
				// The duration is truncated to whole milliseconds for postDelayed. It is 0 while
				// the renderer is not ready, so ticks then repost at once. With a duration of 40,
				// the clock gains 40 and the next tick comes 40 ms later.
				int ms = (int) renderer.getFrameDuration();
				renderer.advance(renderer.getFrameDuration());
				tickHandler.postDelayed(tickTask, ms);
			}
		}

	};

	private Runnable tickTask = new Runnable() {

		@Override
		public void run() {
			// The task removes itself before queuing the message that continues the loop.
			tickHandler.removeCallbacks(this);
			tickHandler.sendEmptyMessage(tickMessageWhat);
		}
	};

	void draw(Canvas canvas, int rotation, int width, int height, int x, int y, int[] leftEye, int[] rightEye, int[] center, RectF rect) {
		if (running) {
			renderer.draw(canvas, rotation, width, height, x, y, leftEye, rightEye, center, rect);
		}
	}
}
