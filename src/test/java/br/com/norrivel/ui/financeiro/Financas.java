/*
 * Helpers shared by the finance UI tests, built on TesteApp. They seed rows into the server's
 * "lancamentos" collection and read them back by id. They drive the UI by finding a view through
 * its text and walking the view tree, and they confirm dates by calling the picker's listeners
 * directly. Date strings are computed from today. diaFin also changes server.relogio as a side
 * effect, so every later use of that clock in the same test sees the shift.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import br.com.norrivel.TesteApp;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.gson.JsonObject;


import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collection;

/** Steps shared by the finance tests: lançamentos in the stand-in, the ⋮ of a row, a date pick. */
abstract class Financas extends TesteApp {

    /**
     * Evaluated once, when the class is initialised, so this is the year at load time rather than
     * at each use.
     */
    static final int ANO = LocalDate.now().getYear();

    /**
     * Reads the system clock and returns the date in LocalDate's yyyy-MM-dd form, so dia(0) is
     * today and dia(-1) is yesterday.
     */
    static String dia(int dias) {
        return LocalDate.now().plusDays(dias).toString();
    }

    /**
     * A day counted from the stand-in's finance today. On 1 January that today moves to the 2nd, so
     * that the day before it (an overdue entry) still falls in the current year's view.
     */
    String diaFin(int dias) {
        // The check reads the system date, not server.relogio. The shift is exactly one day on top
        // of the system default zone.
        if (LocalDate.now().getDayOfYear() == 1) server.relogio = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1));
        // On day 1 the clock has been shifted, so diaFin(-1) returns day 1 itself instead of the
        // last day of the previous year.
        return LocalDate.now(server.relogio).plusDays(dias).toString();
    }

    /** A stored lançamento (account Caixa, open unless kv says otherwise). */
    JsonObject lanc(String desc, String recPay, int plano, String valor, String venc, String... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("rp_description", desc);
        o.addProperty("rp_rec_pay", recPay);
        o.addProperty("account_plan_fk", String.valueOf(plano));
        o.addProperty("rp_amount", valor);
        o.addProperty("rp_expiration_date", venc);
        // Every row gets account 1 and open status by default. Any kv pair with the same key
        // overwrites these, because the pairs are applied afterwards.
        o.addProperty("bank_account_fk", "1");
        o.addProperty("rp_paid_off", "NÃO");
        // kv is read as key/value pairs. An odd length throws ArrayIndexOutOfBoundsException at
        // kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return server.col("lancamentos").add(o);
    }

    JsonObject guardado(int id) {
        // Reads from the same collection lanc adds to. The tests pass 1 for the first row stored
        // in a test, including rows the app itself created.
        return server.col("lancamentos").rows.get(id);
    }

    /** Taps the ⋮ of the row or card that shows this text. */
    void mais(String texto) {
        TextView t = texto(texto);
        assertNotNull(texto, t);
        // Climbs one ancestor at a time and searches that ancestor's whole subtree. The nearest
        // ancestor holding a match wins, so the row's own button is found before a neighbour's.
        // The loop ends at the root, whose parent is not a View.
        for (View p = t; p.getParent() instanceof View; p = (View) p.getParent()) {
            View m = glifo(p, "\uea94");
            if (m != null) { m.performClick(); esperar(); return; }
        }
        throw new AssertionError("no ⋮ near " + texto);
    }

    static View glifo(View v, String g) {
        // A match needs both the exact text and a click listener, so a plain label showing the
        // same glyph is passed over. The search is depth-first in child order, and the first match
        // is returned.
        if (v instanceof TextView && g.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = glifo(((ViewGroup) v).getChildAt(i), g);
            if (r != null) return r;
        }
        return null;
    }

    /** Picks an entry of the shown action list (it may be longer than the screen). */
    void opcao(String rotulo) {
        for (View raiz : janelas()) {
            // Only the first ListView of each window root is examined. Roots without one are
            // skipped.
            ListView l = achar(raiz, ListView.class);
            if (l == null) continue;
            for (int i = 0; i < l.getCount(); i++) {
                // Compares against the adapter's items rather than the child views, so entries
                // scrolled off screen are still found. Each item is matched by its String.valueOf
                // form.
                if (rotulo.equals(String.valueOf(l.getItemAtPosition(i)))) {
                    l.performItemClick(null, i, i);
                    esperar();
                    return;
                }
            }
        }
        throw new AssertionError("no option " + rotulo);
    }

    /** The text shown right after a label (stat cards, info rows). */
    String valor(String rotulo) {
        TextView t = texto(rotulo);
        assertNotNull(rotulo, t);
        ViewGroup g = (ViewGroup) t.getParent();
        // Assumes the value is the label's next sibling and is a TextView. Any other layout throws
        // an index or ClassCastException.
        return String.valueOf(((TextView) g.getChildAt(g.indexOfChild(t) + 1)).getText());
    }

    /** Picks a day in a date field's MaterialDatePicker and confirms it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void escolheData(String rotulo, LocalDate d) {
        clicar(campoForm(rotulo).getEditText());
        esperar();
        // The picker is looked up by the fragment tag "date", so it must already be shown by the
        // click above.
        MaterialDatePicker<?> dp = (MaterialDatePicker<?>) atividade().getSupportFragmentManager().findFragmentByTag("date");
        // The millisecond value is UTC midnight of the day, so the device zone cannot move the
        // selection to a neighbouring day.
        long ms = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The stored positive listeners are read reflectively through campo and called with the
        // chosen millis. This stands in for tapping the confirm button. The dialog is then
        // dismissed by hand.
        for (Object l : (Collection<?>) campo(dp, MaterialDatePicker.class, "onPositiveButtonClickListeners")) {
            ((com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener) l).onPositiveButtonClick(ms);
        }
        dp.dismiss();
        esperar();
    }
}
