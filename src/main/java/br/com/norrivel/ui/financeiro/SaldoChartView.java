package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import br.com.norrivel.R;
import br.com.norrivel.ui.base.UI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Gráfico de linha simples da evolução do saldo, desenhado à mão, com a área até o zero preenchida.
 *
 * Trechos com algum valor negativo ficam vermelhos; a linha do zero serve de referência.
 */
public class SaldoChartView extends View {

    private final List<Float> pontos = new ArrayList<>();
    private final Paint linha = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint zero = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint neg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint area = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SaldoChartView(Context c) {
        super(c);
        linha.setStyle(Paint.Style.STROKE);
        linha.setStrokeWidth(UI.dp(c, 2));
        linha.setColor(UI.color(c, R.color.primary));
        // neg copies the stroke style and width of linha, so it must be set before the colour is
        // replaced.
        neg.set(linha);
        neg.setColor(UI.color(c, R.color.danger));
        zero.setStrokeWidth(UI.dp(c, 1));
        zero.setColor(UI.color(c, R.color.border));
        area.setColor(UI.color(c, R.color.primary_light));
    }

    public void setData(List<BigDecimal> serie) {
        pontos.clear();
        // floatValue loses precision, which does not matter at pixel scale.
        for (BigDecimal b : serie) pontos.add(b.floatValue());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas cv) {
        int n = pontos.size();
        // A line needs two points, and dx divides by n - 1.
        if (n < 2) return;
        float w = getWidth(), h = getHeight();
        float pad = UI.dp(getContext(), 6);
        // escala em volta do zero: valores negativos descem abaixo dele
        float min = 0, max = 0;
        // min and max start at 0, so the zero line always stays inside the chart. For example, the
        // series 5, 10 scales from 0 to 10.
        for (float v : pontos) { min = Math.min(min, v); max = Math.max(max, v); }
        if (max == min) max = min + 1; // evita divisão por zero quando a série é toda zero
        final float fmin = min, fmax = max;
        Function<Float, Float> y = val ->
                pad + (h - 2 * pad) * (1 - ((val - fmin) / (fmax - fmin)));

        float y0 = y.apply(0f);
        cv.drawLine(0, y0, w, y0, zero); // marca o zero

        float dx = w / (n - 1);
        Path part = new Path();
        // The area is closed along the zero line, so negative stretches fill between the line and
        // zero.
        part.moveTo(0, y0);
        for (int i = 0; i < n; i++) part.lineTo(i * dx, y.apply(pontos.get(i)));
        part.lineTo(w, y0);
        part.close();
        cv.drawPath(part, area);

        // trecho com algum extremo negativo fica vermelho
        for (int i = 1; i < n; i++) {
            float a = pontos.get(i - 1), b = pontos.get(i);
            cv.drawLine((i - 1) * dx, y.apply(a), i * dx, y.apply(b), a < 0 || b < 0 ? neg : linha);
        }
    }
}
