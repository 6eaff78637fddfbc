package com.ixsanex.lipostat;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int greenbar=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int orangebar=0x7f020002;
        public static final int qr=0x7f020003;
        public static final int redbar=0x7f020004;
    }
    public static final class id {
        public static final int accu=0x7f05000d;
        public static final int acculist=0x7f050016;
        public static final int cap=0x7f050000;
        public static final int capentry=0x7f050001;
        public static final int cell=0x7f050002;
        public static final int cellentry=0x7f050003;
        public static final int cyc=0x7f050008;
        public static final int cycentry=0x7f050009;
        public static final int date=0x7f050010;
        public static final int dateLabel=0x7f05000f;
        public static final int empty=0x7f05000e;
        public static final int id=0x7f05000a;
        public static final int identry=0x7f05000b;
        public static final int label=0x7f050015;
        public static final int layout_root=0x7f050018;
        public static final int load=0x7f050004;
        public static final int loadentry=0x7f050005;
        public static final int manu=0x7f050006;
        public static final int manuentry=0x7f050007;
        public static final int ok=0x7f05000c;
        public static final int pickDate=0x7f050011;
        public static final int pickTime=0x7f050014;
        public static final int radio_0=0x7f05001a;
        public static final int radio_1=0x7f05001b;
        public static final int radio_2=0x7f05001c;
        public static final int radio_3=0x7f05001d;
        public static final int radio_4=0x7f05001e;
        public static final int radio_group=0x7f050019;
        public static final int scviewid=0x7f050017;
        public static final int sortdir=0x7f05001f;
        public static final int time=0x7f050013;
        public static final int timeLabel=0x7f050012;
    }
    public static final class layout {
        public static final int akkudef=0x7f030000;
        public static final int akkuload=0x7f030001;
        public static final int listitem=0x7f030002;
        public static final int main=0x7f030003;
        public static final int showcharges=0x7f030004;
        public static final int sort_dialog=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
