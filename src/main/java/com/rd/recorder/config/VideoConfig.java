/*
 * Holds video recording settings in a 20-slot int array addressed by fixed indexes, with flags
 * stored as 1 or 0. Preview width and height fall back to the video size while their slots are
 * zero. The class offers two comparisons: equals checks selected sizes, rate and bitrate through
 * the getters, while isSameAs compares every slot.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 视频参数配置
 */
public class VideoConfig implements Serializable {

	/**
	 * This overloads rather than overrides Object.equals. Because it compares preview size through
	 * the getters, an unset preview matches one set explicitly to the video size.
	 */
	public boolean equals( VideoConfig vc ) {
		if ( getVideoWidth( ) == vc.getVideoWidth( ) && getVideoHeight( ) == vc.getVideoHeight( ) && getPreviewWidth( ) == vc.getPreviewWidth( ) && getPreviewHeight( ) == vc.getPreviewHeight( )
				&& getFrameRate( ) == vc.getFrameRate( ) && getExtraParam( ) == vc.getExtraParam( ) && getBitrate( ) == vc.getBitrate( ) ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSameAs( VideoConfig vc ) {
		// Compares all 20 raw slots, including flags and GOP length, which equals ignores.
		return Arrays.equals( values, vc.values );
	}

	@Override
	public String toString( ) {
		return String.format( "vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d", getVideoWidth( ), getVideoHeight( ), getPreviewWidth( ), getPreviewHeight( ), getBitrate( ),
				getFrameRate( ) );
	}

	/**
	 * 1, 2: input size, 3: bitrate, 4: frame rate, 5, 6: video size,
	 * 7, 8: preview size, 9: enabled flag, 11: GOP length,
	 * 12: hardware encoding, 13: front facing, 14: auto focus
	 */
	private int[] values = new int[20];

	public VideoConfig( ) {

	}

	public VideoConfig( int[] vc ) {
		// Copies vc.length values, so an array longer than 20 throws.
		System.arraycopy( vc, 0, values, 0, vc.length );

	}

	public void setBitrate( int bitrate ) {
		values[ 3 ] = bitrate;
	}

	public int getBitrate( ) {
		return values[ 3 ];
	}

	public void setFrameRate( int frameRate ) {
		values[ 4 ] = frameRate;
	}

	public int getFrameRate( ) {
		return values[ 4 ];
	}

	public void setGopLength( int n ) {
		// A negative n is ignored and the previous GOP length is kept.
		if ( n > 0 ) {
			values[ 11 ] = n;
		} else if ( n == 0 ) {
			values[ 11 ] = n;
		}
	}

	public int getGopLength( ) {
		return values[ 11 ];
	}

	public void setInputSize( int w, int h ) {
		values[ 1 ] = w;
		values[ 2 ] = h;
	}

	public void setPreviewSize( int w, int h ) {
		setPreviewSize( w, h, false );
	}

	public void setPreviewSize( int w, int h, boolean correctOutput ) {
		values[ 7 ] = w;
		values[ 8 ] = h;
		if ( correctOutput ) {
			// Shrinks the output only when the video's longer side exceeds the new preview's
			// longer side. For example, with video 720x1280 and preview 480x640, 1280 > 640, so
			// the video becomes 480x640. If w or h is zero, the getters fall back to the video
			// size on that axis.
			if ( Math.max( getVideoWidth( ), getVideoHeight( ) ) > Math.max( getPreviewWidth( ), getPreviewHeight( ) ) ) {
				setVideoSize( w, h );
			}
		}
	}

	public void setVideoSize( int w, int h ) {
		values[ 5 ] = w;
		values[ 6 ] = h;
	}

	public int getVideoWidth( ) {
		return values[ 5 ];
	}

	public int getVideoHeight( ) {
		return values[ 6 ];
	}

	public int getExtraParam( ) {
		// Slot 10 has no setter. It is filled only through the array constructor or the array
		// returned by getValues.
		return values[ 10 ];
	}

	public void applyPreset( boolean lowRate ) {
		if ( lowRate ) {
			// Bitrate 512k, Fps 15, size 480*640, GOP length 5
			setBitrate( 512 * 1024 );
			setFrameRate( 15 );
			setVideoSize( 480, 640 );
			setGopLength( 5 );
		} else {
			// Bitrate 2M, Fps 24, size 480*640, GOP length 1
			setBitrate( 2048 * 1024 );
			setFrameRate( 24 );
			setVideoSize( 480, 640 );
			setGopLength( 1 );
		}

	}

	public int[] getValues( ) {
		// Returns the live backing array, so changes to it affect this config.
		return values;
	}

	public void setHardwareEncoding( boolean hardware ) {
		values[ 12 ] = hardware ? 1 : 0;
	}

	public void setFrontFacing( boolean front ) {
		values[ 13 ] = front ? 1 : 0;
	}

	public boolean isAutoFocusEnabled( ) {
		return values[ 14 ] == 1;
	}

	public int getPreviewWidth( ) {
		// A zero slot means unset. For example, with values[7] = 0 and video width 480, this
		// returns 480.
		return values[ 7 ] == 0 ? getVideoWidth( ) : values[ 7 ];
	}

	public int getPreviewHeight( ) {
		return values[ 8 ] == 0 ? getVideoHeight( ) : values[ 8 ];
	}

	public void setEnabled( boolean enable ) {
		values[ 9 ] = enable ? 1 : 0;
	}

	public boolean isEnabled( ) {
		// Only exactly 1 counts as enabled. Any other value reads as disabled.
		if ( values[ 9 ] == 1 ) {
			return true;
		} else {
			return false;
		}

	}

}
