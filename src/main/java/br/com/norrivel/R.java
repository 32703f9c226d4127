package br.com.norrivel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int accent_light = 2131034138;
        public static int background = 2131034143;
        public static int border = 2131034148;
        public static int brand_blue = 2131034149;
        public static int brand_green = 2131034150;
        public static int danger = 2131034165;
        public static int danger_dark = 2131034166;
        public static int danger_light = 2131034167;
        public static int ic_launcher_background = 2131034216;
        public static int info = 2131034217;
        public static int info_light = 2131034218;
        public static int primary = 2131035046;
        public static int primary_dark = 2131035047;
        public static int primary_light = 2131035050;
        public static int secondary = 2131035059;
        public static int secondary_light = 2131035060;
        public static int success = 2131035065;
        public static int success_dark = 2131035066;
        public static int success_light = 2131035067;
        public static int surface = 2131035068;
        public static int text_body = 2131035075;
        public static int text_dark = 2131035076;
        public static int text_muted = 2131035077;
        public static int warning = 2131035080;
        public static int warning_dark = 2131035081;
        public static int warning_light = 2131035082;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165330;
        public static int ic_notificacao = 2131165339;
        public static int logo_nova_erp = 2131165340;
        public static int logo_nova_icon = 2131165341;
        public static int splash = 2131165415;
    }

    public static final class font {
        private font() {}

        public static int plus_jakarta_sans = 2131230720;
        public static int plus_jakarta_sans_bold = 2131230721;
        public static int plus_jakarta_sans_medium = 2131230722;
        public static int plus_jakarta_sans_regular = 2131230723;
        public static int plus_jakarta_sans_semibold = 2131230724;
        public static int tabler_icons = 2131230725;
    }

    public static final class id {
        private id() {}

        public static int fragment_container = 2131296456;
        public static int snack_anchor = 2131296669;
        public static int tag_item = 2131296704;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int abrir_menu = 2131755035;
        public static int app_name = 2131755037;
        public static int fechar_menu = 2131755060;
    }

    public static final class style {
        private style() {}

        public static int Shape_NorriVel_Medium = 2131820894;
        public static int Shape_NorriVel_Small = 2131820895;
        public static int TextAppearance_NorriVel_Tab = 2131821134;
        public static int ThemeOverlay_NorriVel_Dialog = 2131821365;
        public static int Theme_NorriVel = 2131821243;
        public static int Theme_NorriVel_Splash = 2131821244;
        public static int Widget_NorriVel_Button = 2131821778;
        public static int Widget_NorriVel_DialogButton = 2131821779;
        public static int Widget_NorriVel_ExtendedFab = 2131821780;
        public static int Widget_NorriVel_Tab = 2131821781;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951621;
    }
}
