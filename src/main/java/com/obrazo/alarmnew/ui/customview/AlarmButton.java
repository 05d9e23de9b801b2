/*
 * Draws the button itself in onDraw from the colors and text held in its fields. Each setter
 * stores a value and calls invalidate so the next draw uses it. drawableStateChanged does the same
 * when the pressed state changes, which switches the fill between the gradient and the end color
 * alone. Sizes come from the view bounds: the circle fits the smaller side minus the border, and
 * the text size follows the radius.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round alarm button: a circle filled with a vertical gradient from the start to the end color,
 * a border ring and the text in the middle. While pressed it is drawn in the end color alone;
 * with disable colors on, it is drawn in greys.
 */
public class AlarmButton extends View {

    /**
     * Paints are created once and reused across draws; onDraw changes only their color, shader and
     * sizes.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text;
    private int startButtonColor = Color.RED;
    private int endButtonColor = Color.rgb(127, 0, 0);
    private int borderColor = Color.WHITE;
    private int textColor = Color.WHITE;
    private boolean useDisableColors;

    /**
     * Only the border paint strokes, while fill and text keep the fill style. Centered alignment
     * lets drawText use the circle's middle as its x position.
     */
    public AlarmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setStartButtonColor(int color) {
        startButtonColor = color;
        invalidate();
    }

    public void setEndButtonColor(int color) {
        endButtonColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setUseDisableColors(boolean useDisableColors) {
        this.useDisableColors = useDisableColors;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on press and release, so the fill switches between the gradient and the solid
        // end color.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 4 dp border converted to pixels; at density 2 it is 8 px.
        float border = 4 * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The full border width is subtracted so the stroke, centered on the circle's edge, fits
        // inside the view. Example: 200 by 100 px at density 2 gives cx 100, cy 50 and radius 50 -
        // 8 = 42.
        float radius = Math.min(cx, cy) - border;
        // A view too small for its border draws nothing.
        if (radius <= 0) {
            return;
        }
        int start = useDisableColors ? Color.LTGRAY : startButtonColor;
        int end = useDisableColors ? Color.GRAY : endButtonColor;
        if (isPressed()) {
            // While pressed, start equals end, so the gradient becomes one solid color.
            start = end;
        }
        // The gradient runs from the top of the circle to its bottom, and CLAMP keeps the end
        // colors beyond that span.
        fillPaint.setShader(new LinearGradient(0, cy - radius, 0, cy + radius, start, end, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        borderPaint.setColor(useDisableColors ? Color.DKGRAY : borderColor);
        borderPaint.setStrokeWidth(border);
        canvas.drawCircle(cx, cy, radius, borderPaint);
        if (text != null) {
            textPaint.setColor(textColor);
            // Example: radius 42 gives text size 10.5 px. If the text measures 84 px, which is
            // more than 1.6 × 42 = 67.2, the size becomes 10.5 × 67.2 / 84 = 8.4.
            textPaint.setTextSize(radius / 4);
            // Long text is shrunk to fit inside the circle.
            float width = textPaint.measureText(text);
            if (width > 1.6f * radius) {
                textPaint.setTextSize(textPaint.getTextSize() * 1.6f * radius / width);
            }
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs are centered vertically on cy.
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
