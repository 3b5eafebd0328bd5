/*
 * Holds typed references to the views of the camera screen layout, whose root is a DrawerLayout,
 * so callers need no repeated id lookups. Either inflate overload builds the view tree from
 * R.layout.activity_camera and passes its root to bind. bind looks up each required child by id in
 * a fixed order, then hands every one of them to the private constructor. The object keeps no
 * state besides these final references, and getRoot returns the top view of the tree for the
 * caller to display or attach. A layout lacking any listed id makes bind throw, so a partly filled
 * binding is never returned.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * The top of the inflated tree; bind casts its argument to DrawerLayout, so a layout with
   * another root type fails with a ClassCastException once the earlier lookups succeed.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Every public view field is final and non-null after construction, because bind calls the
   * constructor only after each lookup has returned a view.
   */
  @NonNull
  public final ImageView btnAlbum;

  @NonNull
  public final ImageView btnFlash;

  @NonNull
  public final ImageView btnFlip;

  @NonNull
  public final ImageView btnLocDetail;

  @NonNull
  public final ImageView btnMark;

  @NonNull
  public final FrameLayout btnMenu;

  @NonNull
  public final LinearLayout btnMiniProgram;

  @NonNull
  public final FrameLayout btnPhotoSync;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final TextView btnShutter;

  @NonNull
  public final LinearLayout btnStats;

  @NonNull
  public final View dotPending;

  @NonNull
  public final View dotSiteSync;

  /**
   * Holds the same object as rootView: bind assigns the cast root here instead of searching for a
   * child, so drawer and getRoot() return one instance.
   */
  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final LinearLayout drawerAccount;

  @NonNull
  public final GridLayout drawerGrid;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final ImageView ivTeamLogo;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView tvDrawerHint;

  @NonNull
  public final TextView tvDrawerName;

  @NonNull
  public final TextView tvDrawerTeam;

  @NonNull
  public final TextView tvDrawerTeamName;

  @NonNull
  public final TextView tvDrawerVersion;

  @NonNull
  public final TextView tvNasCount;

  @NonNull
  public final TextView tvNasSites;

  @NonNull
  public final TextView tvNasUsage;

  @NonNull
  public final TextView tvNearby;

  @NonNull
  public final TextView tvZoom;

  @NonNull
  public final TextView watermarkPreview;

  @NonNull
  public final ImageView wmPreviewImg;

  /**
   * Private so that instances come only from bind, which ensures every argument is a found view;
   * arguments are stored as given, in field order.
   */
  private ActivityCameraBinding(@NonNull DrawerLayout rootView, @NonNull ImageView btnAlbum,
      @NonNull ImageView btnFlash, @NonNull ImageView btnFlip, @NonNull ImageView btnLocDetail,
      @NonNull ImageView btnMark, @NonNull FrameLayout btnMenu,
      @NonNull LinearLayout btnMiniProgram, @NonNull FrameLayout btnPhotoSync,
      @NonNull ImageView btnSettings, @NonNull TextView btnShutter,
      @NonNull LinearLayout btnStats, @NonNull View dotPending, @NonNull View dotSiteSync,
      @NonNull DrawerLayout drawer, @NonNull LinearLayout drawerAccount,
      @NonNull GridLayout drawerGrid, @NonNull LinearLayout drawerPanel,
      @NonNull ImageView ivTeamLogo, @NonNull PreviewView previewView,
      @NonNull TextView tvDrawerHint, @NonNull TextView tvDrawerName,
      @NonNull TextView tvDrawerTeam, @NonNull TextView tvDrawerTeamName,
      @NonNull TextView tvDrawerVersion, @NonNull TextView tvNasCount,
      @NonNull TextView tvNasSites, @NonNull TextView tvNasUsage, @NonNull TextView tvNearby,
      @NonNull TextView tvZoom, @NonNull TextView watermarkPreview,
      @NonNull ImageView wmPreviewImg) {
    this.rootView = rootView;
    this.btnAlbum = btnAlbum;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnLocDetail = btnLocDetail;
    this.btnMark = btnMark;
    this.btnMenu = btnMenu;
    this.btnMiniProgram = btnMiniProgram;
    this.btnPhotoSync = btnPhotoSync;
    this.btnSettings = btnSettings;
    this.btnShutter = btnShutter;
    this.btnStats = btnStats;
    this.dotPending = dotPending;
    this.dotSiteSync = dotSiteSync;
    this.drawer = drawer;
    this.drawerAccount = drawerAccount;
    this.drawerGrid = drawerGrid;
    this.drawerPanel = drawerPanel;
    this.ivTeamLogo = ivTeamLogo;
    this.previewView = previewView;
    this.tvDrawerHint = tvDrawerHint;
    this.tvDrawerName = tvDrawerName;
    this.tvDrawerTeam = tvDrawerTeam;
    this.tvDrawerTeamName = tvDrawerTeamName;
    this.tvDrawerVersion = tvDrawerVersion;
    this.tvNasCount = tvNasCount;
    this.tvNasSites = tvNasSites;
    this.tvNasUsage = tvNasUsage;
    this.tvNearby = tvNearby;
    this.tvZoom = tvZoom;
    this.watermarkPreview = watermarkPreview;
    this.wmPreviewImg = wmPreviewImg;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Uses the three-argument overload with no parent, so the root gets no layout params from a
   * container and is attached nowhere.
   */
  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is then called on it
   * directly.
   */
  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent while still returning the layout's own root rather than parent, which is the view
    // bind needs.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the DrawerLayout root of this layout; each required view is searched for
   * under it, and the first absent one ends the search with an exception.
   */
  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores id before its lookup, so after a break id names the view that was missing;
    // e.g. if btnAlbum and btnFlash are found but btnFlip is not, id holds R.id.btnFlip when the
    // block is left, the views after it are never searched, and the message names btnFlip.
    missingId: {
      id = R.id.btnAlbum;
      // findChildViewById searches the descendants of rootView at any depth and yields null when
      // none carries the id; the result is cast to the declared type, so a view of another type
      // under this id throws ClassCastException here.
      ImageView btnAlbum = ViewBindings.findChildViewById(rootView, id);
      if (btnAlbum == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageView btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      ImageView btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnLocDetail;
      ImageView btnLocDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnLocDetail == null) {
        break missingId;
      }

      id = R.id.btnMark;
      ImageView btnMark = ViewBindings.findChildViewById(rootView, id);
      if (btnMark == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      FrameLayout btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnMiniProgram;
      LinearLayout btnMiniProgram = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniProgram == null) {
        break missingId;
      }

      id = R.id.btnPhotoSync;
      FrameLayout btnPhotoSync = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoSync == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnShutter;
      TextView btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.btnStats;
      LinearLayout btnStats = ViewBindings.findChildViewById(rootView, id);
      if (btnStats == null) {
        break missingId;
      }

      id = R.id.dotPending;
      View dotPending = ViewBindings.findChildViewById(rootView, id);
      if (dotPending == null) {
        break missingId;
      }

      id = R.id.dotSiteSync;
      View dotSiteSync = ViewBindings.findChildViewById(rootView, id);
      if (dotSiteSync == null) {
        break missingId;
      }

      // The drawer is the root itself and needs no search; this cast throws ClassCastException if
      // rootView is not a DrawerLayout.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.drawerAccount;
      LinearLayout drawerAccount = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccount == null) {
        break missingId;
      }

      id = R.id.drawerGrid;
      GridLayout drawerGrid = ViewBindings.findChildViewById(rootView, id);
      if (drawerGrid == null) {
        break missingId;
      }

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.ivTeamLogo;
      ImageView ivTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTeamLogo == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.tvDrawerHint;
      TextView tvDrawerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerHint == null) {
        break missingId;
      }

      id = R.id.tvDrawerName;
      TextView tvDrawerName = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerName == null) {
        break missingId;
      }

      id = R.id.tvDrawerTeam;
      TextView tvDrawerTeam = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerTeam == null) {
        break missingId;
      }

      id = R.id.tvDrawerTeamName;
      TextView tvDrawerTeamName = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerTeamName == null) {
        break missingId;
      }

      id = R.id.tvDrawerVersion;
      TextView tvDrawerVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerVersion == null) {
        break missingId;
      }

      id = R.id.tvNasCount;
      TextView tvNasCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNasCount == null) {
        break missingId;
      }

      id = R.id.tvNasSites;
      TextView tvNasSites = ViewBindings.findChildViewById(rootView, id);
      if (tvNasSites == null) {
        break missingId;
      }

      id = R.id.tvNasUsage;
      TextView tvNasUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvNasUsage == null) {
        break missingId;
      }

      id = R.id.tvNearby;
      TextView tvNearby = ViewBindings.findChildViewById(rootView, id);
      if (tvNearby == null) {
        break missingId;
      }

      id = R.id.tvZoom;
      TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom == null) {
        break missingId;
      }

      id = R.id.watermarkPreview;
      TextView watermarkPreview = ViewBindings.findChildViewById(rootView, id);
      if (watermarkPreview == null) {
        break missingId;
      }

      id = R.id.wmPreviewImg;
      ImageView wmPreviewImg = ViewBindings.findChildViewById(rootView, id);
      if (wmPreviewImg == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast again for the private root
      // field, and drawer receives that same object.
      return new ActivityCameraBinding((DrawerLayout) rootView, btnAlbum, btnFlash, btnFlip,
          btnLocDetail, btnMark, btnMenu, btnMiniProgram, btnPhotoSync, btnSettings, btnShutter,
          btnStats, dotPending, dotSiteSync, drawer, drawerAccount, drawerGrid, drawerPanel,
          ivTeamLogo, previewView, tvDrawerHint, tvDrawerName, tvDrawerTeam, tvDrawerTeamName,
          tvDrawerVersion, tvNasCount, tvNasSites, tvNasUsage, tvNearby, tvZoom, watermarkPreview,
          wmPreviewImg);
    }
    // Turns the numeric id saved before the failed lookup into its resource name, such as one
    // ending in id/btnFlip, so the message identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull result of bind and of both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
