/*
 * Binds the activity_settings layout, whose root is a ScrollView, to 14 typed fields: two buttons,
 * five TextInputEditText fields, five TextInputLayout fields, one switch and one text view.
 * inflate builds the tree and hands its root to bind. bind checks each id in alphabetical order of
 * field name and either calls the private constructor or throws, naming the first id it could not
 * find. The fields are final and set once.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.daltavio.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Declared as ScrollView so getRoot returns it without a cast. bind casts the received root to
   * this type after all lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * The TextInputEditText fields and the TextInputLayout fields are looked up by separate ids, so
   * the layout must give each of them its own id.
   */
  @NonNull
  public final TextInputEditText etDrawPoints;

  @NonNull
  public final TextInputEditText etFirstPoints;

  @NonNull
  public final TextInputEditText etOtherPoints;

  @NonNull
  public final TextInputEditText etPointsPerMinute;

  @NonNull
  public final TextInputEditText etRoundSec;

  /**
   * Typed as the AppCompat SwitchCompat. A view of an unrelated class carrying this id fails the
   * lookup's cast with ClassCastException.
   */
  @NonNull
  public final SwitchCompat swAutoEnd;

  @NonNull
  public final TextInputLayout tilDrawPoints;

  @NonNull
  public final TextInputLayout tilFirstPoints;

  @NonNull
  public final TextInputLayout tilOtherPoints;

  @NonNull
  public final TextInputLayout tilPointsPerMinute;

  @NonNull
  public final TextInputLayout tilRoundSec;

  @NonNull
  public final TextView tvPreview;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnRestore,
      @NonNull MaterialButton btnSave, @NonNull TextInputEditText etDrawPoints,
      @NonNull TextInputEditText etFirstPoints, @NonNull TextInputEditText etOtherPoints,
      @NonNull TextInputEditText etPointsPerMinute, @NonNull TextInputEditText etRoundSec,
      @NonNull SwitchCompat swAutoEnd, @NonNull TextInputLayout tilDrawPoints,
      @NonNull TextInputLayout tilFirstPoints, @NonNull TextInputLayout tilOtherPoints,
      @NonNull TextInputLayout tilPointsPerMinute, @NonNull TextInputLayout tilRoundSec,
      @NonNull TextView tvPreview) {
    this.rootView = rootView;
    this.btnRestore = btnRestore;
    this.btnSave = btnSave;
    this.etDrawPoints = etDrawPoints;
    this.etFirstPoints = etFirstPoints;
    this.etOtherPoints = etOtherPoints;
    this.etPointsPerMinute = etPointsPerMinute;
    this.etRoundSec = etRoundSec;
    this.swAutoEnd = swAutoEnd;
    this.tilDrawPoints = tilDrawPoints;
    this.tilFirstPoints = tilFirstPoints;
    this.tilOtherPoints = tilOtherPoints;
    this.tilPointsPerMinute = tilPointsPerMinute;
    this.tilRoundSec = tilRoundSec;
    this.tvPreview = tvPreview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment so that bind receives the layout root rather than parent. A
    // non-null parent only supplies that root's layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it. The root
    // is attached before bind runs, so a missing view still leaves it in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the 14 ids in alphabetical order of field name. Example: with btnSave and tvPreview
   * both absent, btnSave is reached first and is the one named in the error.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Control leaves this block without returning only through a break, so the lines after it run
    // only when a view is missing.
    missingId: {
      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etDrawPoints;
      TextInputEditText etDrawPoints = ViewBindings.findChildViewById(rootView, id);
      if (etDrawPoints == null) {
        break missingId;
      }

      id = R.id.etFirstPoints;
      TextInputEditText etFirstPoints = ViewBindings.findChildViewById(rootView, id);
      if (etFirstPoints == null) {
        break missingId;
      }

      id = R.id.etOtherPoints;
      TextInputEditText etOtherPoints = ViewBindings.findChildViewById(rootView, id);
      if (etOtherPoints == null) {
        break missingId;
      }

      id = R.id.etPointsPerMinute;
      TextInputEditText etPointsPerMinute = ViewBindings.findChildViewById(rootView, id);
      if (etPointsPerMinute == null) {
        break missingId;
      }

      id = R.id.etRoundSec;
      TextInputEditText etRoundSec = ViewBindings.findChildViewById(rootView, id);
      if (etRoundSec == null) {
        break missingId;
      }

      id = R.id.swAutoEnd;
      SwitchCompat swAutoEnd = ViewBindings.findChildViewById(rootView, id);
      if (swAutoEnd == null) {
        break missingId;
      }

      id = R.id.tilDrawPoints;
      TextInputLayout tilDrawPoints = ViewBindings.findChildViewById(rootView, id);
      if (tilDrawPoints == null) {
        break missingId;
      }

      id = R.id.tilFirstPoints;
      TextInputLayout tilFirstPoints = ViewBindings.findChildViewById(rootView, id);
      if (tilFirstPoints == null) {
        break missingId;
      }

      id = R.id.tilOtherPoints;
      TextInputLayout tilOtherPoints = ViewBindings.findChildViewById(rootView, id);
      if (tilOtherPoints == null) {
        break missingId;
      }

      id = R.id.tilPointsPerMinute;
      TextInputLayout tilPointsPerMinute = ViewBindings.findChildViewById(rootView, id);
      if (tilPointsPerMinute == null) {
        break missingId;
      }

      id = R.id.tilRoundSec;
      TextInputLayout tilRoundSec = ViewBindings.findChildViewById(rootView, id);
      if (tilRoundSec == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has succeeded, so a root that is not a
      // ScrollView gives ClassCastException instead of the missing-view error.
      return new ActivitySettingsBinding((ScrollView) rootView, btnRestore, btnSave, etDrawPoints,
          etFirstPoints, etOtherPoints, etPointsPerMinute, etRoundSec, swAutoEnd, tilDrawPoints,
          tilFirstPoints, tilOtherPoints, tilPointsPerMinute, tilRoundSec, tvPreview);
    }
    // id is the first view not found, named as "com.daltavio:id/btnSave" style.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, not a dedicated exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
