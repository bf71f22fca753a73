/*
 * Robolectric tests, with native graphics, of face stickers: a folder holding params.json and red
 * PNG frames is loaded and drawn around a face. The sticker and item helpers write these folders,
 * and drawn measures where a single item lands on a blank 300x300 bitmap. The tests follow a faked
 * face detection through the view's renderer, frame looping across items of different lengths,
 * placement of items relative to the face rect, and which folders count as loaded.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceStickerTest {

    private App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.exit();
        }
    }

    /** writes a sticker folder: its params.json and red PNG frames named id_n */
    private static File sticker(File dir, String json, String... frames) throws Exception {
        // mkdirs returns false for a folder that already exists, so isDirectory accepts a folder
        // made earlier.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // A null json writes no params.json, for folders that must fail to load.
        if (json != null) {
            FileOutputStream out = new FileOutputStream(new File(dir, "params.json"));
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        for (String frame : frames) {
            // The id is the text before the first underscore, so "star_1" is written to
            // star/star_1.png; a name without '_' makes substring throw.
            String id = frame.substring(0, frame.indexOf('_'));
            File file = new File(dir, id + "/" + frame + ".png");
            file.getParentFile().mkdirs();
            // Each frame is a 10x10 bitmap filled red, so every pixel drawn from it is
            // non-transparent.
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return dir;
    }

    private static String item(String id, int frames, int width, int height, String anchor) {
        // Builds one itemList entry with anchor spliced in as raw fields: item("a", 3, 10, 10,
        // "\"type\":2,\"pPoint\":0") gives
        // {"id":"a","frames":3,"width":10,"height":10,"type":2,"pPoint":0}.
        return "{\"id\":\"" + id + "\",\"frames\":" + frames + ",\"width\":" + width + ",\"height\":" + height + "," + anchor + "}";
    }

    @Test
    public void aDetectedFaceGetsTheStickerInTheRenderedFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sticker(new File(context.getFilesDir(), "frame_shot"),
                "{\"frameDuration\":100,\"itemList\":[" + item("star", 2, 200, 200, "\"type\":2,\"pPoint\":0") + "]}",
                "star_0", "star_1");
        app = App.preview(new RecorderConfig());
        assertTrue(RecorderCore.isSupportFaceU());
        RecorderCore.enableFaceU(true);
        RobolectricHost.run(50);
        Camera camera = app.view().camera;
        // The recorder's face listener is read from the Camera's private field so the test can
        // call it directly with a fake face.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        assertNotNull(listener);
        Camera.Face face = new Camera.Face();
        // Camera.Face rects use the -1000 to 1000 camera space, so this is a 400-wide square
        // around the centre.
        face.rect = new Rect(-200, -200, 200, 200);
        face.score = 100;
        listener.onFaceDetection(new Camera.Face[]{face}, camera);
        app.frames(5);

        ShadowGL2Renderer renderer = Shadow.extract(ReflectionHelpers.getField(app.view(), "renderer"));
        Bitmap frame = renderer.faceBitmap;
        assertNotNull(frame);
        // The centre pixel shows the sticker's red, while pixel (2,2) stays transparent, so the
        // sticker covers only part of the frame.
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(0, frame.getPixel(2, 2));

        // Turning FaceU off must clear the renderer's face bitmap by the next frame and stop face
        // detection.
        RecorderCore.enableFaceU(false);
        app.frames(1);
        assertNull(renderer.faceBitmap);
        assertFalse(app.view().isFaceDetecting());
    }

    @Test
    public void shorterItemsLoopTheirImages() throws Exception {
        File dir = sticker(new File(RuntimeEnvironment.getApplication().getFilesDir(), "loop"),
                "{\"frameDuration\":50,\"itemList\":[" + item("a", 3, 10, 10, "\"type\":2,\"pPoint\":0") + ","
                        + item("b", 1, 10, 10, "\"type\":2,\"pPoint\":5") + "]}",
                "a_0", "a_1", "a_2", "b_0");
        FrameShotRenderer renderer = new FrameShotRenderer(RuntimeEnvironment.getApplication());
        renderer.load(dir.getPath());
        assertTrue(renderer.isLoaded());
        HashMap<Integer, ArrayList<OverlayElement>> frames = ReflectionHelpers.getField(renderer, "framesByIndex");
        // Item a has 3 images and b has 1, so there are 3 frame indices, each holding both items
        // in list order: a steps through a_0 to a_2 while b repeats b_0.
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(2, frames.get(i).size());
            assertNotNull(frames.get(i).get(1).bitmap);
            assertTrue(frames.get(i).get(1).path.endsWith("b/b_0.png"));
            assertTrue(frames.get(i).get(0).path.endsWith("a/a_" + i + ".png"));
        }
    }

    /** where an item of the given anchor is drawn around the face rect (100,100)-(200,200) */
    private static Rect drawn(File root, String name, String anchor) throws Exception {
        File dir = sticker(new File(root, name),
                "{\"frameDuration\":50,\"itemList\":[" + item(name, 1, 39, 39, anchor) + "]}", name + "_0");
        FrameShotRenderer renderer = new FrameShotRenderer(RuntimeEnvironment.getApplication());
        renderer.load(dir.getPath());
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Draws frame 0 on a 300x300 canvas with the point (150,150) and the face rect
        // (100,100)-(200,200).
        renderer.draw(new Canvas(bitmap), 0, 300, 300, 0, 0, null, null, new int[]{150, 150}, new RectF(100, 100, 200, 200));
        Rect area = null;
        // Scans every pixel and grows a bounding box over the non-transparent ones; the result is
        // null if nothing was drawn.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    if (area == null) {
                        area = new Rect(x, y, x + 1, y + 1);
                    }
                    area.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return area;
    }

    @Test
    public void itemsAreAnchoredToTheFaceOrPlaced() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anchors");
        // scale: face width 100 / 390, so a 39 px item is 10 px
        Rect centre = drawn(root, "c", "\"type\":2,\"pPoint\":0");
        // pPoint 0 centres the 10 px item on the face centre (150,150), covering 145 to 155.
        assertEquals(new Rect(145, 145, 155, 155), centre);
        Rect above = drawn(root, "u", "\"type\":2,\"pPoint\":5");
        // pPoint 5 sets the item's bottom on the face's top edge, centred across it; pPoint 6 sets
        // its top on the face's bottom edge.
        assertEquals(100, above.bottom);
        assertEquals(150, above.centerX());
        Rect below = drawn(root, "d", "\"type\":2,\"pPoint\":6");
        assertEquals(200, below.top);
        Rect placed = drawn(root, "p", "\"type\":1,\"position\":[0.1,0.8]");
        // Type 1 places the item by fractions of the canvas instead, 0.1*300 = 30 and 0.8*300 =
        // 240, and keeps its full 39 px rather than scaling it by the face.
        assertEquals(30, placed.left);
        assertEquals(240, placed.top);
        assertEquals(39, placed.width());
    }

    private static boolean loads(String name, String json, String... frames) throws Exception {
        File dir = sticker(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), json, frames);
        FrameShotController controller = new FrameShotController(RuntimeEnvironment.getApplication());
        controller.load(dir.getPath());
        // A folder that loads must also start running, and one that does not load must not run.
        assertEquals(controller.isLoaded(), controller.isRunning());
        return controller.isLoaded();
    }

    @Test
    public void aFolderWithoutParamsOrItemsIsNotLoaded() throws Exception {
        // Without params.json the folder is not loaded even though an image exists, and an empty
        // itemList is not loaded either.
        assertFalse(loads("empty", null, "x_0"));
        assertFalse(loads("none", "{\"frameDuration\":50,\"itemList\":[]}"));
        // a missing image leaves only that image out
        assertTrue(loads("gap", "{\"frameDuration\":50,\"itemList\":[" + item("g", 2, 10, 10, "\"type\":2,\"pPoint\":0") + "]}", "g_0"));
    }
}
