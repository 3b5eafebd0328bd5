/*
 * Gives typed, final access to the views of the activity_location_detail layout, so callers skip
 * repeated lookups. Both inflate overloads build the view tree and pass its root to bind; bind can
 * also be called directly on a tree that is already inflated. bind looks up nine views by ID in a
 * fixed order and creates the holder only when all of them are found. Otherwise it throws, so
 * callers never get a partly filled binding.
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

public final class ActivityLocationDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSheetClose;

  @NonNull
  public final LinearLayout crsList;

  @NonNull
  public final TextView tvAddr;

  @NonNull
  public final TextView tvAlt;

  @NonNull
  public final TextView tvCrsLabel;

  @NonNull
  public final TextView tvCrsNote;

  @NonNull
  public final TextView tvLatLng;

  @NonNull
  public final TextView tvLocTag;

  @NonNull
  public final TextView tvSat;

  private ActivityLocationDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSheetClose, @NonNull LinearLayout crsList, @NonNull TextView tvAddr,
      @NonNull TextView tvAlt, @NonNull TextView tvCrsLabel, @NonNull TextView tvCrsNote,
      @NonNull TextView tvLatLng, @NonNull TextView tvLocTag, @NonNull TextView tvSat) {
    this.rootView = rootView;
    this.btnSheetClose = btnSheetClose;
    this.crsList = crsList;
    this.tvAddr = tvAddr;
    this.tvAlt = tvAlt;
    this.tvCrsLabel = tvCrsLabel;
    this.tvCrsNote = tvCrsNote;
    this.tvLatLng = tvLatLng;
    this.tvLocTag = tvLocTag;
    this.tvSat = tvSat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a container and is not attached to
    // any view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because attaching is done below through addView. A
    // non-null parent still supplies the root's layout params. Passing attachToParent as true
    // requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_location_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id naming the absent
    // view for the error code after the block. Lookups run in field order. If both btnSheetClose
    // and tvSat are missing, btnSheetClose is the one reported.
    missingId: {
      id = R.id.btnSheetClose;
      TextView btnSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetClose == null) {
        break missingId;
      }

      id = R.id.crsList;
      LinearLayout crsList = ViewBindings.findChildViewById(rootView, id);
      if (crsList == null) {
        break missingId;
      }

      id = R.id.tvAddr;
      TextView tvAddr = ViewBindings.findChildViewById(rootView, id);
      if (tvAddr == null) {
        break missingId;
      }

      id = R.id.tvAlt;
      TextView tvAlt = ViewBindings.findChildViewById(rootView, id);
      if (tvAlt == null) {
        break missingId;
      }

      id = R.id.tvCrsLabel;
      TextView tvCrsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsLabel == null) {
        break missingId;
      }

      id = R.id.tvCrsNote;
      TextView tvCrsNote = ViewBindings.findChildViewById(rootView, id);
      if (tvCrsNote == null) {
        break missingId;
      }

      id = R.id.tvLatLng;
      TextView tvLatLng = ViewBindings.findChildViewById(rootView, id);
      if (tvLatLng == null) {
        break missingId;
      }

      id = R.id.tvLocTag;
      TextView tvLocTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLocTag == null) {
        break missingId;
      }

      id = R.id.tvSat;
      TextView tvSat = ViewBindings.findChildViewById(rootView, id);
      if (tvSat == null) {
        break missingId;
      }

      // This cast assumes the layout root is a LinearLayout. Binding any other root throws
      // ClassCastException instead of the missing-view error.
      return new ActivityLocationDetailBinding((LinearLayout) rootView, btnSheetClose, crsList,
          tvAddr, tvAlt, tvCrsLabel, tvCrsNote, tvLatLng, tvLocTag, tvSat);
    }
    // getResourceName turns the numeric ID into a readable name such as package:id/tvSat, so the
    // message points to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
