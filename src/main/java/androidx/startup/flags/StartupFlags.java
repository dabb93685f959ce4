/*
 * Holds four integer constants in a final class; it has no methods or other behavior.
 */
package androidx.startup.flags;

public final class StartupFlags {
  public static final int FLAG_MODE_ONE = -2076793165;

  public static final int FLAG_MODE_TWO = 1108817851;

  public static final int FLAG_MODE_THREE = -1417635336;

  public static final int FLAG_MODE_FOUR = -1851321711;
}
