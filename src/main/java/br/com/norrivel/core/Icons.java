/*
 * Translates Tabler icon CSS class names into one-character glyph strings of the tabler-icons
 * font. Each named constant holds one glyph. A static map, built once when the class loads, links
 * the hyphenated CSS name to that constant. byCss strips the prefix from a class string, looks the
 * rest up in that map and returns the caller's fallback on a miss. After the static block runs the
 * map is only read, so lookups need no setup call.
 */
package br.com.norrivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapa Tabler (classe CSS {@code ti-nome}) -> glifo da fonte tabler-icons.
 * Quando o icone nao esta mapeado, cai no fallback — entao adicionar um novo
 * icone so precisa de mais uma entrada aqui.
 */
public final class Icons {

    /**
     * Each constant is a one-character string meant to be drawn in the tabler-icons typeface; in
     * any other font it shows as an unknown character. Because these are static final String
     * literals, Java inlines them into calling classes at compile time, so changing a value here
     * needs those callers recompiled too. Code that knows its icon can use a constant directly,
     * while names that arrive as text go through byCss. A new icon needs both a constant here and
     * a matching put in the static block, because byCss only sees names present in BY_NAME.
     */
    public static final String LAYOUT_DASHBOARD = "\uf02c";
    public static final String CASH = "\uea55";
    public static final String PACKAGE = "\ueaff";
    public static final String ADDRESS_BOOK = "\uf021";
    public static final String BUILDING_STORE = "\uea4e";
    public static final String USER_CIRCLE = "\uef68";
    /**
     * SETTINGS and SETTINGS_2 are separate glyphs under separate keys, 'settings' and
     * 'settings-2'; byCss never falls back from one to the other.
     */
    public static final String SETTINGS = "\ueb20";
    public static final String PLUS = "\ueb0b";
    public static final String SEARCH = "\ueb1c";
    public static final String TRASH = "\ueb41";
    public static final String PENCIL = "\ueb04";
    public static final String CHECK = "\uea5e";
    public static final String X = "\ueb55";
    public static final String CALENDAR = "\uea53";
    public static final String FILTER = "\ueaa5";
    public static final String CHEVRON_RIGHT = "\uea61";
    public static final String CHEVRON_LEFT = "\uea60";
    public static final String CHEVRON_DOWN = "\uea5f";
    public static final String CHEVRON_UP = "\uea62";
    public static final String ARROW_UP = "\uea25";
    public static final String ARROW_DOWN = "\uea16";
    public static final String LOGOUT = "\ueba8";
    public static final String LOCK = "\ueae2";
    public static final String CAMERA = "\uea54";
    public static final String PHONE = "\ueb09";
    public static final String MAIL = "\ueae5";
    public static final String BRAND_WHATSAPP = "\uec74";
    public static final String FILE_TEXT = "\ueaa2";
    public static final String PRINTER = "\ueb0e";
    public static final String REFRESH = "\ueb13";
    public static final String BUILDING_BANK = "\uebe2";
    public static final String WALLET = "\ueb75";
    public static final String LIST = "\ueb6b";
    /**
     * Numbered names keep the digit after a hyphen in their key, 'menu-2', matching how the CSS
     * class is written.
     */
    public static final String MENU_2 = "\uec42";
    public static final String DOTS_VERTICAL = "\uea94";
    public static final String ALERT_TRIANGLE = "\uea06";
    public static final String CLOCK = "\uea70";
    public static final String RECEIPT = "\uedfd";
    public static final String FILE_UPLOAD = "\uec91";
    public static final String DOWNLOAD = "\uea96";
    public static final String UPLOAD = "\ueb47";
    public static final String HISTORY = "\uebea";
    public static final String CATEGORY = "\uf1f6";
    public static final String USERS = "\uebf2";
    public static final String LICENSE = "\uebc0";
    public static final String DISCOUNT_2 = "\uee7c";
    public static final String CREDIT_CARD = "\uea84";
    public static final String USER = "\ueb4d";
    public static final String TAGS = "\uef86";
    public static final String ARROWS_EXCHANGE = "\uf1f4";
    public static final String CIRCLE_CHECK = "\uea67";
    public static final String EYE = "\uea9a";
    public static final String EYE_OFF = "\uecf0";
    public static final String WORLD = "\ueb54";
    public static final String MAP_PIN = "\ueae8";
    public static final String ID = "\ueac3";
    public static final String BRIEFCASE = "\uea46";
    public static final String HOME = "\ueac1";
    public static final String CHART_BAR = "\uea59";
    public static final String BOX = "\uea45";
    public static final String ALERT_CIRCLE = "\uea05";
    public static final String INFO_CIRCLE = "\ueac5";
    public static final String CLOUD_UPLOAD = "\uea75";
    public static final String BARCODE = "\uebc6";
    public static final String CURRENCY_DOLLAR = "\ueb84";
    public static final String COIN = "\ueb82";
    public static final String REPORT_MONEY = "\ueecd";
    public static final String FILE_INVOICE = "\ueb67";
    public static final String ADJUSTMENTS = "\uea03";
    public static final String GRIP_VERTICAL = "\uec01";
    public static final String SQUARE_CHECK = "\ueb28";
    public static final String SQUARE = "\ueb2c";
    public static final String KEY = "\ueac7";
    public static final String BUILDING = "\uea4f";
    public static final String ID_BADGE = "\ueff7";
    public static final String CLIPBOARD_LIST = "\uea6d";
    public static final String PHOTO = "\ueb0a";
    public static final String STAR = "\ueb2e";
    public static final String CROWN = "\ued12";
    public static final String MEDAL = "\uec78";
    public static final String MEDAL_2 = "\uefcd";
    public static final String DIAMOND = "\ueb65";
    public static final String SHARE = "\ueb21";
    public static final String EXTERNAL_LINK = "\uea99";
    public static final String FILE_SPREADSHEET = "\uf03e";
    public static final String FOLDER = "\ueaad";
    public static final String CASH_BANKNOTE = "\uee25";
    public static final String ARROW_RIGHT = "\uea1f";
    public static final String CIRCLE_X = "\uea6a";
    public static final String HOURGLASS = "\uef93";
    public static final String TRENDING_UP = "\ueb43";
    public static final String TRENDING_DOWN = "\ueb42";
    public static final String ARROW_UP_RIGHT = "\uea24";
    public static final String ARROW_DOWN_LEFT = "\uea13";
    public static final String DOTS = "\uea95";
    public static final String PACKAGES = "\uf2c9";
    public static final String TRUCK_DELIVERY = "\uec4b";
    public static final String RECEIPT_2 = "\uedfa";
    public static final String PERCENTAGE = "\uecf4";
    public static final String SETTINGS_2 = "\uf5ac";
    public static final String ROCKET = "\uec45";
    public static final String TROPHY = "\ueb45";
    public static final String AWARD = "\uea2c";
    public static final String SERVER = "\ueb1f";
    public static final String CLOUD_OFF = "\ued3e";
    public static final String WIFI_OFF = "\uecfa";
    public static final String CHECKS = "\uebaa";
    public static final String CIRCLE_PLUS = "\uea69";
    public static final String CIRCLE_MINUS = "\uea68";
    public static final String FILE_CERTIFICATE = "\ued4d";
    public static final String BRAND_INSTAGRAM = "\uec20";
    public static final String CALENDAR_EVENT = "\uea52";
    public static final String USER_PLUS = "\ueb4b";
    public static final String USER_OFF = "\uecf9";
    public static final String USER_CHECK = "\ueb49";
    public static final String ARROW_BACK_UP = "\ueb77";
    public static final String SHOPPING_CART = "\ueb25";
    public static final String REPORT = "\ueece";
    public static final String SCALE = "\uebc2";
    public static final String ARROW_NARROW_RIGHT = "\uea1c";
    public static final String PLAYER_PLAY = "\ued46";
    public static final String PLAYER_STOP = "\ued4a";
    public static final String TOGGLE_RIGHT = "\ueb3f";
    public static final String SORT_ASCENDING = "\ueb26";
    public static final String POINT = "\ueb0c";

