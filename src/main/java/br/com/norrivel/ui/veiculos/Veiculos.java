/*
 * Helpers shared by the vehicle screens: option lists built from a static copy of the last API
 * meta, authenticated photo loading through Glide, status colour lookup, a scrolling step trail
 * and a one-line vehicle summary. meta is written when the form screen loads and is read by
 * opcoes. Until it is written, opcoes returns an empty list.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utilitários compartilhados das telas de veículos.
 *
 * <p>As opções (categoria, condição, status…) vêm do último meta recebido da API,
 * guardado em estado estático para as telas consultarem o mesmo conjunto.</p>
 */
final class Veiculos {

    private Veiculos() {}

    /** Último meta recebido da API (choices de categoria/status/condição…). */
    static JsonObject meta;

    /**
     * Before any meta has loaded, a form built here gets selects with no options instead of
     * failing.
     */
    static List<Opt> opcoes(String chave) {
        return meta == null ? new ArrayList<>() : Opt.choices(meta, chave);
    }

    /**
     * Carrega a foto de um veículo no ângulo informado: recortada ({@code centerCrop})
     * ou inteira ({@code fitCenter}).
     */
    static void foto(Context c, ImageView iv, String veiculoId, String slot, long versao, boolean recortar) {
        LazyHeaders.Builder h = new LazyHeaders.Builder();
        // Glide fetches the photo URL itself, outside Api, so the API auth headers are copied into
        // its request headers.
        for (Map.Entry<String, String> e : Api.authHeaders().entrySet()) h.addHeader(e.getKey(), e.getValue());
        RequestOptions opts = (recortar ? RequestOptions.centerCropTransform() : RequestOptions.fitCenterTransform())
                .placeholder(R.color.background);
        // The versao signature is part of Glide's cache key. Changing it after a photo update
        // forces a fresh fetch instead of the cached image for the same URL.
        Glide.with(c)
                .load(new GlideUrl(Api.url("veiculos/" + veiculoId + "/fotos/" + slot + "/"), h.build()))
                .apply(opts)
                .signature(new ObjectKey(versao))
                .into(iv);
    }

    /** Fundo "toque" padrão do Material pra um recurso clicável. */
    static int toque(Context c) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /** Cor (recurso) do status. */
    static int corStatus(String status, boolean fundo) {
        // A switch on a String needs a non-null status. Unknown statuses fall to the primary
        // colours, and fundo picks the light background variant over the darker text one.
        switch (status) {
            case "DISPONIVEL": return fundo ? R.color.success_light : R.color.success_dark;
            case "RESERVADO":
            case "PREPARACAO": return fundo ? R.color.warning_light : R.color.warning_dark;
            case "VENDIDO":
            case "ENTREGUE":
            case "DEVOLVIDO": return fundo ? R.color.background : R.color.text_muted;
            default:           return fundo ? R.color.primary_light : R.color.primary;
        }
    }

