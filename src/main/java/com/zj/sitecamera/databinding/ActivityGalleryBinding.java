/*
 * Holds typed references to the views of the gallery screen layout, whose root is a LinearLayout.
 * The inflate overloads build the tree from R.layout.activity_gallery and pass its root to bind.
 * bind looks up each required child by id in declaration order and calls the private constructor
 * only after every lookup succeeds. No state is kept beyond these final references, and getRoot
 * returns the tree's top view. Any absent id makes bind throw a NullPointerException naming that
 * id, so a returned binding never holds a null view.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class ActivityGalleryBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts its argument to LinearLayout only when building the result,
   * after every lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnSelDelete;

  @NonNull
  public final TextView btnSelMine;

  @NonNull
  public final TextView btnSelMove;

  @NonNull
  public final TextView btnSelStar;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final TextView btnSelectDone;

  @NonNull
  public final LinearLayout chipBar;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final LinearLayout memberChip;

  @NonNull
  public final LinearLayout selectBar;

  @NonNull
  public final LinearLayout timeChipBar;

  @NonNull
  public final TextView tvCloudRetry;

  /**
   * Typed as LinearLayout, not TextView; the view found under this id must be a LinearLayout, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout tvCloudWarn;

  @NonNull
  public final TextView tvCloudWarnText;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMemberChip;

  @NonNull
  public final TextView tvSelectCount;

  /**
   * Only bind calls this, after all nineteen lookups have returned views; the arguments are stored
   * unchanged.
   */
  private ActivityGalleryBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnSelDelete, @NonNull TextView btnSelMine, @NonNull TextView btnSelMove,
      @NonNull TextView btnSelStar, @NonNull TextView btnSelectAll,
      @NonNull TextView btnSelectDone, @NonNull LinearLayout chipBar, @NonNull RecyclerView grid,
      @NonNull LinearLayout memberChip, @NonNull LinearLayout selectBar,
      @NonNull LinearLayout timeChipBar, @NonNull TextView tvCloudRetry,
      @NonNull LinearLayout tvCloudWarn, @NonNull TextView tvCloudWarnText,
      @NonNull TextView tvCount, @NonNull TextView tvEmpty, @NonNull TextView tvMemberChip,
      @NonNull TextView tvSelectCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSelDelete = btnSelDelete;
    this.btnSelMine = btnSelMine;
    this.btnSelMove = btnSelMove;
    this.btnSelStar = btnSelStar;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectDone = btnSelectDone;
    this.chipBar = chipBar;
    this.grid = grid;
    this.memberChip = memberChip;
    this.selectBar = selectBar;
    this.timeChipBar = timeChipBar;
    this.tvCloudRetry = tvCloudRetry;
    this.tvCloudWarn = tvCloudWarn;
    this.tvCloudWarnText = tvCloudWarnText;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
    this.tvMemberChip = tvMemberChip;
    this.tvSelectCount = tvSelectCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build matching layout params; attachToRoot stays
    // false so the returned view is the layout root that bind expects, and any attaching happens
    // just below.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    // parent must be non-null on this path, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it still names the view not found; e.g. a
    // layout without grid leaves id equal to R.id.grid, and memberChip and every view after it are
    // never searched.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSelDelete;
      TextView btnSelDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelDelete == null) {
        break missingId;
      }

      id = R.id.btnSelMine;
      TextView btnSelMine = ViewBindings.findChildViewById(rootView, id);
      if (btnSelMine == null) {
        break missingId;
      }

      id = R.id.btnSelMove;
      TextView btnSelMove = ViewBindings.findChildViewById(rootView, id);
      if (btnSelMove == null) {
        break missingId;
      }

      id = R.id.btnSelStar;
      TextView btnSelStar = ViewBindings.findChildViewById(rootView, id);
      if (btnSelStar == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSelectDone;
      TextView btnSelectDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectDone == null) {
        break missingId;
      }

      id = R.id.chipBar;
      LinearLayout chipBar = ViewBindings.findChildViewById(rootView, id);
      if (chipBar == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.memberChip;
      LinearLayout memberChip = ViewBindings.findChildViewById(rootView, id);
      if (memberChip == null) {
        break missingId;
      }

      id = R.id.selectBar;
      LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBar == null) {
        break missingId;
      }

      id = R.id.timeChipBar;
      LinearLayout timeChipBar = ViewBindings.findChildViewById(rootView, id);
      if (timeChipBar == null) {
        break missingId;
      }

      id = R.id.tvCloudRetry;
      TextView tvCloudRetry = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudRetry == null) {
        break missingId;
      }

      id = R.id.tvCloudWarn;
      LinearLayout tvCloudWarn = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudWarn == null) {
        break missingId;
      }

      id = R.id.tvCloudWarnText;
      TextView tvCloudWarnText = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudWarnText == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvMemberChip;
      TextView tvMemberChip = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberChip == null) {
        break missingId;
      }

      id = R.id.tvSelectCount;
      TextView tvSelectCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectCount == null) {
        break missingId;
      }

      // Reached only when all lookups succeed; the cast assumes the layout root is a LinearLayout
      // and throws ClassCastException otherwise.
      return new ActivityGalleryBinding((LinearLayout) rootView, btnBack, btnSelDelete, btnSelMine,
          btnSelMove, btnSelStar, btnSelectAll, btnSelectDone, chipBar, grid, memberChip, selectBar,
          timeChipBar, tvCloudRetry, tvCloudWarn, tvCloudWarnText, tvCount, tvEmpty, tvMemberChip,
          tvSelectCount);
    }
    // Converts the saved id into its full resource name so the exception message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
