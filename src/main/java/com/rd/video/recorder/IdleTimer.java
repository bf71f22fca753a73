/*
 * Measures idle time in static state. checkTimeout notifies RecorderManager and returns 1 while
 * less than the timeout (30000 ms by default) has passed since reset, and returns 0 otherwise.
 */
package com.rd.video.recorder;

class IdleTimer {

	private static long lastTime = 0;
	private static int timeout = 30000;

	static void reset() {
		lastTime = System.currentTimeMillis();
	}

	static int getTimeout() {
		return timeout;
	}

	static int checkTimeout() {
		if (System.currentTimeMillis() - lastTime < timeout) {
			RecorderManager.onWithinTimeout();
			return 1;
		}
		RecorderManager.onTimeout();
		return 0;
	}
	
	static void setTimeout(int t) {
		timeout = t;
	}
}
