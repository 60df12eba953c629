package com.privonex.ucturbo;

public final class R {

  public static final class bool {
    public static final int pmon_workmanager_test_configuration = 0x7f020000;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f060000;
    public static final int vd_share_icon = 0x7f060001;
  }

  public static final class raw {
    public static final int adhosts = 0x7f070000;
    public static final int cosmetic = 0x7f070001;
    public static final int desktop_viewport = 0x7f070002;
    public static final int reader = 0x7f070003;
  }

  public static final class string {
    public static final int app_name = 0x7f080000;
    public static final int pmon_androidx_startup = 0x7f080001;
    public static final int vd_share_shortcut_label = 0x7f080002;
  }

  public static final class style {
    public static final int DlgAnim = 0x7f090000;
    public static final int PageAnim = 0x7f090001;
    public static final int RabexPlayerDialog = 0x7f090002;
    public static final int SheetAnim = 0x7f090003;
    public static final int SheetOpaqueAnim = 0x7f090004;
    public static final int UcDlgD = 0x7f090005;
    public static final int UcDlgL = 0x7f090006;
    public static final int UcTint0 = 0x7f090007;
    public static final int UcTint1 = 0x7f090008;
    public static final int UcTint2 = 0x7f090009;
    public static final int UcTint3 = 0x7f09000a;
    public static final int UcTint4 = 0x7f09000b;
    public static final int UcTint5 = 0x7f09000c;
    public static final int UcTint6 = 0x7f09000d;
    public static final int UcTint7 = 0x7f09000e;
  }

  public static final class xml {
    public static final int shortcuts = 0x7f0a0000;
  }

  public static final class anim {
    public static final int dlg_in = 0x7f010000;
    public static final int dlg_out = 0x7f010001;
    public static final int pg_in = 0x7f010002;
    public static final int pg_out = 0x7f010003;
    public static final int sh_in = 0x7f010004;
    public static final int sh_opaque_in = 0x7f010005;
    public static final int sh_opaque_out = 0x7f010006;
    public static final int sh_out = 0x7f010007;
  }

  public static final class drawable {
    public static final int dlg_bg_d = 0x7f040000;
    public static final int dlg_bg_l = 0x7f040001;
    public static final int logo_squirrel = 0x7f040002;
    public static final int rabex_adaptive_foreground = 0x7f040003;
    public static final int rabex_clean_mark = 0x7f040004;
    public static final int rabex_full_lockup = 0x7f040005;
    public static final int rabex_glass_mark = 0x7f040006;
    public static final int rabex_launcher_background = 0x7f040007;
    public static final int rabex_launcher_foreground = 0x7f040008;
    public static final int rabex_launcher_monochrome = 0x7f040009;
    public static final int rabex_launcher_original = 0x7f04000a;
    public static final int rabex_wordmark = 0x7f04000b;
    public static final int rabex_wordmark_light = 0x7f04000c;
    public static final int vd_instagram = 0x7f04000d;
    public static final int vd_share_foreground = 0x7f04000e;
    public static final int vd_video_hero = 0x7f04000f;
    public static final int vd_web = 0x7f040010;
    public static final int vd_youtube = 0x7f040011;
  }

  public static final class color {
    public static final int rabex_icon_background = 0x7f030000;
  }

  public static final class id {
    public static final int pmon_view_tree_lifecycle_owner = 0x7f050000;
  }
}