    /**
     * Lookup table from the CSS name without its 'ti-' prefix to the glyph, e.g. 'chevron-right'
     * to CHEVRON_RIGHT. Keys are exact and case-sensitive, so 'Chevron-Right' misses and yields
     * the fallback. It is filled only in the static block below and never changed afterwards in
     * this class, so after class initialization it is only read.
     */
    private static final Map<String, String> BY_NAME = new HashMap<>();

    static {
        // Each key is the constant's name lowercased with underscores turned into hyphens; keeping
        // that pattern lets a maintainer find the entry for any CSS class. Putting the same key
        // twice would silently keep only the later glyph, so each name should appear once.
        BY_NAME.put("layout-dashboard", LAYOUT_DASHBOARD);
        BY_NAME.put("cash", CASH);
        BY_NAME.put("package", PACKAGE);
        BY_NAME.put("address-book", ADDRESS_BOOK);
        BY_NAME.put("building-store", BUILDING_STORE);
        BY_NAME.put("user-circle", USER_CIRCLE);
        BY_NAME.put("settings", SETTINGS);
        BY_NAME.put("plus", PLUS);
        BY_NAME.put("search", SEARCH);
        BY_NAME.put("trash", TRASH);
        BY_NAME.put("pencil", PENCIL);
        BY_NAME.put("check", CHECK);
        BY_NAME.put("x", X);
        BY_NAME.put("calendar", CALENDAR);
        BY_NAME.put("filter", FILTER);
        BY_NAME.put("chevron-right", CHEVRON_RIGHT);
        BY_NAME.put("chevron-left", CHEVRON_LEFT);
        BY_NAME.put("chevron-down", CHEVRON_DOWN);
        BY_NAME.put("chevron-up", CHEVRON_UP);
        BY_NAME.put("arrow-up", ARROW_UP);
        BY_NAME.put("arrow-down", ARROW_DOWN);
        BY_NAME.put("logout", LOGOUT);
        BY_NAME.put("lock", LOCK);
        BY_NAME.put("camera", CAMERA);
        BY_NAME.put("phone", PHONE);
        BY_NAME.put("mail", MAIL);
        BY_NAME.put("brand-whatsapp", BRAND_WHATSAPP);
        BY_NAME.put("file-text", FILE_TEXT);
        BY_NAME.put("printer", PRINTER);
        BY_NAME.put("refresh", REFRESH);
        BY_NAME.put("building-bank", BUILDING_BANK);
        BY_NAME.put("wallet", WALLET);
        BY_NAME.put("list", LIST);
        BY_NAME.put("menu-2", MENU_2);
        BY_NAME.put("dots-vertical", DOTS_VERTICAL);
        BY_NAME.put("alert-triangle", ALERT_TRIANGLE);
        BY_NAME.put("clock", CLOCK);
        BY_NAME.put("receipt", RECEIPT);
        BY_NAME.put("file-upload", FILE_UPLOAD);
        BY_NAME.put("download", DOWNLOAD);
        BY_NAME.put("upload", UPLOAD);
        BY_NAME.put("history", HISTORY);
        BY_NAME.put("category", CATEGORY);
        BY_NAME.put("users", USERS);
        BY_NAME.put("license", LICENSE);
        BY_NAME.put("discount-2", DISCOUNT_2);
        BY_NAME.put("credit-card", CREDIT_CARD);
        BY_NAME.put("user", USER);
        BY_NAME.put("tags", TAGS);
        BY_NAME.put("arrows-exchange", ARROWS_EXCHANGE);
        BY_NAME.put("circle-check", CIRCLE_CHECK);
        BY_NAME.put("eye", EYE);
        BY_NAME.put("eye-off", EYE_OFF);
        BY_NAME.put("world", WORLD);
        BY_NAME.put("map-pin", MAP_PIN);
        BY_NAME.put("id", ID);
        BY_NAME.put("briefcase", BRIEFCASE);
        BY_NAME.put("home", HOME);
        BY_NAME.put("chart-bar", CHART_BAR);
        BY_NAME.put("box", BOX);
        BY_NAME.put("alert-circle", ALERT_CIRCLE);
        BY_NAME.put("info-circle", INFO_CIRCLE);
        BY_NAME.put("cloud-upload", CLOUD_UPLOAD);
        BY_NAME.put("barcode", BARCODE);
        BY_NAME.put("currency-dollar", CURRENCY_DOLLAR);
        BY_NAME.put("coin", COIN);
        BY_NAME.put("report-money", REPORT_MONEY);
        BY_NAME.put("file-invoice", FILE_INVOICE);
        BY_NAME.put("adjustments", ADJUSTMENTS);
        BY_NAME.put("grip-vertical", GRIP_VERTICAL);
        BY_NAME.put("square-check", SQUARE_CHECK);
        BY_NAME.put("square", SQUARE);
        BY_NAME.put("key", KEY);
        BY_NAME.put("building", BUILDING);
        BY_NAME.put("id-badge", ID_BADGE);
        BY_NAME.put("clipboard-list", CLIPBOARD_LIST);
        BY_NAME.put("photo", PHOTO);
        BY_NAME.put("star", STAR);
        BY_NAME.put("crown", CROWN);
        BY_NAME.put("medal", MEDAL);
        BY_NAME.put("medal-2", MEDAL_2);
        BY_NAME.put("diamond", DIAMOND);
        BY_NAME.put("share", SHARE);
        BY_NAME.put("external-link", EXTERNAL_LINK);
        BY_NAME.put("file-spreadsheet", FILE_SPREADSHEET);
        BY_NAME.put("folder", FOLDER);
        BY_NAME.put("cash-banknote", CASH_BANKNOTE);
        BY_NAME.put("arrow-right", ARROW_RIGHT);
        BY_NAME.put("circle-x", CIRCLE_X);
        BY_NAME.put("hourglass", HOURGLASS);
        BY_NAME.put("trending-up", TRENDING_UP);
        BY_NAME.put("trending-down", TRENDING_DOWN);
        BY_NAME.put("arrow-up-right", ARROW_UP_RIGHT);
        BY_NAME.put("arrow-down-left", ARROW_DOWN_LEFT);
        BY_NAME.put("dots", DOTS);
        BY_NAME.put("packages", PACKAGES);
        BY_NAME.put("truck-delivery", TRUCK_DELIVERY);
        BY_NAME.put("receipt-2", RECEIPT_2);
        BY_NAME.put("percentage", PERCENTAGE);
        BY_NAME.put("settings-2", SETTINGS_2);
        BY_NAME.put("rocket", ROCKET);
        BY_NAME.put("trophy", TROPHY);
        BY_NAME.put("award", AWARD);
        BY_NAME.put("server", SERVER);
        BY_NAME.put("cloud-off", CLOUD_OFF);
        BY_NAME.put("wifi-off", WIFI_OFF);
        BY_NAME.put("checks", CHECKS);
        BY_NAME.put("circle-plus", CIRCLE_PLUS);
        BY_NAME.put("circle-minus", CIRCLE_MINUS);
        BY_NAME.put("file-certificate", FILE_CERTIFICATE);
        BY_NAME.put("brand-instagram", BRAND_INSTAGRAM);
        BY_NAME.put("calendar-event", CALENDAR_EVENT);
        // This entry sits out of the order in which the constants are declared; order does not
        // matter for a HashMap, only that the put exists.
        BY_NAME.put("toggle-right", TOGGLE_RIGHT);
        BY_NAME.put("user-plus", USER_PLUS);
        BY_NAME.put("user-off", USER_OFF);
        BY_NAME.put("user-check", USER_CHECK);
        BY_NAME.put("arrow-back-up", ARROW_BACK_UP);
        BY_NAME.put("shopping-cart", SHOPPING_CART);
        BY_NAME.put("report", REPORT);
        BY_NAME.put("scale", SCALE);
        BY_NAME.put("arrow-narrow-right", ARROW_NARROW_RIGHT);
        BY_NAME.put("player-play", PLAYER_PLAY);
        BY_NAME.put("player-stop", PLAYER_STOP);
        BY_NAME.put("sort-ascending", SORT_ASCENDING);
        BY_NAME.put("point", POINT);
    }

