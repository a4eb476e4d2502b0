/*
 * Binds the four buttons of the activity_main layout, whose root must be a ScrollView, into final
 * fields. inflate creates the tree and optionally adds it to a parent; then bind finds each button
 * by id and either builds the binding or throws, naming the first missing id.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.daltavio.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnHost;

  @NonNull
  public final MaterialButton btnJoin;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialButton btnTvPreview;

  /**
   * Every parameter after the root is a MaterialButton, so the order must match the call in bind,
   * or the fields would silently point at the wrong buttons.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnHost,
      @NonNull MaterialButton btnJoin, @NonNull MaterialButton btnSettings,
      @NonNull MaterialButton btnTvPreview) {
    this.rootView = rootView;
    this.btnHost = btnHost;
    this.btnJoin = btnJoin;
    this.btnSettings = btnSettings;
    this.btnTvPreview = btnTvPreview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the root get layout params for that parent while addView
    // below attaches it. A true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Checks run in the order btnHost, btnJoin, btnSettings, btnTvPreview. If btnJoin and
    // btnSettings are both absent, only btnJoin is named.
    missingId: {
      id = R.id.btnHost;
      MaterialButton btnHost = ViewBindings.findChildViewById(rootView, id);
      if (btnHost == null) {
        break missingId;
      }

      id = R.id.btnJoin;
      MaterialButton btnJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnJoin == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnTvPreview;
      MaterialButton btnTvPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnTvPreview == null) {
        break missingId;
      }

      // The root's cast is not checked earlier, so a non-ScrollView root throws ClassCastException
      // here even when every button exists.
      return new ActivityMainBinding((ScrollView) rootView, btnHost, btnJoin, btnSettings,
          btnTvPreview);
    }
    // id still holds the value set just before the failing lookup, and that value is the one the
    // message names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
