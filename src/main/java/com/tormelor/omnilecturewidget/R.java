package com.tormelor.omnilecturewidget;

public final class R {
	public static final class drawable {
		public static final int board_icon_back = 0x7f020000;
		public static final int board_icon_back_sel = 0x7f020001;
		public static final int board_icon_checked = 0x7f020002;
		public static final int board_icon_checked_sel = 0x7f020003;
		public static final int board_icon_delete = 0x7f020004;
		public static final int board_icon_delete_sel = 0x7f020005;
		public static final int board_icon_edit = 0x7f020006;
		public static final int board_icon_edit_sel = 0x7f020007;
		public static final int board_icon_grid = 0x7f020008;
		public static final int board_icon_list = 0x7f020009;
		public static final int board_icon_rename = 0x7f02000a;
		public static final int board_icon_rename_sel = 0x7f02000b;
		public static final int board_icon_unchecked = 0x7f02000c;
		public static final int board_icon_unchecked_sel = 0x7f02000d;
		public static final int boardlist_icon_checked = 0x7f02000e;
		public static final int boardlist_icon_folder_empty = 0x7f02000f;
		public static final int boardlist_icon_folder_full = 0x7f020010;
		public static final int boardlist_icon_note_book = 0x7f020011;
		public static final int boardlist_icon_note_rec = 0x7f020012;
		public static final int boardlist_icon_unchecked = 0x7f020013;
		public static final int btn_filterswitch_files = 0x7f020015;
		public static final int btn_filterswitch_lec = 0x7f020016;
		public static final int btn_popup = 0x7f020017;
		public static final int btn_popup_cancel = 0x7f020018;
		public static final int btn_popup_cancel_select = 0x7f020019;
		public static final int btn_popup_ok = 0x7f02001a;
		public static final int btn_popup_ok_select = 0x7f02001b;
		public static final int btn_popup_select = 0x7f02001c;
		public static final int checked = 0x7f02001d;
		public static final int delete = 0x7f02001e;
		public static final int edit_box = 0x7f02001f;
		public static final int edit_name = 0x7f020020;
		public static final int folder = 0x7f020021;
		public static final int folder_full = 0x7f020022;
		public static final int grid_popup_bottom = 0x7f020023;
		public static final int grid_popup_center = 0x7f020024;
		public static final int grid_popup_top = 0x7f020025;
		public static final int ic_launcher = 0x7f020028;
		public static final int list_icon_file = 0x7f020029;
		public static final int list_icon_file_lec = 0x7f02002a;
		public static final int list_icon_file_ntb = 0x7f02002b;
		public static final int list_icon_file_pdf = 0x7f02002c;
		public static final int list_icon_folder = 0x7f02002d;
		public static final int list_midium_bg = 0x7f02002e;
		public static final int move = 0x7f020031;
		public static final int not_checked = 0x7f020036;
		public static final int page_notebook = 0x7f02003b;
		public static final int page_rec = 0x7f02003c;
		public static final int paste_infobox_bg = 0x7f02003d;
		public static final int paste_infobox_icon_scroll = 0x7f02003e;
		public static final int paste_infobox_icon_scroll_dis = 0x7f02003f;
		public static final int paste_infobox_icon_scroll_sel = 0x7f020040;
		public static final int pl_popup_rename = 0x7f020041;
		public static final int popup = 0x7f02004c;
		public static final int radio_button = 0x7f02004d;
		public static final int radio_button_sel = 0x7f02004e;
		public static final int style_01 = 0x7f02004f;
		public static final int style_02 = 0x7f020050;
		public static final int style_03 = 0x7f020051;
		public static final int style_04 = 0x7f020052;
		public static final int style_05 = 0x7f020053;
		public static final int style_06 = 0x7f020054;
		public static final int style_07 = 0x7f020055;
		public static final int style_08 = 0x7f020056;
		public static final int style_09 = 0x7f020057;
		public static final int style_10 = 0x7f020058;
		public static final int style_11 = 0x7f020059;
		public static final int style_12 = 0x7f02005a;
		public static final int style_13 = 0x7f02005b;
		public static final int to_ntb = 0x7f02005c;
		public static final int to_rec = 0x7f02005d;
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
		public static final int str_convert_done_msg = 0x7f06002f;
		public static final int str_convert_msg = 0x7f06002c;
		public static final int str_convert_sound_setting_btn_text = 0x7f06002e;
		public static final int str_convert_title = 0x7f06002b;
		public static final int str_converting_msg = 0x7f06002d;
		public static final int str_delete_note_msg = 0x7f060023;
		public static final int str_delete_note_title = 0x7f060022;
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
		public static final int str_input_filename_hint = 0x7f060025;
		public static final int str_insert_img_title = 0x7f060004;
		public static final int str_no_image = 0x7f060003;
		public static final int str_no_item_to_edit_msg = 0x7f06002a;
		public static final int str_note_for_note_taking = 0x7f060031;
		public static final int str_note_for_recording = 0x7f060030;
		public static final int str_note_name_hint = 0x7f060026;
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
		public static final int str_rename_hint = 0x7f060021;
		public static final int str_select_item_to_delete_msg = 0x7f060027;
		public static final int str_select_item_to_rename_msg = 0x7f060028;
		public static final int str_select_only_one_item_to_rename_msg = 0x7f060029;
		public static final int str_warning = 0x7f060024;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}

	public static final class xml {
		public static final int device_filter = 0x7f040000;
	}

}
