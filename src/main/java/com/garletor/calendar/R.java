package com.garletor.calendar;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int widget = 0x7f070009;
    }

    public static final class id {
        private id() {}
        public static int wRoot  = 0x7f05004c;
        public static int wDate  = 0x7f05004b;
        public static int wShift = 0x7f05004d;
        public static int wSub   = 0x7f05004e;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg = 0x7f040014;
        public static int ic_launcher = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int widget_info = 0x7f0c0000;
    }
}
