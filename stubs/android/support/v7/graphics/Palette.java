/*
 * Stand-in for android.support.v7.graphics.Palette from the Android support library artifact
 * com.android.support:palette-v7, which no reachable registry serves. It keeps the names of the
 * real API that this app calls and has a much simpler extraction: the dominant swatch is the most
 * frequent colour of the bitmap after quantising it to 4 bits per channel.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

public final class Palette {

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    /**
     * A colour found in the image and the number of sampled pixels that fall into it.
     */
    public static final class Swatch {
        private final int rgb;
        private final int population;

        public Swatch(int color, int population) {
            this.rgb = color;
            this.population = population;
        }

        public int getRgb() {
            return rgb;
        }

        public int getPopulation() {
            return population;
        }
    }

    public static final class Builder {
        private static final int MAX_SAMPLES_PER_SIDE = 100;

        private final Bitmap bitmap;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Palette generate() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int stepX = Math.max(1, width / MAX_SAMPLES_PER_SIDE);
            int stepY = Math.max(1, height / MAX_SAMPLES_PER_SIDE);
            int[] counts = new int[4096];
            long[] sumR = new long[4096];
            long[] sumG = new long[4096];
            long[] sumB = new long[4096];
            int[] row = new int[width];
            for (int y = 0; y < height; y += stepY) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x += stepX) {
                    int pixel = row[x];
                    // Mostly transparent pixels do not count towards any colour.
                    if (Color.alpha(pixel) < 128) {
                        continue;
                    }
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    // Unlike the support library's Palette, no filter drops near-black or
                    // near-white colours here. Any colour with enough opaque pixels can become the
                    // dominant swatch.
                    int bucket = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                    counts[bucket]++;
                    sumR[bucket] += r;
                    sumG[bucket] += g;
                    sumB[bucket] += b;
                }
            }
            int best = -1;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) {
                    best = i;
                }
            }
            Swatch dominant = null;
            if (best >= 0) {
                int n = counts[best];
                // The swatch takes the mean of the pixels in the bucket, not the bucket corner.
                dominant = new Swatch(Color.rgb((int) (sumR[best] / n), (int) (sumG[best] / n),
                        (int) (sumB[best] / n)), n);
            }
            return new Palette(dominant);
        }

        /**
         * Generates on a background thread and calls the listener on the UI thread.
         */
        public AsyncTask<Bitmap, Void, Palette> generate(final PaletteAsyncListener listener) {
            return new AsyncTask<Bitmap, Void, Palette>() {
                @Override
                protected Palette doInBackground(Bitmap... params) {
                    try {
                        return generate();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    private final Swatch dominantSwatch;

    private Palette(Swatch dominantSwatch) {
        this.dominantSwatch = dominantSwatch;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /**
     * The most common colour of the image, or null when the image has no opaque pixel.
     */
    public Swatch getDominantSwatch() {
        return dominantSwatch;
    }
}
