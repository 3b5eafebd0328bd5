/*
 * Binds the five views of the activity_lock layout: two LinearLayouts (root and dotRow), a
 * GridLayout and three TextViews. The inflate overloads create the tree and delegate to bind. bind
 * looks up each ID in order and builds the immutable holder only when all five exist, so any
 * missing view stops construction with an exception.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class ActivityLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dotRow;

  @NonNull
  public final GridLayout keypad;

  @NonNull
  public final TextView tvLockErr;

  @NonNull
  public final TextView tvLockSub;

  @NonNull
  public final TextView tvLockTitle;

  private ActivityLockBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout dotRow,
      @NonNull GridLayout keypad, @NonNull TextView tvLockErr, @NonNull TextView tvLockSub,
      @NonNull TextView tvLockTitle) {
    this.rootView = rootView;
    this.dotRow = dotRow;
    this.keypad = keypad;
    this.tvLockErr = tvLockErr;
    this.tvLockSub = tvLockSub;
    this.tvLockTitle = tvLockTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    // attachToParent true needs a non-null parent, because the root is added by addView after
    // inflating without attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before looking it up, so a break leaves id set to the view that was not
    // found. With dotRow and keypad both absent, dotRow is reported because it is checked first.
    missingId: {
      id = R.id.dotRow;
      LinearLayout dotRow = ViewBindings.findChildViewById(rootView, id);
      if (dotRow == null) {
        break missingId;
      }

      id = R.id.keypad;
      // The declared type drives the generic cast, so a non-GridLayout view carrying this ID
      // throws ClassCastException.
      GridLayout keypad = ViewBindings.findChildViewById(rootView, id);
      if (keypad == null) {
        break missingId;
      }

      id = R.id.tvLockErr;
      TextView tvLockErr = ViewBindings.findChildViewById(rootView, id);
      if (tvLockErr == null) {
        break missingId;
      }

      id = R.id.tvLockSub;
      TextView tvLockSub = ViewBindings.findChildViewById(rootView, id);
      if (tvLockSub == null) {
        break missingId;
      }

      id = R.id.tvLockTitle;
      TextView tvLockTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLockTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityLockBinding((LinearLayout) rootView, dotRow, keypad, tvLockErr, tvLockSub,
          tvLockTitle);
    }
    // The ID is turned into a name such as package:id/tvLockTitle for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
