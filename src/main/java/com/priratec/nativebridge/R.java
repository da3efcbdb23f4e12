package com.priratec.nativebridge;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_raptor = 0x7f070077;
    }

    public static final class raw {
        private raw() {}

        public static int raptor_eagle_cry = 0x7f0d0001;
        public static int raptor_eagle_whoosh = 0x7f0d0002;
    }
}
