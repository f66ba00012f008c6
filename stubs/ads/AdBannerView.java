/*
 * Stand-in for an ad network's banner view. Ad services are not part of this build, so this is a
 * plain label reading "Ad" on a contrasting background, placed where the banner would be.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBannerView extends TextView {

    public AdBannerView(Context context) {
        super(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 193, 7));
    }
}
