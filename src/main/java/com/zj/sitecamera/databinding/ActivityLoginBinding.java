/*
 * Holds typed references to the twenty views of the activity_login layout under a LinearLayout
 * root. These include four TextInputLayout and TextInputEditText pairs, a Button, two
 * LinearLayouts and eleven TextViews. Either inflate overload produces the tree and passes it to
 * bind. bind looks up all twenty IDs one by one in a fixed order and calls the private constructor
 * only if every lookup succeeds. A layout missing any one ID therefore produces an exception,
 * never a binding with gaps. Every field is final and set once, so the binding stays tied to the
 * single tree it was built from.
 */
package com.zj.sitecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zj.sitecamera.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnRandPass;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final TextInputEditText etInvite;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPass;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final LinearLayout llOptHead;

  @NonNull
  public final LinearLayout llPassRules;

  @NonNull
  public final TextInputLayout tilInvite;

  @NonNull
  public final TextInputLayout tilName;

  @NonNull
  public final TextInputLayout tilPass;

  @NonNull
  public final TextInputLayout tilPhone;

  @NonNull
  public final TextView tvInviteHint;

  @NonNull
  public final TextView tvPassTip;

  @NonNull
  public final TextView tvRuleLen;

  @NonNull
  public final TextView tvRuleMix;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvSwitch;

  @NonNull
  public final TextView tvTitle;

  /**
   * All arguments are positional and many share the type TextView. Swapping two of them, such as
   * tvRuleLen and tvRuleMix, would still compile but bind each field to the wrong view. Argument
   * order must match the call in bind.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnRandPass, @NonNull Button btnSubmit, @NonNull TextInputEditText etInvite,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etPass,
      @NonNull TextInputEditText etPhone, @NonNull LinearLayout llOptHead,
      @NonNull LinearLayout llPassRules, @NonNull TextInputLayout tilInvite,
      @NonNull TextInputLayout tilName, @NonNull TextInputLayout tilPass,
      @NonNull TextInputLayout tilPhone, @NonNull TextView tvInviteHint,
      @NonNull TextView tvPassTip, @NonNull TextView tvRuleLen, @NonNull TextView tvRuleMix,
      @NonNull TextView tvSubtitle, @NonNull TextView tvSwitch, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRandPass = btnRandPass;
    this.btnSubmit = btnSubmit;
    this.etInvite = etInvite;
    this.etName = etName;
    this.etPass = etPass;
    this.etPhone = etPhone;
    this.llOptHead = llOptHead;
    this.llPassRules = llPassRules;
    this.tilInvite = tilInvite;
    this.tilName = tilName;
    this.tilPass = tilPass;
    this.tilPhone = tilPhone;
    this.tvInviteHint = tvInviteHint;
    this.tvPassTip = tvPassTip;
    this.tvRuleLen = tvRuleLen;
    this.tvRuleMix = tvRuleMix;
    this.tvSubtitle = tvSubtitle;
    this.tvSwitch = tvSwitch;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container layout params are applied and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. A given parent still provides layout params, and
    // the root is added only by the explicit addView call. Because that call dereferences parent,
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Inside this labeled block, every failed lookup breaks out with id still holding the ID just
    // searched. The lookups follow the field order from btnBack to tvTitle. When several views are
    // missing, the earliest one in that order is reported, so a missing btnBack hides a missing
    // tvTitle.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRandPass;
      TextView btnRandPass = ViewBindings.findChildViewById(rootView, id);
      if (btnRandPass == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      // The inferred generic type makes this a cast to Button, so a different widget class under
      // this ID throws ClassCastException instead of the missing-view error.
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etInvite;
      // The same inferred cast applies to TextInputEditText: a plain EditText or another class
      // with this ID fails with ClassCastException.
      TextInputEditText etInvite = ViewBindings.findChildViewById(rootView, id);
      if (etInvite == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPass;
      TextInputEditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.llOptHead;
      LinearLayout llOptHead = ViewBindings.findChildViewById(rootView, id);
      if (llOptHead == null) {
        break missingId;
      }

      id = R.id.llPassRules;
      LinearLayout llPassRules = ViewBindings.findChildViewById(rootView, id);
      if (llPassRules == null) {
        break missingId;
      }

      id = R.id.tilInvite;
      // The variable's type means a view with this ID must be a TextInputLayout, not just any
      // container, or the assignment throws.
      TextInputLayout tilInvite = ViewBindings.findChildViewById(rootView, id);
      if (tilInvite == null) {
        break missingId;
      }

      id = R.id.tilName;
      TextInputLayout tilName = ViewBindings.findChildViewById(rootView, id);
      if (tilName == null) {
        break missingId;
      }

      id = R.id.tilPass;
      TextInputLayout tilPass = ViewBindings.findChildViewById(rootView, id);
      if (tilPass == null) {
        break missingId;
      }

      id = R.id.tilPhone;
      TextInputLayout tilPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilPhone == null) {
        break missingId;
      }

      id = R.id.tvInviteHint;
      TextView tvInviteHint = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteHint == null) {
        break missingId;
      }

      id = R.id.tvPassTip;
      TextView tvPassTip = ViewBindings.findChildViewById(rootView, id);
      if (tvPassTip == null) {
        break missingId;
      }

      id = R.id.tvRuleLen;
      TextView tvRuleLen = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleLen == null) {
        break missingId;
      }

      id = R.id.tvRuleMix;
      TextView tvRuleMix = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleMix == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvSwitch;
      TextView tvSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitch == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout. This cast runs only after all twenty child lookups
      // have succeeded.
      return new ActivityLoginBinding((LinearLayout) rootView, btnBack, btnRandPass, btnSubmit,
          etInvite, etName, etPass, etPhone, llOptHead, llPassRules, tilInvite, tilName, tilPass,
          tilPhone, tvInviteHint, tvPassTip, tvRuleLen, tvRuleMix, tvSubtitle, tvSwitch, tvTitle);
    }
    // The numeric ID is converted to a resource name such as package:id/etPhone, so the message
    // names the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
