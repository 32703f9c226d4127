package br.com.norrivel.ui.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Desenha um glifo da fonte de icones como Drawable, sem precisar de PNG ou SVG.
 *
 * <p>Recebe o caractere do glifo, o tamanho em dp e a cor.</p>
 */
public class IconDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;
    private final int size;
    private ColorStateList tint;

    public IconDrawable(Context c, String glyph, int sizeDp, int color) {
        this.glyph = glyph;
        this.size = UI.dp(c, sizeDp);
        paint.setTypeface(UI.iconFont(c));
        // Centered alignment makes the x passed to drawText the middle of the glyph.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The glyph is scaled to the smaller side of the bounds, falling back to the intrinsic
        // size when the bounds are empty. A 24×20 box draws at 20 px.
        paint.setTextSize(Math.min(b.width(), b.height()) > 0 ? Math.min(b.width(), b.height()) : size);
        // Centraliza o glifo verticalmente com base nas metricas da fonte.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so with ascent -16 and descent 4 the baseline sits 6 px below the
        // center, which centers the glyph's ink vertically.
        float baseline = b.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(glyph, b.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public int getIntrinsicHeight() { return size; }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    /**
     * Only the glyph is painted, and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** Permite usar um seletor de cor (ColorStateList) como tinta. */
    @Override
    public void setTintList(ColorStateList t) {
        this.tint = t;
        // The tint replaces the constructor color. A null tint keeps the current color but stops
        // state tracking.
        if (t != null) paint.setColor(t.getColorForState(getState(), t.getDefaultColor()));
        invalidateSelf();
    }

    @Override
    public boolean isStateful() { return tint != null && tint.isStateful(); }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tint != null) {
            int c = tint.getColorForState(state, tint.getDefaultColor());
            // Returns true only when the color changed, so a redraw happens only then.
            if (c != paint.getColor()) { paint.setColor(c); return true; }
        }
        return false;
    }
}
