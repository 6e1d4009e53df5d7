package eu.belletro.companion;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_shield = 0x7f040006;
  }

  public static final class id {
    private id() {}

    public static int autofill_dataset_text = 0x7f05002e;
  }

  public static final class layout {
    private layout() {}

    public static int autofill_dataset = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;
  }

  public static final class style {
    private style() {}

    public static int Theme_BelleTro = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int autofill_service = 0x7f0c0000;
  }
}
