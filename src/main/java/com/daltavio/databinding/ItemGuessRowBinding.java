/*
 * Wraps one row inflated from item_guess_row, keeping its root LinearLayout and three child views,
 * each found once by ID, so callers get typed fields instead of repeated lookups. Both inflate
 * overloads build the view tree and pass it to bind, which either returns a fully populated
 * instance or throws.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltavio.R;
import com.daltavio.ui.widget.AvatarView;

public final class ItemGuessRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView guessAvatar;

  @NonNull
  public final TextView tvGuessStatus;

  @NonNull
  public final TextView tvGuessTarget;

  private ItemGuessRowBinding(@NonNull LinearLayout rootView, @NonNull AvatarView guessAvatar,
      @NonNull TextView tvGuessStatus, @NonNull TextView tvGuessTarget) {
    this.rootView = rootView;
    this.guessAvatar = guessAvatar;
    this.tvGuessStatus = tvGuessStatus;
    this.tvGuessTarget = tvGuessTarget;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuessRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuessRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. False stops
    // it from attaching, so bind gets the row's own root. Attaching, when requested, happens on
    // the next line and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_guess_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuessRowBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID of the lookup in progress, so a break out of this block leaves the
    // first missing view's ID for the message below. All three views must be found before a
    // binding is built.
    missingId: {
      id = R.id.guessAvatar;
      AvatarView guessAvatar = ViewBindings.findChildViewById(rootView, id);
      if (guessAvatar == null) {
        break missingId;
      }

      id = R.id.tvGuessStatus;
      TextView tvGuessStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGuessStatus == null) {
        break missingId;
      }

      id = R.id.tvGuessTarget;
      TextView tvGuessTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvGuessTarget == null) {
        break missingId;
      }

      return new ItemGuessRowBinding((LinearLayout) rootView, guessAvatar, tvGuessStatus,
          tvGuessTarget);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
