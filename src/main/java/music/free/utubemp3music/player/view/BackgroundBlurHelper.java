package music.free.utubemp3music.player.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import music.free.utubemp3music.player.R;

import unnamed.BitmapUtils;
import unnamed.HttpUtils;
import unnamed.ThreadPoolManager;

/**
 * Puts a blurred, darkened copy of an image into an ImageView. Images are read and blurred on
 * the query pool; only the latest request reaches the view. setImage(...) and load...(...) are
 * the same operations.
 */
public class BackgroundBlurHelper {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String FILE_PREFIX = "file://";
    // Images are decoded near DECODE_SIZE, then scaled down to BLUR_WIDTH pixels wide and blurred;
    // the ImageView stretches the result, which smooths it further.
    private static final int DECODE_SIZE = 200;
    private static final int BLUR_WIDTH = 60;
    /**
     * A radius of 3 averages 7 pixels per pass.
     */
    private static final int BLUR_RADIUS = 3;
    /**
     * Black with alpha 0x66 (102 of 255) darkens the image by about 40%.
     */
    private static final int DIM_COLOR = 0x66000000;

    private final Activity activity;
    private final ImageView imageView;
    // Touched on the UI thread only
    private int requestId;

    public BackgroundBlurHelper(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    public void setImage(String url) {
        loadUrl(url);
    }

    public void setImage(Uri uri) {
        loadUri(uri);
    }

    public void setImage(int resId, boolean force) {
        loadResource(resId, force);
    }

    /**
     * Accepts file:///android_asset/..., http(s) URLs, file:// URLs and bare file paths.
     */
    public void loadUrl(String url) {
        load(url);
    }

    /**
     * Uses the picture embedded in the audio file behind the content Uri.
     */
    public void loadUri(Uri uri) {
        load(uri);
    }

    /**
     * Without force, the view keeps the image it already shows.
     */
    public void loadResource(int resId, boolean force) {
        // Returning here does not increase requestId, so a load already pending still reaches the
        // view.
        if (!force && imageView.getDrawable() != null) return;
        load(resId);
    }

    private void load(final Object source) {
        // Call only on the UI thread: requestId is not synchronised, and each call makes earlier
        // results stale.
        final int id = ++requestId;
        ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(source);
                // A source without a readable image shows the default artwork
                if (bitmap == null && !(source instanceof Integer)) {
                    bitmap = decode(R.drawable.ic_rect_music_default);
                }
                // When everything fails, the view keeps what it already shows.
                if (bitmap == null) return;
                final Bitmap blurred = blur(bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pool tasks can finish out of order; results of superseded requests are
                        // dropped here.
                        if (id == requestId) {
                            imageView.setImageBitmap(blurred);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Object source) {
        InputStream inputStream = null;
        try {
            inputStream = open(source);
            // Decoding near 200x200 keeps memory low, since the blur keeps at most 60 px of width
            // anyway.
            return inputStream != null ? BitmapUtils.decodeSampledBitmap(inputStream, DECODE_SIZE, DECODE_SIZE) : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private InputStream open(Object source) throws IOException {
        if (source instanceof Integer) {
            return activity.getResources().openRawResource((Integer) source);
        }
        if (source instanceof Uri) {
            // Reads only the embedded art; the audio itself is not decoded.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(activity, (Uri) source);
                byte[] art = retriever.getEmbeddedPicture();
                // Empty art counts as no art.
                return art != null && art.length > 0 ? new ByteArrayInputStream(art) : null;
            } finally {
                // Released even when setDataSource throws.
                retriever.release();
            }
        }
        // A null Uri or a null String arrives here as null and gives no image.
        String url = (String) source;
        if (url == null || url.length() == 0) return null;
        if (url.startsWith(ASSET_PREFIX)) {
            return activity.getAssets().open(url.substring(ASSET_PREFIX.length()));
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return HttpUtils.openStream(url);
        }
        // The rest of a file:// URL is the path as it is (not URL-decoded)
        if (url.startsWith(FILE_PREFIX)) {
            url = url.substring(FILE_PREFIX.length());
        }
        // A bare path; a missing file throws, and decode then returns null.
        return new FileInputStream(url);
    }

    /**
     * Scales the bitmap down, box-blurs it horizontally then vertically, and darkens it.
     */
    private static Bitmap blur(Bitmap source) {
        // Never scales up: images under 60 px wide keep their width.
        int width = Math.min(BLUR_WIDTH, source.getWidth());
        // Keeps the aspect ratio with a height of at least 1 px; for example, 200x150 becomes
        // 60x45.
        int height = Math.max(1, Math.round(source.getHeight() * (float) width / source.getWidth()));
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // The passes alternate arrays: the horizontal pass writes into buffer and the vertical
        // pass writes back into pixels, which setPixels then reads.
        boxBlur(pixels, buffer, width, height, true);
        boxBlur(buffer, pixels, width, height, false);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // Drawn after the blur, so the darkening is even and not blurred.
        new Canvas(result).drawColor(DIM_COLOR);
        return result;
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours on either side along one axis; edge
     * pixels repeat past the border.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        // With radius 3 this is 7.
        int size = BLUR_RADIUS * 2 + 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    // Clamping repeats the edge pixel, so borders average toward their own colour
                    // rather than toward black.
                    int px = horizontal ? Math.max(0, Math.min(width - 1, x + k)) : x;
                    int py = horizontal ? y : Math.max(0, Math.min(height - 1, y + k));
                    int color = in[py * width + px];
                    // The unsigned shift keeps alpha at 0..255, while >> would make it negative
                    // for opaque pixels.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                }
                // Each channel sum is at most 7 × 255 = 1785, so int cannot overflow; the division
                // truncates.
                out[y * width + x] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | (b / size);
            }
        }
    }
}
