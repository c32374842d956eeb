package au.com.welvetro.mccsync

// Labels and theme colours for the settings screen.
public object SettingsWords {
  public const val INSTRUMENT_UNITS: String = "Flight controls"

  public const val MAP_UNITS: String = "Map"

  public const val CLOSE: String = "\u2715"

  // The dark panel background.
  public const val PANEL: Int = 0xF5151515.toInt()

  /**
   * The light panel has the same 0xF5 alpha as the dark one, so both are slightly see-through.
   */
  public fun panel(dark: Boolean): Int = if (dark) PANEL else 0xF5FFFFFF.toInt()

  // A solid panel is opaque black or white.
  public fun panel(dark: Boolean, solid: Boolean): Int = if (!solid) panel(dark) else if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()

  // Dividers: translucent white on dark, translucent black on light.
  public fun divider(dark: Boolean): Int = if (dark) 0x33FFFFFF else 0x26000000

  // The strip under the current page; STRIP is the dark one.
  public const val STRIP: Int = 0xFF141414.toInt()

  /**
   * Both strips are opaque; the light one is a near-white grey.
   */
  public fun strip(dark: Boolean): Int = if (dark) STRIP else 0xFFF2F2F2.toInt()
}
