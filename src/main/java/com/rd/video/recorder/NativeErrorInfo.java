/*
 * Carries a native error number, an app result code, a message and a native line number, and
 * formats all four into a log string.
 */
package com.rd.video.recorder;

class NativeErrorInfo {
	public int appResult;
	public int nativeErrorNo;
	public String errorInfo;
	public int nativeErrorLine;

	public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo) {
		this(nativeErrorNo, appResult, errorInfo, 0);
	}

	/**
	 * Arguments come native error number first, then app result, which is the reverse of the order
	 * toString prints them in. The shorter constructor sets the line to 0.
	 */
	public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo, int nativeErrorLine) {
		this.nativeErrorNo = nativeErrorNo;
		this.appResult = appResult;
		this.errorInfo = errorInfo;
		this.nativeErrorLine = nativeErrorLine;
	}

	@Override
	public String toString() {
		return "NativeErrorInfo [nAppResult=" + appResult + ", nNativeErrorNo=" + nativeErrorNo + ", strErrorInfo=" + errorInfo + ", nNativeErrorLine=" + nativeErrorLine + "]";
	}
}
