/*
 * Shows a checkbox whose button image is one frame from a series of drawable resources, chosen by
 * the checked state and a frame index. When the checked state actually changes, an animator steps
 * the index from 0 to 15, so the frames play as a transition. Every frame is tinted with the
 * accent colour and dimmed while the view is disabled.
 */
package com.valdedor.counter.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import unnamed.R;

public class CheckBox extends android.widget.CheckBox {

    private Drawable buttonDrawable;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    @SuppressWarnings("deprecation")
    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 15 shows the final frame for the current state. For example, an unchecked box
        // loads the drawable named "btn_check_to_off_mtrl_015".
        setDrawable(0xf);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackground(null);
        }
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        buttonDrawable = drawable;
        // MULTIPLY tints each frame with the accent colour. Because setDrawable routes every frame
        // through here, each frame gets the tint.
        buttonDrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        super.setButtonDrawable(buttonDrawable);
    }

    @Override
    public void setChecked(boolean checked) {
        // The comparison must happen before super.setChecked, because afterwards isChecked already
        // returns the new value.
        boolean changed = checked != isChecked();

        super.setChecked(checked);

        if (changed) {
            // ObjectAnimator calls setDrawable(int) by reflection for the property name
            // "drawable", stepping from 0 to 15 over 200 ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(this, "drawable",
                    0x0, 0xf);
            anim.setDuration(200);
            anim.start();
        }
    }

    // Called by the "drawable" animation with the current frame index
    public void setDrawable(int index) {
        Resources res = getContext().getResources();
        // The resource name is built from the state and a three-digit, zero-padded index, and
        // looked up by name in the app's own package.
        setButtonDrawable(res.getDrawable(res.getIdentifier(
                String.format("btn_check_to_%s_mtrl_%03d", isChecked() ? "on" : "off", index),
                "drawable", getContext().getPackageName())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mutate keeps the alpha change from affecting other drawables loaded from the same
        // resource. Disabled boxes are drawn at half opacity.
        buttonDrawable.mutate().setAlpha(isEnabled() ? 255 : 128);
        super.onDraw(canvas);
    }
}
