package com.video.animation.maker.widget.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GIF and decodes its first frame with the platform decoder.
 */
public class GifDecoder {

    private static final int STATUS_OK = 0;
    private static final int STATUS_READ_ERROR = 1;
    private static final int STATUS_FORMAT_ERROR = 2;

    private byte[] data;
    private Bitmap bitmap;

    /**
     * Reads the whole stream (contentLength is a size hint, 0 when unknown) and closes it.
     */
    public int read(InputStream in, int contentLength) {
        // A known length sets the starting buffer size so the buffer does not have to grow; 16384
        // bytes is the start otherwise.
        ByteArrayOutputStream out = new ByteArrayOutputStream(0 < contentLength ? contentLength : 16384);
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return STATUS_READ_ERROR;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // data is stored even when the header check below fails, so decode still runs on those
        // bytes.
        data = out.toByteArray();
        // Only the first three bytes are compared, with "GIF"; 6 is the length of the GIF header,
        // signature plus version.
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return STATUS_FORMAT_ERROR;
        }
        return STATUS_OK;
    }

    /**
     * Decodes the first frame of the data read.
     */
    public int decode() {
        // If no read has ever finished, data is null and this reports a format error.
        bitmap = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return (bitmap != null) ? STATUS_OK : STATUS_FORMAT_ERROR;
    }

    /**
     * The first frame, or null when decode failed.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
