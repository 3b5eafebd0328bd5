/*
 * Binds the stats tip dialog: a LinearLayout root holding copy and OK TextViews, an ImageView
 * named stTipShot and a URL label. inflate creates the view tree and bind captures the four
 * children into final fields. One bind call per inflated tree is enough, since the fields never
 * change.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class DialogStatsTipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stTipCopy;

  @NonNull
  public final TextView stTipOk;

  @NonNull
  public final ImageView stTipShot;

  @NonNull
  public final TextView stTipUrl;

  private DialogStatsTipBinding(@NonNull LinearLayout rootView, @NonNull TextView stTipCopy,
      @NonNull TextView stTipOk, @NonNull ImageView stTipShot, @NonNull TextView stTipUrl) {
    this.rootView = rootView;
    this.stTipCopy = stTipCopy;
    this.stTipOk = stTipOk;
    this.stTipShot = stTipShot;
    this.stTipUrl = stTipUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatsTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatsTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false whatever the argument, so the root is added at most once, by
    // the addView below.
    View root = inflater.inflate(R.layout.dialog_stats_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatsTipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup records its id first. The first null result breaks out, skipping the remaining
    // lookups and the constructor.
    missingId: {
      id = R.id.stTipCopy;
      TextView stTipCopy = ViewBindings.findChildViewById(rootView, id);
      if (stTipCopy == null) {
        break missingId;
      }

      id = R.id.stTipOk;
      TextView stTipOk = ViewBindings.findChildViewById(rootView, id);
      if (stTipOk == null) {
        break missingId;
      }

      id = R.id.stTipShot;
      // The result is taken as an ImageView, so the layout must use an ImageView or a subclass
      // under this id.
      ImageView stTipShot = ViewBindings.findChildViewById(rootView, id);
      if (stTipShot == null) {
        break missingId;
      }

      id = R.id.stTipUrl;
      TextView stTipUrl = ViewBindings.findChildViewById(rootView, id);
      if (stTipUrl == null) {
        break missingId;
      }

      return new DialogStatsTipBinding((LinearLayout) rootView, stTipCopy, stTipOk, stTipShot,
          stTipUrl);
    }
    // Builds the error from the resource name of the missing id, so the message identifies the
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
