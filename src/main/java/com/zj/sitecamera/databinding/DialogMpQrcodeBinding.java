/*
 * Binds the dialog layout under a LinearLayout root: cancel and save TextViews and an ImageView
 * named mpQr. bind resolves the three children in declaration order and either returns an instance
 * with every child field set or throws.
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

public final class DialogMpQrcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mpCancelBtn;

  @NonNull
  public final ImageView mpQr;

  @NonNull
  public final TextView mpSaveBtn;

  private DialogMpQrcodeBinding(@NonNull LinearLayout rootView, @NonNull TextView mpCancelBtn,
      @NonNull ImageView mpQr, @NonNull TextView mpSaveBtn) {
    this.rootView = rootView;
    this.mpCancelBtn = mpCancelBtn;
    this.mpQr = mpQr;
    this.mpSaveBtn = mpSaveBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMpQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMpQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach here. Attachment, if requested, is a separate addView on parent,
    // which must then be non-null.
    View root = inflater.inflate(R.layout.dialog_mp_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMpQrcodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every missing-view case share one error path instead of repeating the
    // throw after each lookup.
    missingId: {
      id = R.id.mpCancelBtn;
      TextView mpCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (mpCancelBtn == null) {
        break missingId;
      }

      id = R.id.mpQr;
      // The found view is assigned to an ImageView variable, so a view of another type under this
      // id fails with ClassCastException.
      ImageView mpQr = ViewBindings.findChildViewById(rootView, id);
      if (mpQr == null) {
        break missingId;
      }

      id = R.id.mpSaveBtn;
      TextView mpSaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (mpSaveBtn == null) {
        break missingId;
      }

      return new DialogMpQrcodeBinding((LinearLayout) rootView, mpCancelBtn, mpQr, mpSaveBtn);
    }
    // id still holds the last id tried, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
