package unnamed;

import android.support.v7.graphics.Palette;

/**
 * Receives the colour that {@link PaletteExtractor} picks from a bitmap. Both calls come on the UI
 * thread.
 */
public interface PaletteListener {
    /**
     * Called before generation starts, so a placeholder colour can be shown.
     */
    void onPaletteStarted();

    /**
     * Called with the chosen swatch, never null.
     */
    void onPaletteGenerated(Palette.Swatch swatch);
}
