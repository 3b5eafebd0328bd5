/*
 * Binds the navigation bar layout. inflate builds R.layout.nav_bar and passes the root to bind.
 * bind finds the back button, title and right-side text, all TextViews, beneath a FrameLayout
 * root. A caller can also pass an already inflated bar to bind, since bind takes any root view.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class NavBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnNavBack;

  @NonNull
  public final TextView tvNavRight;

  @NonNull
  public final TextView tvNavTitle;

  private NavBarBinding(@NonNull FrameLayout rootView, @NonNull TextView btnNavBack,
      @NonNull TextView tvNavRight, @NonNull TextView tvNavTitle) {
    this.rootView = rootView;
    this.btnNavBack = btnNavBack;
    this.tvNavRight = tvNavRight;
    this.tvNavTitle = tvNavTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the bar rather than the parent, which only
    // supplies layout params. addView performs the attachment when requested.
    View root = inflater.inflate(R.layout.nav_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With tvNavRight missing, the back button is found and id holds R.id.tvNavRight at the break.
    // tvNavTitle is never searched, and the message names tvNavRight.
    missingId: {
      id = R.id.btnNavBack;
      TextView btnNavBack = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBack == null) {
        break missingId;
      }

      id = R.id.tvNavRight;
      TextView tvNavRight = ViewBindings.findChildViewById(rootView, id);
      if (tvNavRight == null) {
        break missingId;
      }

      id = R.id.tvNavTitle;
      TextView tvNavTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNavTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, even when all three
      // children were found.
      return new NavBarBinding((FrameLayout) rootView, btnNavBack, tvNavRight, tvNavTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
