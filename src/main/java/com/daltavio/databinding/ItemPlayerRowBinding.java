/*
 * Binds the player row layout: the root LinearLayout and four children, one of them a plain View
 * kept in connDot, are looked up once and held as final fields. Callers either inflate the layout
 * here or pass an existing row to bind. Both paths end in bind, which yields a complete instance
 * or throws on the first missing child.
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

public final class ItemPlayerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final View connDot;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvScore;

  private ItemPlayerRowBinding(@NonNull LinearLayout rootView, @NonNull AvatarView avatarView,
      @NonNull View connDot, @NonNull TextView tvNickname, @NonNull TextView tvScore) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.connDot = connDot;
    this.tvNickname = tvNickname;
    this.tvScore = tvScore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root's own
    // layout attributes are not applied until something attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_player_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.connDot;
      View connDot = ViewBindings.findChildViewById(rootView, id);
      if (connDot == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      // The cast assumes the given root is the layout's LinearLayout. Any other view type throws
      // ClassCastException here instead of the missing-view error.
      return new ItemPlayerRowBinding((LinearLayout) rootView, avatarView, connDot, tvNickname,
          tvScore);
    }
    // Reached only through a break. getResourceName turns the int id into its package:type/name
    // text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
