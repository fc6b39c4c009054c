package jp.fenteza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int selecte_option=0x7f050001;
        public static final int selecte_photo=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int mask=0x7f020001;
        public static final int select_bg=0x7f020002;
        public static final int select_bgimageview=0x7f020003;
        public static final int select_selectimage_1=0x7f020004;
        public static final int select_selectimage_2=0x7f020005;
        public static final int start=0x7f020006;
    }
    public static final class id {
        public static final int imageViewA=0x7f070003;
        public static final int imageViewAbg=0x7f070002;
        public static final int imageViewB=0x7f070005;
        public static final int imageViewBbg=0x7f070004;
        public static final int resultView=0x7f070001;
        public static final int startImage=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int result=0x7f030001;
        public static final int select=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int option=0x7f060002;
        public static final int selected=0x7f060001;
    }
}
