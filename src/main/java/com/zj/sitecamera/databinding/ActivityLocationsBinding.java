/*
 * Holds typed references to the ten views of the activity_locations layout, with a FrameLayout
 * root, one RecyclerView and the rest TextViews. Inflating goes through bind, which checks that
 * each ID is present in a fixed order and builds the holder through the private constructor only
 * when all ten are found. A tree missing any of them makes bind throw, so no instance ever holds a
 * null field. bind also works on a tree inflated elsewhere, as long as its root and IDs match.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class ActivityLocationsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAddStation;

  @NonNull
  public final TextView btnSync;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvCloud;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLocal;

  @NonNull
  public final TextView tvSyncLabel;

  @NonNull
  public final TextView tvSyncReason;

  @NonNull
  public final TextView tvSyncTime;

  private ActivityLocationsBinding(@NonNull FrameLayout rootView, @NonNull TextView btnAddStation,
      @NonNull TextView btnSync, @NonNull RecyclerView recycler, @NonNull TextView tvAccount,
      @NonNull TextView tvCloud, @NonNull TextView tvEmpty, @NonNull TextView tvLocal,
      @NonNull TextView tvSyncLabel, @NonNull TextView tvSyncReason, @NonNull TextView tvSyncTime) {
    this.rootView = rootView;
    this.btnAddStation = btnAddStation;
    this.btnSync = btnSync;
    this.recycler = recycler;
    this.tvAccount = tvAccount;
    this.tvCloud = tvCloud;
    this.tvEmpty = tvEmpty;
    this.tvLocal = tvLocal;
    this.tvSyncLabel = tvSyncLabel;
    this.tvSyncReason = tvSyncReason;
    this.tvSyncTime = tvSyncTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationsBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates without a container: the root gets no parent layout params and is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. When a parent is given it still shapes the root's layout
    // params, and attachment happens only through the addView call below. That call needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_locations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error code. Because id is set
    // before each search, it always holds the ID that came back null. The first missing view in
    // this order, starting with btnAddStation, is the one reported.
    missingId: {
      id = R.id.btnAddStation;
      TextView btnAddStation = ViewBindings.findChildViewById(rootView, id);
      if (btnAddStation == null) {
        break missingId;
      }

      id = R.id.btnSync;
      TextView btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.recycler;
      // The result type is inferred from the variable. If a view under this ID is not a
      // RecyclerView, a ClassCastException is thrown here rather than the missing-view error.
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvCloud;
      TextView tvCloud = ViewBindings.findChildViewById(rootView, id);
      if (tvCloud == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvLocal;
      TextView tvLocal = ViewBindings.findChildViewById(rootView, id);
      if (tvLocal == null) {
        break missingId;
      }

      id = R.id.tvSyncLabel;
      TextView tvSyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncLabel == null) {
        break missingId;
      }

      id = R.id.tvSyncReason;
      TextView tvSyncReason = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncReason == null) {
        break missingId;
      }

      id = R.id.tvSyncTime;
      TextView tvSyncTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncTime == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast fails after every child lookup has
      // already succeeded.
      return new ActivityLocationsBinding((FrameLayout) rootView, btnAddStation, btnSync, recycler,
          tvAccount, tvCloud, tvEmpty, tvLocal, tvSyncLabel, tvSyncReason, tvSyncTime);
    }
    // The numeric ID is converted to its resource name, such as package:id/tvSyncTime, so the
    // message names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
