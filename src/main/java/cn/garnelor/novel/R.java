package cn.garnelor.novel;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int activity_create = 0x7f0b001c;
        public static int activity_settings = 0x7f0b0020;
        public static int activity_outline = 0x7f0b001e;
        public static int activity_reader = 0x7f0b001f;
        public static int item_book = 0x7f0b0033;
        public static int item_chapter = 0x7f0b0034;
        private layout() {}
    }

    public static final class id {
        public static int tvTitle = 0x7f0801c6;
        public static int tvVersion = 0x7f0801c8;
        public static int tvBuildTime = 0x7f0801bf;
        public static int tvCrashCount = 0x7f0801c2;
        public static int tvStatus = 0x7f0801c5;
        public static int bookList = 0x7f080056;
        public static int bottomBar = 0x7f080058;
        public static int btnSettings = 0x7f080060;
        public static int btnCreate = 0x7f08005c;
        public static int btnBack = 0x7f08005a;
        public static int btnGenerate = 0x7f08005d;
        public static int editPrompt = 0x7f08009e;
        public static int scroll = 0x7f08015d;
        public static int btnCheckUpdate = 0x7f08005b;
        public static int tvUpdateStatus = 0x7f0801c7;
        public static int tvBookTitle = 0x7f0801be;
        public static int tvMeta = 0x7f0801c4;
        public static int chapterList = 0x7f08006a;
        public static int btnPrev = 0x7f08005f;
        public static int btnNext = 0x7f08005e;
        public static int tvChapterTitle = 0x7f0801c0;
        public static int tvContent = 0x7f0801c1;
        public static int tvArrow = 0x7f0801bd;
        public static int tvIndex = 0x7f0801c3;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class color {
        public static int bg = 0x7f050022;
        public static int panel = 0x7f0502f2;
        public static int txt = 0x7f050309;
        public static int dim = 0x7f050058;
        public static int accent = 0x7f050019;
        public static int ok = 0x7f0502f1;
        public static int danger = 0x7f050031;
        public static int hairline = 0x7f050061;
        private color() {}
    }

    public static final class drawable {
        public static int btn_accent_bg = 0x7f070079;
        public static int ic_launcher = 0x7f070091;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_NovelGen = 0x7f0f0271;
        private style() {}
    }
}
