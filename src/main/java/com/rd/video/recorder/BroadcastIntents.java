/*
 * Defines the recorder's broadcast protocol: static factories build Intents that share one action,
 * a numeric messageType, and result and result_info extras, and onReceive decodes such Intents and
 * hands them to abstract callbacks a subclass implements. Recorder sends these through
 * Context.sendBroadcast and a registered subclass reacts to them. For start, error and stop
 * messages, the recordType extra picks the local (2) or live (1) callback. Any exception thrown
 * while decoding or inside a callback is logged and swallowed.
 */
package com.rd.video.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rd.recorder.log.RecorderLog;

/**
 * 录制广播
 */
abstract class BroadcastIntents extends BroadcastReceiver {
	private static final String TAG = BroadcastIntents.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// A null intent, or one with any other action, is dropped before any extra is read.
			if (intent == null || !"com.rd.recorder.RECORDER_MESSAGE".equals(intent.getAction())) {
				return;
			}

			// A missing messageType reads as TYPE_DEFAULT (0), which no case handles, so it
			// reaches the default branch and is only logged. A missing result reads as -1 and a
			// missing result_info as null; createRecordStartIntent sets neither, so
			// onRecordStarted receives -1 and null.
			final int messageType = intent.getIntExtra("com.rd.recorder.messageType", TYPE_DEFAULT);
			final int result = intent.getIntExtra("result", -1);
			String result_info = intent.getStringExtra("result_info");

