/*
 * Builds short-lived Material dialogs and Snackbars for an Activity entirely in code, with no XML
 * layouts. Each picker or form shows its dialog at once and reports the user's choice through a
 * small callback interface (Picked, Submit, Multi, Time) instead of returning it. In pick, a full
 * option list and a filtered copy are shared by the RecyclerView adapter and the search watcher,
 * and a one-slot array lets row clicks reach the dialog that is created afterwards. In form, the
 * positive button is rewired after show so that failed validation keeps the dialog open. The
 * static field holds only the most recent Snackbar.
 */
package br.com.norrivel.ui.base;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import br.com.norrivel.R;
import br.com.norrivel.core.Icons;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pequenos diálogos reutilizáveis: confirmação, mensagem, seletor de opção com busca,
 * formulário, progresso e lista de ações.
 */
public final class Dialogs {

    /**
     * Private and empty, so the class is never instantiated; every member is static.
     */
    private Dialogs() {
    }

    public static void confirm(@NonNull Context c, @NonNull String title, @NonNull String msg,
                               @NonNull String okLabel, @NonNull Runnable ok) {
        // The negative button has a null listener, so it only dismisses; ok runs only from the
        // positive button.
        new MaterialAlertDialogBuilder(c)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okLabel, (d, w) -> ok.run())
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public static void alert(@NonNull Context c, @NonNull String title, @NonNull String msg) {
        new MaterialAlertDialogBuilder(c)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Holds one reference, so each toast call replaces the Snackbar kept by the previous call.
     */
    private static Snackbar ultimo;

    /**
     * Mensagem curta, não-modal (Snackbar), ancorada em {@code snack_anchor} quando a
     * Activity o tem, senão no conteúdo.
     */
    public static void toast(@Nullable Activity a, @NonNull String msg) {
        // A null Activity, for example from a Fragment that is no longer attached, makes the call
        // a silent no-op.
        if (a == null) return;
        View root = a.findViewById(R.id.snack_anchor);
        // Falls back to the window's content view when the Activity layout has no snack_anchor
        // view.
        if (root == null) root = a.findViewById(android.R.id.content);
        Snackbar s = Snackbar.make(root, msg, Snackbar.LENGTH_LONG);
        // Até 5 linhas, para mensagens longas não serem cortadas.
        TextView tv = s.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The lookup can return null if the Snackbar layout has no view with that id; the line
        // limit is then simply skipped.
        if (tv != null) tv.setMaxLines(5);
        // SnackbarManager holds a queued snackbar only weakly; kept here so it is not collected before it shows.
        ultimo = s;
        s.show();
    }

    /** Mensagem de sucesso — mesma Snackbar da {@link #toast}. */
    public static void success(@Nullable Activity a, @NonNull String msg) {
        // Shows exactly the same Snackbar as toast, with no success-specific styling.
        toast(a, msg);
    }

    public interface Picked {
        /**
         * Receives null when the chosen option has an empty value, which is how the "none" row is
         * reported.
         */
        void on(@Nullable Opt opt);
    }

    /**
     * Seletor de uma opção, com campo de busca quando há mais de 8 opções. Passar
     * {@code allowNone} adiciona a opção "— Nenhum —" (valor vazio = {@code null} no
     * callback). Passar {@code actionLabel}/{@code action} adiciona um botão neutro extra.
     */
    public static void pick(@NonNull Activity a, @NonNull String title,
                            @NonNull List<Opt> options, boolean allowNone,
                            @Nullable String selected, @NonNull Picked picked,
                            @Nullable String actionLabel, @Nullable Runnable action) {
        LinearLayout root = UI.vbox(a);
        int pad = UI.dp(a, 16);
        root.setPadding(pad, UI.dp(a, 8), pad, 0);

        // all is the fixed list of options, with the "none" row first when allowNone is set; shown
        // starts as a copy and is the only list the adapter reads, so filtering changes shown and
        // leaves all intact.
        List<Opt> all = new ArrayList<>();
        if (allowNone) all.add(new Opt("", "\u2014 Nenhum \u2014"));
        all.addAll(options);
        final List<Opt> shown = new ArrayList<>(all);
        // Row click listeners are bound before the dialog exists, so they read the dialog through
        // this single slot, which is filled when the dialog is shown at the end of pick.
        final AlertDialog[] holder = new AlertDialog[1];

        androidx.recyclerview.widget.RecyclerView rv =
                new androidx.recyclerview.widget.RecyclerView(a);
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(a));
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> ad =
                new androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
                    @Override
                    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                        // Row layout is a column of two texts at child 0 and the check icon at
                        // child 1; onBindViewHolder reads them back by those positions, so the
                        // order must stay in step.
                        LinearLayout row = UI.hbox(a);
                        row.setMinimumHeight(UI.dp(a, 48));
                        row.setPadding(UI.dp(a, 8), UI.dp(a, 8), UI.dp(a, 8), UI.dp(a, 8));
                        row.setBackgroundResource(selectableBackground(a));
                        row.setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout col = UI.vbox(a);
                        TextView t1 = UI.text(a, "", UI.BODY);
                        t1.setTextColor(UI.color(a, R.color.text_dark));
                        TextView t2 = UI.text(a, "", UI.SMALL);
                        col.addView(t1);
                        col.addView(t2);
                        row.addView(col, UI.weight(1));
                        TextView check = UI.icon(a, Icons.CHECK, 18,
                                UI.color(a, R.color.primary));
                        row.addView(check);
                        return new androidx.recyclerview.widget.RecyclerView.ViewHolder(row) {
                        };
                    }

