/*
 * A callback that receives a new boolean state.
 */
package app.ui.menu;

public interface BooleanListener {
  void onStateChanged(boolean state);
}
