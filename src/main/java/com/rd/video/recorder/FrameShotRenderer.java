/*
 * Loads an overlay animation from a folder and draws it, frame by frame, positioned over a face.
 * params.json gives frameDuration and itemList, and each item's PNGs are decoded into per-frame
 * lists of overlays. Items with fewer frames repeat their images up to the longest item's count.
 * advance accumulates elapsed time, which draw turns into a frame index. drawFrame places that
 * frame's overlays relative to face landmarks, the face rectangle or a fractional screen position,
 * composing them offscreen before drawing onto the canvas. load must produce a ready state before
 * draw, drawFrame or getFrameDuration give results.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FrameShotRenderer {
	
	private boolean loaded = false;
	private final String tag = toString();

	boolean isLoaded() {
		return loaded;
	}

	/**
	 * The path must exist. Its last component becomes folderName and its parent becomes rootDir,
	 * so "/sdcard/fx/heart" reads files from "/sdcard/fx/heart/...". reset runs first so bitmaps
	 * from the previous load are recycled.
	 */
	void load(String dir) {
		loaded = false;
		reset();
		File file;
		if (dir != null && !TextUtils.isEmpty(dir) && (file = new File(dir)).exists()) {
			source = PathSource.SDCARD;
			folderName = file.getName();
			rootDir = file.getParent();
			
			loaded = prepare();
		} else {
			loaded = false;
		}
	}

	/**
	 * Recycles every non-null overlay bitmap, then empties each list and the map. Does nothing
	 * when the map is null or empty.
	 */
	private void reset() {
		if (framesByIndex != null && framesByIndex.size() > 0) {
			for (Entry<Integer, ArrayList<OverlayElement>> entry : framesByIndex.entrySet()) {
				ArrayList<OverlayElement> list = entry.getValue();
				// recycle bitmaps.
				for (int i = 0; i < list.size(); i++) {
					OverlayElement remove = list.get(i);
					if (remove != null) {
						remove.recycle();
					}
				}
				list.clear();
			}
			framesByIndex.clear();
		}
	}

	/**
	 * Tells readFile whether to fill the text or the bytes of its result.
	 */
	private enum ReadMode {
		STRING, BYTES
	}

	/**
	 * Chooses how readFile opens a path. NONE makes every read return an empty result.
	 */
	private enum PathSource {
		ASSETS, SDCARD, NONE
	}

	private Context context;

	private String folderName = null;
	private static final String JSON_FNAME = "params.json";

	public final String defaultName = "frame_shot";
	private static final String DEFAULT_PATH = "frame_shot";
	
	private String rootDir = DEFAULT_PATH;

	private PathSource source = PathSource.NONE;

	public FrameShotRenderer(Context context) {
		init(context);
	}

	/**
	 * Maps a frame index, 0 up to the longest item's frame count minus one, to the overlays drawn
	 * in that frame. Created lazily by putOverlay.
	 */
	private HashMap<Integer, ArrayList<OverlayElement>> framesByIndex;
	/**
	 * True only after prepare built at least one frame. It gates drawing and getFrameDuration.
	 */
	private boolean ready = false;

	private Paint paint;
	private AssetManager assets;

	private int frameCount = -1;
	private double frameDuration = -1;
	private int pendingCount = 0;
	private double elapsed = 0;
	
	void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
	}

	/**
	 * Steps run in order: check the folder names, get the asset manager, parse params.json, then
	 * build frames. A missing name or unreadable JSON returns false and leaves ready false.
	 */
	private boolean prepare() {
		ready = false;
		
		if (folderName == null || rootDir == null) {
			Log.e("init", "[ERROR] mFlashName/mFlashDir is null");
			return false;
		}

		if (assets == null) {
			assets = context.getAssets();
		}
		
		params = readParams();
		if (params == null) {
			Log.e("mjson", "[ERROR] flajson file read error");
			return false;
		}
		
		buildFrames();
		ready = frameCount > 0;
		return ready;
	}

	/**
	 * elapsed only grows. draw wraps it into the frame range with a modulo.
	 */
	void advance(double dt) {
		elapsed += dt;
	}

	/**
	 * Appends to the list for that frame, creating the map or list on first use. List order
	 * follows itemList order.
	 */
	private void putOverlay(int frame, OverlayElement overlay) {

		if (framesByIndex == null) {
			framesByIndex = new HashMap<Integer, ArrayList<OverlayElement>>();
		}

		if (framesByIndex.containsKey(frame)) {
			framesByIndex.get(frame).add(overlay);
		} else {
			ArrayList<OverlayElement> list = new ArrayList<OverlayElement>();
			list.add(overlay);
			framesByIndex.put(frame, list);
		}
	}

	private void buildFrames() {
		if (framesByIndex != null) {
			for (int i = 0; i < framesByIndex.size(); i++) {
				ArrayList<OverlayElement> list = framesByIndex.remove(0);
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						list.get(0).recycle();
					}
				}
			}
			framesByIndex.clear();
		}

		try {
			
			// Read as whole milliseconds. The controller uses the same value as its tick delay.
			frameDuration = params.getInt("frameDuration");
			
			JSONArray itemList = params.getJSONArray("itemList");
			
			// A first pass finds the longest item. Every item then gets that many overlays, one
			// per frame index.
			int maxFrame = 0;
			int itemCount = itemList.length();
			JSONObject itemData = null;
			for (int i = 0; i < itemCount; i = i + 1) {
				itemData = itemList.getJSONObject(i);
				maxFrame = Math.max(maxFrame, itemData.getInt("frames"));
			}

			int i = 0, j = 0;
			for (i = 0; i < itemCount; i = i + 1) {
				itemData = itemList.getJSONObject(i);
				int srcFrames = itemData.getInt("frames");
				// For items with 10 and 4 frames, maxFrame is 10. The second item's frames 0 to 9
				// load images 0,1,2,3,0,1,2,3,0,1 through j % 4.
				for (j = 0; j < maxFrame; j = j + 1) {
					OverlayElement overlay = new OverlayElement(itemData); // description
																		// data
																		// ->
																		// OverlayElement

					// items with fewer frames than the longest one loop their images
					if (srcFrames != maxFrame) {
						overlay.path = rootDir + "/" + folderName + "/" + overlay.id + "/" + overlay.id + "_" + 0 + ".png";
						overlay.bitmap = decodeBitmap(overlay.id + "/" + overlay.id + "_" + j % srcFrames + ".png");
						overlay.frame = j;
					} else {
						overlay.path = rootDir + "/" + folderName + "/" + overlay.id + "/" + overlay.id + "_" + j + ".png";
						overlay.bitmap = decodeBitmap(overlay.id + "/" + overlay.id + "_" + j + ".png");
						overlay.frame = j;
					}
					putOverlay(j, overlay);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or bad type empties the map, so frameCount becomes 0 and prepare
			// reports not ready.
			reset();
		}
		// This equals maxFrame when items were added, and 0 when the map was never created, for
		// example with an empty itemList.
		frameCount = framesByIndex == null ? 0 : framesByIndex.size();
	}

	double getFrameDuration() {
		return (ready ? frameDuration : 0);
	}

	private JSONObject params = null;
	/**
	 * Any exception while reading or parsing is caught and gives null, which prepare treats as
	 * failure.
	 */
	private JSONObject readParams() {
		String path = rootDir + "/" + folderName + "/" + JSON_FNAME;
		JSONObject json = null;
		try {
			LoadResult result = readFile(path, ReadMode.STRING);
			json = new JSONObject(result.text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The name is relative to the loaded folder. When no bytes were read the result is null, and
	 * drawFrame skips such overlays.
	 */
	private Bitmap decodeBitmap(String fname) {
		LoadResult result = readFile(rootDir + "/" + folderName + "/" + fname, ReadMode.BYTES);
		return result.bytes == null ? null : BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.length);
	}

	/**
	 * Never returns null: a failed or skipped read gives a result with both fields null. SDCARD
	 * reads require a regular file. The finally blocks close the stream even when a case returns
	 * from inside the switch.
	 */
	private LoadResult readFile(String path, ReadMode mode) {

		switch (source) {
		case ASSETS:
			InputStream input = null;
			try {
				input = assets.open(path);
				switch (mode) {
				case STRING:
					return loadResult(readString(input), null);
				case BYTES:
					return loadResult(null, readBytes(input));
				default:
					return loadResult(null, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case SDCARD:
			File file = new File(path);
			if (file.isFile()) {
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
					switch (mode) {
					case STRING:
						return loadResult(readString(stream), null);
					case BYTES:
						return loadResult(null, readBytes(stream));
					default:
						return loadResult(null, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return loadResult(null, null);
	}

	/**
	 * Reads 8096-character chunks with the platform's default charset until read reports no more.
	 * An IOException returns null instead of partial text.
	 */
	private String readString(InputStream is) {
		StringBuilder builder = null;
		try {
			InputStreamReader reader = new InputStreamReader(is);
			char[] buff = new char[8096];
			int i = -1;
			builder = new StringBuilder();
			while ((i = reader.read(buff)) > 0) {
				builder.append(buff, 0, i);
			}
		} catch (IOException e) {
			builder = null;
			e.printStackTrace();
		}

		return (builder != null ? builder.toString() : null);
	}

	/**
	 * Sizes the buffer from available() and fills it with a single read. An IOException gives
	 * null.
	 */
	private byte[] readBytes(InputStream is) {
		byte[] byteData = null;
		try {
			byteData = new byte[is.available()];
			is.read(byteData);
		} catch (IOException e) {
			byteData = null;
			e.printStackTrace();
		}
		return byteData;
	}

	private LoadResult loadResult(String str, byte[] bytes) {
		LoadResult result = new LoadResult();
		result.bytes = bytes;
		result.text = str;
		return result;
	}

	/**
	 * Only the field matching the requested ReadMode is set.
	 */
	private class LoadResult {
		String text;
		byte[] bytes;
	}

	/**
	 * The frame index is floor(elapsed / frameDuration) mod frameCount. With a duration of 40,
	 * elapsed 1000 and 10 frames, that is 25 % 10 = 5. Returns whether anything was drawn.
	 */
	boolean draw(Canvas canvas, int rotation, int width, int height, int x, int y, int[] leftEye, int[] rightEye, int[] center, RectF rect) {
		if (ready) {
			int frame = (int) (elapsed / frameDuration) % frameCount;
			drawFrame(canvas, frame, true, rotation, width, height, x, y, leftEye, rightEye, center, rect);
			return true;
		}
		return false;
	}

	/**
	 * Overlays are drawn from the last list entry to the first into a new width by height ARGB
	 * bitmap, which is then drawn onto the given canvas.
	 */
	void drawFrame(Canvas canvas, int index, boolean clear, int rotation, int width, int height, int x, int y, int[] leftEye, int[] rightEye, int[] center, RectF faceRect) {

		if (ready) {

			ArrayList<OverlayElement> list = framesByIndex.get(index);

			Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(frame);
			Rect dst = null;

			// Overlay sizes scale with face width against a base of 390. A face 195 wide gives
			// 0.5, so a 200 by 100 overlay becomes 100 by 50.
			double scale = faceRect.width() / 390.0;

			// Landmark placements (pPoint 3 and 4) and rotation need leftEye. When those run they
			// also read rightEye and center.
			boolean marking = (leftEye != null);

			for (int i = list.size() - 1; i >= 0; i--) {
				OverlayElement overlay = list.get(i);
				dst = null;

				if (marking) {
					// Centered on the center landmark.
					if (overlay.pPoint == 3) {
						int oh = (int) (overlay.height * scale);
						int ow = (int) (overlay.width * scale);
						int oy0 = center[1] - oh / 2;
						int ox0 = center[0] - ow / 2;
						dst = new Rect(ox0, oy0, ox0 + ow, oy0 + oh);

					} else if (overlay.pPoint == 4) {
						int oh = (int) (overlay.height * scale);
						int ow = (int) (overlay.width * scale);
						int ox0 = (leftEye[0] + rightEye[0]) / 2 - ow / 2;

						int noseTop = center[1] - (center[1] - Math.min(leftEye[1], rightEye[1])) / 2 - oh / 2;
						int oy0 = noseTop;
						
						dst = new Rect(ox0, oy0, ox0 + ow, oy0 + oh);
					}
				}
				// These placements use only faceRect, so they work without landmarks. pPoint 5
				// sits just above the face and pPoint 6 just below, both centered horizontally. An
				// item with type 1 reaches the last branch even after a landmark branch set dst,
				// and is then placed by screen position.
				if (overlay.pPoint == 5) {
					int oh = (int) (overlay.height * scale);
					int ow = (int) (overlay.width * scale);
					int ox0 = (int) (faceRect.left + faceRect.width() / 2f) - ow / 2;

					int oy0 = (int) (faceRect.top - oh);
					dst = new Rect(ox0, oy0, ox0 + ow, oy0 + oh);
				} else if (overlay.pPoint == 6) {
					int oh = (int) (overlay.height * scale);
					int ow = (int) (overlay.width * scale);
					int ox0 = (int) (faceRect.left + faceRect.width() / 2f - ow / 2);
					int oy0 = (int) faceRect.bottom;
					dst = new Rect(ox0, oy0, ox0 + ow, oy0 + oh);
				} else if (overlay.pPoint == 0 && overlay.type == 2) {
					int oh = (int) (overlay.height * scale);
					int ow = (int) (overlay.width * scale);
					int ox0 = (int) (faceRect.left + faceRect.width() / 2f - ow / 2);
					int oy0 = (int) (faceRect.top + faceRect.height() / 2f - oh / 2);
					dst = new Rect(ox0, oy0, ox0 + ow, oy0 + oh);
				} else if (overlay.type == 1) {
					// position holds fractions of the output size: width 720 with position[0] 0.25
					// gives x 180. Size here is unscaled.
					int ox0 = (int) (width * overlay.position[0]);
					int oy0 = (int) (height * overlay.position[1]);
					int ox1 = ox0 + overlay.width;
					int oy1 = oy0 + overlay.height;
					dst = new Rect(ox0, oy0, ox1, oy1);
				}

				// Overlays that matched no placement, or that have no live bitmap, are skipped.
				if (dst == null || overlay.bitmap == null || overlay.bitmap.isRecycled()) {
					continue;
				} else {
					Matrix matrix = new Matrix();

					// ScaleToFit.END keeps the bitmap's aspect ratio and aligns it to the
					// bottom-right of dst.
					matrix.setRectToRect(new RectF(0, 0, overlay.bitmap.getWidth(), overlay.bitmap.getHeight()), new RectF(dst), ScaleToFit.END);
					if (overlay.type == 2 && marking) {
						// Type 2 overlays turn by rotation degrees around a pivot weighted two to
						// one toward the left eye.
						matrix.postRotate(rotation, (leftEye[0] + leftEye[0] + rightEye[0]) / 3, (leftEye[1] + leftEye[1] + rightEye[1]) / 3);
					}

					paint.setTextSize(40);
					paint.setStyle(Style.STROKE);
					c.drawBitmap(overlay.bitmap, matrix, paint);

				}

			}
			c.save();
			Matrix imgMat = new Matrix();
			// The source and target rectangles are equal, so the matrix is identity and the
			// composed bitmap lands at the canvas origin unscaled.
			imgMat.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, width, height), ScaleToFit.CENTER);
			canvas.drawBitmap(frame, imgMat, paint);
		}
	}
}
