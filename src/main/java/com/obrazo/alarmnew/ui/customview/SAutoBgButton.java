package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that darkens its own background while pressed, so any background image set on it
 * shows the press without a separate pressed image.
 */
public class SAutoBgButton extends AppCompatButton {

    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable background = getBackground();
        if (background != null) {
            // mutate, so buttons sharing the same image are not darkened together.
            background = background.mutate();
            if (isPressed()) {
                background.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
            } else {
                background.clearColorFilter();
            }
        }
    }
}
