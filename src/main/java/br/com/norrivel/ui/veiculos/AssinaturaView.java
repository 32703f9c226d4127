/*
 * Captures a finger-drawn signature by appending touch points to one Path, which onDraw paints
 * over a dashed baseline on a white view. The vazia flag turns false on the first touch-down and
 * returns to true only in limpar, which also resets the path. dataUrl draws only the path into a
 * bitmap no wider than 1200 px, so neither the baseline nor the white background is painted into
 * it, and returns that bitmap as a base64 PNG data URL.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Quadro branco onde a assinatura e desenhada com o traco do dedo.
 * Guarda o traco como Path e exporta em PNG base64 (data url).
 */
public class AssinaturaView extends View {

    private final Path path = new Path();
    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borda = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stays false from the first ACTION_DOWN until limpar runs; dataUrl returns "" while it is
     * true.
     */
    private boolean vazia = true;

    public AssinaturaView(Context c) {
        super(c);
        // Density converts dp to pixels, so with density 3 the ink is 7.5 px wide and the dashes
        // are 18 px on, 12 px off.
        float d = c.getResources().getDisplayMetrics().density;

        tinta.setColor(Color.BLACK);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(2.5f * d);
        tinta.setStrokeCap(Paint.Cap.ROUND);
        tinta.setStrokeJoin(Paint.Join.ROUND);

        borda.setColor(0xFFB0B7C3);
        borda.setStyle(Paint.Style.STROKE);
        borda.setStrokeWidth(1f * d);
        borda.setPathEffect(new DashPathEffect(new float[]{6f * d, 4f * d}, 0));

        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // linha de base tracejada
        float y = getHeight() * 0.78f;
        canvas.drawLine(getWidth() * 0.06f, y, getWidth() * 0.94f, y, borda);
        canvas.drawPath(path, tinta);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture while the finger draws; it
                // is released again on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // The tiny offset makes a single tap leave a visible round dot instead of a
                // zero-length path.
                path.lineTo(x + 0.1f, y + 0.1f); // um pingo aparece mesmo no toque
                vazia = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event can batch several samples; adding each historical point keeps
                // fast strokes from turning into straight chords.
                for (int i = 0; i < e.getHistorySize(); i++) {
                    path.lineTo(e.getHistoricalX(i), e.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                // Other actions, such as extra pointers, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void limpar() {
        path.reset();
        vazia = true;
        invalidate();
    }

    public boolean vazia() {
        return vazia;
    }

    /** A assinatura como PNG base64 (data url); vazia devolve "". */
    public String dataUrl() {
        if (vazia || getWidth() == 0) return "";
        // reduzido para no maximo 1200px de largura
        float escala = Math.min(1f, 1200f / getWidth());
        int w = Math.max(1, Math.round(getWidth() * escala));
        int h = Math.max(1, Math.round(getHeight() * escala));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The path keeps view-pixel coordinates, so the canvas is scaled down to fit it into the
        // smaller bitmap.
        c.scale(escala, escala);
        c.drawPath(path, tinta);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on one line, so the data URL contains no newlines.
        return "data:image/png;base64,"
                + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
