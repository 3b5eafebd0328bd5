/*
 * Binds the activity_manage layout: a FrameLayout root holding btnFab, a TextView, and content, a
 * LinearLayout. Inflation goes through bind, which requires both IDs in turn and throws instead of
 * returning a binding when either is absent.
 */
package com.zj.sitecamera.databinding;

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

import com.zj.sitecamera.R;

public final class ActivityManageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnFab;

  @NonNull
  public final LinearLayout content;

  private ActivityManageBinding(@NonNull FrameLayout rootView, @NonNull TextView btnFab,
      @NonNull LinearLayout content) {
    this.rootView = rootView;
    this.btnFab = btnFab;
    this.content = content;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_manage, parent, false);
    // With attachToParent true the parent must be non-null, because the root is added manually
    // after inflating unattached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageBinding bind(@NonNull View rootView) {
    int id;
    // Because id is updated before each lookup, a break carries the ID of the absent view out of
    // the block. btnFab is checked first, so it is the one reported if both are missing.
    missingId: {
      id = R.id.btnFab;
      TextView btnFab = ViewBindings.findChildViewById(rootView, id);
      if (btnFab == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityManageBinding((FrameLayout) rootView, btnFab, content);
    }
    // The name is resolved from the ID, such as package:id/content, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
