/*
 * Reads one frame per call: header lines are scanned until a blank line that comes after a
 * Content-Length, then exactly that many bytes are read and decoded.
 */
package com.drabelix.easyicam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a multipart JPEG stream: each part's headers give its Content-Length, a blank line ends
 * them, then that many JPEG bytes follow.
 */
public class MjpegInputStream extends DataInputStream {
	private static final String CONTENT_LENGTH = "content-length:";

	public MjpegInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Returns the next frame decoded with the given sample size (1 keeps the full size), or null
	 * when the stream ended, failed or held no picture.
	 */
	public Bitmap readMjpegFrame(int sampleSize) {
		try {
			int length = -1;
			String line;
			while ((line = readLine()) != null) {
				// Matched without regard to case, so "Content-Length: 5120" sets length to 5120. A
				// blank line before any such header, such as the one after a boundary, is skipped.
				if (line.toLowerCase().startsWith(CONTENT_LENGTH)) {
					length = Integer.parseInt(line.substring(CONTENT_LENGTH.length()).trim());
				} else if (line.isEmpty() && length >= 0) {
					break;
				}
			}
			if (line == null)
				return null;
			byte[] jpeg = new byte[length];
			// Blocks until all bytes arrive; if the stream ends first, an EOFException is thrown
			// and the method returns null.
			readFully(jpeg);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(jpeg, 0, length, options);
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
