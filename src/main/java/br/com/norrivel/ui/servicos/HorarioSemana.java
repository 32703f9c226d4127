/*
 * Builds an editor for a weekly schedule: seven rows for days 0 to 6, starting from Monday, each
 * with an on/off switch and four time cells for up to two shifts. Input and output share one JSON
 * shape, with keys "0" to "6" mapped to arrays of [start, end] pairs. Each cell keeps its real
 * value in its tag, while its text shows "--:--" when empty. valor() keeps only switched-on days
 * and complete pairs, so a half-filled shift is dropped.
 */
package br.com.norrivel.ui.servicos;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Jornada semanal por faixas.
 * Cada dia tem até dois turnos; o 2º é opcional.
 */
public class HorarioSemana {

    static final String[] DIAS = {"Segunda", "Terça", "Quarta", "Quinta", "Sexta",
                                  "Sábado", "Domingo"};

    /**
     * One switch per day index; an unchecked day is left out of valor() whatever its cells hold.
     */
    private final SwitchMaterial[] ativo = new SwitchMaterial[7];
    /**
     * Cells per day in start1, end1, start2, end2 order; valor() reads them in pairs by index.
     */
    private final TextView[][] horas = new TextView[7][4]; // inicio1, fim1, inicio2, fim2
    public final LinearLayout view;

    public HorarioSemana(Activity a, JsonObject horarios) {
        view = UI.vbox(a);
        for (int d = 0; d < 7; d++) {
            final int dia = d;
            LinearLayout linha = UI.hbox(a);
            linha.setGravity(Gravity.CENTER_VERTICAL);
            linha.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));

            SwitchMaterial sw = new SwitchMaterial(a);
            sw.setText(DIAS[d].substring(0, 3));
            sw.setTextSize(13);
            ativo[d] = sw;
            linha.addView(sw, new LinearLayout.LayoutParams(UI.dp(a, 86),
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // A missing, null or non-array entry becomes an empty array, which leaves the day
            // switched off.
            JsonArray faixas = (horarios != null && horarios.has(String.valueOf(d))
                    && horarios.get(String.valueOf(d)).isJsonArray())
                    ? horarios.getAsJsonArray(String.valueOf(d)) : new JsonArray();
            sw.setChecked(faixas.size() > 0);

            // pares: 0-1 = 1º turno, 2-3 = 2º turno
            for (int i = 0; i < 4; i++) {
                String valor = "";
                // i/2 picks the shift and i%2 the end, so i=3 reads the second pair's end; pairs
                // without exactly two items leave the cell blank.
                if (i / 2 < faixas.size()) {
                    JsonElement f = faixas.get(i / 2);
                    if (f.isJsonArray() && f.getAsJsonArray().size() == 2)
                        valor = f.getAsJsonArray().get(i % 2).getAsString();
                }
                TextView celula = UI.text(a, valor.isEmpty() ? "--:--" : valor, UI.BODY);
                celula.setGravity(Gravity.CENTER);
                celula.setPadding(0, UI.dp(a, 8), 0, UI.dp(a, 8));
                celula.setBackground(UI.round(a,
                        UI.color(a, R.color.primary_light), 6));
                // The tag, not the display text, is the value source, so "--:--" never reaches the
                // output.
                celula.setTag(valor);
                // The picker starts from the current value, and choosing a time also switches the
                // day on.
                celula.setOnClickListener(v -> Dialogs.time(a, (String) celula.getTag(), hm -> {
                    celula.setTag(hm);
                    celula.setText(hm);
                    ativo[dia].setChecked(true);
                }));
                // A long press clears just this cell and leaves the switch as it was.
                celula.setOnLongClickListener(v -> {
                    celula.setTag(""); celula.setText("--:--");
                    return true;
                });
                horas[d][i] = celula;
                LinearLayout.LayoutParams lp = UI.weight(1);
                // Gives a wider gap before the second shift's start cell to separate the two
                // shifts visually.
                lp.leftMargin = UI.dp(a, i == 2 ? 10 : 3);
                linha.addView(celula, lp);
            }
            view.addView(linha);
        }
        TextView dica = UI.text(a, "Toque no horário para mudar; toque e segure para apagar. "
                + "O 2º turno é opcional.", UI.SMALL);
        dica.setPadding(0, UI.dp(a, 6), 0, 0);
        view.addView(dica);
    }

    public JsonObject valor() {
        JsonObject out = new JsonObject();
        for (int d = 0; d < 7; d++) {
            if (!ativo[d].isChecked()) continue;
            JsonArray faixas = new JsonArray();
            for (int t = 0; t < 2; t++) {
                String ini = (String) horas[d][t * 2].getTag();
                String fim = (String) horas[d][t * 2 + 1].getTag();
                // A pair is emitted only when both ends are set, e.g. a second shift with only a
                // start is dropped.
                if (ini != null && fim != null && !ini.isEmpty() && !fim.isEmpty()) {
                    JsonArray par = new JsonArray();
                    par.add(ini); par.add(fim);
                    faixas.add(par);
                }
            }
            // A checked day with no complete pair is omitted, just like an unchecked day.
            if (faixas.size() > 0) out.add(String.valueOf(d), faixas);
        }
        return out;
    }
}
