package com.rd.video.recorder;

import org.robolectric.util.ReflectionHelpers;

final class ReflectionHelpersGet {

    private ReflectionHelpersGet() {
    }

    static GL2Renderer renderer(CameraTextureView view) {
        return ReflectionHelpers.getField(view, "renderer");
    }
}
