package com.quavonor.launchertvboxsafe;

public final class R {
    private R() {
        // Prevent instantiation.
    }

    public static final class layout {
        private layout() {
            // Prevent instantiation.
        }

        public static final int activity_main = 0x7f030000;
    }

    public static final class id {
        private id() {
            // Prevent instantiation.
        }

        public static final int root = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
            // Prevent instantiation.
        }

        public static final int ic_settings = 0x7f010000;
        public static final int ic_wifi = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {
            // Prevent instantiation.
        }

        public static final int ic_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {
            // Prevent instantiation.
        }

        public static final int AppTheme = 0x7f050000;
    }
}
