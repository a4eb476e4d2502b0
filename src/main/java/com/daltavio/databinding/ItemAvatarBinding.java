/*
 * Binds the item_avatar layout: a FrameLayout root holding an AvatarView and a plain View, both
 * required. inflate and bind work as in the other bindings of this package.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltavio.R;
import com.daltavio.ui.widget.AvatarView;

public final class ItemAvatarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final View selectionRing;

  private ItemAvatarBinding(@NonNull FrameLayout rootView, @NonNull AvatarView avatarView,
      @NonNull View selectionRing) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.selectionRing = selectionRing;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment so that bind receives the item root. When attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks avatarView before selectionRing, so when both are absent the error names avatarView.
   */
  @NonNull
  public static ItemAvatarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.selectionRing;
      View selectionRing = ViewBindings.findChildViewById(rootView, id);
      if (selectionRing == null) {
        break missingId;
      }

      // The FrameLayout cast comes after both lookups, so a root of another type fails with
      // ClassCastException rather than with the missing-view error.
      return new ItemAvatarBinding((FrameLayout) rootView, avatarView, selectionRing);
    }
    // Names the missing view as package:type/entry, for example "com.daltavio:id/selectionRing".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
