package music.free.utubemp3music.player.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Theme colour set offered by the settings screen: the main (toolbar) colour, its accent, its
 * dark variant and the player's theme colour.
 */
public class ColorObject {

    private final int mainColor;
    private final int accentColor;
    private final int darkColor;
    private final int themeColor;
    /**
     * The only mutable field: it marks the entry chosen in the list.
     */
    private boolean select;

    public ColorObject(int mainColor, int accentColor, int darkColor, int themeColor) {
        this.mainColor = mainColor;
        this.accentColor = accentColor;
        this.darkColor = darkColor;
        this.themeColor = themeColor;
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getDarkColor() {
        return darkColor;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * A circle filled with the main colour.
     */
    public Drawable getDrawable() {
        // A new drawable on each call, so one caller's changes to it never reach another's.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(mainColor);
        return drawable;
    }
}
