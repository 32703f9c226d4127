/*
 * Draws a Brazilian licence plate straight onto a Canvas. set() fills in the state: the Mercosul,
 * motorcycle and empty flags, the one or two text lines, and the header city. It takes these from
 * the server object, or else works them out from the raw plate text. It then asks for a new layout
 * and a redraw. onMeasure and onDraw both work from one base unit chosen by the size constant. So
 * size, stroke, corner radius and font sizes all scale together.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

/**
 * Placa do veículo desenhada no Canvas. O formato e os textos vêm do servidor (`placa_info`);
 * sem ele, usa o texto da placa mesmo.
 */
public class PlacaView extends View {

    /**
     * Size constants for the constructor; base() maps them to 12, 16 and 26 dp, and any other
     * value falls back to the small size.
     */
    public static final int PEQUENA = 0;
    public static final int MEDIA = 1;
    public static final int GRANDE = 2;

    private final int tamanho;
    private final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borda = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint faixa = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint verde = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint amarelo = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Drawing state written by set() and read by onMeasure and onDraw; the defaults draw an empty
     * Mercosul car plate reading SEM / PLACA.
     */
    private boolean mercosul = true, moto, vazia = true;
    private String l1 = "SEM", l2 = "PLACA", cidade = "";

    public PlacaView(Context c, int tamanho) {
        super(c);
        this.tamanho = tamanho;
        borda.setStyle(Paint.Style.STROKE);
        borda.setColor(0xFF1B1B1B);
        faixa.setColor(0xFF0C3A8C);
        texto.setColor(0xFF111111);
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        topo.setTextAlign(Paint.Align.CENTER);
        topo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        verde.setColor(0xFF1A9B3A);
        amarelo.setColor(0xFFF4D500);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /** Preenche a placa; `info` é o placa_info do veículo (pode ser null). */
    public PlacaView set(JsonObject info, String placaTexto) {
        // The server object is used only when it carries l1; anything else falls back to parsing
        // the plain plate text.
        if (info != null && info.has("l1")) {
            mercosul = Json.bool(info, "mercosul");
            moto = Json.bool(info, "moto");
            vazia = Json.bool(info, "vazia");
            l1 = Json.str(info, "l1");
            l2 = Json.str(info, "l2");
            String uf = Json.str(info, "uf");
            // With uf SP and city X the header reads SP-X; with uf SP and no city it reads SP;
            // with no uf it reads BRASIL.
            cidade = uf.isEmpty() ? "BRASIL" : uf + (Json.str(info, "cidade").isEmpty()
                    ? "" : "-" + Json.str(info, "cidade"));
        } else {
            // Upper-casing before stripping keeps lower-case letters, so abc-1234 becomes ABC1234
            // rather than 1234.
            String p = placaTexto == null ? "" : placaTexto.toUpperCase().replaceAll("[^A-Z0-9]", "");
            vazia = p.isEmpty();
            // Só a placa antiga (7 caracteres com dígito na 5ª posição) não é Mercosul.
            mercosul = p.length() != 7 || Character.isLetter(p.charAt(4));
            moto = false;
            // Old plates get a hyphen after the third character, so ABC1234 is shown as ABC-1234.
            // Mercosul plates such as ABC1D23 are shown unchanged, on a single line because l2 is
            // empty.
            l1 = vazia ? "SEM" : (mercosul ? p : p.substring(0, 3) + "-" + p.substring(3));
            l2 = vazia ? "PLACA" : "";
            cidade = "BRASIL";
        }
        // Hyphens are dropped for screen readers, so ABC-1234 is announced as Placa ABC1234.
        setContentDescription(vazia ? "Sem placa"
                : "Placa " + (l1 + l2).replace("-", ""));
        // The motorcycle flag changes the measured size, so a layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
        return this;
    }

    public static PlacaView de(Context c, JsonObject veiculo, int tamanho) {
        return new PlacaView(c, tamanho).set(Json.obj(veiculo, "placa_info"),
                Json.str(veiculo, "placa"));
    }

    /** A "altura de letra" da placa em px, decidida pelo tamanho pedido. */
    private float base() {
        float dp = tamanho == GRANDE ? 26f : tamanho == MEDIA ? 16f : 12f;
        return UI.dp(getContext(), dp);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float u = base();
        // A car plate is 7.4 by 2.5 units and a motorcycle plate 4.4 by 3.7 units; with a 40 px
        // unit a car plate measures 296 by 100 px. The parent's measure specs are ignored.
        int w = Math.round(u * (moto ? 4.4f : 7.4f));
        int h = Math.round(u * (moto ? 3.7f : 2.5f));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float u = base();
        float w = getWidth(), h = getHeight();
        // The stroke is at least 2 px. The box is inset by half the stroke so the border, which is
        // centred on the path, stays inside the view.
        float bw = Math.max(2f, u * (tamanho == GRANDE ? 0.10f : 0.12f));
        float r = u * 0.35f;
        RectF box = new RectF(bw / 2, bw / 2, w - bw / 2, h - bw / 2);

        fundo.setColor(mercosul ? Color.WHITE : 0xFFCFD3D8);
        borda.setStrokeWidth(bw);
        borda.setColor(mercosul ? 0xFF1B1B1B : 0xFF333333);
        // Dashes of 0.30 units with 0.20-unit gaps mark an empty plate; the effect is reset
        // otherwise, because the Paint is reused across draws.
        if (vazia) borda.setPathEffect(new DashPathEffect(new float[]{u * 0.30f, u * 0.20f}, 0));
        else borda.setPathEffect(null);
        c.drawRoundRect(box, r, r, fundo);

        // Cabeçalho (a faixa do Mercosul ou a cidade da placa antiga).
        if (mercosul) {
            float topH = u * 0.60f;
            Path clip = new Path();
            clip.addRoundRect(box, r, r, Path.Direction.CW);
            c.save();
            // Clipping to the rounded box makes the rectangular blue band follow the rounded top
            // corners.
            c.clipPath(clip);
            c.drawRect(0, 0, w, topH, faixa);
            c.restore();
            topo.setColor(Color.WHITE);
            topo.setTextSize(u * (moto ? 0.36f : 0.42f));
            topo.setLetterSpacing(moto ? 0.12f : 0.25f);
            // Subtracting half of ascent plus descent turns the band's vertical centre into a
            // baseline, so the text sits centred in the band.
            c.drawText("BRASIL", w / 2, topH * 0.5f - (topo.descent() + topo.ascent()) / 2,
                    topo);
            // Bandeira: retângulo verde com o losango amarelo.
            float ld = u * (moto ? 0.9f : 1.2f);
            float lh = ld * 0.7f;
            // The flag is placed from the right edge and centred vertically in the band; the
            // diamond touches points at 15% and 85% of the flag's width and height.
            float lx = w - u * (moto ? 0.25f : 0.45f) - ld, ly = (topH - lh) / 2f;
            c.drawRect(lx, ly, lx + ld, ly + lh, verde);
            Path los = new Path();
            los.moveTo(lx + ld / 2, ly + lh * 0.15f);
            los.lineTo(lx + ld * 0.85f, ly + lh / 2);
            los.lineTo(lx + ld / 2, ly + lh * 0.85f);
            los.lineTo(lx + ld * 0.15f, ly + lh / 2);
            los.close();
            c.drawPath(los, amarelo);
        } else {
            float topH = u * 0.50f;
            topo.setColor(0xFF222222);
            topo.setTextSize(u * 0.34f);
            topo.setLetterSpacing(0.08f);
            c.drawText(cidade, w / 2, topH * 0.62f - (topo.descent() + topo.ascent()) / 2, topo);
        }

        c.drawRoundRect(box, r, r, borda); // a borda passa por cima da faixa

        // Os textos, no tamanho que cabe na largura.
        texto.setColor(vazia ? 0xFF8A96A8 : 0xFF111111);
        texto.setLetterSpacing(vazia ? 0.10f : 0.06f);
        // This must match the header heights used above, so the text area starts right below the
        // band or the city line.
        float topH = mercosul ? u * 0.60f : u * 0.50f;
        if (l2.isEmpty()) {
            texto.setTextSize(u * 1.45f);
            fitar(w - bw * 4, l1);
            // A single line is centred in the space left under the header.
            float cy = topH + (h - topH) / 2f;
            c.drawText(l1, w / 2, cy - (texto.descent() + texto.ascent()) / 2, texto);
        } else {
            texto.setTextSize(u * (vazia ? 0.9f : 1.30f));
            // The line with more characters sets one font size for both lines, so the two lines
            // always share a size.
            fitar(w - bw * 4, l1.length() > l2.length() ? l1 : l2);
            float area = h - topH;
            // The two lines are centred at 28% and 72% of the area under the header.
            float y1 = topH + area * 0.28f, y2 = topH + area * 0.72f;
            float off = -(texto.descent() + texto.ascent()) / 2;
            c.drawText(l1, w / 2, y1 + off, texto);
            c.drawText(l2, w / 2, y2 + off, texto);
        }
    }

    /** Encolhe a fonte até a linha caber na largura (até um limiar de legibilidade). */
    private void fitar(float max, String s) {
        // Each pass shrinks the text by 5%, for example 40, then 38, then 36.1 px, until it fits
        // or the size drops to 6 px or below.
        while (texto.measureText(s) > max && texto.getTextSize() > 6) {
            texto.setTextSize(texto.getTextSize() * 0.95f);
        }
    }
}