    /**
     * Trilha visual das etapas: bolinhas numeradas ligadas por traços — feito (verde),
     * atual (azul) e pendente (cinza). Rola sozinha até a etapa atual.
     */
    static View caminho(Context c, JsonObject caminho) {
        HorizontalScrollView sv = new HorizontalScrollView(c);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = UI.hbox(c);
        List<JsonObject> passos = Json.list(caminho, "passos");
        int corFeito = UI.color(c, R.color.success), corAtual = UI.color(c, R.color.info),
                corPend = UI.color(c, R.color.border);
        View atualView = null;

        for (int i = 0; i < passos.size(); i++) {
            JsonObject p = passos.get(i);
            boolean feito = Json.bool(p, "feito"), atual = Json.bool(p, "atual"), fim = Json.bool(p, "final");

            LinearLayout passo = UI.vbox(c);
            passo.setGravity(Gravity.CENTER_HORIZONTAL);

            // Linha da bolinha com traços de cada lado.
            LinearLayout linha = UI.hbox(c);
            linha.setGravity(Gravity.CENTER_VERTICAL);
            View traco1 = new View(c), traco2 = new View(c);
            // The dash leading into the current step counts as travelled. For steps [done,
            // current, pending], the dashes read: step 1 right green; step 2 left green and right
            // grey; step 3 left grey.
            traco1.setBackgroundColor(feito || atual ? corFeito : corPend);
            traco2.setBackgroundColor(feito ? corFeito : corPend);
            // INVISIBLE rather than GONE keeps the space, so the first and last bubbles stay
            // centred in their 76dp column.
            if (i == 0) traco1.setVisibility(View.INVISIBLE);
            if (i == passos.size() - 1) traco2.setVisibility(View.INVISIBLE);

            TextView bola;
            // Done and final steps show a check; the others show their 1-based position, so the
            // third step shows 3.
            if (feito || fim) {
                bola = UI.icon(c, Icons.CHECK, 14, Color.WHITE);
            } else {
                bola = UI.text(c, String.valueOf(i + 1), UI.SMALL);
            }
            bola.setGravity(Gravity.CENTER);
            if (!(feito || fim)) bola.setTextColor(atual ? Color.WHITE : UI.color(c, R.color.text_muted));
            // Final or done is green, current is blue and pending is grey, matching the text
            // colour set just above.
            bola.setBackground(UI.round(c, (fim || feito) ? corFeito : atual ? corAtual : corPend, 14));

            linha.addView(traco1, new LinearLayout.LayoutParams(0, UI.dp(c, 3), 1));
            linha.addView(bola, UI.fixed(c, 28, 28));
            linha.addView(traco2, new LinearLayout.LayoutParams(0, UI.dp(c, 3), 1));
            passo.addView(linha, UI.match());

            TextView nome = UI.text(c, Json.str(p, "nome"), UI.SMALL);
            nome.setGravity(Gravity.CENTER);
            nome.setTextSize(11);
            if (atual) {
                nome.setTextColor(UI.color(c, R.color.text_dark));
                nome.setTypeface(UI.font(c, 600));
                // If several steps are marked atual, the last one is the scroll target.
                atualView = passo;
                passo.setContentDescription("Etapa atual: " + Json.str(p, "nome"));
            }
            passo.addView(nome);

            row.addView(passo, new LinearLayout.LayoutParams(UI.dp(c, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        sv.addView(row);

        // Centraliza a etapa atual.
        View alvo = atualView;
        // post waits for layout so getLeft and getWidth are measured. For example, left 304, width
        // 76 and view width 360 give 304 - 180 + 38 = 162. max keeps early steps from scrolling to
        // a negative position.
        if (alvo != null) sv.post(() -> sv.smoothScrollTo(
                Math.max(0, alvo.getLeft() - sv.getWidth() / 2 + alvo.getWidth() / 2), 0));
        return sv;
    }

    /** Linha-resumo do veículo sem a placa: ano e km. */
    static String linhaSemPlaca(JsonObject v) {
        // Works on a deep copy, so the caller's object keeps its placa.
        JsonObject clone = v.deepCopy();
        clone.remove("placa");
        return linha(clone);
    }

    static String linha(JsonObject v) {
        StringBuilder sb = new StringBuilder();
        String placa = Json.str(v, "placa");
        if (!placa.isEmpty()) sb.append(placa);
        // Joins both years with a slash when ano_mod exists, so 2020 and 2021 give "2020/2021",
        // and ano_fab alone stays "2020".
        String ano = Json.str(v, "ano_fab") + (Json.str(v, "ano_mod").isEmpty() ? "" : "/" + Json.str(v, "ano_mod"));
        if (!ano.equals("/") && !ano.isEmpty()) sb.append(sb.length() > 0 ? " · " : "").append(ano);
        // The ROOT locale groups with commas, which are then turned into dots, so 85000 becomes
        // "85.000 km". A full line reads "ABC1D23 · 2020/2021 · 85.000 km", with a separator only
        // after earlier text.
        if (!Json.str(v, "km").isEmpty())
            sb.append(sb.length() > 0 ? " · " : "").append(String.format(Locale.ROOT, "%,d km", Json.integer(v, "km", 0)).replace(',', '.'));
        return sb.toString();
    }
}
