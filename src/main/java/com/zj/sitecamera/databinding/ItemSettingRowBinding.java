/*
 * Binds the settings row layout to typed fields for its icons, divider, switch, text views and
 * containers. Inflating reads R.layout.item_setting_row and hands the root to bind. bind searches
 * for nine views in a fixed order and fails on the first one that is absent. The root is reached
 * two ways, through getRoot and through rowRoot, and both refer to one object.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.zj.sitecamera.R;

public final class ItemSettingRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivRowChev;

  @NonNull
  public final ImageView ivRowIcon;

  @NonNull
  public final View rowDivider;

  @NonNull
  public final ConstraintLayout rowMain;

  /**
   * Holds the same LinearLayout as rootView; bind fills it by casting the root rather than by
   * searching its children.
   */
  @NonNull
  public final LinearLayout rowRoot;

  @NonNull
  public final MaterialSwitch swRow;

  @NonNull
  public final TextView tvRowSub;

  @NonNull
  public final TextView tvRowTitle;

  @NonNull
  public final LinearLayout tvRowTitleBox;

  @NonNull
  public final TextView tvRowValue;

  private ItemSettingRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivRowChev,
      @NonNull ImageView ivRowIcon, @NonNull View rowDivider, @NonNull ConstraintLayout rowMain,
      @NonNull LinearLayout rowRoot, @NonNull MaterialSwitch swRow, @NonNull TextView tvRowSub,
      @NonNull TextView tvRowTitle, @NonNull LinearLayout tvRowTitleBox,
      @NonNull TextView tvRowValue) {
    this.rootView = rootView;
    this.ivRowChev = ivRowChev;
    this.ivRowIcon = ivRowIcon;
    this.rowDivider = rowDivider;
    this.rowMain = rowMain;
    this.rowRoot = rowRoot;
    this.swRow = swRow;
    this.tvRowSub = tvRowSub;
    this.tvRowTitle = tvRowTitle;
    this.tvRowTitleBox = tvRowTitleBox;
    this.tvRowValue = tvRowValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the row itself rather than the parent. The
    // parent still supplies layout params, and attachment, when requested, is the separate addView
    // call.
    View root = inflater.inflate(R.layout.item_setting_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order written, and id is updated before each one, so the thrown message
    // names the first gap. For example, if swRow is missing, the first four views are found, id
    // holds R.id.swRow at the break, and the last four are never searched.
    missingId: {
      id = R.id.ivRowChev;
      ImageView ivRowChev = ViewBindings.findChildViewById(rootView, id);
      if (ivRowChev == null) {
        break missingId;
      }

      id = R.id.ivRowIcon;
      ImageView ivRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRowIcon == null) {
        break missingId;
      }

      id = R.id.rowDivider;
      View rowDivider = ViewBindings.findChildViewById(rootView, id);
      if (rowDivider == null) {
        break missingId;
      }

      id = R.id.rowMain;
      ConstraintLayout rowMain = ViewBindings.findChildViewById(rootView, id);
      if (rowMain == null) {
        break missingId;
      }

      // rowRoot is the root itself, not a child. This step leaves id unchanged, so a later failure
      // still reports the right view. A root that is not a LinearLayout fails here, but only after
      // the first four lookups have succeeded.
      LinearLayout rowRoot = (LinearLayout) rootView;

      id = R.id.swRow;
      MaterialSwitch swRow = ViewBindings.findChildViewById(rootView, id);
      if (swRow == null) {
        break missingId;
      }

      id = R.id.tvRowSub;
      TextView tvRowSub = ViewBindings.findChildViewById(rootView, id);
      if (tvRowSub == null) {
        break missingId;
      }

      id = R.id.tvRowTitle;
      TextView tvRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitle == null) {
        break missingId;
      }

      id = R.id.tvRowTitleBox;
      LinearLayout tvRowTitleBox = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitleBox == null) {
        break missingId;
      }

      id = R.id.tvRowValue;
      TextView tvRowValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRowValue == null) {
        break missingId;
      }

      return new ItemSettingRowBinding((LinearLayout) rootView, ivRowChev, ivRowIcon, rowDivider,
          rowMain, rowRoot, swRow, tvRowSub, tvRowTitle, tvRowTitleBox, tvRowValue);
    }
    // getResourceName maps the numeric id to its package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