    /**
     * The class offers only static constants and a lookup, so a private constructor keeps any
     * instance from being created.
     */
    private Icons() {}

    /** Converte a classe CSS {@code ti-nome} no glifo da fonte; sem mapeamento devolve o fallback. */
    public static String byCss(String css, String fallback) {
        // A null class string goes straight to the fallback instead of throwing on trim.
        if (css == null) {
            return fallback;
        }
        String nome = css.trim();
        // lastIndexOf takes the final 'ti-' occurrence, so the usual two-class form 'ti
        // ti-chevron-right' reduces to 'chevron-right': once trimmed, the marker sits at index 3
        // and substring(6) keeps the rest. With no 'ti-' at all the whole trimmed text is used as
        // the name, so a bare 'plus' also resolves.
        int i = nome.lastIndexOf("ti-");
        if (i >= 0) {
            nome = nome.substring(i + 3);
        }
        // The second trim removes spaces between the prefix and the name, as in 'ti- plus'. Any
        // text after the icon name stays part of the key, so 'ti-plus text-lg' misses and the icon
        // class has to come last; an empty string also misses.
        String glyph = BY_NAME.get(nome.trim());
        // A miss returns the fallback as given, which is null if the caller passed null.
        return glyph != null ? glyph : fallback;
    }
}
