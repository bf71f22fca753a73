/*
 * Stand-in for the native engine's side of ExImageReader (a Robolectric shadow,
 * registered in robolectric.properties). It keeps the reader's native context,
 * counts the frames the reader hands over and keeps the last error code, which
 * the recorder stand-in reports on its next encode.
 */
package com.rd.ireader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@DoNotInstrument
@Implements(value = ExImageReader.class, isInAndroidSdk = false)
public class ShadowExImageReader {

    @RealObject
    private ExImageReader realReader;

    /** the weak reference the reader gave the engine */
    public Object ref;
    public volatile int frames;
    public volatile int lastError;
    public volatile boolean released;

    @Implementation
    protected void native_setup(Object ref) {
        this.ref = ref;
        ReflectionHelpers.setField(realReader, "m_lNativeContext", 1L);
    }

    @Implementation
    protected void native_release() {
        released = true;
        ReflectionHelpers.setField(realReader, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_encodedata(long timeStamp, ByteBuffer buffer, int pixelStride, int rowPadding) {
        frames++;
    }

    @Implementation
    protected void native_error(int errorCode) {
        lastError = errorCode;
    }

    /** the engine's request for the reader's surface (1) or its release (2) */
    public static Object request(Object ref, int what) {
        return ReflectionHelpers.callStaticMethod(ExImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, ref),
                ReflectionHelpers.ClassParameter.from(int.class, what),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Object.class, null));
    }
}
