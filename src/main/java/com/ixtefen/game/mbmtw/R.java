package com.ixtefen.game.mbmtw;

/** Wrapper class for Unity to include R.drawable.app_icon and other resources.
 */
public final class R {
  private R() { }

  public static final class drawable {
    private drawable() { }
    public static int app_icon = 2131230800;
    public static int unity_static_splash = 2131230953;
  }
  
  public static final class style {
    private style() { }
    public static int UnityThemeSelector = 2131689780;
  }
  
  public static final class string {
    private string() { }
    public static int app_name = 2131623965;
  }
  
}
