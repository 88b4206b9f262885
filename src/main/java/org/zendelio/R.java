package org.zendelio;

public final class R {
    public static final class color {
        public static final int color0 = 0x7f080011;
        public static final int color1 = 0x7f080012;
        public static final int color2 = 0x7f080013;
        public static final int color3 = 0x7f080014;
        public static final int color4 = 0x7f080015;
        public static final int color5 = 0x7f080016;
        public static final int color6 = 0x7f080017;
        public static final int color7 = 0x7f080018;
        public static final int white = 0x7f080019;
    }
    public static final class drawable {
        public static final int icon = 0x7f020012;
    }
    public static final class layout {
        public static final int main = 0x7f03000e;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
    }
}
