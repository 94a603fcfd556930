/*
 * Binds the divider row layout to a typed holder with its divider frame and title text, so callers
 * reach both views without repeated id lookups. inflate builds the view from the layout and hands
 * it to bind, which checks that both children exist before the private constructor stores them.
 */
package soft.eac.fastpay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import soft.eac.fastpay.R;

public final class ViewDividerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flDivider;

  @NonNull
  public final TextView tvTitle;

  private ViewDividerItemBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flDivider,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.flDivider = flDivider;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDividerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDividerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent lets the inflater derive the root's layout parameters, while attachment
    // stays under the caller's attachToParent flag in the following step.
    View root = inflater.inflate(R.layout.view_divider_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDividerItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // flDivider is checked before tvTitle, so when both are missing the exception reports
    // flDivider.
    missingId: {
      id = R.id.flDivider;
      FrameLayout flDivider = ViewBindings.findChildViewById(rootView, id);
      if (flDivider == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast fails for a root that is not a LinearLayout.
      return new ViewDividerItemBinding((LinearLayout) rootView, flDivider, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
