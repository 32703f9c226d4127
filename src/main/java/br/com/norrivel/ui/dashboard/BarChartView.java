/*
 * Draws a fixed-height bar chart of two series side by side per category on a Canvas, with a
 * tooltip for one tapped category. setData replaces the category and series lists and clears the
 * selection; onDraw scales every bar against the largest value and draws the grid, bars, labels
 * and tooltip. onTouchEvent maps a tap's x position to a category index and stores it in
 * selecionado, which the next onDraw reads to place the tooltip. The category list sets how many
 * groups exist, and a series shorter than it draws nothing for the missing months.
 */
package br.com.norrivel.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import br.com.norrivel.R;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.ui.base.UI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Gráfico de barras agrupadas (receitas × despesas por mês) em Canvas, com toque/tooltip. */
public class BarChartView extends View {

    private final Paint barPaintA = new Paint(Paint.ANTI_ALIAS_FLAG);   // receitas
    private final Paint barPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);   // despesas
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<String> categorias = new ArrayList<>();
    private List<BigDecimal> serieA = new ArrayList<>();
    private List<BigDecimal> serieB = new ArrayList<>();
    private String nomeA = "Receitas", nomeB = "Despesas";
    /**
     * Index of the category whose tooltip is shown, or -1 for none; it is toggled by onTouchEvent
     * and reset by setData.
     */
    private int selecionado = -1;
    /** Série B é uma contagem: escala própria e, na dica, o número em vez de dinheiro. */
    private boolean contagemB;

    public BarChartView(Context c) {
        super(c);
        barPaintA.setColor(UI.color(c, R.color.primary));
        barPaintB.setColor(UI.color(c, R.color.secondary));
        grid.setColor(UI.color(c, R.color.border));
        grid.setStrokeWidth(UI.dp(c, 1));
        label.setColor(UI.color(c, R.color.text_muted));
        label.setTextSize(UI.dp(c, 10));
        label.setTypeface(UI.font(c, 400));
        label.setTextAlign(Paint.Align.CENTER);
        tip.setColor(UI.color(c, R.color.text_dark));
        tipText.setColor(Color.WHITE);
        tipText.setTextSize(UI.dp(c, 11));
        tipText.setTypeface(UI.font(c, 600));
    }

    /**
     * Takes color resource ids and resolves them through UI.color; it does not invalidate, so the
     * change shows on the next redraw.
     */
    public void setColors(int colorA, int colorB) {
        barPaintA.setColor(UI.color(getContext(), colorA));
        barPaintB.setColor(UI.color(getContext(), colorB));
    }

    public void setContagemB(boolean contagem) {
        contagemB = contagem; invalidate();
    }

    /**
     * The lists are stored as passed. The selection is cleared because an old index may not exist
     * in the new categories.
     */
    public void setData(List<String> cats, List<BigDecimal> a, List<BigDecimal> b, String nomeA, String nomeB) {
        this.categorias = cats; this.serieA = a; this.serieB = b;
        this.nomeA = nomeA; this.nomeB = nomeB;
        selecionado = -1; invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
        // The height is forced to 220dp whatever the parent asks, while the width spec passes
        // through unchanged.
        int hPx = UI.dp(getContext(), 220);
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(hPx, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the largest value across both lists, including entries past the category count, or 1
     * when all values are zero, negative or absent, so onDraw never divides by zero.
     */
    private float max(List<BigDecimal> a, List<BigDecimal> b) {
        float m = 0;
        for (BigDecimal v : a) m = Math.max(m, v.floatValue());
        for (BigDecimal v : b) m = Math.max(m, v.floatValue());
        return m <= 0 ? 1f : m;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int n = categorias.size();
        // With no categories, nothing is drawn, not even the grid.
        if (n == 0) return;
        // 34dp at the top is kept free for the 26dp tooltip box, and 22dp at the bottom is kept
        // for the month labels.
        float top = UI.dp(getContext(), 34);      // espaço p/ tooltip
        float bottom = getHeight() - UI.dp(getContext(), 22);
        float chartH = bottom - top;
        float w = getWidth();

        // grid horizontal (4 níveis)
        for (int i = 0; i <= 3; i++) {
            // i = 0..3 places lines at 0, 1/3, 2/3 and the full chart height, with the last one on
            // the bars' baseline.
            float y = top + chartH * i / 3f;
            c.drawLine(0, y, w, y, grid);
        }

        float groupW = w / n;
        // A bar is 32% of its group, capped at 10dp. For example, a 1080px width and 12 groups
        // give groupW 90 and 28.8px, which is used if 10dp is larger.
        float barW = Math.min(groupW * 0.32f, UI.dp(getContext(), 10));
        // A count series B gets its own scale; otherwise both series share one.
        float max = max(serieA, contagemB ? new ArrayList<>() : serieB);
        float maxB = contagemB ? max(serieB, new ArrayList<>()) : max;
        float radius = UI.dp(getContext(), 3);

        for (int i = 0; i < n; i++) {
            float cx = i * groupW + groupW / 2f;
            // Heights are proportional, so chartH 500, value 300 and max 1200 give a 125px bar.
            // Negative values give negative heights and are skipped below.
            float hA = (i < serieA.size()) ? chartH * serieA.get(i).floatValue() / max : 0f;
            float hB = (i < serieB.size()) ? chartH * serieB.get(i).floatValue() / maxB : 0f;

            // barra receitas (esquerda do par)
            if (hA > 0) {
                // The pair straddles the group centre with 1px on each side, which leaves a 2px
                // gap between the two bars.
                RectF r = new RectF(cx - barW - 1, bottom - hA, cx - 1, bottom);
                c.drawRoundRect(r, radius, radius, barPaintA);
            }
            // barra despesas (direita do par)
            if (hB > 0) {
                RectF r = new RectF(cx + 1, bottom - hB, cx + barW + 1, bottom);
                c.drawRoundRect(r, radius, radius, barPaintB);
            }
            // rótulo do mês
            c.drawText(categorias.get(i), cx, getHeight() - UI.dp(getContext(), 6), label);
        }

        // tooltip do selecionado
        if (selecionado >= 0 && selecionado < n) {
            // A month past the end of a shorter series reads as zero, as its missing bar shows.
            BigDecimal a = selecionado < serieA.size() ? serieA.get(selecionado) : BigDecimal.ZERO;
            BigDecimal b = selecionado < serieB.size() ? serieB.get(selecionado) : BigDecimal.ZERO;
            // Series A is always shown as money, while series B is shown as a plain number when
            // contagemB is set.
            String txt = categorias.get(selecionado) + " · " + nomeA + " "
                + Fmt.money(a) + " · " + nomeB + " "
                + (contagemB ? b.toPlainString() : Fmt.money(b));
            // The width is the text plus 16dp, which gives 8dp padding on each side, matching the
            // text offset below.
            float tw = tipText.measureText(txt) + UI.dp(getContext(), 16);
            float tx = selecionado * groupW + groupW / 2f - tw / 2f;
            // Keeps the box inside the view. If the box is wider than the view, w - tw is negative
            // and the max pins it to 0.
            tx = Math.max(0, Math.min(w - tw, tx));
            RectF bg = new RectF(tx, 0, tx + tw, UI.dp(getContext(), 26));
            c.drawRoundRect(bg, radius * 2, radius * 2, tip);
            c.drawText(txt, tx + UI.dp(getContext(), 8), UI.dp(getContext(), 17), tipText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN selects. For example, a width of 1200 with 12 categories gives groupW
        // 100, so x = 350 selects index 3. Tapping the same index again clears the selection.
        if (e.getAction() == MotionEvent.ACTION_DOWN && !categorias.isEmpty()) {
            float groupW = (float) getWidth() / categorias.size();
            int i = (int) (e.getX() / groupW);
            selecionado = (selecionado == i) ? -1 : i;
            invalidate();
            // Reports the tap as a click so click listeners and accessibility services see it.
            performClick();
            return true;
        }
        // Other actions, and taps on an empty chart, fall back to the default View handling.
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
