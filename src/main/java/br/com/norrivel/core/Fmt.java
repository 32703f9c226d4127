/*
 * Converts between the API's canonical decimal and ISO date strings and the pt-BR text the screens
 * show and accept. Every decimal path (money, number, parse, toInput) goes through fromInput, so
 * separators are normalized the same way everywhere and bad input turns into zero or an empty
 * string instead of throwing. Date helpers use the private parse/format pair, which builds a new
 * strict SimpleDateFormat on each call, so no formatter object is shared. Date-only values are
 * read and written in UTC so the calendar day never shifts, while dateTime converts to the
 * device's zone.
 */
package br.com.norrivel.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatos pt-BR usados nas telas: dinheiro "R$ 1.234,56", numeros "1.234,50",
 * datas dd/MM/yyyy, e a conversao entre o texto dos campos decimais e o valor
 * canonico da API ("1234.56").
 */
public final class Fmt {

    /**
     * Supplies the comma decimal and dot grouping symbols that number prints.
     */
    private static final Locale BR = new Locale("pt", "BR");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String[] MESES = {"janeiro", "fevereiro", "março", "abril", "maio", "junho",
            "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};
    private static final String[] MESES_CURTOS = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun",
            "Jul", "Ago", "Set", "Out", "Nov", "Dez"};

    private Fmt() {}

    /** Valor da API ("1234.5", "", null) em "R$ 1.234,50"; vazio ou invalido vira R$ 0,00. */
    public static String money(String v) {
        return money(parse(v));
    }

    public static String money(BigDecimal v) {
        String s = number(v == null ? BigDecimal.ZERO : v);
        // The minus sign is moved in front of the currency prefix: -1234.5 formats as "-1.234,50"
        // and becomes "-R$ 1.234,50".
        return s.startsWith("-") ? "-R$ " + s.substring(1) : "R$ " + s;
    }

    /** Quantidade com milhar e 2 casas: "1234.5" vira "1.234,50". */
    public static String number(String v) {
        return number(parse(v));
    }

