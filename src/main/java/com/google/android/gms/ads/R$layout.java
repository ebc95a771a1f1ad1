/*
 * Exposes one fixed int identifier named for a layout; the constructor is private.
 */
package com.google.android.gms.ads;

public final class R$layout {
  public static final int admob_empty_layout = 2131427358;

  private R$layout() {}
}
