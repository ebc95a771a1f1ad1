/*
 * Exposes one fixed int identifier named for a string; the constructor is private.
 */
package com.google.android.gms.common;

public final class R$string {
  public static final int common_google_play_services_unknown_issue = 2131755066;

  private R$string() {}
}
