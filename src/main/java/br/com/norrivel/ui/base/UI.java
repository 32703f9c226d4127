/*
 * Static factory helpers that build Android views in Java code with one shared look, without XML
 * layouts. Sizes go through dp() and colors through color(); text() maps the style constants to a
 * size, weight and color. Typefaces are kept in static fields and loaded on first use, so every
 * later call reuses them. card() pairs a MaterialCardView with an inner vertical body, and
 * statCard, empty and the buttons are built from the smaller helpers here. Buttons draw their
 * glyphs with IconDrawable.
 */
package br.com.norrivel.ui.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.norrivel.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Helpers para montar layouts em codigo Java: tipografia, cards, botoes,
 * chips, barras de progresso e estado vazio.
 */
public final class UI {
    /**
     * The private constructor keeps the class from being instantiated, so it is only used through
     * its static methods.
     */
    private UI() {}

    // Estilos de texto usados por text(): tamanhos em SP (escalam com a
    // preferencia de tamanho da fonte do sistema).
    // Pesos: 700 = bold, 600 = semibold, 400 = regular (Plus Jakarta Sans).
    public static final int H1 = 1;    // SP20, bold, text_dark
    public static final int H2 = 2;    // SP17, 600, text_dark
    public static final int H3 = 3;    // SP15, 600, text_dark
    public static final int BODY = 4;  // SP14, 400, text_body
    public static final int SMALL = 5; // SP12, 400, text_muted
    public static final int LABEL = 6; // SP11, 600, caps, letterSpacing 0.04, text_muted
    public static final int VALUE = 7; // SP19, bold, text_dark (numeros de KPI/valores)

    /**
     * These are filled lazily by iconFont() and font() with the first Context passed in, then
     * shared by all later calls whatever Context those calls pass.
     */
    private static Typeface icons, regular, semibold, bold;

