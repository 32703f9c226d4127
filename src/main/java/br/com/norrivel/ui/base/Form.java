/*
 * Builds an Android input form from chained calls: each factory creates a Field, builds its views
 * at once, registers it by key in insertion order and appends its container to one vertical
 * layout. A Field holds its value in its text box or its switch. Select, date and date-time fields
 * instead keep it in a separate selected string that pickers and set() update, and the text box
 * only displays it. Typing, toggling, picking, set() and clear() all end in fire(), which passes
 * the current value to the Change callback. fill() loads a JSON object into the fields, values()
 * reads them back as JSON, and validate() flags required visible fields left blank.
 */
package br.com.norrivel.ui.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import br.com.norrivel.R;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cria formularios de forma declarativa.
 *
 * <p>Cada campo e descrito em uma frase so:</p>
 * <pre>
 * Form form = new Form(this);
 * Field tipo   = form.select("tipo", "Tipo", TIPOS).required().onChange(v -> atualizaFormulario());
 * Field codigo = form.text("codigo", "Codigo interno").required();
 * Field ncm    = form.text("ncm", "NCM").helper("8 digitos").visible(false);
 * </pre>
 *
 * <p>O {@link Field#onChange} e chamado sempre que o valor de um campo muda, permitindo
 * mostrar/ocultar campos, ajustar obrigatoriedade e recarregar opcoes.</p>
 *
 * <p>Valores sao coletados com {@link #values()} e preenchidos com {@link #fill(JsonObject)}, e a
 * validacao cobre a obrigatoriedade dos campos visiveis.</p>
 */
public class Form {

    /**
     * Callback fired with the field's current value() after any change, including changes made
     * through set() and clear().
     */
    public interface Change { void on(String value); }

    /**
     * Field type codes; build(), value() and set() switch on them, and any code not handled there
     * falls to the plain-text branch.
     */
    public static final int TEXT = 1, MULTILINE = 2, INTEGER = 3, DECIMAL = 4,
            DATE = 5, DATETIME = 6, SELECT = 7, TOGGLE = 8, PASSWORD = 9, EMAIL = 10, PHONE = 11;

    private final FragmentActivity activity;
    public final LinearLayout view;
    /**
     * LinkedHashMap keeps declaration order, so values() emits keys in that order and validate()
     * focuses the earliest failing field. Reusing a key replaces the map entry, but the earlier
     * field's view stays in the layout.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Form(FragmentActivity activity) {
        this.activity = activity;
        this.view = UI.vbox(activity);
    }

    // ---- Fabricas de campos ----
    public Field text(String key, String label)      { return add(new Field(key, label, TEXT)); }
    public Field multiline(String key, String label) { return add(new Field(key, label, MULTILINE)); }
    public Field integer(String key, String label)   { return add(new Field(key, label, INTEGER)); }
    public Field decimal(String key, String label)   { return add(new Field(key, label, DECIMAL)); }
    public Field date(String key, String label)      { return add(new Field(key, label, DATE)); }
    public Field dateTime(String key, String label)  { return add(new Field(key, label, DATETIME)); }
    public Field password(String key, String label)  { return add(new Field(key, label, PASSWORD)); }
    public Field email(String key, String label)     { return add(new Field(key, label, EMAIL)); }
    public Field phone(String key, String label)     { return add(new Field(key, label, PHONE)); }

    public Field select(String key, String label, List<Opt> options) {
        // A null option list becomes an empty list, so openPicker() and showSelected() never
        // receive null.
        Field f = new Field(key, label, SELECT); f.options = options != null ? options : new ArrayList<>();
        return add(f);
    }

    public Field toggle(String key, String label, String on, String off) {
        // Values reported by value() for on and off; values() turns them into a JSON boolean only
        // when the on value is exactly "true".
        Field f = new Field(key, label, TOGGLE); f.onValue = on; f.offValue = off;
        return add(f);
    }

    /** Cabecalho de secao para agrupar campos. */
    public void section(String title) {
        TextView t = UI.text(activity, title, UI.LABEL);
        t.setPadding(UI.dp(activity, 2), UI.dp(activity, 14), 0, UI.dp(activity, 6));
        view.addView(t);
    }

    /** Adiciona uma view arbitraria (linha de botoes, dica etc). */
    public void addView(View v) { view.addView(v); }

    private Field add(Field f) {
        // The views are built before the Field is returned, so chained calls like required(),
        // hint() and helper() find til or sw already present and can change them.
        f.build();
        fields.put(f.key, f);
        view.addView(f.container);
        return f;
    }

    public Field field(String key) { return fields.get(key); }

    public String value(String key) {
        Field f = fields.get(key);
        return f == null ? "" : f.value();
    }

    public void set(String key, String value) {
        Field f = fields.get(key);
        if (f != null) f.set(value);
    }

    /** Preenche campos a partir de um DTO (usando a chave de origem, se houver). */
    public void fill(JsonObject data) {
        // Only keys present in the data are written; fields whose key is absent keep their current
        // value. Each set() fires that field's onChange.
        for (Field f : fields.values()) {
            // A field marked with source() reads a different DTO key, while values() still writes
            // it under its own key.
            String k = f.source != null ? f.source : f.key;
            if (data.has(k)) f.set(Json.str(data, k, ""));
        }
    }

    /** Coleta os valores de todos os campos nao excluidos. */
    public JsonObject values() {
        JsonObject o = new JsonObject();
        for (Field f : fields.values()) {
            if (f.excluded) continue;
            String v = f.value();
            // With onValue "true" a checked switch gives the JSON boolean true and an unchecked
            // one false; with the default "SIM"/"NÃO" the text itself is stored.
            if (f.type == TOGGLE && f.onValue.equals("true")) {
                o.addProperty(f.key, "true".equals(v));
            } else {
                o.addProperty(f.key, v);
            }
        }
        return o;
    }

    /** Valida campos visiveis. Foca o primeiro com erro. */
    public boolean validate() {
        boolean ok = true;
        Field first = null;
        for (Field f : fields.values()) {
            // Hidden fields (GONE) and switches are skipped, since a switch always yields its on
            // or off value.
            if (!f.isVisible() || f.type == TOGGLE) continue;
            String v = f.value().trim();
            // Trimming makes a value of only spaces count as empty. The loop keeps going so every
            // failing field gets its error, and only the first is remembered for focus.
            if (f.required && v.isEmpty()) { f.error("Campo obrigatório"); if (first == null) first = f; ok = false; continue; }
            // Clears any message left by an earlier validate() on a field that now passes.
            f.error(null);
        }
        // Focus goes to the container, the TextInputLayout, of the first field in declaration
        // order that failed.
        if (first != null) first.container.requestFocus();
        return ok;
    }

    public final class Field {
        public final String key;
        public final String label;
        public final int type;
        private Change change;
        /**
         * required adds " *" to the hint and drives validate() and the picker's clear option;
         * excluded drops the field from values() but not from fill() or validate().
         */
        boolean required, excluded;
        /** Chave de origem no DTO. Null = usa a propria key. */
        String source;
        List<Opt> options;
        /**
         * Defaults used by fields built with toggle(); set() compares against onValue to decide
         * whether the switch is on.
         */
        String onValue = "SIM", offValue = "NÃO";

        /**
         * The outer view added to the form: the switch for TOGGLE, the TextInputLayout otherwise.
         * visible() and isVisible() act on it.
         */
        public View container;
        TextInputLayout til;
        TextInputEditText edit;
        SwitchMaterial sw;

        /** Acao extra repassada ao seletor. */
        private String actionLabel;
        private Runnable action;

        /**
         * Stored value for SELECT, DATE and DATETIME, kept apart from the displayed text, which
         * shows a label or a formatted date instead.
         */
        private String selected = "";

        Field(String key, String label, int type) {
            this.key = key; this.label = label; this.type = type;
        }

        /**
         * For text-box fields this replaces the hint with label plus " *". hint() called
         * afterwards still appends the star, because it checks required.
         */
        public Field required() { required = true; if (til != null) til.setHint(label + " *"); if (sw != null) sw.setText(label); return this; }
        /** Aponta a chave de origem usada no DTO ao preencher. */
        public Field source(String apiKey) { this.source = apiKey; return this; }
        /** O campo nao entra em {@link #values()}. */
        public Field exclude() { this.excluded = true; return this; }
        public Field hint(String text) { if (til != null) til.setHint(required ? text + " *" : text); return this; }
        public Field helper(String text) { if (til != null) til.setHelperText(text); return this; }
        public Field onChange(Change c) { this.change = c; return this; }
        /**
         * Acao extra: no seletor, botao do dialogo de escolha (cadastro rapido); nos demais campos,
         * botao logo abaixo do campo.
         */
        public Field action(String label, Runnable r) {
            this.actionLabel = label; this.action = r;
            // A SELECT keeps the label and runnable for the pick dialog; other text-box fields get
            // a button added to their layout at once. On a TOGGLE only the values are stored.
            if (type != SELECT && til != null) {
                View b = UI.flat(activity, label, null, R.color.primary);
                b.setOnClickListener(v -> r.run());
                til.addView(b);
            }
            return this;
        }

        /** Substitui as opcoes de um campo de selecao e atualiza o texto exibido. */
        public Field options(List<Opt> opts) {
            this.options = opts != null ? opts : new ArrayList<>();
            // Refreshes the shown label so a stored selection shows its text from the new list.
            if (type == SELECT) showSelected();
            return this;
        }

        /** Opcoes atuais. */
        public List<Opt> options() { return options; }

        public Field visible(boolean v) { container.setVisibility(v ? View.VISIBLE : View.GONE); return this; }
        public boolean isVisible() { return container.getVisibility() == View.VISIBLE; }
        /**
         * openPicker() checks til.isEnabled(), so disabling a select or date field also blocks its
         * picker.
         */
        public Field enabled(boolean e) { if (til != null) til.setEnabled(e); if (sw != null) sw.setEnabled(e); return this; }

        public void error(String e) {
            // A null message also turns error display off; validate() and the change listeners
            // clear errors this way.
            if (til != null) { til.setError(e); til.setErrorEnabled(e != null); }
        }

        public String value() {
            switch (type) {
                case TOGGLE: return sw.isChecked() ? onValue : offValue;
                case SELECT:
                case DATE:
                case DATETIME: return selected;
                // Decimal text is passed through Fmt.fromInput and not trimmed here, unlike the
                // default branch.
                case DECIMAL: return Fmt.fromInput(edit.getText() != null ? edit.getText().toString() : "");
                default: return edit.getText() != null ? edit.getText().toString().trim() : "";
            }
        }

        /** Para campos TOGGLE: diz se esta ligado. */
        public boolean checked() { return sw != null && sw.isChecked(); }

        public void set(String v) {
            if (v == null) v = "";
            switch (type) {
                // The match on onValue is case-sensitive while "true" is not: with the defaults,
                // "SIM" and "TRUE" switch it on, "sim" switches it off.
                case TOGGLE: sw.setChecked(v.equals(onValue) || "true".equalsIgnoreCase(v)); break;
                case SELECT: selected = v; showSelected(); break;
                // Only the first 10 characters are kept, so a longer value such as a timestamp
                // keeps just its leading part. The display text comes from Fmt.date while selected
                // holds the trimmed raw value.
                case DATE: selected = v.length() >= 10 ? v.substring(0, 10) : v; edit.setText(Fmt.date(selected)); break;
                // Keeps the first 16 characters, the part that openPicker() later reads the hour
                // and minute from.
                case DATETIME: selected = v.length() >= 16 ? v.substring(0, 16) : v; edit.setText(Fmt.dateTime(selected)); break;
                case DECIMAL: edit.setText(Fmt.toInput(v)); break;
                default: edit.setText(v);
            }
            // Runs for every type, so programmatic fills also reach onChange listeners.
            fire();
        }

        private void fire() { if (change != null) change.on(value()); }

        private void showSelected() {
            // A leading "— " is removed from the option's label before it is displayed.
            if (edit != null) edit.setText(selected.isEmpty() ? "" : Opt.label(options, selected).replaceFirst("^— ", ""));
        }

        void build() {
            Context c = activity;
            // A switch needs no text box, so its setup ends early and til and edit stay null;
            // methods that use them check for null or switch on type first.
            if (type == TOGGLE) {
                sw = new SwitchMaterial(c);
                sw.setText(label);
                sw.setTextSize(14);
                sw.setTypeface(UI.font(c, 500));
                sw.setTextColor(UI.color(c, R.color.text_dark));
                sw.setMinHeight(UI.dp(c, 48));
                ColorStateList thumb = new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{UI.color(c, R.color.primary), UI.color(c, android.R.color.white)});
                ColorStateList track = new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{UI.color(c, R.color.primary_light), UI.color(c, R.color.border)});
                sw.setThumbTintList(thumb);
                sw.setTrackTintList(track);
                // Any check change, by the user or by set() or clear(), notifies the Change
                // callback.
                sw.setOnCheckedChangeListener((b, checked) -> fire());
                LinearLayout.LayoutParams p = UI.match(); p.bottomMargin = UI.dp(c, 6);
                sw.setLayoutParams(p);
                container = sw;
                return;
            }

            til = new TextInputLayout(c, null, com.google.android.material.R.attr.textInputOutlinedStyle);
            til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            til.setBoxCornerRadii(UI.dp(c, 8), UI.dp(c, 8), UI.dp(c, 8), UI.dp(c, 8));
            til.setBoxStrokeColor(UI.color(c, R.color.primary));
            til.setHint(label);

            // Created from the layout's context so the edit text picks up the outlined style's
            // theme.
            edit = new TextInputEditText(til.getContext());
            edit.setTextSize(15);
            edit.setTypeface(UI.font(c, 400));
            edit.setTextColor(UI.color(c, R.color.text_dark));
            til.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams p = UI.match();
            p.bottomMargin = UI.dp(c, 10);
            til.setLayoutParams(p);
            container = til;

            switch (type) {
                case INTEGER: edit.setInputType(InputType.TYPE_CLASS_NUMBER); break;
                case DECIMAL: edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                              // Limits typing to digits, comma, dot and minus, so either decimal
                              // separator can be entered before Fmt.fromInput reads it.
                              edit.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                              break;
                case EMAIL: edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
                case PHONE: edit.setInputType(InputType.TYPE_CLASS_PHONE); break;
                case PASSWORD: edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                               til.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE); break;
                case MULTILINE: edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                edit.setMinLines(3);
                                edit.setGravity(android.view.Gravity.TOP);
                                break;
                case SELECT:
                case DATE:
                case DATETIME: {
                    // Picker-backed fields are read-only: no focus, cursor or keyboard. Clicks on
                    // the text or the end icon both open the picker.
                    edit.setFocusable(false);
                    edit.setClickable(true);
                    edit.setCursorVisible(false);
                    edit.setInputType(InputType.TYPE_NULL);
                    til.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    til.setEndIconDrawable(new IconDrawable(c, type == SELECT ? Icons.CHEVRON_DOWN : Icons.CALENDAR, 20, UI.color(c, R.color.text_muted)));
                    View.OnClickListener open = v -> openPicker();
                    edit.setOnClickListener(open);
                    til.setEndIconOnClickListener(open);
                    break;
                }
                case TEXT:
                default: edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

            // Limpa o erro ao digitar e dispara onChange.
            if (type != SELECT && type != DATE && type != DATETIME) {
                edit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int cc) { }
                    public void onTextChanged(CharSequence s, int a, int b, int cc) { }
                    // Runs for each edit, including edit.setText from set() and clear(), which
                    // then call fire() themselves as well.
                    public void afterTextChanged(Editable s) { if (til.isErrorEnabled()) error(null); fire(); }
                });
            }
        }

        private void openPicker() {
            // A field disabled with enabled(false) ignores clicks here, because the edit text's
            // click listener stays attached.
            if (!til.isEnabled()) return;
            if (type == SELECT) {
                // Passing !required lets optional fields offer an empty choice; the dialog also
                // receives the current value and any extra action set by action().
                Dialogs.pick(activity, label, options, !required, selected, opt -> {
                    // A null choice clears the selection to the empty string.
                    selected = opt == null ? "" : opt.value;
                    showSelected();
                    error(null);
                    fire();
                },
                        actionLabel, action);
            } else {
                MaterialDatePicker.Builder<Long> b = MaterialDatePicker.Builder.datePicker().setTitleText(label);
                // Opens the calendar on the stored date when one exists; otherwise the picker uses
                // its default.
                if (!selected.isEmpty()) b.setSelection(Fmt.millisUtc(selected));
                MaterialDatePicker<Long> dp = b.build();
                dp.addOnPositiveButtonClickListener(ms -> {
                    String d = Fmt.isoDate(ms);
                    // For DATE the picked day goes through set(), which trims, formats, displays
                    // and fires.
                    if (type == DATE) { set(d); error(null); }
                    else {
                        // When no stored time can be read, the time picker starts at 23:59.
                        int h = 23, mi = 59;
                        // Reads the two-digit hour at positions 11–12 and minute at 14–15 of the
                        // stored value; a parse failure leaves the defaults.
                        if (selected.length() >= 16) { try { h = Integer.parseInt(selected.substring(11, 13)); mi = Integer.parseInt(selected.substring(14, 16)); } catch (Exception ignored) { } }
                        MaterialTimePicker tp = new MaterialTimePicker.Builder()
                                .setTimeFormat(TimeFormat.CLOCK_24H).setHour(h).setMinute(mi)
                                .setTitleText("Horário").build();
                        // Joins the picked day and time, e.g. hour 9 and minute 5 append "T09:05",
                        // then set() stores and fires it.
                        tp.addOnPositiveButtonClickListener(v -> set(String.format(Locale.US, "%sT%02d:%02d", d, tp.getHour(), tp.getMinute())));
                        tp.show(activity.getSupportFragmentManager(), "time");
                    }
                });
                if (!required) dp.addOnNegativeButtonClickListener(v -> { });
                dp.show(activity.getSupportFragmentManager(), "date");
            }
        }

        /**
         * Resets stored, typed and switch state together, then reports the new value through
         * onChange.
         */
        public void clear() {
            selected = "";
            if (edit != null) edit.setText("");
            if (sw != null) sw.setChecked(false);
            fire();
        }
    }
}
