package soft.eac.fastpay;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_sbp=0x7f0800e7;
    public static int ic_search=0x7f0800e8;
    public static int shape_main_bg=0x7f08016a;
    public static int shape_sbp_item_bg=0x7f08016b;
    public static int shape_search=0x7f08016c;
    private drawable() {}
  }
  public static final class id {
    public static int etSearch=0x7f0a00dc;
    public static int flDivider=0x7f0a0125;
    public static int flSearch=0x7f0a0126;
    public static int ivIcon=0x7f0a015c;
    public static int rvList=0x7f0a01ed;
    public static int tvEmpty=0x7f0a0271;
    public static int tvTitle=0x7f0a0273;
    private id() {}
  }
  public static final class layout {
    public static int fragment_fast_pay_dialog=0x7f0d003e;
    public static int view_divider_item=0x7f0d00aa;
    public static int view_spb_bank_item=0x7f0d00ab;
    private layout() {}
  }
  public static final class raw {
    public static int c2bmembers=0x7f110000;
    private raw() {}
  }
  public static final class style {
    public static int MyTransparentBottomSheetDialogTheme=0x7f13011d;
    public static int Theme_Transparent=0x7f13021c;
    private style() {}
  }
}
