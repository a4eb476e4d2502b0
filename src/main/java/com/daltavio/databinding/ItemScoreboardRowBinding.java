/*
 * Gives typed access to the scoreboard row layout: a root LinearLayout with an AvatarView and five
 * TextViews, found once by ID and stored in final public fields. Both inflate overloads create the
 * row and delegate to bind, so every instance has passed the same presence checks. bind can also
 * wrap a row that was inflated elsewhere.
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

public final class ItemScoreboardRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final TextView tvBonus;

  @NonNull
  public final TextView tvNick;

  @NonNull
  public final TextView tvRank;

  @NonNull
  public final TextView tvTotal;

  @NonNull
  public final TextView tvWord;

  private ItemScoreboardRowBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarView avatarView, @NonNull TextView tvBonus, @NonNull TextView tvNick,
      @NonNull TextView tvRank, @NonNull TextView tvTotal, @NonNull TextView tvWord) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.tvBonus = tvBonus;
    this.tvNick = tvNick;
    this.tvRank = tvRank;
    this.tvTotal = tvTotal;
    this.tvWord = tvWord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScoreboardRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScoreboardRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params that suit that
    // parent, while bind still receives the row root itself.
    View root = inflater.inflate(R.layout.item_scoreboard_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScoreboardRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: avatarView, tvBonus, tvNick, tvRank, tvTotal, tvWord. If tvNick
    // and tvWord are both absent, the break at tvNick leaves id set to R.id.tvNick, so only that
    // one is reported.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches the root's descendants for the ID and returns null when none
      // matches, and the check below turns that into a break.
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.tvBonus;
      TextView tvBonus = ViewBindings.findChildViewById(rootView, id);
      if (tvBonus == null) {
        break missingId;
      }

      id = R.id.tvNick;
      TextView tvNick = ViewBindings.findChildViewById(rootView, id);
      if (tvNick == null) {
        break missingId;
      }

      id = R.id.tvRank;
      TextView tvRank = ViewBindings.findChildViewById(rootView, id);
      if (tvRank == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      id = R.id.tvWord;
      TextView tvWord = ViewBindings.findChildViewById(rootView, id);
      if (tvWord == null) {
        break missingId;
      }

      return new ItemScoreboardRowBinding((LinearLayout) rootView, avatarView, tvBonus, tvNick,
          tvRank, tvTotal, tvWord);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child always ends here as a NullPointerException, so a layout without one of these
    // six IDs fails at bind time rather than later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
