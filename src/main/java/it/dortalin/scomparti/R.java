package it.dortalin.scomparti;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040006;
        public static int logo_dortalin = 0x7f040007;
    }

    public static final class xml {
        private xml() {}

        public static int percorsifile = 0x7f0b0000;
    }
}
