package com.dormevan.launcher.net;

public interface ProgressListener {
    /**
     * Called while a download's body is read: bytes read so far, the body's length (-1 when
     * unknown), and done once the body has ended.
     */
    void onProgress(long bytesRead, long contentLength, boolean done);
}
