/*
 * STAND-IN, not the real library. com.kubility.demo.MP3Recorder is a device library (microphone
 * capture plus an MP3 encoder) that cannot be had here. This plain replacement records nothing:
 * start() notes the time, stop() writes a valid MP3 file of digital silence as long as the time
 * between the two calls. Only the members AudioRecordUtils calls exist.
 *
 * Frames: MPEG-2.5 Layer III (the MPEG version that carries 8000 Hz), 16 kbit/s, mono, no CRC.
 * Each frame is 72 * 16000 / 8000 = 144 bytes and holds 576 samples, i.e. 72 ms. The 4-byte
 * header is followed by zeroed side information (part2_3_length 0, so no Huffman data) and
 * zeroed main data, which every decoder plays as silence.
 */
package com.kubility.demo;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

	/** sync 0xFFE, version 00 (MPEG-2.5), layer 01 (III), no CRC; bitrate index 2 (16 kbit/s),
	 * sample-rate index 2 (8000 Hz), no padding; mono. */
	private static final byte[] HEADER = { (byte) 0xFF, (byte) 0xE3, (byte) 0x28, (byte) 0xC0 };
	private static final int FRAME_BYTES = 144;
	private static final int SAMPLES_PER_FRAME = 576;

	private final File file;
	private final int sampleRate;
	private Handler handler;
	private volatile long startNanos = -1;

	/** sampleRate: the SDK passes 8000, the only rate these frame headers declare. */
	public MP3Recorder(File file, int sampleRate, Context context) {
		this.file = file;
		this.sampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	/** "Recording" has started when this returns. */
	public void start() throws IOException {
		new FileOutputStream(file).close();
		startNanos = System.nanoTime();
	}

	/** Writes the silent MP3 for the time since start() and returns when the file is complete. */
	public void stop() throws IOException {
		if (startNanos < 0) return;
		long elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
		startNanos = -1;
		long frames = Math.round(elapsedMs * (double) sampleRate / (SAMPLES_PER_FRAME * 1000.0));
		byte[] frame = new byte[FRAME_BYTES];
		System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
		FileOutputStream out = new FileOutputStream(file);
		try {
			for (long i = 0; i < frames; i++) {
				out.write(frame);
			}
		} finally {
			out.close();
		}
	}
}
