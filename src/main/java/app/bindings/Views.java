package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Lookups shared by the hand-written view bindings of the store screens. */
public final class Views {
  private Views() {
  }

  /** The view with this id below root; a layout that lacks it is not the one the binding reads. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T req(View root, int id) {
    View view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return (T) view;
  }

  public static View inflate(LayoutInflater inflater, int layout, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return root;
  }
}
