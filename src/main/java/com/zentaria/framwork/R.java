package com.zentaria.framwork;

public final class R {

    public static final class attr {
        public static final int horizontalSpacing = 2130771968;
        public static final int isOpen = 2130771971;
        public static final int rightPadding = 2130771973;
        public static final int shape = 2130771972;
        public static final int themeColor = 2130771970;
        public static final int verticalSpacing = 2130771969;
    }

    public static final class color {
        public static final int com_sina_weibo_sdk_blue = 2131099649;
        public static final int com_sina_weibo_sdk_loginview_text_color = 2131099650;
        public static final int touming = 2131099648;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int com_sina_weibo_sdk_loginview_compound_drawable_padding = 2131165192;
        public static final int com_sina_weibo_sdk_loginview_padding = 2131165187;
        public static final int com_sina_weibo_sdk_loginview_padding_bottom = 2131165191;
        public static final int com_sina_weibo_sdk_loginview_padding_left = 2131165188;
        public static final int com_sina_weibo_sdk_loginview_padding_right = 2131165189;
        public static final int com_sina_weibo_sdk_loginview_padding_top = 2131165190;
        public static final int com_sina_weibo_sdk_loginview_text_size = 2131165186;
    }

    public static final class drawable {
        public static final int anim_dialog_loading = 2130837525;
        public static final int com_sina_weibo_sdk_button_blue = 2130837586;
        public static final int com_sina_weibo_sdk_button_grey = 2130837587;
        public static final int com_sina_weibo_sdk_login_button_with_account_text = 2130837588;
        public static final int com_sina_weibo_sdk_login_button_with_frame_logo = 2130837589;
        public static final int com_sina_weibo_sdk_login_button_with_original_logo = 2130837590;
        public static final int dialog_loading = 2130837603;
        public static final int ic_com_sina_weibo_sdk_button_blue_focused = 2130837667;
        public static final int ic_com_sina_weibo_sdk_button_blue_normal = 2130837668;
        public static final int ic_com_sina_weibo_sdk_button_blue_pressed = 2130837669;
        public static final int ic_com_sina_weibo_sdk_button_grey_focused = 2130837670;
        public static final int ic_com_sina_weibo_sdk_button_grey_normal = 2130837671;
        public static final int ic_com_sina_weibo_sdk_button_grey_pressed = 2130837672;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_focused = 2130837673;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_normal = 2130837674;
        public static final int ic_com_sina_weibo_sdk_login_button_with_frame_logo_pressed = 2130837675;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_focused = 2130837676;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_normal = 2130837677;
        public static final int ic_com_sina_weibo_sdk_login_with_account_text_pressed = 2130837678;
        public static final int ic_com_sina_weibo_sdk_login_with_text = 2130837679;
        public static final int ic_com_sina_weibo_sdk_logo = 2130837680;
        public static final int ic_launcher = 2130837681;
        public static final int listview_down_to_refresh = 2130837722;
    }

    public static final class id {
        public static final int circle = 2131427328;
        public static final int download_content = 2131428216;
        public static final int download_progress = 2131428215;
        public static final int head_arrowImageView = 2131428160;
        public static final int head_contentLayout = 2131428159;
        public static final int head_lastUpdatedTextView = 2131428163;
        public static final int head_progressBar = 2131428161;
        public static final int head_tipsTextView = 2131428162;
        public static final int listview_dropdown_head_arrowImageView = 2131427873;
        public static final int listview_dropdown_head_contentLayout = 2131427872;
        public static final int listview_dropdown_head_lastUpdatedTextView = 2131427876;
        public static final int listview_dropdown_head_progressBar = 2131427874;
        public static final int listview_dropdown_loadmore_tip = 2131427875;
        public static final int rect = 2131427329;
    }

    public static final class layout {
        public static final int listview_dropdown_loadmore = 2130903150;
        public static final int refresh = 2130903210;
        public static final int tmp_download_progress = 2130903234;
        public static final int tmp_love_dialog_loading = 2130903243;
    }

    public static final class menu {
        public static final int main = 2131361792;
    }

    public static final class string {
        public static final int action_settings = 2131230721;
        public static final int app_name = 2131230720;
        public static final int com_sina_weibo_sdk_login = 2131230729;
        public static final int com_sina_weibo_sdk_login_with_weibo_account = 2131230728;
        public static final int com_sina_weibo_sdk_logout = 2131230730;
        public static final int hello_world = 2131230722;
        public static final int imageView_isBind = 2131230727;
        public static final int img_default_decription = 2131230723;
        public static final int listview_dropdown_loadmore_tip = 2131230724;
        public static final int refresh_timeTip = 2131230725;
        public static final int refresh_tip = 2131230726;
        public static final int url_webroot = 2131230731;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int com_sina_weibo_sdk_loginview_default_style = 2131296258;
        public static final int com_sina_weibo_sdk_loginview_silver_style = 2131296259;
    }

    public static final class styleable {
        public static final int[] FlowLayout = {R.attr.horizontalSpacing, R.attr.verticalSpacing};
        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_verticalSpacing = 1;
        public static final int[] SlidingMenu = {R.attr.rightPadding};
        public static final int SlidingMenu_rightPadding = 0;
        public static final int[] slideswitch = {R.attr.themeColor, R.attr.isOpen, R.attr.shape};
        public static final int slideswitch_isOpen = 1;
        public static final int slideswitch_shape = 2;
        public static final int slideswitch_themeColor = 0;
    }
}