			switch (messageType) {
				case TYPE_RECORDER_READY:
					onRecorderReady(context);
					break;
				case TYPE_START_RECORD_RESULT://录制开始结果
					onRecordStarted(context, result, result_info);
					break;
				case TYPE_START://推流开始(本地或直播)
					// recordType 2 goes to the local callback and 1 to the live one; any other
					// value, including the default 0, drops the message without a callback.
					int type = intent.getIntExtra("recordType", 0);
					if (type == 2) {
						onLocalStarted(context, result, result_info);
					} else if (type == 1) {
						onLiveStarted(context, result, result_info);
					}
					break;
				case TYPE_STOP:
					break;
				case TYPE_NOTIFY:
					onLiveResult(result, result_info);
					break;
				case TYPE_ERROR:
					// The type variable declared in the TYPE_START case is in scope for the whole
					// switch block, so later cases reassign it rather than declare it again.
					type = intent.getIntExtra("recordType", 0);
					if (type == 2) {
						onLocalError(context, result, result_info);
					} else if (type == 1) {
						onLiveError(context, result, result_info);
					}
					break;
				case TYPE_LIVE_START_FAILED://直播开始失败
					onLiveStartFailed(result, result_info);
					break;
				case TYPE_RECORD_FAILED:
					onRecordFailed(context, result, result_info);
					break;
				// TYPE_RECORD_FAILED and TYPE_RECORD_ERROR share onRecordFailed, so a subclass
				// sees only result and info to tell them apart.
				case TYPE_RECORD_ERROR:
					onRecordFailed(context, result, result_info);
					break;
				case TYPE_RECORD_COUNT://录制倒计时
					onRecordCountdown();
					break;
				// TYPE_LIVE_END also goes to onLiveStartFailed; the factories set result 2 for an
				// end and -23 for a start failure, and that value is the only difference the
				// callback receives.
				case TYPE_LIVE_END:
					onLiveStartFailed(result, result_info);
					break;
				case TYPE_LIVE_LIMIT:
					onLiveLimitReached(result, result_info);
					break;
				case TYPE_SCREENSHOT:
					onScreenShot(context, result, result_info);
					break;
				case TYPE_STOP_RECORD://推流结束
					type = intent.getIntExtra("recordType", 0);
					if (type == 2) {
						onLocalStopped(context, result, result_info);
					} else if (type == 1) {
						onLiveStopped(context, result, result_info);
					}
					break;
				default:
					Log.e(TAG, "Unknown message type：" + messageType);
			}
		} catch (Exception e) {
			// Failures are written to the recorder log and not rethrown, so an exception from a
			// subclass callback does not leave onReceive.
			RecorderLog.writeThrowable(e);
			e.printStackTrace();
		}

	}

	/**
	 * Codes carried in the messageType extra; the factories below and the switch in onReceive must
	 * agree on every number.
	 */
	private static final int TYPE_DEFAULT = 0;
	private static final int TYPE_RECORDER_READY = 1;
	private static final int TYPE_START_RECORD_RESULT = 2;
	/**
	 * 推流开始
	 */
	private static final int TYPE_START = 3;
	private static final int TYPE_STOP = 4;
	private static final int TYPE_STOP_RECORD = 6;
	private static final int TYPE_ERROR = 7;
	private static final int TYPE_RECORD_FAILED = 9;//录制失败
	private static final int TYPE_LIVE_LIMIT = 10;
	private static final int TYPE_RECORD_ERROR = 11;
	private static final int TYPE_NOTIFY = 12;
	private static final int TYPE_LIVE_START_FAILED = 13;
	private static final int TYPE_LIVE_END = 14;

	private static final int TYPE_RECORD_COUNT = 15;//录制倒计时
	private static final int TYPE_SCREENSHOT = 16;//截图

	/**
	 * @param result
	 * @param info
	 */
	public abstract void onLiveResult(final int result, final String info);

	/**
	 * @param result
	 * @param info
	 */
	public abstract void onLiveLimitReached(final int result, final String info);

	/**
	 * 录制开始结果
	 *
	 * @param result
	 * @param info
	 */
	public abstract void onRecordStarted(Context context, final int result, final String info);

	/**
	 * @param context
	 */
	public abstract void onRecorderReady(Context context);

	/**
	 * 直播停止
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLiveStopped(Context context, int result, String info);

	/**
	 * 直播异常
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLiveError(Context context, final int result, final String info);

	/**
	 * 录制停止
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onRecordStopped(Context context, int result, int info);

	/**
	 * 本地录制停止
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLocalStopped(Context context, int result, String info);

	/**
	 * 本地录制异常
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLocalError(Context context, final int result, final String info);

	/**
	 * 直播已开始
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLiveStarted(Context context, final int result, final String info);

	/**
	 * 本地录制已开始
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onLocalStarted(Context context, final int result, final String info);

	/**
	 * 录制失败
	 *
	 * @param context
	 * @param result
	 * @param info
	 */
	public abstract void onRecordFailed(Context context, final int result, final String info);

	/**
	 * 直播开始失败
	 *
	 * @param result
	 * @param info
	 */
	public abstract void onLiveStartFailed(final int result, final String info);

	/**
	 * 录制倒计时
	 */
	public abstract void onRecordCountdown();

	/**
	 * 截图结果
	 *
	 * @param result 1成功，-1失败
	 * @param path   图片路径
	 */
	public abstract void onScreenShot(Context context, int result, String path);

	// 创建消息
	private static Intent createIntent(int type) {
		// Every factory starts here, so each message carries the action onReceive filters on and
		// the messageType key it switches on.
		final Intent intent = new Intent("com.rd.recorder.RECORDER_MESSAGE");
		intent.putExtra("com.rd.recorder.messageType", type);
		return intent;
	}

	/**
	 * 录制开始
	 *
	 * @return
	 */
	static Intent createRecordStartIntent() {
		return createIntent(TYPE_START_RECORD_RESULT);
	}

	/**
	 * 推流开始
	 *
	 * @return
	 */
	static Intent createStartIntent(int recorderSourceType, int recordType) {
		// onReceive reads recordType from this intent to choose onLocalStarted (2) or
		// onLiveStarted (1).
		final Intent intent = createIntent(TYPE_START);
		intent.putExtra("recorderSourceType", recorderSourceType);
		intent.putExtra("recordType", recordType);
		return intent;
	}

	/**
	 * 录制失败
	 *
	 * @return
	 */
	static Intent createFailedIntent(int result, String info) {
		final Intent intent = createIntent(TYPE_RECORD_FAILED);
		intent.putExtra("result", result);
		intent.putExtra("result_info", info);
		return intent;
	}

	/**
	 * 录制异常
	 *
	 * @param recorderSourceType
	 * @param result
	 * @return
	 */
	static Intent createErrorIntent(int recorderSourceType, int recordType, int result, String info) {
		// Decoded as TYPE_ERROR, so recordType selects onLocalError (2) or onLiveError (1).
		final Intent intent = createIntent(TYPE_ERROR);
		intent.putExtra("recorderSourceType", recorderSourceType);
		intent.putExtra("recordType", recordType);
		intent.putExtra("result", result);
		intent.putExtra("result_info", info);
		return intent;
	}

	/**
	 * 截图结果
	 *
	 * @return
	 */
	static Intent createShotIntent(int result, String path) {
		// The image path travels in result_info and arrives as the path argument of onScreenShot.
		final Intent intent = createIntent(TYPE_SCREENSHOT);
		intent.putExtra("result", result);
		intent.putExtra("result_info", path);
		return intent;
	}

	/**
	 * 直播发出错误停止
	 *
	 * @return
	 */
	static Intent createLiveErrorIntent(String info) {
		// Sent with TYPE_LIVE_LIMIT, so it arrives at onLiveLimitReached with result -2.
		final Intent intent = createIntent(TYPE_LIVE_LIMIT);
		intent.putExtra("result", -2);
		intent.putExtra("result_info", info);
		return intent;
	}

	/**
	 * 直播发出开始失败
	 *
	 * @return
	 */
	static Intent createLiveStartFailedIntent(String info) {
		// Arrives at onLiveStartFailed with result -23.
		final Intent intent = createIntent(TYPE_LIVE_START_FAILED);
		intent.putExtra("result", -23);
		intent.putExtra("result_info", info);
		return intent;
	}

	/**
	 * 直播发出结束
	 *
	 * @return
	 */
	static Intent createLiveEndIntent(String info) {
		// Arrives at onLiveStartFailed as well, with result 2.
		final Intent intent = createIntent(TYPE_LIVE_END);
		intent.putExtra("result", 2);
		intent.putExtra("result_info", info);
		return intent;
	}

}
