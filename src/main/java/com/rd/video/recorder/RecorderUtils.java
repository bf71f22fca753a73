/*
 * Static helpers: one builds a time-stamped file path in a Recorder folder on external storage,
 * and the other snaps a sensor angle to a right angle with hysteresis.
 */
package com.rd.video.recorder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RecorderUtils {

    private RecorderUtils() {
    }

    static final class FileNames {

        /**
         * @return 外部存储Recorder目录下以时间命名的文件路径
         */
        static String generate(String ext) {
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File dir = new File(Environment.getExternalStorageDirectory(), "Recorder");
            return new File(dir, name + "." + ext).getAbsolutePath();
        }
    }

    static final class Orientation {

        /**
         * 将传感器角度归整到0/90/180/270，离上次结果不足55度时保持不变
         */
        static int smooth(int raw, int previous) {
            // A negative previous means there is no earlier result, so the angle is snapped
            // outright.
            if (previous >= 0) {
                int dist = Math.abs(raw - previous);
                dist = Math.min(dist, 360 - dist);
                if (dist < 55) {
                    return previous;
                }
            }
            // Rounds to the nearest multiple of 90: raw 100 gives 145/90*90 = 90, and raw 330
            // gives 360 % 360 = 0.
            return ((raw + 45) / 90 * 90) % 360;
        }
    }
}
