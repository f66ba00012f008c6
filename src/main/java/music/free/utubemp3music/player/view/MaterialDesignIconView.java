package music.free.utubemp3music.player.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that shows glyphs of the icon font in assets/fonts/MaterialDesignIcons.ttf.
 */
public class MaterialDesignIconView extends AppCompatTextView {

    /**
     * Created on first use and kept for the life of the process.
     */
    private static Typeface iconTypeface;

    public MaterialDesignIconView(Context context) {
        super(context);
        init(context);
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout editor skips asset loading and shows the default font.
        if (isInEditMode()) return;
        // The font is read from the assets once and shared by every icon view.
        if (iconTypeface == null) {
            // The application's assets are used so the shared Typeface is not tied to the context
            // of the first view.
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
        }
        setTypeface(iconTypeface);
    }
}
