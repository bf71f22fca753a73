/*
 * Stand-in for the maker's utility library (com.rd.lib.utils): matching a
 * device against one entry of a device list.
 */
package com.rd.lib.utils;

public final class DeviceSupportUtils {

    private DeviceSupportUtils() {
    }

    /**
     * @param modelInfo {brand, model}, or {model} alone
     */
    public static boolean isExists(String[] modelInfo, String brand, String model) {
        if (modelInfo == null || modelInfo.length == 0 || modelInfo[0] == null) {
            return false;
        }
        if (modelInfo.length == 1) {
            return modelInfo[0].equalsIgnoreCase(model);
        }
        return modelInfo[0].equalsIgnoreCase(brand) && modelInfo[1] != null && modelInfo[1].equalsIgnoreCase(model);
    }
}
