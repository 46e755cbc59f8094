package com.lanberio.joysticklibrary;

public final class R {
    private R() {}

    public static final class attr {
        public static final int backgroundDrawable = 0x7f030034;
        public static final int buttonColor = 0x7f030040;
        public static final int buttonDrawable = 0x7f030042;
        public static final int padColor = 0x7f0300c4;
        public static final int percentage = 0x7f0300cc;
        public static final int stayPut = 0x7f0300f0;

        private attr() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class styleable {
        public static final int[] JoyStick =
                {0x7f030034, 0x7f030040, 0x7f030042, 0x7f0300c4, 0x7f0300cc, 0x7f0300f0};
        public static final int JoyStick_backgroundDrawable = 0;
        public static final int JoyStick_buttonColor = 1;
        public static final int JoyStick_buttonDrawable = 2;
        public static final int JoyStick_padColor = 3;
        public static final int JoyStick_percentage = 4;
        public static final int JoyStick_stayPut = 5;

        private styleable() {}
    }
}
