package com.tencent.tmgp.wuxia.lib;

public final class R {



    private R() { }

    public static final class style {
        public static int QsActivityTheme = 2131689668;

        private style() { }
    }

    public static final class xml {
        public static int replay_file_paths = 2131820554;

        private xml() { }
    }

}
