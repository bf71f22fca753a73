/*
 * A package-private source of a Bitmap, read through its one getter.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;

/**
 * 自定义数据
 */
interface ICustomData {

    Bitmap getBmp();
}
