/*
 * Binds the profile layout to final typed fields: a LinearLayout root holding a content container
 * and name and role labels. The one-argument inflate passes no parent to the three-argument one,
 * which inflates and then calls bind. bind checks all three children in a fixed order and throws
 * on the first one missing.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout profileContent;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvProfileRole;

  private ActivityProfileBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout profileContent, @NonNull TextView tvProfileName,
      @NonNull TextView tvProfileRole) {
    this.rootView = rootView;
    this.profileContent = profileContent;
    this.tvProfileName = tvProfileName;
    this.tvProfileRole = tvProfileRole;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // Parent is touched only when attachToParent is true, so passing null is valid only with
    // false, as the one-argument overload does.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Reaching the end of this block means all three lookups succeeded. Any break skips the
    // constructor and falls through to the error path with id set to the missing view.
    missingId: {
      id = R.id.profileContent;
      LinearLayout profileContent = ViewBindings.findChildViewById(rootView, id);
      if (profileContent == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvProfileRole;
      TextView tvProfileRole = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileRole == null) {
        break missingId;
      }

      return new ActivityProfileBinding((LinearLayout) rootView, profileContent, tvProfileName,
          tvProfileRole);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
