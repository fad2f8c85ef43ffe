package game.bitartist.bubbles;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bblue=0x7f020000;
        public static final int bgreen=0x7f020001;
        public static final int bred=0x7f020002;
        public static final int brush=0x7f020003;
        public static final int bubble=0x7f020004;
        public static final int bwhite=0x7f020005;
        public static final int flower=0x7f020006;
        public static final int flower2=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int result=0x7f020009;
        public static final int title=0x7f02000a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
    public static final class id {
        public static final int gview=0x7f050000;
    }
}
