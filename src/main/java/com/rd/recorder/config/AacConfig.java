/*
 * Holds AAC encoder settings in a seven-slot int array, where each getter and setter reads or
 * writes one fixed index. The same array is returned by getConfiguration, so it can be handed on
 * as a block. No setter writes slot 0.
 */
package com.rd.recorder.config;

import java.io.Serializable;

public class AacConfig implements Serializable {

	@Override
	public String toString() {
		return  String.format("bitrate:%d,sample rate:%d,channels:%d",
				getBitrate(),
				getInSamplerate(),
				getNumChannels());
	}
	
	public AacConfig() {
		 
	}
	
	public AacConfig(int []config){
		// Copies config.length values, so an array longer than seven throws. Values copied here
		// skip the bitrate floor applied by setBitrate.
		System.arraycopy( config, 0,values,0,config.length);
	}
	/**
	 * 1: sample rate, 2: channels, 3: quality, 4: mode, 5: bitrate, 6: bits per sample
	 */
	private int []values=new int[7];
	public int[] getConfiguration() {
		// Returns the live array, not a copy, so writes to it change this config.
		return values;
	}
	
	public int getInSamplerate() {
		return values[1];
	}
	public void setInSamplerate(int inSamplerate) {
		values[1] = inSamplerate;
	}
	public int getBitrate() {
		return values[5];
	}
	public void setBitrate(int bitrate) {
		// Clamps the bitrate to at least 8192, so setBitrate(4000) stores 8192.
		values[5] = Math.max(8192,bitrate);
	}
	
	public int getMode() {
		return values[4];
	}
	public void setMode(int mode) {
		values[4] = mode;
	}
	public int getNumChannels() {
		return values[2];
	}
	public void setNumChannels(int numChannels) {
		values[2] = numChannels;
	}
	public int getQuality() {
		return values[3];
	}
	public void setQuality(int quality) {
		values[3] = quality;
	}
	public int getBitPerSample() {
		return values[6];
	}
	public void setBitPerSample(int bitPerSample) {
		values[6] = bitPerSample;
	}
	
	public void setDefaultAACConfiguration()
	{
		setInSamplerate(44100);
		setBitrate(64 * 1024);
		setQuality(100);
		setNumChannels(1);
		setBitPerSample(16);
		setMode(0);
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so hash collections still compare by
	 * identity. Slot 0 is not compared.
	 */
	public boolean equals(AacConfig vc)
	{
	    if (getInSamplerate() == vc.getInSamplerate() &&
	        getNumChannels() == vc.getNumChannels() &&
	        getBitPerSample() == vc.getBitPerSample() &&
	        getBitrate() == vc.getBitrate() &&
	        getMode() == vc.getMode() &&
	        getQuality() == vc.getQuality())
	        return true;
	    else
	        return false;
	}
}
