/*
 * Subclasses RecorderConfig, overriding the video setter, the video and AAC getters and copyFrom.
 * Each override only delegates to the superclass, so instances behave like the base configuration.
 */
package com.rd.video.recorder;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;

class LocalRecorderConfig extends RecorderConfig {

	@Override
	public RecorderConfig setVideoConfig(VideoConfig videoConfig) {
		return super.setVideoConfig(videoConfig);
	}

	@Override
	public VideoConfig getVideoConfig() {
		return super.getVideoConfig();
	}

	@Override
	public AacConfig getAacConfig() {
		return super.getAacConfig();
	}

	@Override
	public void copyFrom(RecorderConfig config) {
		super.copyFrom(config);
	}
}
