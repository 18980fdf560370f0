package com.brivavik.filelocker;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int checkmark=0x7f020000;
        public static final int document=0x7f020001;
        public static final int documents_tab=0x7f020002;
        public static final int files2=0x7f020003;
        public static final int files_tab=0x7f020004;
        public static final int folder=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int key=0x7f020007;
        public static final int key_tab=0x7f020008;
        public static final int key_white=0x7f020009;
        public static final int lock=0x7f02000a;
        public static final int lock_btn=0x7f02000b;
        public static final int lock_tab=0x7f02000c;
        public static final int password_btn=0x7f02000d;
        public static final int preview=0x7f02000e;
        public static final int unlock=0x7f02000f;
        public static final int unlock_btn=0x7f020010;
        public static final int up_btn=0x7f020011;
        public static final int zoom=0x7f020012;
    }
    public static final class id {
        public static final int adsContainer=0x7f070010;
        public static final int confirmPasswordEdit=0x7f070002;
        public static final int exitItem=0x7f070019;
        public static final int fileCheck=0x7f070011;
        public static final int fileUncheck=0x7f070012;
        public static final int forShortTimeCheck=0x7f070001;
        public static final int lockButton=0x7f07000d;
        public static final int lockItem=0x7f07001b;
        public static final int openItem=0x7f07001a;
        public static final int passwordButton=0x7f07000c;
        public static final int passwordEdit=0x7f070000;
        public static final int preferencesItem=0x7f070018;
        public static final int refreshItem=0x7f070016;
        public static final int row_check=0x7f070005;
        public static final int row_icon=0x7f070004;
        public static final int row_icon_container=0x7f070003;
        public static final int row_lock=0x7f070006;
        public static final int row_tv=0x7f070007;
        public static final int scanUnlockedItem=0x7f070017;
        public static final int selectAllCheck=0x7f07000b;
        public static final int tabcontent=0x7f070009;
        public static final int tabhost=0x7f070008;
        public static final int testItem=0x7f070015;
        public static final int toolbars=0x7f07000a;
        public static final int unlockButton=0x7f07000e;
        public static final int unlockItem=0x7f070014;
        public static final int unlockOpenItem=0x7f070013;
        public static final int upFolderButton=0x7f07000f;
    }
    public static final class layout {
        public static final int decode_dialog=0x7f030000;
        public static final int encode_dialog=0x7f030001;
        public static final int file_item=0x7f030002;
        public static final int main=0x7f030003;
        public static final int password_dialog=0x7f030004;
        public static final int pleasewait_item=0x7f030005;
    }
    public static final class menu {
        public static final int locked_menu=0x7f060000;
        public static final int main_menu=0x7f060001;
        public static final int unlocked_menu=0x7f060002;
    }
    public static final class string {
        public static final int app_description=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int filesLocking=0x7f050001;
        public static final int filesUnlocking=0x7f050002;
        public static final int waitingForScanner=0x7f050003;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
    }
}