    private static String number(BigDecimal v) {
        // A new formatter is built on each call, so no DecimalFormat instance is shared between
        // callers.
        DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(BR));
        // Rounds halves away from zero to two places: 2.005 prints as "2,01" and 2.004 as "2,00".
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(v);
    }

    /**
     * Texto decimal em BigDecimal, nunca null: aceita o canonico "1234.56" e o digitado
     * "1.234,56"; vazio ou invalido vira ZERO.
     */
    public static BigDecimal parse(String v) {
        String c = fromInput(v);
        // fromInput returns "" for null, blank or unreadable text, so all of those become ZERO
        // here.
        if (c.isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(c);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /** Valor canonico para a caixa de texto de um campo decimal ("1234.5" vira "1234,5"). */
    public static String toInput(String v) {
        // Normalizing through fromInput first means "R$ 1.234,50" and "1234.50" both come out as
        // "1234,50", and null gives "".
        return fromInput(v).replace('.', ',');
    }

    /**
     * Texto digitado ("1.234,56", "1234,56", "1234.56", "-3,5") no valor canonico "1234.56".
     * Com virgula, os pontos sao milhar; sem ela, um ponto so e o decimal da API ("12.000" e
     * doze) e varios pontos sao milhar.
     */
    public static String fromInput(String v) {
        if (v == null) return "";
        // Removing spaces and the "R$" prefix lets a pasted formatted amount such as "R$ 1.234,56"
        // be read.
        String s = v.trim().replace(" ", "").replace("R$", "");
        if (s.isEmpty()) return "";
        // Traces: "1.234,56" becomes "1234.56"; "12.000" has one dot and no comma, so it stays a
        // decimal point and reads as twelve; "1.234.567" has several dots and becomes "1234567".
        if (s.contains(",")) {
            s = s.replace(".", "").replace(',', '.');
        } else if (s.indexOf('.') != s.lastIndexOf('.')) {
            s = s.replace(".", "");
        }
        try {
            // toPlainString keeps the scale and avoids exponent form, so "1234.50" stays "1234.50"
            // and "1E+3" becomes "1000"; text BigDecimal rejects, such as "abc", gives "".
            return new BigDecimal(s).toPlainString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Data ISO ("2025-03-01" ou com hora) em "01/03/2025"; texto nao ISO volta como veio. */
    public static String date(String iso) {
        // Text shorter than "yyyy-MM-dd" is returned unchanged, and null becomes "".
        if (iso == null || iso.length() < 10) return iso == null ? "" : iso;
        // Only the first ten characters are read, so "2025-03-01T10:00:00Z" yields "01/03/2025". A
        // date the strict parser rejects, such as "2025-02-30", gives null, and the input is then
        // returned as it came.
        Date d = parse("yyyy-MM-dd", iso.substring(0, 10), UTC);
        return d == null ? iso : format("dd/MM/yyyy", d, UTC);
    }

    /** Data-hora ISO (com ou sem segundos e fuso) em "dd/MM/yyyy HH:mm" na hora local. */
    public static String dateTime(String iso) {
        if (iso == null || iso.length() < 16) return date(iso);
        // Turning a space separator into 'T' lets "2025-03-01 10:00" match the same pattern as the
        // ISO form.
        String s = iso.replace(' ', 'T');
        // The zone suffix is searched only after the first 16 characters, so the dashes inside the
        // date are never taken for an offset; "Z", "-03:00" and "-0300" all match at the end.
        java.util.regex.Matcher z = java.util.regex.Pattern.compile("(Z|[+-]\\d\\d:?\\d\\d)$").matcher(s.substring(16));
        TimeZone zona = !z.find() ? TimeZone.getDefault()
                : TimeZone.getTimeZone(z.group(1).equals("Z") ? "UTC" : "GMT" + z.group(1));
        Date d = parse("yyyy-MM-dd'T'HH:mm", s.substring(0, 16), zona);
        return d == null ? iso : format("dd/MM/yyyy HH:mm", d, TimeZone.getDefault());
    }

    /** Apenas os digitos (para tel: e wa.me). */
    public static String digits(String v) {
        return v == null ? "" : v.replaceAll("[^0-9]", "");
    }

    /** Iniciais do avatar: "Maria da Silva" vira "MS". */
    public static String initials(String nome) {
        // Trimming first means blank input splits to a single empty word, which the next check
        // turns into "?".
        String[] p = nome == null ? new String[0] : nome.trim().split("\\s+");
        if (p.length == 0 || p[0].isEmpty()) return "?";
        // Takes the first letter of the first and the last word, so a single name gives one letter
        // and middle names are skipped.
        String s = p[0].substring(0, 1) + (p.length > 1 ? p[p.length - 1].substring(0, 1) : "");
        return s.toUpperCase(BR);
    }

    /** "yyyy-MM-dd" (ou data-hora) na meia-noite UTC, como o MaterialDatePicker usa. */
    public static long millisUtc(String iso) {
        // A missing or unparseable date falls back to today's local date, read as midnight UTC.
        Date d = iso == null || iso.length() < 10 ? null : parse("yyyy-MM-dd", iso.substring(0, 10), UTC);
        return (d != null ? d : parse("yyyy-MM-dd", today(), UTC)).getTime();
    }

    /** Milissegundos UTC do MaterialDatePicker em "yyyy-MM-dd". */
    public static String isoDate(long millisUtc) {
        return format("yyyy-MM-dd", new Date(millisUtc), UTC);
    }

    /** 1..12 em "janeiro".."dezembro". */
    public static String mes(int m) {
        // Any month outside 1 to 12, including 0, gives "".
        return m >= 1 && m <= 12 ? MESES[m - 1] : "";
    }

    /** 1..12 em "Jan".."Dez". */
    public static String mesCurto(int m) {
        return m >= 1 && m <= 12 ? MESES_CURTOS[m - 1] : "";
    }

    /** Data local de hoje, "yyyy-MM-dd". */
    public static String today() {
        return format("yyyy-MM-dd", new Date(), TimeZone.getDefault());
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private static Date parse(String pattern, String s, TimeZone tz) {
        // Locale.US keeps pattern digits ASCII whatever the device locale is.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Strict mode rejects impossible dates. Parsing with a ParsePosition returns null on
        // failure instead of throwing, which is why callers check for null.
        f.setLenient(false);
        f.setTimeZone(tz);
        return f.parse(s, new ParsePosition(0));
    }

    private static String format(String pattern, Date d, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(d);
    }
}
