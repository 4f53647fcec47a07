package com.albedex.kvttracker;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int clBlack=0x7f060003;
        public static final int clGreen=0x7f060000;
        public static final int clRed=0x7f060001;
        public static final int clYellow=0x7f060002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int delete=0x7f020001;
        public static final int delete2=0x7f020002;
        public static final int disk_blue=0x7f020003;
        public static final int err=0x7f020004;
        public static final int exit=0x7f020005;
        public static final int exit2=0x7f020006;
        public static final int exit_sm=0x7f020007;
        public static final int finish=0x7f020008;
        public static final int help=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int ok=0x7f02000b;
        public static final int pause=0x7f02000c;
        public static final int run=0x7f02000d;
        public static final int sound_off=0x7f02000e;
        public static final int sound_onn=0x7f02000f;
        public static final int start=0x7f020010;
        public static final int sync=0x7f020011;
        public static final int tracker=0x7f020012;
        public static final int tracker1=0x7f020013;
        public static final int tracker2=0x7f020014;
        public static final int tracker3=0x7f020015;
        public static final int tracker4=0x7f020016;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0026;
        public static final int btnExit=0x7f0a0007;
        public static final int btnPause=0x7f0a0003;
        public static final int btnSave=0x7f0a0009;
        public static final int btnSend=0x7f0a0006;
        public static final int btnSnd=0x7f0a0002;
        public static final int btnStart=0x7f0a0001;
        public static final int btnStop=0x7f0a0004;
        public static final int button2=0x7f0a0024;
        public static final int button3=0x7f0a0025;
        public static final int edAdm=0x7f0a0021;
        public static final int edDB=0x7f0a0011;
        public static final int edID=0x7f0a001c;
        public static final int edPasw=0x7f0a0017;
        public static final int edSrv=0x7f0a000e;
        public static final int edUser=0x7f0a0014;
        public static final int fZak1=0x7f0a0010;
        public static final int imageView1=0x7f0a0023;
        public static final int lZDOpl=0x7f0a0013;
        public static final int lbSetGr1=0x7f0a000b;
        public static final int lbSetGr3=0x7f0a001e;
        public static final int lbSetGr4=0x7f0a0019;
        public static final int lbSetSrv=0x7f0a000d;
        public static final int tableRow0=0x7f0a000a;
        public static final int tableRow1=0x7f0a000c;
        public static final int tableRow2=0x7f0a000f;
        public static final int tableRow3=0x7f0a0012;
        public static final int tableRow4=0x7f0a0015;
        public static final int tableRow6=0x7f0a001a;
        public static final int tableRow7=0x7f0a0018;
        public static final int tableRow8=0x7f0a001d;
        public static final int tableRow9=0x7f0a001f;
        public static final int tableRow91=0x7f0a0022;
        public static final int textAbout=0x7f0a0008;
        public static final int textView4=0x7f0a0016;
        public static final int textView5=0x7f0a001b;
        public static final int textView9=0x7f0a0020;
        public static final int tvInfo=0x7f0a0005;
        public static final int tvVer=0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_set=0x7f030001;
        public static final int notif=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
        public static final int set=0x7f090001;
    }
    public static final class raw {
        public static final int vip=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int title_activity_set=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
