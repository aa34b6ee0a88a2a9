package com.pellelin.app100001104;

public final class R {
    public static final class anim {
        public static final int appear=0x7f040000;
        public static final int dialog_enter=0x7f040001;
        public static final int dialog_exit=0x7f040002;
        public static final int mydisappear=0x7f040003;
        public static final int push_left_in=0x7f040004;
        public static final int push_left_out=0x7f040005;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int actionbar_search_seleced=0x7f020000;
        public static final int arrow_white=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int progress_medium_holo=0x7f020004;
        public static final int quxiao=0x7f020005;
        public static final int spinner_48_inner_holo=0x7f020006;
        public static final int spinner_48_outer_holo=0x7f020007;
        public static final int toast_bg=0x7f020008;
        public static final int xiangce=0x7f020009;
        public static final int xiangji=0x7f02000a;
        public static final int selected=0x7f02000b;
        public static final int transparent=0x7f02000c;

    }
    public static final class id {
        public static final int nav=0x7f090000;
        public static final int title=0x7f090001;
        public static final int top_backs=0x7f090002;
        public static final int webview=0x7f090003;
        public static final int progress_dialog_msg=0x7f090004;
        public static final int paizhao=0x7f090005;
        public static final int quxiao=0x7f090007;
        public static final int xiangce=0x7f090006;



    }
    public static final class layout {
        public static final int activity_launcher=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int progress_dialog=0x7f030002;
        public static final int selectimg=0x7f030003;

    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;

    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070005;
        public static final int AppTheme=0x7f070000;
        public static final int DialogAnimation=0x7f070002;
        public static final int custom_dialog=0x7f070001;
        public static final int mediumCustomProgressBar=0x7f070003;
        public static final int mystyle=0x7f070004;

    }

}
