package net.cylabex;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f020012;
    }
    public static final class id {
        public static final int btnChoose;

        static {
            btnChoose = 0x7f0f0034;
        }
    }
    public static final class layout {
        public static final int chooser_list;
        public static final int list_item;

        static {
            chooser_list = 0x7f030009;
            list_item = 0x7f03000d;
        }
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
    }
}
