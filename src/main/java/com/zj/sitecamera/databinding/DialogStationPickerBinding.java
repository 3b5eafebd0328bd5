/*
 * Binds the station picker dialog: a LinearLayout root with title, GPS info and empty-state
 * labels, a ListView of stations, and cancel, keep and OK TextViews. The inflate overloads funnel
 * into bind. bind resolves the seven children in alphabetical order of field name and returns an
 * instance only when all are present, so code using the binding can read any field without null
 * checks.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zj.sitecamera.R;

public final class DialogStationPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnKeep;

  @NonNull
  public final TextView btnOk;

  @NonNull
  public final ListView listStations;

  @NonNull
  public final TextView tvGpsInfo;

  @NonNull
  public final TextView tvPickerEmpty;

  @NonNull
  public final TextView tvPickerTitle;

  private DialogStationPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnKeep, @NonNull TextView btnOk, @NonNull ListView listStations,
      @NonNull TextView tvGpsInfo, @NonNull TextView tvPickerEmpty,
      @NonNull TextView tvPickerTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnKeep = btnKeep;
    this.btnOk = btnOk;
    this.listStations = listStations;
    this.tvGpsInfo = tvGpsInfo;
    this.tvPickerEmpty = tvPickerEmpty;
    this.tvPickerTitle = tvPickerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, so parent contributes only layout params. The addView below
    // attaches it when asked, and throws on a null parent in that case.
    View root = inflater.inflate(R.layout.dialog_station_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStationPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Seven lookups share one exit: any null breaks here with id set to that view's id. For
    // example, if only tvPickerEmpty is missing, the first five lookups succeed and id becomes
    // R.id.tvPickerEmpty. The throw then names it, and tvPickerTitle is never searched.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnKeep;
      TextView btnKeep = ViewBindings.findChildViewById(rootView, id);
      if (btnKeep == null) {
        break missingId;
      }

      id = R.id.btnOk;
      TextView btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.listStations;
      // Assigning to ListView checks the type, so a different widget with this id throws
      // ClassCastException instead of binding.
      ListView listStations = ViewBindings.findChildViewById(rootView, id);
      if (listStations == null) {
        break missingId;
      }

      id = R.id.tvGpsInfo;
      TextView tvGpsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsInfo == null) {
        break missingId;
      }

      id = R.id.tvPickerEmpty;
      TextView tvPickerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPickerEmpty == null) {
        break missingId;
      }

      id = R.id.tvPickerTitle;
      TextView tvPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPickerTitle == null) {
        break missingId;
      }

      return new DialogStationPickerBinding((LinearLayout) rootView, btnCancel, btnKeep, btnOk,
          listStations, tvGpsInfo, tvPickerEmpty, tvPickerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
