package android.support.c;

public final class R
{
  public static final class color
  {
    public static final int notification_action_color_filter = 2131492864;
    public static final int notification_icon_bg_color = 2131492951;
    public static final int notification_material_background_media_default_color = 2131492952;
    public static final int primary_text_default_material_dark = 2131492957;
    public static final int ripple_material_light = 2131492962;
    public static final int secondary_text_default_material_dark = 2131492964;
    public static final int secondary_text_default_material_light = 2131492965;
  }

  public static final class id
  {
    public static final int action0 = 2131624166;
    public static final int action_container = 2131624163;
    public static final int action_divider = 2131624170;
    public static final int action_image = 2131624164;
    public static final int action_text = 2131624165;
    public static final int actions = 2131624179;
    public static final int async = 2131623969;
    public static final int blocking = 2131623970;
    public static final int cancel_action = 2131624167;
    public static final int chronometer = 2131624175;
    public static final int end_padder = 2131624181;
    public static final int forever = 2131623971;
    public static final int icon = 2131624042;
    public static final int icon_group = 2131624180;
    public static final int info = 2131624176;
    public static final int italic = 2131623972;
    public static final int line1 = 2131623942;
    public static final int line3 = 2131623943;
    public static final int media_actions = 2131624169;
    public static final int normal = 2131623952;
    public static final int notification_background = 2131624178;
    public static final int notification_main_column = 2131624172;
    public static final int notification_main_column_container = 2131624171;
    public static final int right_icon = 2131624177;
    public static final int right_side = 2131624173;
    public static final int status_bar_latest_event_content = 2131624168;
    public static final int text = 2131623947;
    public static final int text2 = 2131623948;
    public static final int time = 2131624174;
    public static final int title = 2131623949;
  }

  public static final class integer
  {
    public static final int cancel_button_image_alpha = 2131361795;
    public static final int status_bar_notification_info_maxnum = 2131361800;
  }

  public static final class layout
  {
    public static final int notification_action = 2130968630;
    public static final int notification_action_tombstone = 2130968631;
    public static final int notification_media_action = 2130968632;
    public static final int notification_media_cancel_action = 2130968633;
    public static final int notification_template_big_media = 2130968634;
    public static final int notification_template_big_media_custom = 2130968635;
    public static final int notification_template_big_media_narrow = 2130968636;
    public static final int notification_template_big_media_narrow_custom = 2130968637;
    public static final int notification_template_custom_big = 2130968638;
    public static final int notification_template_icon_group = 2130968639;
    public static final int notification_template_lines_media = 2130968640;
    public static final int notification_template_media = 2130968641;
    public static final int notification_template_media_custom = 2130968642;
    public static final int notification_template_part_chronometer = 2130968643;
    public static final int notification_template_part_time = 2130968644;
  }
}
