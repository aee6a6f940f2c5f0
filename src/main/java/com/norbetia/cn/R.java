package com.norbetia.cn;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int black = 0x7f090000;
		public static final int colors = 0x7f090002;
		public static final int whitegrey = 0x7f090001;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f070000;
		public static final int activity_vertical_margin = 0x7f070001;
	}

	public static final class drawable {
		public static final int btn_blank = 0x7f020000;
		public static final int btn_blue = 0x7f020001;
		public static final int ic_launcher = 0x7f020002;
		public static final int ic_menu = 0x7f020003;
		public static final int status_bar_icon = 0x7f020004;
	}

	public static final class id {
		public static final int action_about = 0x7f0b0011;
		public static final int action_help = 0x7f0b000f;
		public static final int action_settings = 0x7f0b000e;
		public static final int action_terms = 0x7f0b0010;
		public static final int btn_call = 0x7f0b0007;
		public static final int btn_end = 0x7f0b0009;
		public static final int btn_offhook = 0x7f0b0008;
		public static final int chkEnabled = 0x7f0b000c;
		public static final int img_acc = 0x7f0b0001;
		public static final int img_guid = 0x7f0b0002;
		public static final int ivIcon = 0x7f0b000b;
		public static final int listPackages = 0x7f0b000a;
		public static final int tvPackage = 0x7f0b000d;
		public static final int txt_packages = 0x7f0b0006;
		public static final int txt_pebble_status = 0x7f0b0003;
		public static final int txt_service_status = 0x7f0b0005;
		public static final int txt_watchapp_version = 0x7f0b0004;
		public static final int webview = 0x7f0b0000;
	}

	public static final class layout {
		public static final int activity_about = 0x7f030000;
		public static final int activity_acc = 0x7f030001;
		public static final int activity_guid = 0x7f030002;
		public static final int activity_help = 0x7f030003;
		public static final int activity_main = 0x7f030004;
		public static final int activity_packages = 0x7f030005;
		public static final int list_application_item = 0x7f030006;
		public static final int main = 0x7f030007;
	}

	public static final class menu {
		public static final int about = 0x7f0a0000;
		public static final int acc = 0x7f0a0001;
		public static final int guid = 0x7f0a0002;
		public static final int help = 0x7f0a0003;
		public static final int main = 0x7f0a0004;
		public static final int packages = 0x7f0a0005;
	}

	public static final class raw {
		public static final int acc = 0x7f050000;
		public static final int guid = 0x7f050001;
	}

	public static final class string {
		public static final int action_settings = 0x7f060002;
		public static final int app_name = 0x7f060000;
		public static final int app_short_name = 0x7f060001;
		public static final int hello_world = 0x7f060003;
		public static final int service_desc = 0x7f060005;
		public static final int title_activity_about = 0x7f060009;
		public static final int title_activity_acc = 0x7f060008;
		public static final int title_activity_guid = 0x7f060006;
		public static final int title_activity_help = 0x7f060007;
		public static final int title_activity_packages = 0x7f060004;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080000;
		public static final int AppTheme = 0x7f080001;
		public static final int NoTitleDialog = 0x7f080003;
		public static final int TitleDialog = 0x7f080004;
		public static final int btn_blue = 0x7f080002;
	}

	public static final class xml {
		public static final int accessibility_service_config = 0x7f040000;
	}
}
