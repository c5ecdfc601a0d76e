package io.milalia.usuarios;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mando = 2131230846;

        private drawable() {}
    }

    public static final class id {
        public static int bucket_stick = 2131296325;
        public static int bucket_stick_order = 2131296326;
        public static int login_email = 2131296376;
        public static int login_form = 2131296377;
        public static int login_password = 2131296378;
        public static int login_remember = 2131296379;
        public static int login_saved_password = 2131296380;
        public static int vehicle_stick = 2131296456;
        public static int vehicle_stick_order = 2131296457;

        private id() {}
    }

    public static final class layout {
        public static int login_fields = 2131492896;

        private layout() {}
    }

    public static final class string {
        public static int asset_statements = 2131558430;
        public static int login_email_hint = 2131558468;
        public static int login_password_hint = 2131558469;
        public static int login_remember = 2131558470;

        private string() {}
    }
}
