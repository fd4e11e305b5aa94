package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for bottomsheet_player_options (PlayerOptionsDialog): its three rows. */
public final class PlayerOptionsBinding implements ViewBinding {
  private final View root;
  public final View firstOption;
  public final View secondOption;
  public final View thirdOption;

  private PlayerOptionsBinding(View root) {
    this.root = root;
    firstOption = Views.req(root, R.id.first_option);
    secondOption = Views.req(root, R.id.second_option);
    thirdOption = Views.req(root, R.id.third_option);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static PlayerOptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return new PlayerOptionsBinding(Views.inflate(inflater, R.layout.bottomsheet_player_options, parent, attachToParent));
  }
}
