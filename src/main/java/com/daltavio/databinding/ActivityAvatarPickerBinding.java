/*
 * Binds the avatar picker layout to typed fields. inflate builds the view tree from the layout
 * resource and passes it to bind, which looks up the close button and the avatar list by ID. If
 * either view is absent, bind fails with that view's resource name. The one-argument inflate
 * passes no parent and never attaches.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.daltavio.R;

public final class ActivityAvatarPickerBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnClose;
    public final RecyclerView rvAvatars;

    private ActivityAvatarPickerBinding(LinearLayout rootView, MaterialButton btnClose, RecyclerView rvAvatars) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.rvAvatars = rvAvatars;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @androidx.annotation.NonNull
    public static ActivityAvatarPickerBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @androidx.annotation.NonNull
    public static ActivityAvatarPickerBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attach set to false, so parent only supplies layout params.
        // The view is added below only when requested; a null parent with attachToParent true
        // would fail at addView.
        View root = inflater.inflate(R.layout.activity_avatar_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static ActivityAvatarPickerBinding bind(@androidx.annotation.NonNull View rootView) {
        // id is reassigned before each lookup, so on failure it still holds the ID that was not
        // found.
        int id = R.id.btnClose;
        MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
        if (btnClose != null) {
            id = R.id.rvAvatars;
            RecyclerView rvAvatars = ViewBindings.findChildViewById(rootView, id);
            if (rvAvatars != null) {
                // The cast assumes the layout's root view is a LinearLayout.
                return new ActivityAvatarPickerBinding((LinearLayout) rootView, btnClose, rvAvatars);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
