package tormelor.android.omninoteengine;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020028;
        public static final int paste_infobox_bg = 0x7f02003d;
        public static final int paste_infobox_icon_scroll = 0x7f02003e;
        public static final int paste_infobox_icon_scroll_dis = 0x7f02003f;
        public static final int paste_infobox_icon_scroll_sel = 0x7f020040;
    }
    public static final class id {
        public static final int menu_settings = 0x7f090005;
    }
    public static final class layout {
        public static final int activity_omni_note_engine = 0x7f030001;
        public static final int activity_omni_pdfengine = 0x7f030002;
        public static final int activity_omni_util_engine = 0x7f030003;
    }
    public static final class menu {
        public static final int activity_omni_note_engine = 0x7f080001;
        public static final int activity_omni_pdfengine = 0x7f080002;
        public static final int activity_omni_util_engine = 0x7f080003;
    }
    public static final class raw {
        public static final int arimo = 0x7f050000;
        public static final int arimob = 0x7f050001;
        public static final int arimobi = 0x7f050002;
        public static final int arimoi = 0x7f050003;
        public static final int cmaps = 0x7f050004;
        public static final int cmyk_rgb = 0x7f050005;
        public static final int cousine = 0x7f050006;
        public static final int cousineb = 0x7f050007;
        public static final int cousinebi = 0x7f050008;
        public static final int cousinei = 0x7f050009;
        public static final int rdf008 = 0x7f05000a;
        public static final int rdf013 = 0x7f05000b;
        public static final int tinos = 0x7f05000c;
        public static final int tinosb = 0x7f05000d;
        public static final int tinosbi = 0x7f05000e;
        public static final int tinosi = 0x7f05000f;
        public static final int umaps = 0x7f050010;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int hello_world = 0x7f060001;
        public static final int menu_settings = 0x7f060002;
        public static final int str_btn_camera = 0x7f060005;
        public static final int str_btn_cancel = 0x7f060007;
        public static final int str_btn_no = 0x7f060009;
        public static final int str_btn_ok = 0x7f060008;
        public static final int str_btn_photo = 0x7f060006;
        public static final int str_error_msg_creating_new_note = 0x7f060018;
        public static final int str_error_msg_general = 0x7f060016;
        public static final int str_error_msg_no_space_adding_page = 0x7f06001b;
        public static final int str_error_msg_no_space_deleting_page = 0x7f06001a;
        public static final int str_error_msg_no_space_downloading_file = 0x7f060020;
        public static final int str_error_msg_no_space_exporting_page_lec_ntb = 0x7f06001d;
        public static final int str_error_msg_no_space_general = 0x7f060017;
        public static final int str_error_msg_no_space_page_data_reseted = 0x7f06001c;
        public static final int str_error_msg_no_space_recording_page = 0x7f06001e;
        public static final int str_error_msg_no_space_saving_page = 0x7f060015;
        public static final int str_error_msg_no_space_secure_free_space = 0x7f06001f;
        public static final int str_error_msg_opening_pdf = 0x7f060019;
        public static final int str_error_msg_title = 0x7f060014;
        public static final int str_insert_img_title = 0x7f060004;
        public static final int str_no_image = 0x7f060003;
        public static final int str_origin_guide_msg1_equil = 0x7f06000d;
        public static final int str_origin_guide_msg1_dravevel = 0x7f06000f;
        public static final int str_origin_guide_msg1_sydalin = 0x7f060011;
        public static final int str_origin_guide_msg2_equil = 0x7f06000e;
        public static final int str_origin_guide_msg2_dravevel = 0x7f060010;
        public static final int str_origin_guide_msg2_sydalin = 0x7f060012;
        public static final int str_origin_point_set_msg1 = 0x7f06000b;
        public static final int str_origin_point_set_msg2 = 0x7f06000c;
        public static final int str_paste_title = 0x7f06000a;
        public static final int str_please_wait_for_paste = 0x7f060013;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }
    public static final class xml {
        public static final int device_filter = 0x7f040000;
    }
}
