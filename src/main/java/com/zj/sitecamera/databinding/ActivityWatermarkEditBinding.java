/*
 * Binds the watermark editing layout under a LinearLayout root, exposing delete, done and preview
 * buttons as TextViews plus a content container. Callers create it through inflate or bind. The
 * result holds final references, so it keeps the views captured at bind time even if the tree is
 * later changed.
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

public final class ActivityWatermarkEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnPreview;

  @NonNull
  public final LinearLayout content;

  private ActivityWatermarkEditBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull TextView btnDone, @NonNull TextView btnPreview, @NonNull LinearLayout content) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnDone = btnDone;
    this.btnPreview = btnPreview;
    this.content = content;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWatermarkEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWatermarkEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the root afterwards keeps attachment under this method's
    // control. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_watermark_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWatermarkEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order btnDelete, btnDone, btnPreview, content. If both btnDone and
    // content are missing, only btnDone is reported, because the first break ends the search.
    missingId: {
      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnPreview;
      TextView btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      return new ActivityWatermarkEditBinding((LinearLayout) rootView, btnDelete, btnDone,
          btnPreview, content);
    }
    // Resolves the stored id to its resource name and throws NullPointerException with it, so the
    // failure names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
