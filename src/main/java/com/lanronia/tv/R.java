package com.lanronia.tv;

public final class R {
    private R() { }

    public static final class color {
        public static int dialog_btn_text = 0x7f030004;
        public static int ic_launcher_background = 0x7f03000c;
        public static int menu_row_text = 0x7f03000d;

        private color() { }
    }

    public static final class drawable {
        public static int dialog_bg = 0x7f050000;
        public static int dialog_btn_bg = 0x7f050001;
        public static int menu_panel_bg = 0x7f050059;
        public static int menu_row_bg = 0x7f05005a;
        public static int tv_banner = 0x7f050068;

        private drawable() { }
    }

    public static final class id {
        public static int btnInstall = 0x7f07002c;
        public static int btnLater = 0x7f07002d;
        public static int castEpisodeGrid = 0x7f07002f;
        public static int castEpisodeScroll = 0x7f070030;
        public static int castPicker = 0x7f070031;
        public static int castQr = 0x7f070032;
        public static int castSourceRow = 0x7f070033;
        public static int centerMsg = 0x7f070035;
        public static int errorActions = 0x7f07003a;
        public static int infoBar = 0x7f070076;
        public static int level1List = 0x7f07007a;
        public static int level1Scroll = 0x7f07007b;
        public static int level2Col = 0x7f07007c;
        public static int level2List = 0x7f07007d;
        public static int level2Scroll = 0x7f07007e;
        public static int level2Title = 0x7f07007f;
        public static int menuHint = 0x7f070084;
        public static int menuPanel = 0x7f070085;
        public static int overlay = 0x7f07008e;
        public static int overlayHint = 0x7f07008f;
        public static int overlayScroll = 0x7f070090;
        public static int overlayText = 0x7f070091;
        public static int overlayTitle = 0x7f070092;
        public static int recBadge = 0x7f070094;
        public static int stats = 0x7f070098;
        public static int surface = 0x7f07009a;
        public static int updateMsg = 0x7f0700ae;
        public static int updateTitle = 0x7f0700af;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f090000;
        public static int dialog_update = 0x7f090002;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_fg = 0x7f0a0001;

        private mipmap() { }
    }

    public static final class raw {
        public static int cast = 0x7f0c0000;
        public static int lan_config = 0x7f0c0001;
        public static int phoenix_token = 0x7f0c0002;
        public static int server_bind = 0x7f0c0003;

        private raw() { }
    }

    public static final class string {
        public static int app_name = 0x7f0d0001;

        private string() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() { }
    }
}
