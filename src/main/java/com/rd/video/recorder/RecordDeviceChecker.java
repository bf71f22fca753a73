/*
 * Sets the recording level from the device's brand and model: 2 when the device matches no
 * blacklist entry, 1 when it matches the built-in list or the extra list. The extra list is
 * consulted only when the built-in list has no match.
 */
package com.rd.video.recorder;

import android.os.Build;
import android.text.TextUtils;

import com.rd.lib.utils.DeviceSupportUtils;

import java.util.ArrayList;
import java.util.Locale;

final class RecordDeviceChecker {
    private static String[][] blacklist = {
            {"SAMSUNG", "N7100"},// 录制设备黑名单
    };

    /**
     * Each entry is one string holding brand and model parts joined by a separator. When this list
     * is null or empty, only the built-in list applies.
     */
    private static ArrayList<String> extraBlacklist;

    private static boolean isSupported() {
        // Brand and model are uppercased to match the uppercase entries. If either is empty, or
        // the built-in list is empty, the device counts as supported.
        String brand = Build.BRAND.toUpperCase(Locale.getDefault());
        String model = Build.MODEL.toUpperCase(Locale.getDefault());
        //检查是否支持可录制
        if (TextUtils.isEmpty(model) || TextUtils.isEmpty(brand) || blacklist == null
                || blacklist.length <= 0) {
            return true;
        }
        boolean supported = true;
        int length = blacklist.length;
        for (int index = 0; index < length; index++) {
            if (DeviceSupportUtils.isExists(blacklist[index], brand, model)) {
                supported = false;
                break;
            }
        }
        if (supported && extraBlacklist != null) {
            int size = extraBlacklist.size();
            if (size > 0) {
                String[] modelInfo = null;
                for (int index = 0; index < size; index++) {
                    try {
                        // The separator is given as a regex, so ^ and . are escaped to match
                        // literally.
                        modelInfo = extraBlacklist.get(index).split("\\^!!___\\.\\^");
                    } catch (Exception e) {
                    }
                    if (DeviceSupportUtils.isExists(modelInfo, brand, model)) {
                        supported = false;
                        break;
                    }
                }
            }
        }
        return supported;
    }

    static int getRecordLevel() {
        int level;
        if (isSupported()) {
            level = 2;
        } else {
            level = 1;
        }
        return level;
    }
}
