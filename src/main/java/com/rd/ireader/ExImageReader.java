/*
 * Wraps an ImageReader so that each frame it receives is passed to native code as raw pixel data.
 * The constructor creates the reader, starts a dedicated HandlerThread, and registers this object
 * as the listener on that thread's looper. It then calls native_setup with a weak reference to
 * itself. From then on, native code calls postEventFromNative: event 1 returns the reader's
 * Surface and event 2 tears everything down. Each available image hands the first plane's buffer,
 * its pixel stride and its row padding to native_encodedata before the image is closed.
 */
package com.rd.ireader;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.rd.lib.utils.CoreUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(19)
public final class ExImageReader implements ImageReader.OnImageAvailableListener {

	private long m_lNativeContext; // accessed by native methods
	private HandlerThread handlerThread;
	private ImageReader imageReader;
	
    public ExImageReader(int width, int height, int format, int maxImages)
    {
    	imageReader = ImageReader.newInstance(width, height, format, maxImages);
    	handlerThread = new HandlerThread("HandlerThread");
    	handlerThread.start();
    	imageReader.setOnImageAvailableListener(this, new Handler(handlerThread.getLooper()));
    	initNative();
    }
    
    private Surface getSurface()
    {
    	if(null != imageReader){
    		return imageReader.getSurface();
    	}
    	return null;
    }
	
    private void release()
    {
    	if(null != imageReader){   
	        imageReader.close();
	        imageReader = null;
    	}
        
	    if(null != handlerThread){
	    	// On API 18 and later, quitSafely lets messages already queued on the thread run
	    	// before it stops; plain quit drops them.
	    	if(CoreUtils.hasJELLY_BEAN_MR2()){
	    		handlerThread.quitSafely();
	    	}else{
	    		handlerThread.quit();
	    	}
	        handlerThread = null;
	    }
	    
	    // A zero context means native setup never stored one, so there is no native state to free.
	    if(0 != m_lNativeContext)
	    	native_release();
    }
    
    @SuppressWarnings("unused")
	private static Object postEventFromNative(Object ref, int what,int arg1, int arg2, Object obj) {
        @SuppressWarnings("unchecked")
		ExImageReader reader = ((WeakReference<ExImageReader>) ref).get();
        if (reader == null) {
            return null;
        }

        if(what == 1){
        	return reader.getSurface();
        }else if(what == 2){
        	reader.release();
        }
        
        return null;
    }

    private void initNative() {
        native_setup(new WeakReference<ExImageReader>(this));
    }
    
    public static final native void native_init();
    private final native void native_setup(Object ref);
    private native void native_release();
    private native void native_encodedata(long timestamp, ByteBuffer buffer, int pixelStride, int rowPadding);
    private native void native_error(int errorCode);
    @Override
    public void onImageAvailable(ImageReader reader) {
    	 try
    	 {
    		 Image image = reader.acquireNextImage(); 
    		 if(null != image){
    			 Image.Plane[] planes = image.getPlanes();
    			 int width = image.getWidth();   			
    			 int pixelStride = planes[0].getPixelStride();
    			 // Padding is the bytes left at the end of each row after the pixels. For example,
    			 // width 720 with pixel stride 4 and row stride 2944 gives 2944 - 2880 = 64.
    			 int rowPadding = planes[0].getRowStride() - pixelStride * width; 			 			 
    			 
    			 native_encodedata(image.getTimestamp(), planes[0].getBuffer(), pixelStride, rowPadding);    			    			 
    			 image.close(); 			
    		 } 		
    	 }catch(Exception e){
    		// Any exception from acquiring or forwarding the image is reported to native code as
    		// error -201 instead of being thrown on the handler thread.
    		native_error(-201);
    	 }		
    }	
}
