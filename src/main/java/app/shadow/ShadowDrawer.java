/*
 * Paints soft shadows for rounded corners and straight edges with gradients that fade from a dark
 * tint to full transparency. setColor derives three tints from one colour; drawCornerShadow paints
 * a radial gradient over an arc, and drawEdgeShadow paints a vertical linear gradient over a
 * rectangle. Both draw under the caller's transform matrix and change the RectF they are given.
 * The colour and stop arrays are static and are rewritten just before each gradient is built.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Utility class for drawing consistent card-like shadows.
 */
public class ShadowDrawer {

    /**
     * Scratch arrays shared by every instance; each draw call fills them just before building its
     * shader.
     */
    private static final int[] radialColors = new int[4];
    private static final int[] linearColors = new int[3];

    /**
     * Stops 1 and 2 are overwritten on every corner draw; only the first and last stay fixed.
     */
    private static final float[] radialStops = {0.0f, 0.0f, 0.5f, 1.0f};
    private static final float[] linearStops = {0.0f, 0.5f, 1.0f};
    private final Path shadowPath = new Path();
    private final Paint basePaint = new Paint();
    private final Paint radialPaint, linearPaint;
    private int darkColor, midColor, lightColor;
    /**
     * Transparent paint used only when drawing the corner path.
     */
    private Paint clearPaint = new Paint();

    public ShadowDrawer() {
        this(Color.BLACK);
    }

    /**
     * basePaint comes from a field initialiser, so it already exists when setColor runs here,
     * before the gradient paints are created; setColor touches only basePaint and the colour
     * fields.
     */
    public ShadowDrawer(int shadowColor) {
        setColor(shadowColor);
        clearPaint.setColor(Color.TRANSPARENT);

        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);

        // Copies the dither flag and fill style from radialPaint.
        linearPaint = new Paint(radialPaint);
    }

    /**
     * A negative sweep selects the reversed colour order with no clip and no inset. Otherwise
     * bounds grows by shadowSize on every side before the radius is taken: a width of 30 with
     * shadowSize 5 becomes 40, giving radius 20, stop 1 at 1 - 5/20 = 0.75 and stop 2 at 0.875.
     * The gradient then runs from dark at the original edge to light at the outer edge.
     */
    public void drawCornerShadow(
            Canvas canvas,
            Matrix transform,
            RectF bounds,
            int shadowSize,
            float startAngle,
            float sweepAngle) {
        final boolean drawVerticalGradient = sweepAngle < 0;
        Path path = shadowPath;
        if (drawVerticalGradient) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = lightColor;
            radialColors[2] = midColor;
            radialColors[3] = darkColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();

            float inset = -shadowSize;
            bounds.inset(inset, inset);

            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = darkColor;
            radialColors[2] = midColor;
            radialColors[3] = lightColor;
        }

        float radius = bounds.width() / 2;
        // Prevents dividing by zero below, and RadialGradient rejects a radius that is not
        // positive; the return comes before canvas.save, so the canvas stack is left untouched.
        if (radius <= 0) return;
        float invRadius = 1 - shadowSize / radius;
        radialStops[1] = invRadius;
        radialStops[2] = invRadius + ((1 - invRadius) / 2);
        RadialGradient shader = new RadialGradient(
                bounds.centerX(),
                bounds.centerY(),
                radius,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP
        );
        radialPaint.setShader(shader);
        canvas.save();
        canvas.concat(transform);
        canvas.scale(1, bounds.height() / bounds.width());
        if (!drawVerticalGradient) {
            // Cuts out the wedge of the original rect, so the shadow shows only outside the corner
            // itself.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clearPaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    /**
     * Moves the top up by shadowSize and keeps the bottom: top 10, bottom 20 and shadowSize 4
     * become top 6, bottom 20. The gradient then runs from transparent at the top to the dark tint
     * at the bottom.
     */
    public void drawEdgeShadow(
            Canvas canvas,
            Matrix transform,
            RectF bounds,
            int shadowSize) {
        bounds.bottom += shadowSize;
        bounds.offset(0, -shadowSize);
        linearColors[0] = lightColor;
        linearColors[1] = midColor;
        linearColors[2] = darkColor;

        LinearGradient shader = new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.left,
                bounds.bottom,
                linearColors,
                linearStops,
                Shader.TileMode.CLAMP
        );
        linearPaint.setShader(shader);
        canvas.save();
        canvas.concat(transform);
        canvas.drawRect(bounds, linearPaint);
        canvas.restore();
    }

    public Paint getBasePaint() {
        return basePaint;
    }

    /**
     * Alphas of 68, 20 and 0 out of 255 give the dark, middle and light tints, replacing the
     * colour's own alpha. Existing shaders keep the old tints until the next draw call rebuilds
     * them.
     */
    public void setColor(int color) {
        darkColor = ColorUtils.setAlphaComponent(color, 68);
        midColor = ColorUtils.setAlphaComponent(color, 20);
        lightColor = ColorUtils.setAlphaComponent(color, 0);

        basePaint.setColor(darkColor);
    }
}
