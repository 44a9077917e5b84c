package com.garrevan.scanlib;

public final class R {
    public static final class color {
        public static final int possible_result_points=0x7f070016;
        public static final int result_image_border=0x7f070010;
        public static final int result_minor_text=0x7f070011;
        public static final int result_points=0x7f070012;
        public static final int result_text=0x7f070013;
        public static final int result_view=0x7f070015;
        public static final int scan_text=0x7f070014;
        public static final int viewfinder_frame=0x7f07000d;
        public static final int viewfinder_laser=0x7f07000e;
        public static final int viewfinder_mask=0x7f07000f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090003;
        public static final int activity_vertical_margin=0x7f090004;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02006d;
    }
    public static final class id {
        public static final int about_version_code=0x7f0a000e;
        public static final int action_settings=0x7f0a020c;
        public static final int auto_focus=0x7f0a0000;
        public static final int decode=0x7f0a0001;
        public static final int decode_failed=0x7f0a0002;
        public static final int decode_succeeded=0x7f0a0003;
        public static final int encode_failed=0x7f0a0004;
        public static final int encode_succeeded=0x7f0a0005;
        public static final int gridview=0x7f0a000c;
        public static final int jump_button=0x7f0a003b;
        public static final int launch_product_query=0x7f0a0006;
        public static final int preview_view=0x7f0a0039;
        public static final int quit=0x7f0a0007;
        public static final int restart_preview=0x7f0a0008;
        public static final int return_scan_result=0x7f0a0009;
        public static final int search_book_contents_failed=0x7f0a000a;
        public static final int search_book_contents_succeeded=0x7f0a000b;
        public static final int split=0x7f0a000f;
        public static final int viewfinder_view=0x7f0a003a;
        public static final int webview=0x7f0a000d;
    }
    public static final class integer {
        public static final int max_len_device_name=0x7f0b0000;
        public static final int max_len_password=0x7f0b0002;
        public static final int max_len_validation_code=0x7f0b0003;
        public static final int min_len_password=0x7f0b0001;
        public static final int zxing_camera_bottom=0x7f0b0007;
        public static final int zxing_camera_left=0x7f0b0004;
        public static final int zxing_camera_right=0x7f0b0006;
        public static final int zxing_camera_top=0x7f0b0005;
    }
    public static final class layout {
        public static final int activity_capture=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f0d0001;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int action_settings=0x7f080076;
        public static final int app_name=0x7f080075;
        public static final int error_field_required=0x7f08007a;
        public static final int hello_world=0x7f080077;
        public static final int no_need_scan=0x7f08007b;
        public static final int scan_text=0x7f080078;
        public static final int scan_title=0x7f080079;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060013;
        /**  Application theme.
    */
        public static final int AppTheme=0x7f060014;
    }
}
