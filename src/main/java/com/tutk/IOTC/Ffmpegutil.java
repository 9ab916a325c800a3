/*
 * Declares static native methods bound to the ffmpegutils library, for record files, drawing
 * frames into bitmaps and writing frames; the Java side holds no state.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public class Ffmpegutil
{
    static {
        // A failed load is only printed, so the class still loads, but any native call then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("ffmpegutils");
        }
        catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(ffmpegutils)," + ule.getMessage());
        }
    }
    
    public static native int openRecordFile(final String p0);
    
    public static native byte[] drawRecordFrame();
    
    public static native int closeRecordFile();
    
    public static native void openFile(final String p0);
    
    public static native int createFile(final String p0, final int p1, final int p2);
    
    public static native void drawFrameAt(final Bitmap p0, final int p1);
    
    public static native void drawFrame(final Bitmap p0, final int p1, final int p2);
    
    public static native void writeAudioFrame(final String p0);
    
    public static native int writeVideoFrame(final byte[] p0, final int p1);
    
    public static native void closeFile();
    
    public static native int getFrameNumber();
}
