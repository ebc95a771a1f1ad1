/*
 * Groups fixed int identifiers named for view tags into a holder class.
 */
package androidx.fragment;

public final class R$id {
  public static final int fragment_container_view_tag = 2131230910;
  
  public static final int special_effects_controller_view_tag = 2131231115;
  
  public static final int visible_removing_fragment_view_tag = 2131231196;

  /**
   * The private constructor stops other classes from instantiating this holder.
   */
  private R$id() {}
}
