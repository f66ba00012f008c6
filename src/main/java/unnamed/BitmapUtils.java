package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Down-sampled bitmap decoding for artwork. The caller keeps ownership of the stream.
 */
public class BitmapUtils {

    /**
     * Decodes the stream at the smallest power-of-two sample size that keeps the image at least
     * reqWidth x reqHeight. The bytes are read into memory first, because the bounds pass and the
     * decode pass both need the whole data.
     */
    public static Bitmap decodeSampledBitmap(InputStream inputStream, int reqWidth, int reqHeight)
            throws IOException {
        // The whole stream is held in memory, so very large inputs cost their full size in bytes.
        // The stream is not closed here.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        byte[] data = buffer.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight. For data that is not an image they stay -1,
        // and the sample size stays 1.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode also returns only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Sets options.inSampleSize from the outWidth/outHeight of a bounds-only decode and returns
     * it. For example, 1000 x 800 with a 100 x 100 request gives 4 (250 x 200).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the request in both dimensions are decoded at full size. Both
        // requests are expected to be above zero.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubling stops before either side would fall below the request. Example: 1000 x 800
            // with 100 x 100 halves to 500 x 400; at 8 the halves give 62 x 50, too small, so the
            // result is 8 and the decode is 125 x 100.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        return inSampleSize;
    }
}
