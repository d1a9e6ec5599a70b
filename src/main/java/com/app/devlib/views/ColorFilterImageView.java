/*
 * Works by overriding setPressed, which the framework calls for the view's own touches and when a
 * pressed parent passes its state to children. The tint is applied after the superclass updates
 * the state; MULTIPLY with Color.GRAY scales each colour channel to a little over half.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that greys its image and its background while pressed, including when its
 * clickable parent is pressed.
 */
public class ColorFilterImageView extends AppCompatImageView {

    /**
     * Only the constructor used for inflation from XML is provided.
     */
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // 按下时加灰色滤镜，松开时去掉；背景先 mutate，避免改到同一资源的其他图片
        Drawable bg = getBackground();
        if (pressed) {
            setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            if (bg != null) {
                bg.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            clearColorFilter();
            if (bg != null) {
                // Clears the filter on the current background; after a press this is the same
                // mutated copy that was tinted.
                bg.clearColorFilter();
            }
        }
    }
}
