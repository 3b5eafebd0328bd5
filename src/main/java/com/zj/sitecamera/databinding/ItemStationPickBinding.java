/*
 * Binds the station choice row layout. inflate builds R.layout.item_station_pick and passes the
 * root to bind. bind finds the view held in radioDot and three text views beneath a LinearLayout
 * root. All five references are fixed at construction, so callers reach the views through these
 * fields without searching again.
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

public final class ItemStationPickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so bind accepts a view of any class for this ID.
   */
  @NonNull
  public final View radioDot;

  @NonNull
  public final TextView tvDist;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSub;

  private ItemStationPickBinding(@NonNull LinearLayout rootView, @NonNull View radioDot,
      @NonNull TextView tvDist, @NonNull TextView tvName, @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.radioDot = radioDot;
    this.tvDist = tvDist;
    this.tvName = tvName;
    this.tvSub = tvSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStationPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStationPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the row itself rather than the parent.
    // Attachment, when requested, is the separate addView call.
    View root = inflater.inflate(R.layout.item_station_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStationPickBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If tvName is absent, radioDot and tvDist are found, and id holds R.id.tvName at the break.
    // tvSub is then skipped, and the exception names tvName.
    missingId: {
      id = R.id.radioDot;
      View radioDot = ViewBindings.findChildViewById(rootView, id);
      if (radioDot == null) {
        break missingId;
      }

      id = R.id.tvDist;
      TextView tvDist = ViewBindings.findChildViewById(rootView, id);
      if (tvDist == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      return new ItemStationPickBinding((LinearLayout) rootView, radioDot, tvDist, tvName, tvSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
