package com.Vallenex.AltenAR;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int iconpatternearth=0x7f020001;
        public static final int iconpatternvaisseau=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int spaceship_orange=0x7f020004;
        public static final int sphere=0x7f020005;
        public static final int sphere2=0x7f020006;
        public static final int ut_orange=0x7f020007;
    }
    public static final class id {
        public static final int item01=0x7f060000;
        public static final int item02=0x7f060001;
        public static final int item03=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int earth=0x7f040001;
        public static final int spaceship=0x7f040002;
        public static final int pressmenu=0x7f040003;
    }
}
