package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

/**
 * Picks a background colour from a loaded image. Called on the UI thread; the palette is generated
 * in the background and the listener is called back on the UI thread.
 */
public class PaletteExtractor {

    /**
     * Delivered when the image yields no swatch, so listeners never get null.
     */
    private static final Palette.Swatch FALLBACK_SWATCH = new Palette.Swatch(Color.DKGRAY, 0);

    public static void extract(Bitmap bitmap, final PaletteListener listener) {
        listener.onPaletteStarted();
        // A recycled bitmap cannot be read, so Palette never gets one; the fallback then arrives
        // synchronously, before extract returns.
        if (bitmap == null || bitmap.isRecycled()) {
            listener.onPaletteGenerated(FALLBACK_SWATCH);
            return;
        }
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // A null palette and an image with no dominant swatch both end in the fallback.
                Palette.Swatch swatch = palette != null ? palette.getDominantSwatch() : null;
                listener.onPaletteGenerated(swatch != null ? swatch : FALLBACK_SWATCH);
            }
        });
    }

    /**
     * Same as {@link #extract}; the callers differ only in the placeholder they show first.
     */
    public static void extractSwatch(Bitmap bitmap, PaletteListener listener) {
        extract(bitmap, listener);
    }
}
