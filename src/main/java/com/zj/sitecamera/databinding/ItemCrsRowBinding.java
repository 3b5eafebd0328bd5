/*
 * Binds one row layout whose LinearLayout root carries a dot View and coordinate, name, note and
 * tag labels. bind looks up five descendants and reuses the root itself as crsRowRoot, so two
 * fields refer to the same root object. inflate adds inflation and optional attachment in front of
 * bind.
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

public final class ItemCrsRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so any widget under this id binds without a type check.
   */
  @NonNull
  public final View crsDot;

  /**
   * Same object as rootView, so changes made through either reference affect the one row root.
   */
  @NonNull
  public final LinearLayout crsRowRoot;

  @NonNull
  public final TextView tvCrsCoord;

  @NonNull
  public final TextView tvCrsName;

  @NonNull
  public final TextView tvCrsNote;

  @NonNull
  public final TextView tvCrsTag;

  private ItemCrsRowBinding(@NonNull LinearLayout rootView, @NonNull View crsDot,
      @NonNull LinearLayout crsRowRoot, @NonNull TextView tvCrsCoord, @NonNull TextView tvCrsName,
      @NonNull TextView tvCrsNote, @NonNull TextView tvCrsTag) {
    this.rootView = rootView;
    this.crsDot = crsDot;
    this.crsRowRoot = crsRowRoot;
    this.tvCrsCoord = tvCrsCoord;
    this.tvCrsName = tvCrsName;
    this.tvCrsNote = tvCrsNote;
    this.tvCrsTag = tvCrsTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCrsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCrsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the row the parent's layout params.
    // Attachment is left to addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_crs_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCrsRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.crsDot;
      View crsDot = ViewBindings.findChildViewById(rootView, id);
      if (crsDot == null) {
        break missingId;
      }

      // No lookup is done for this field: it is the root cast to LinearLayout. It cannot be
      // missing, and id is not updated for it.
      LinearLayout crsRowRoot = (LinearLayout) rootView;

      id = R.id.tvCrsCoord;
      TextView tvCrsCoord = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsCoord == null) {
        break missingId;
      }

      id = R.id.tvCrsName;
      TextView tvCrsName = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsName == null) {
        break missingId;
      }

      id = R.id.tvCrsNote;
      TextView tvCrsNote = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsNote == null) {
        break missingId;
      }

      id = R.id.tvCrsTag;
      TextView tvCrsTag = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsTag == null) {
        break missingId;
      }

      // rootView is cast a second time here. This cast cannot fail, because the earlier cast to
      // crsRowRoot would already have thrown.
      return new ItemCrsRowBinding((LinearLayout) rootView, crsDot, crsRowRoot, tvCrsCoord,
          tvCrsName, tvCrsNote, tvCrsTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