    /** Dimensao px a partir de dp (escala de densidade). */
    public static int dp(Context c, float v) {
        // applyDimension multiplies by the screen density and Math.round rounds to whole pixels.
        // For example, 1dp at density 2.625 gives 2.625, which becomes 3px, and 10dp at density
        // 1.5 gives 15px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /** Cor resolvida de R.color.*. */
    public static int color(Context c, int resId) { return ContextCompat.getColor(c, resId); }

    /** Typeface dos icones Tabler (res/font/tabler_icons), carregada uma vez e cacheada. */
    public static Typeface iconFont(Context c) {
        // The icon font is checked on its own, separately from the three text weights below.
        if (icons == null) {
            icons = ResourcesCompat.getFont(c, R.font.tabler_icons);
        }
        return icons;
    }

    /**
     * Typeface da familia Plus Jakarta Sans (res/font/plus_jakarta_sans_*),
     * carregada uma vez e cacheada; escolhe bold (>= 700), semibold (>= 600)
     * ou regular conforme o peso.
     */
    public static Typeface font(Context c, int weight) {
        // regular serves as the marker for all three weights because they are always loaded
        // together in this block.
        if (regular == null) {
            regular = ResourcesCompat.getFont(c, R.font.plus_jakarta_sans_regular);
            semibold = ResourcesCompat.getFont(c, R.font.plus_jakarta_sans_semibold);
            bold = ResourcesCompat.getFont(c, R.font.plus_jakarta_sans_bold);
        }
        // Anything not at or above 600 falls through to regular. For example, 650 gives semibold,
        // 500 gives regular and 900 gives bold.
        return weight >= 700 ? bold : weight >= 600 ? semibold : regular;
    }

    /**
     * Aplica insets de sistema (barras de status/navegacao, cutout e teclado
     * virtual) como padding extra somado ao padding base que a view ja tinha.
     */
    public static void applySystemInsets(View root) {
        // The base padding is read once, before the listener is attached. Each inset dispatch then
        // adds to the original values, so repeated dispatches never stack padding on top of
        // padding.
        final int basePaddingLeft = root.getPaddingLeft();
        final int basePaddingTop = root.getPaddingTop();
        final int basePaddingRight = root.getPaddingRight();
        final int basePaddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // Altura do teclado virtual (0 quando fechado).
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of the two bottoms is used instead of their sum. With a 48px navigation
            // bar and a 900px keyboard, the bottom inset is 900px, not 948px.
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(
                    systemBars.left + basePaddingLeft,
                    systemBars.top + basePaddingTop,
                    systemBars.right + basePaddingRight,
                    bottomInset + basePaddingBottom);
            // Returning CONSUMED keeps the insets from reaching child views, so no child pads
            // itself a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // ---------------- layouts ----------------

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams match() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A width of 0 lets the parent LinearLayout split the free horizontal space by weight. This
     * only makes sense inside a horizontal box such as hbox().
     */
    public static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    /**
     * The same dp value is used for both width and height, so the gap works in either a vertical
     * or a horizontal box.
     */
    public static View space(Context c, int dp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
        return v;
    }

    public static View flex(Context c) {
        View v = new View(c);
        // Zero width with weight 1 takes all the leftover space in an hbox, pushing the siblings
        // added after it to the far end.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(color(c, R.color.border));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1));
        // The 8dp margins above and below separate the 1dp line from its neighbours in a vertical
        // box.
        p.topMargin = dp(c, 8);
        p.bottomMargin = dp(c, 8);
        v.setLayoutParams(p);
        return v;
    }

    /**
     * Define margens (em dp) no LayoutParams da view; se a view ainda nao tem
     * MarginLayoutParams, cria um LinearLayout.LayoutParams match_parent/wrap_content.
     */
    public static void margins(View v, int l, int t, int r, int b) {
        Context c = v.getContext();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        ViewGroup.MarginLayoutParams mp;
        // Existing margin params are reused so their width and height are kept. Any other params
        // are replaced by match_parent/wrap_content ones, which drops the old size.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            mp = (ViewGroup.MarginLayoutParams) lp;
        } else {
            mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mp.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        v.setLayoutParams(mp);
    }

    // ---------------- texto ----------------

    /** TextView no estilo tipografico indicado (H1, H2, H3, BODY, SMALL, LABEL, VALUE). */
    public static TextView text(Context c, CharSequence s, int style) {
        TextView t = new TextView(c);
        t.setText(s);
        // The one-argument setTextSize is in SP, so these sizes follow the user's font scale.
        switch (style) {
            case H1:
                t.setTextSize(20);
                t.setTypeface(font(c, 700));
                t.setTextColor(color(c, R.color.text_dark));
                break;
            case H2:
                t.setTextSize(17);
                t.setTypeface(font(c, 600));
                t.setTextColor(color(c, R.color.text_dark));
                break;
            case H3:
                t.setTextSize(15);
                t.setTypeface(font(c, 600));
                t.setTextColor(color(c, R.color.text_dark));
                break;
            case SMALL:
                t.setTextSize(12);
                t.setTypeface(font(c, 400));
                t.setTextColor(color(c, R.color.text_muted));
                break;
            case LABEL:
                t.setTextSize(11);
                t.setTypeface(font(c, 600));
                t.setAllCaps(true);
                t.setLetterSpacing(0.04f);
                t.setTextColor(color(c, R.color.text_muted));
                break;
            case VALUE:
                t.setTextSize(19);
                t.setTypeface(font(c, 700));
                t.setTextColor(color(c, R.color.text_dark));
                break;
            // BODY shares its branch with default, so any unknown style number renders as body
            // text.
            case BODY:
            default:
                t.setTextSize(14);
                t.setTypeface(font(c, 400));
                t.setTextColor(color(c, R.color.text_body));
                break;
        }
        return t;
    }

    /** Limita o TextView a maxLines linhas, truncando o final com "...". */
    public static TextView ellipsize(TextView t, int maxLines) {
        t.setMaxLines(maxLines);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    // ---------------- componentes compostos ----------------

    /** Glifo Tabler sem caixa. */
    public static TextView icon(Context c, String glyph, int sizeSp, int color) {
        TextView t = new TextView(c);
        t.setTypeface(iconFont(c));
        t.setText(glyph);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Caixa quadrada arredondada com um glifo centralizado. */
    public static TextView iconBox(Context c, String glyph, int colorRes, int bgRes, int dp) {
        // The glyph is sized at 48% of the box: a 44dp box gets Math.round(21.12), which is 21sp,
        // and a 64dp box gets Math.round(30.72), which is 31sp.
        TextView t = icon(c, glyph, Math.round(dp * 0.48f), color(c, colorRes));
        // The 10dp corner radius is fixed, so it does not change with the box size.
        t.setBackground(round(c, color(c, bgRes), 10));
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
        return t;
    }

    /** Avatar circular com iniciais. */
    public static TextView avatar(Context c, String initials, int dp) {
        TextView t = new TextView(c);
        t.setText(initials);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(font(c, 700));
        // The initials scale with the circle, here as SP without rounding: a 40dp avatar gets
        // 14.4sp text.
        t.setTextSize(dp * 0.36f);
        t.setTextColor(color(c, R.color.primary));
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color(c, R.color.primary_light));
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
        return t;
    }

    /** Fundo arredondado retangular liso (GradientDrawable). */
    public static GradientDrawable round(Context c, int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** Pilula colorida. */
    public static TextView badge(Context c, String s, int fg, int bg) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(11);
        t.setTypeface(font(c, 600));
        t.setTextColor(color(c, fg));
        // A 20dp radius on a short single-line label rounds the ends fully into a pill.
        t.setBackground(round(c, color(c, bg), 20));
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        t.setSingleLine(true);
        return t;
    }

    /** Card arredondado com borda e padding interno, pronto para receber filhos. */
    public static Card card(Context c) {
        MaterialCardView cv = new MaterialCardView(c);
        cv.setRadius(dp(c, 12));
        cv.setCardElevation(dp(c, 1));
        cv.setStrokeColor(color(c, R.color.border));
        cv.setStrokeWidth(dp(c, 1));
        cv.setCardBackgroundColor(Color.WHITE);
        // match() gives full width, and the 12dp bottom margin spaces out cards stacked in a
        // vertical list.
        LinearLayout.LayoutParams p = match();
        p.bottomMargin = dp(c, 12);
        cv.setLayoutParams(p);

        LinearLayout body = vbox(c);
        int pad = dp(c, 16);
        body.setPadding(pad, pad, pad, pad);
        // Children must go into body, for example through Card.add, rather than straight into the
        // card view, so they get the 16dp padding and vertical stacking.
        cv.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Card(cv, body);
    }

    /** Card com icone, rotulo e valor; o TextView do valor leva a tag "value". */
    public static Card statCard(Context c, String glyph, int fgColor, int bgColor,
                                String label, String value) {
        Card card = card(c);
        LinearLayout row = hbox(c);
        row.addView(iconBox(c, glyph, fgColor, bgColor, 44));

        LinearLayout col = vbox(c);
        col.setPadding(dp(c, 12), 0, 0, 0);
        col.addView(text(c, label, SMALL));
        TextView v = text(c, value, VALUE);
        // The tag lets a caller find this TextView later with findViewWithTag("value") and update
        // the number without rebuilding the card.
        v.setTag("value");
        col.addView(v);
        // Weight 1 makes the label column fill whatever width is left after the fixed 44dp icon
        // box.
        row.addView(col, weight(1));
        card.add(row);
        return card;
    }

    /** Titulo de secao. */
    public static TextView sectionTitle(Context c, String s) {
        TextView t = text(c, s, H3);
        t.setPadding(dp(c, 2), dp(c, 8), 0, dp(c, 8));
        return t;
    }

    /** Linha "rotulo ............ valor". */
    public static LinearLayout infoRow(Context c, String label, CharSequence value) {
        LinearLayout row = hbox(c);
        row.setPadding(0, dp(c, 4), 0, dp(c, 4));
        TextView l = text(c, label, SMALL);
        // The weights 1 and 1.4 split the row width roughly 42% to 58% (1/2.4 and 1.4/2.4) between
        // label and value.
        row.addView(l, weight(1));
        TextView v = text(c, value, BODY);
        v.setTextColor(color(c, R.color.text_dark));
        v.setGravity(Gravity.END);
        row.addView(v, weight(1.4f));
        return row;
    }

    public static LinearLayout.LayoutParams fixed(Context c, int wDp, int hDp) {
        return new LinearLayout.LayoutParams(dp(c, wDp), dp(c, hDp));
    }

    // ---------------- botoes (Material Components) ----------------

    /** Botao primario cheio, no estilo padrao de MaterialButton do tema. */
    public static MaterialButton button(Context c, String s, String iconGlyph) {
        MaterialButton b = new MaterialButton(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setCornerRadius(dp(c, 8));
        // A null glyph leaves the button without an icon; otherwise an 18-size white glyph is
        // drawn to match the filled primary background.
        if (iconGlyph != null) b.setIcon(new IconDrawable(c, iconGlyph, 18, Color.WHITE));
        return b;
    }

    /** Botao secundario (contorno). */
    public static MaterialButton outline(Context c, String s, String iconGlyph) {
        // The three-argument constructor applies the outlined style through the theme attribute,
        // which supplies the transparent fill and the stroke.
        MaterialButton b = new MaterialButton(c, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(s);
        b.setAllCaps(false);
        b.setCornerRadius(dp(c, 8));
        b.setStrokeColor(ColorStateList.valueOf(color(c, R.color.primary)));
        b.setTextColor(color(c, R.color.primary));
        // Altura minima explicita de 48dp.
        b.setMinHeight(dp(c, 48));
        if (iconGlyph != null) {
            b.setIcon(new IconDrawable(c, iconGlyph, 18, color(c, R.color.primary)));
            // The icon tint is set to the same color as the glyph, so MaterialButton's icon
            // tinting does not recolor it with the style's default tint.
            b.setIconTint(ColorStateList.valueOf(color(c, R.color.primary)));
        }
        return b;
    }

    /** Botao terciario (sem borda/sem fundo). */
    public static MaterialButton flat(Context c, String s, String iconGlyph, int colorRes) {
        // The borderless style attribute gives a button with no background or stroke; only the
        // text and icon colors are set here.
        MaterialButton b = new MaterialButton(c, null, androidx.appcompat.R.attr.borderlessButtonStyle);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(color(c, colorRes));
        // Remove o espacamento entre letras que o estilo aplica aos botoes.
        b.setLetterSpacing(0f);
        b.setMinHeight(dp(c, 44));
        if (iconGlyph != null) {
            b.setIcon(new IconDrawable(c, iconGlyph, 18, color(c, colorRes)));
            b.setIconTint(ColorStateList.valueOf(color(c, colorRes)));
        }
        return b;
    }

    /** Botao tonal (fundo de cor suave + texto na cor indicada). */
    public static MaterialButton tinted(Context c, String s, String iconGlyph, int colorRes, int bgRes) {
        // It starts from the filled primary button and then overrides only the background tint and
        // the content colors.
        MaterialButton b = button(c, s, null);
        b.setBackgroundTintList(ColorStateList.valueOf(color(c, bgRes)));
        b.setTextColor(color(c, colorRes));
        if (iconGlyph != null) {
            b.setIcon(new IconDrawable(c, iconGlyph, 18, color(c, colorRes)));
            b.setIconTint(ColorStateList.valueOf(color(c, colorRes)));
        }
        return b;
    }

    // ---------------- chips ----------------

    public static Chip chip(Context c, String s, boolean selectable) {
        Chip ch = new Chip(c);
        ch.setText(s);
        ch.setCheckable(selectable);
        ch.setCheckedIconVisible(false);
        ch.setTypeface(font(c, 600));
        ch.setTextSize(13);
        ch.setChipCornerRadius(dp(c, 8));

        // Fundo primario com texto branco quando marcado; fundo claro com
        // texto primario quando nao.
        int[][] states = {{android.R.attr.state_checked}, new int[]{}};
        ch.setChipBackgroundColor(new ColorStateList(states, new int[]{
                color(c, R.color.primary), color(c, R.color.primary_light)}));
        ch.setTextColor(new ColorStateList(states, new int[]{
                Color.WHITE, color(c, R.color.primary)}));
        // A zero stroke width removes the chip outline, so only the two background colors mark the
        // state.
        ch.setChipStrokeWidth(0);
        // This keeps the chip's touch area at the Material minimum even when the visible chip is
        // smaller.
        ch.setEnsureMinTouchTargetSize(true);
        return ch;
    }

    /** ChipGroup em linha unica dentro de uma scroll horizontal. */
    public static HorizontalScrollView chipScroller(Context c, ChipGroup group) {
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        // With a single line the group lays its chips out in one row instead of wrapping, and the
        // scroller makes the overflow reachable.
        group.setSingleLine(true);
        group.setChipSpacingHorizontal(dp(c, 6));
        hs.addView(group);
        return hs;
    }

    // ---------------- feedback ----------------

    /** Barra de progresso (percentual limitado a 0..100). */
    public static LinearProgressIndicator progress(Context c, int percent, int colorRes) {
        LinearProgressIndicator p = new LinearProgressIndicator(c);
        p.setMax(100);
        // The value is clamped before it is set, so 130 shows as 100 and -5 shows as 0. Passing
        // false sets it without animation.
        p.setProgressCompat(Math.max(0, Math.min(100, percent)), false);
        p.setIndicatorColor(color(c, colorRes));
        p.setTrackColor(color(c, R.color.border));
        p.setTrackCornerRadius(dp(c, 4));
        p.setTrackThickness(dp(c, 6));
        return p;
    }

    /** Estado vazio: caixa de icone centralizada com uma mensagem abaixo. */
    public static LinearLayout empty(Context c, String icone, String mensagem) {
        LinearLayout l = vbox(c);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding(dp(c, 24), dp(c, 40), dp(c, 24), dp(c, 40));
        // The 64dp box gets a 31sp glyph through iconBox's 48% sizing.
        TextView ic = iconBox(c, icone, R.color.primary, R.color.primary_light, 64);
        l.addView(ic);
        TextView t = text(c, mensagem, BODY);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(c, 12), 0, 0);
        l.addView(t);
        return l;
    }

    /** Estrutura devolvida por {@link #card(Context)}. */
    public static final class Card {
        public final MaterialCardView view;
        public final LinearLayout body;

        /**
         * The constructor is package-private, so instances come from card() and statCard().
         */
        Card(MaterialCardView v, LinearLayout b) { view = v; body = b; }

        /** Adiciona uma view ao corpo do card e retorna o proprio card (encadeavel). */
        public Card add(View v) { body.addView(v); return this; }
    }
}
