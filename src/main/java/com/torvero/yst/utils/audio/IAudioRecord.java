package com.torvero.yst.utils.audio;

import java.io.File;

/**
 * Recording lifecycle: set the file, begin, stop, then send the result.
 */
public interface IAudioRecord {
 
	
	public void setAudiFile(File file);

	public void beginRecord();
	
	public void stopRecord();

	public void onSend(int playCnt);

    
}
