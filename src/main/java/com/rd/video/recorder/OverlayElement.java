/*
 * Describes one overlay item parsed from JSON, with an optional bitmap that recycle frees and then
 * drops. Width, height and id are required, so a missing key throws JSONException, and the type
 * defaults to 1 when absent.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OverlayElement {

    String id;
    int type;
    String text;
    double[] position;
    int pPoint;
    int width;
    int height;
    int alpha;
    Bitmap bitmap;
    String path;
    int frame;

    void recycle() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    OverlayElement(JSONObject json) throws JSONException {
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        this.id = json.getString("id");
        this.type = json.optInt("type", 1);
        // Type 2 reads pPoint and type 1 reads the first two numbers of position. Any other type
        // reads neither, leaving position null and pPoint 0.
        if (type == 2) {
            this.pPoint = json.getInt("pPoint");
        } else if (type == 1) {
            position = new double[2];
            JSONArray jposition = json.getJSONArray("position");
            position[0] = jposition.getDouble(0);
            position[1] = jposition.getDouble(1);
        }
    }
}
