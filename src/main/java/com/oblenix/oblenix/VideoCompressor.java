package com.oblenix.oblenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the upload copy of a chosen video. This build has no transcoder, so the video is not
 * re-encoded: compressVideo copies the source into a new file in the destination folder and
 * reports the copy's progress, and the requested size and bit rate are not applied. The caller
 * checks the copy against its upload size limit and deletes it after the upload, so the user's own
 * file is never touched.
 */
public class VideoCompressor {

    /** Told how far the work has got, as a percentage from 0 to 100. */
    public interface CompressProgressListener {
        void onProgress(float percentage);
    }

    private static VideoCompressor instance;

    public static synchronized VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    /**
     * Blocks until the new file in destDir is complete and returns its absolute path. width, height
     * and bitRate (0 for the default) are the target a transcoder would use. A failure deletes the
     * partial file and throws.
     */
    public String compressVideo(String srcPath, String destDir, int width, int height, int bitRate,
                                CompressProgressListener listener) throws IOException {
        File src = new File(srcPath);
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        File dest = new File(destDir, "VID_" + System.currentTimeMillis() + (dot >= 0 ? name.substring(dot) : ".mp4"));
        long total = src.length();
        long done = 0;
        int lastPercent = -1;
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 100;
                // Reported once per whole percent, so a large file does not flood the UI thread.
                if (listener != null && percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        } catch (IOException e) {
            dest.delete();
            throw e;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        if (listener != null && lastPercent != 100) {
            listener.onProgress(100);
        }
        return dest.getAbsolutePath();
    }
}