                    @Override
                    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder h, int i) {
                        // i indexes shown rather than all, so while a search is active positions
                        // refer to the filtered list.
                        Opt o = shown.get(i);
                        LinearLayout row = (LinearLayout) h.itemView;
                        LinearLayout col = (LinearLayout) row.getChildAt(0);
                        TextView t1 = (TextView) col.getChildAt(0);
                        TextView t2 = (TextView) col.getChildAt(1);
                        t1.setText(o.label);
                        // Opções que começam com "— " (subníveis) ganham recuo; "Nenhum" não.
                        int indent = o.label.startsWith("— ") && !o.value.isEmpty()
                                ? UI.dp(a, 16) : 0;
                        // For example, a label "— Filial" with value "7" is indented by 16dp,
                        // while the "none" row also starts with "— " but has an empty value and
                        // gets no indent.
                        t1.setPadding(indent, 0, 0, 0);
                        t2.setText(o.sub == null ? "" : o.sub);
                        t2.setVisibility(o.sub == null || o.sub.isEmpty() ? View.GONE : View.VISIBLE);
                        // The check is visible only when the option value equals selected; with a
                        // null selected, equals is false and the short-circuit leaves every check
                        // hidden, and an empty-valued option matching an empty selected shows the
                        // check only when allowNone is set.
                        row.getChildAt(1).setVisibility(
                                !o.value.equals(selected) || (o.value.isEmpty() && selected.isEmpty() && !allowNone)
                                        ? View.INVISIBLE : View.VISIBLE);
                        row.setOnClickListener(v -> {
                            // An empty value is mapped to null before the callback, and the dialog
                            // is dismissed afterwards only if it has already been stored in
                            // holder.
                            picked.on(o.value.isEmpty() ? null : o);
                            if (holder[0] != null) holder[0].dismiss();
                        });
                    }

                    @Override
                    public int getItemCount() {
                        return shown.size();
                    }
                };
        rv.setAdapter(ad);

        // The count includes the "none" row, so 8 options plus allowNone gives 9 entries and shows
        // the search field.
        if (all.size() > 8) {
            TextInputLayout til = new TextInputLayout(a, null,
                    com.google.android.material.R.attr.textInputOutlinedStyle);
            til.setHint("Buscar");
            til.setStartIconDrawable(new IconDrawable(a, Icons.SEARCH, 18,
                    UI.color(a, R.color.text_muted)));
            TextInputEditText et = new TextInputEditText(til.getContext());
            til.addView(et);
            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {
                }

                @Override public void onTextChanged(CharSequence s, int x, int y, int z) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The query is lowercased with Locale.ROOT and trimmed, then matched as a
                    // substring of the label or subtitle; an empty query copies every option back
                    // into shown.
                    String q = s.toString().toLowerCase(Locale.ROOT).trim();
                    shown.clear();
                    for (Opt o : all) {
                        if (q.isEmpty() || o.label.toLowerCase(Locale.ROOT).contains(q)
                                || (o.sub != null && o.sub.toLowerCase(Locale.ROOT).contains(q))) {
                            shown.add(o);
                        }
                    }
                    // A full rebind is used because filtering can change any number of rows.
                    ad.notifyDataSetChanged();
                }
            });
            root.addView(til, UI.match());
        }

        // all is empty only when there are no options and allowNone is false, so the message
        // replaces an empty list.
        if (all.isEmpty()) {
            root.addView(UI.text(a, "Nenhuma opção cadastrada.", UI.BODY));
        }
        // The height is 56dp per entry, with at least one entry and a cap of 420dp: 3 entries give
        // 168dp and 10 entries give 560dp, capped to 420dp. It is sized from all, so it does not
        // shrink while a search filters the list.
        root.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(UI.dp(a, 420), UI.dp(a, 56) * Math.max(1, all.size()))));

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a)
                .setTitle(title)
                .setView(root)
                .setNegativeButton("Fechar", null);
        // The extra neutral button appears only when both the label and the action are given.
        if (action != null && actionLabel != null) {
            b.setNeutralButton(actionLabel, (d, w) -> action.run());
        }
        holder[0] = b.show();
    }

    /**
     * Formulário num diálogo: valida o {@link Form} localmente e entrega os valores a
     * {@code submit}; o diálogo não fecha sozinho (chame {@code d.dismiss()}).
     */
    public interface Submit {
        /**
         * d is passed in so the receiver decides when to dismiss, for example after a server call
         * succeeds.
         */
        void on(@NonNull JsonObject values, @NonNull AlertDialog d);
    }

    public static AlertDialog form(@NonNull Activity a, @NonNull String title, @NonNull Form form,
                                   @NonNull String okLabel, @NonNull Submit submit) {
        ScrollView sv = new ScrollView(a);
        int pad = UI.dp(a, 20);
        // The padding is set directly on the Form's own view before it is wrapped in the
        // ScrollView.
        form.view.setPadding(pad, UI.dp(a, 8), pad, 0);
        sv.addView(form.view);
        final AlertDialog d = new MaterialAlertDialogBuilder(a)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton(okLabel, null)
                .setNegativeButton("Cancelar", null)
                .create();
        // getButton returns null before the dialog is shown, so the listener is attached in the
        // show callback; replacing the button's click listener also removes AlertDialog's
        // automatic dismiss.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // form.values() is read only after validate() returns true; otherwise the click does
            // nothing further and the dialog stays open.
            if (form.validate()) submit.on(form.values(), d);
        }));
        d.show();
        return d;
    }

    /** Diálogo modal não-cancelável com indicador e mensagem — chame {@code dismiss()}
     *  ao terminar. */
    public static AlertDialog progress(@NonNull Activity a, @NonNull String msg) {
        LinearLayout l = UI.hbox(a);
        int pad = UI.dp(a, 24);
        l.setPadding(pad, pad, pad, pad);
        CircularProgressIndicator p = new CircularProgressIndicator(a);
        p.setIndeterminate(true);
        l.addView(p);
        TextView t = UI.text(a, msg, UI.BODY);
        t.setPadding(UI.dp(a, 16), 0, 0, 0);
        l.addView(t);
        // Because it is not cancelable, neither the back button nor a tap outside closes it, so
        // the caller must dismiss the returned dialog.
        AlertDialog d = new MaterialAlertDialogBuilder(a)
                .setView(l)
                .setCancelable(false)
                .create();
        d.show();
        return d;
    }

    /**
     * Lista simples de ações pelos rótulos; a opção tocada vai para {@code picked}.
     */
    public static void actions(@NonNull Activity a, @NonNull String title,
                               @NonNull List<Opt> actions, @NonNull Picked picked) {
        String[] labels = new String[actions.size()];
        // Labels share indices with the list, so which in the click listener maps straight back to
        // the tapped Opt.
        for (int i = 0; i < actions.size(); i++) labels[i] = actions.get(i).label;
        new MaterialAlertDialogBuilder(a)
                .setTitle(title)
                .setItems(labels, (d, which) -> picked.on(actions.get(which)))
                .show();
    }

    public interface Multi {
        void on(@NonNull List<String> values);
    }

    /**
     * Escolha de várias opções; {@code done} recebe os valores marcados na ordem das opções
     * (lista nova, mesmo que {@code selected} seja alterado depois).
     */
    public static void multi(@NonNull Activity a, @NonNull String title, @NonNull List<Opt> options,
                             @NonNull java.util.Collection<String> selected, @NonNull Multi done) {
        String[] labels = new String[options.size()];
        boolean[] marcados = new boolean[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).label;
            // The initial checks come from whether selected contains each option's value, compared
            // by the collection's own contains.
            marcados[i] = selected.contains(options.get(i).value);
        }
        new MaterialAlertDialogBuilder(a)
                .setTitle(title)
                .setMultiChoiceItems(labels, marcados, (d, w, c) -> marcados[w] = c)
                .setPositiveButton("OK", (d, w) -> {
                    List<String> out = new ArrayList<>();
                    // The result follows option order, not the order in which boxes were checked,
                    // and is built fresh on each OK.
                    for (int i = 0; i < options.size(); i++) if (marcados[i]) out.add(options.get(i).value);
                    done.on(out);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public interface Time {
        void on(@NonNull String hhmm);
    }

    /** Relógio de 24 h que abre em {@code atual} ("HH:mm", ou agora se vazio) e devolve "HH:mm". */
    public static void time(@NonNull Activity a, @Nullable String atual, @NonNull Time done) {
        java.util.Calendar agora = java.util.Calendar.getInstance();
        int h = agora.get(java.util.Calendar.HOUR_OF_DAY), m = agora.get(java.util.Calendar.MINUTE);
        // Accepts one or two hour digits and anything after the minutes: "9:05:00" splits into
        // "9", "05", "00", giving hour 9 and minute 5 from the first two characters of "05".
        if (atual != null && atual.matches("\\d{1,2}:\\d{2}.*")) {
            String[] p = atual.split(":");
            h = Integer.parseInt(p[0]);
            m = Integer.parseInt(p[1].substring(0, 2));
        }
        // The final true selects the 24-hour view; the result is zero-padded in Locale.US, so hour
        // 7 and minute 5 become "07:05".
        new android.app.TimePickerDialog(a, (v, hh, mm) -> done.on(String.format(Locale.US, "%02d:%02d", hh, mm)),
                h, m, true).show();
    }

    /** Fundo selecionável (ripple) padrão do tema. */
    static int selectableBackground(Context c) {
        android.util.TypedValue tv = new android.util.TypedValue();
        // Resolves the theme's selectableItemBackground and returns its resource id, used by pick
        // rows as a touch ripple.
        c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /** Atalho: view com tamanho de conteúdo. */
    public static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
