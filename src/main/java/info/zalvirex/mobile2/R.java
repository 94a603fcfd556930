package info.zalvirex.mobile2;

public final class R {
  private R() {}

  public static final class color {
    public static int background_orange=0x7f060021;
    public static int ic_launcher_background=0x7f060075;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_background=0x7f0800db;
    public static int ic_notification=0x7f0800e1;
    public static int launcher_background=0x7f0800e9;
    public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f08014b;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f08014c;
    public static int promo_background=0x7f080164;
    public static int promo_logo=0x7f080165;
    public static int promo_splashscreen=0x7f080166;
    public static int promo_title=0x7f080167;
    public static int rn_edit_text_material=0x7f080169;
    public static int source_native_assets_cryemoji=0x7f08016d;
    public static int source_native_assets_fakeactivationbackgroundimage=0x7f08016e;
    public static int source_native_assets_false=0x7f08016f;
    public static int source_native_assets_icon=0x7f080170;
    public static int source_native_assets_lenaavatar=0x7f080171;
    public static int source_native_assets_loveemoji=0x7f080172;
    public static int source_native_assets_parentcontrolfirstslide=0x7f080173;
    public static int source_native_assets_parentcontrolsecondslide=0x7f080174;
    public static int source_native_assets_parentcontrolthirdslide=0x7f080175;
    public static int source_native_assets_sadnessemoji=0x7f080176;
    public static int source_native_assets_surveybackgroundratepage=0x7f080177;
    public static int source_native_assets_surveygratitudeimage=0x7f080178;
    public static int source_native_assets_true=0x7f080179;
    public static int source_native_assets_tv_btv=0x7f08017a;
    public static int source_native_components_icons_contesttiket=0x7f08017b;
    public static int source_native_components_icons_contesttiketmini=0x7f08017c;
    public static int source_native_components_icons_fireicon=0x7f08017d;
    public static int source_native_components_icons_kakulki=0x7f08017e;
    public static int source_native_components_icons_nocontestticket=0x7f08017f;
    public static int source_native_components_icons_nocontestticketmini=0x7f080180;
    public static int source_native_components_icons_presenticon=0x7f080181;
    public static int source_native_components_icons_spb=0x7f080182;
    public static int source_native_components_icons_thxicon=0x7f080183;
    public static int source_native_components_newyear_newyearbalance=0x7f080184;
    public static int source_native_components_newyear_snow=0x7f080185;
    private drawable() {}
  }
  public static final class id {
    public static int frameLayout=0x7f0a012d;
    public static int imageView3=0x7f0a014d;
    public static int imageView4=0x7f0a014e;
    private id() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port=0x7f0b001d;
    public static int react_native_inspector_proxy_port=0x7f0b001e;
    private integer() {}
  }
  public static final class layout {
    public static int launch_screen=0x7f0d0041;
    public static int launch_screen_old=0x7f0d0042;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_foreground=0x7f0f0001;
    public static int ic_launcher_round=0x7f0f0002;
    public static int icon=0x7f0f0003;
    public static int launch_screen_image=0x7f0f0004;
    private mipmap() {}
  }
  public static final class raw {
    public static int root=0x7f110002;
    public static int sub=0x7f110003;
    private raw() {}
  }
  public static final class string {
    public static int app_name=0x7f120020;
    public static int default_web_client_id=0x7f12007d;
    public static int firebase_database_url=0x7f1200d3;
    public static int gcm_defaultSenderId=0x7f1200d4;
    public static int google_api_key=0x7f1200d5;
    public static int google_app_id=0x7f1200d6;
    public static int google_crash_reporting_api_key=0x7f1200d7;
    public static int google_storage_bucket=0x7f1200d8;
    public static int project_id=0x7f12012e;
    private string() {}
  }
  public static final class style {
    public static int AlertDialogTheme=0x7f130002;
    public static int AppTheme=0x7f13000b;
    public static int DatePickerTheme=0x7f1300ee;
    public static int NegativeButtonStyle=0x7f13011e;
    public static int PositiveButtonStyle=0x7f13012f;
    private style() {}
  }
  public static final class xml {
    public static int network_security_config=0x7f150004;
    private xml() {}
  }
}
