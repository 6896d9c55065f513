package galtafen.android.scanner;

public final class R {
	
    public static final class attr {
    }
	
	public static final class color {
		public static final int contents_text=0x7f050000;
		public static final int encode_view=0x7f050001;
		public static final int possible_result_points=0x7f050002;
		public static final int result_minor_text=0x7f050003;
		public static final int result_points=0x7f050004;
		public static final int result_text=0x7f050005;
		public static final int result_view=0x7f050006;
		public static final int status_text=0x7f050007;
		public static final int transparent=0x7f050008;
		public static final int viewfinder_laser=0x7f050009;
		public static final int viewfinder_mask=0x7f05000a;
		public static final int capture_text_cover_bg = 0x7f05000b;
		public static final int seek_bar_text = 0x7f05000c;
	}
	
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f060000;
		public static final int activity_vertical_margin=0x7f060001;
	}

	public static final class drawable {
		public static final int dialog_loading=0x7f020000;
		public static final int dialog_loading_bg=0x7f020001;
		public static final int dialog_loading_img=0x7f020002;
		public static final int ic_launcher=0x7f020003;
		public static final int loading_start=0x7f020004;
		public static final int new_point = 0x7f020005;
		public static final int point = 0x7f020006;
		public static final int scan_corner_bottom_left = 0x7f020007;
		public static final int scan_corner_bottom_right = 0x7f020008;
		public static final int scan_corner_top_left = 0x7f020009;
		public static final int scan_corner_top_right = 0x7f02000a;
		public static final int scan_fail = 0x7f02000b;
		public static final int scan_flashlight = 0x7f02000c;
		public static final int scan_flashlight_normal = 0x7f02000d;
		public static final int scan_flashlight_pressed = 0x7f02000e;
		public static final int scan_history = 0x7f02000f;
		public static final int scan_history_normal = 0x7f020010;
		public static final int scan_history_pressed = 0x7f020011;
		public static final int scan_laser = 0x7f020012;
		public static final int scan_photo = 0x7f020013;
		public static final int scan_photo_normal = 0x7f020014;
		public static final int scan_photo_pressed = 0x7f020015;
		public static final int seekbar_bg = 0x7f020016;
		public static final int seekbar_style = 0x7f020017;
		public static final int thumb_unfocus = 0x7f020018;
	}

	public static final class id {
		public static final int auto_focus = 0x7f070000;
		public static final int decode = 0x7f070001;
		public static final int decode_failed = 0x7f070002;
		public static final int decode_succeeded = 0x7f070003;
		public static final int launch_product_query = 0x7f070004;
		public static final int quit = 0x7f070005;
		public static final int restart_preview = 0x7f070006;
		public static final int return_scan_result = 0x7f070007;
		public static final int search_book_contents_failed = 0x7f070008;
		public static final int search_book_contents_succeeded = 0x7f070009;
		public static final int meiShowWebView = 0x7f07000a;
		public static final int capture_frame = 0x7f07000b;
		public static final int capture_preview_view = 0x7f07000c;
		public static final int capture_viewfinder_view = 0x7f07000d;
		public static final int tv_promt = 0x7f07000e;
		public static final int tv_name = 0x7f07000f;
		public static final int progressBar1 = 0x7f070010;
		public static final int tipTextView = 0x7f070011;
	}
	
	public static final class layout {
		public static final int activity_mei_show=0x7f030000;
		public static final int activity_welcome = 0x7f030001;
		public static final int capture_sanncer = 0x7f030002;
		public static final int dialog_loading=0x7f030003;
		public static final int capture_scanner=0x7f030004;
	}
	
	public static final class raw {
		public static final int beep=0x7f040000;
		
	}

	public static final class string {
		public static final int action_settings=0x7f08000d;
		public static final int app_name=0x7f080000;
		public static final int placeHolder=0x7f080001;
		public static final int seekbar_add=0x7f080002;
		public static final int seekbar_minus=0x7f080003;
		public static final int create=0x7f080004;
		public static final int scan_failed=0x7f080005;
		public static final int bottom_hint=0x7f080006;
		public static final int top_hint = 0x7f080007;
		public static final int cancel = 0x7f080008;
		public static final int title_activity_mei_show=0x7f08000b;
		public static final int button_ok=0x7f08000a;
		public static final int msg_camera_framework_bug = 0x7f080009;
		public static final int title_activity_welcome = 0x7f08000f;
		public static final int text_promt = 0x7f08000e;
		public static final int hello_world = 0x7f08000c;
	}

	public static final class style {
		public static final int AppBaseTheme=0x7f090000;

		public static final int AppTheme=0x7f090001;
		public static final int MyDialogStyle=0x7f090002;
	}
}
