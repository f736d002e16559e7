package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha                       = 2130772051;
        public static final int font                        = 2130772061;
        public static final int fontProviderAuthority       = 2130772053;
        public static final int fontProviderCerts           = 2130772056;
        public static final int fontProviderFetchStrategy   = 2130772057;
        public static final int fontProviderFetchTimeout    = 2130772058;
        public static final int fontProviderPackage         = 2130772054;
        public static final int fontProviderQuery           = 2130772055;
        public static final int fontStyle                   = 2130772060;
        public static final int fontVariationSettings       = 2130772063;
        public static final int fontWeight                  = 2130772062;
        public static final int ttcIndex                    = 2130772064;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131165233;
        public static final int notification_icon_bg_color       = 2131165238;
        public static final int ripple_material_light            = 2131165287;
        public static final int secondary_text_default_material_light = 2131165288;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material          = 2131230786;
        public static final int compat_button_inset_vertical_material            = 2131230787;
        public static final int compat_button_padding_horizontal_material        = 2131230788;
        public static final int compat_button_padding_vertical_material          = 2131230789;
        public static final int compat_control_corner_material                   = 2131230790;
        public static final int compat_notification_large_icon_max_height        = 2131230791;
        public static final int compat_notification_large_icon_max_width         = 2131230792;
        public static final int notification_action_icon_size                    = 2131230793;
        public static final int notification_action_text_size                    = 2131230794;
        public static final int notification_big_circle_margin                   = 2131230795;
        public static final int notification_content_margin_start                = 2131230783;
        public static final int notification_large_icon_height                   = 2131230796;
        public static final int notification_large_icon_width                    = 2131230797;
        public static final int notification_main_column_padding_top             = 2131230784;
        public static final int notification_media_narrow_margin                 = 2131230785;
        public static final int notification_right_icon_size                     = 2131230798;
        public static final int notification_right_side_padding_top              = 2131230782;
        public static final int notification_small_icon_background_padding       = 2131230799;
        public static final int notification_small_icon_size_as_large            = 2131230800;
        public static final int notification_subtext_size                        = 2131230801;
        public static final int notification_top_pad                             = 2131230802;
        public static final int notification_top_pad_large_text                  = 2131230803;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background           = 2130837896;
        public static final int notification_bg                          = 2130837897;
        public static final int notification_bg_low                      = 2130837898;
        public static final int notification_bg_low_normal               = 2130837899;
        public static final int notification_bg_low_pressed              = 2130837900;
        public static final int notification_bg_normal                   = 2130837901;
        public static final int notification_bg_normal_pressed           = 2130837902;
        public static final int notification_icon_background             = 2130837903;
        public static final int notification_template_icon_bg           = 2130837949;
        public static final int notification_template_icon_low_bg       = 2130837950;
        public static final int notification_tile_bg                    = 2130837904;
        public static final int notify_panel_notification_icon_bg       = 2130837905;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131296548;
        public static final int action_divider   = 2131296555;
        public static final int action_image     = 2131296549;
        public static final int action_text      = 2131296550;
        public static final int actions          = 2131296564;
        public static final int async            = 2131296341;
        public static final int blocking         = 2131296342;
        public static final int chronometer      = 2131296560;
        public static final int forever          = 2131296343;
        public static final int icon             = 2131296398;
        public static final int icon_group       = 2131296565;
        public static final int info             = 2131296561;
        public static final int italic           = 2131296344;
        public static final int line1            = 2131296305;
        public static final int line3            = 2131296306;
        public static final int normal           = 2131296345;
        public static final int notification_background   = 2131296563;
        public static final int notification_main_column  = 2131296557;
        public static final int notification_main_column_container = 2131296556;
        public static final int right_icon       = 2131296562;
        public static final int right_side       = 2131296558;
        public static final int tag_transition_group          = 2131296316;
        public static final int tag_unhandled_key_event_manager = 2131296317;
        public static final int tag_unhandled_key_listeners     = 2131296318;
        public static final int text             = 2131296320;
        public static final int text2            = 2131296321;
        public static final int time             = 2131296559;
        public static final int title            = 2131296322;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361800;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action                = 2130903090;
        public static final int notification_action_tombstone      = 2130903091;
        public static final int notification_template_custom_big   = 2130903098;
        public static final int notification_template_icon_group   = 2130903099;
        public static final int notification_template_part_chronometer = 2130903103;
        public static final int notification_template_part_time    = 2130903104;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131427438;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification               = 2131492896;
        public static final int TextAppearance_Compat_Notification_Info          = 2131492897;
        public static final int TextAppearance_Compat_Notification_Line2         = 2131492902;
        public static final int TextAppearance_Compat_Notification_Time          = 2131492898;
        public static final int TextAppearance_Compat_Notification_Title         = 2131492899;
        public static final int Widget_Compat_NotificationActionContainer        = 2131492900;
        public static final int Widget_Compat_NotificationActionText             = 2131492901;

        private style() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha          = 0x00000000;
        public static final int ColorStateListItem_android_alpha  = 0x00000001;
        public static final int ColorStateListItem_android_color  = 0x00000002;

        public static final int FontFamilyFont_android_font             = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle        = 0x00000001;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000002;
        public static final int FontFamilyFont_android_fontWeight       = 0x00000003;
        public static final int FontFamilyFont_android_ttcIndex         = 0x00000004;
        public static final int FontFamilyFont_font                     = 0x00000005;
        public static final int FontFamilyFont_fontStyle               = 0x00000006;
        public static final int FontFamilyFont_fontVariationSettings   = 0x00000007;
        public static final int FontFamilyFont_fontWeight              = 0x00000008;
        public static final int FontFamilyFont_ttcIndex                = 0x00000009;

        public static final int FontFamily_fontProviderAuthority      = 0x00000000;
        public static final int FontFamily_fontProviderCerts          = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy  = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout   = 0x00000003;
        public static final int FontFamily_fontProviderPackage        = 0x00000004;
        public static final int FontFamily_fontProviderQuery          = 0x00000005;

        public static final int GradientColorItem_android_color  = 0x00000000;
        public static final int GradientColorItem_android_offset = 0x00000001;

        public static final int GradientColor_android_centerColor  = 0x00000000;
        public static final int GradientColor_android_centerX      = 0x00000001;
        public static final int GradientColor_android_centerY      = 0x00000002;
        public static final int GradientColor_android_endColor     = 0x00000003;
        public static final int GradientColor_android_endX         = 0x00000004;
        public static final int GradientColor_android_endY         = 0x00000005;
        public static final int GradientColor_android_gradientRadius = 0x00000006;
        public static final int GradientColor_android_startColor   = 0x00000007;
        public static final int GradientColor_android_startX       = 0x00000008;
        public static final int GradientColor_android_startY       = 0x00000009;
        public static final int GradientColor_android_tileMode     = 0x0000000a;
        public static final int GradientColor_android_type         = 0x0000000b;

        public static final int[] ColorStateListItem  = { 2130772051, 16843551, 16843173 };
        public static final int[] FontFamily           = { 2130772053, 2130772056, 2130772057, 2130772058, 2130772054, 2130772055 };
        public static final int[] FontFamilyFont       = { 16844082, 16844095, 16844144, 16844083, 16844143, 2130772061, 2130772060, 2130772063, 2130772062, 2130772064 };
        public static final int[] GradientColor        = { 16843275, 16843170, 16843171, 16843166, 16844050, 16844051, 16843172, 16843165, 16844048, 16844049, 16843265, 16843169 };
        public static final int[] GradientColorItem    = { 16843173, 16844052 };

        private styleable() {}
    }
}
