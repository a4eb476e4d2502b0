/*
 * Turns the activity_player layout into one object holding typed references to its root
 * FrameLayout and 34 views beneath it, so callers reach each view through a field instead of
 * looking it up by id. Both inflate overloads end in bind, and a caller can also pass an already
 * inflated root straight to bind. bind looks up every required id in a fixed order. It then either
 * builds the object through the private constructor or throws, naming the first id it could not
 * find. After construction no field changes.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.daltavio.R;
import com.daltavio.ui.DrawingView;
import com.daltavio.ui.widget.AvatarView;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Instances come only
 * from bind, because the constructor is private.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to FrameLayout only after every
   * child lookup has succeeded, so a root of another type fails at that cast with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and assigned once in the constructor, and bind passes only lookups
   * that returned non-null, so a binding never holds a null view.
   */
  @NonNull
  public final LinearLayout activePane;

  @NonNull
  public final AvatarView avatarPreview;

  @NonNull
  public final MaterialButton btnBackToHost;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnEraser;

  @NonNull
  public final MaterialButton btnScanQr;

  @NonNull
  public final MaterialButton btnSendGuess;

  @NonNull
  public final MaterialButton btnUndo;

  @NonNull
  public final DrawingView drawingView;

  @NonNull
  public final EditText etGuessAny;

  @NonNull
  public final EditText etHostIp;

  @NonNull
  public final EditText etHostPort;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final GridLayout guessesContainer;

  @NonNull
  public final ScrollView guessesScroll;

  @NonNull
  public final ScrollView joinPane;

  @NonNull
  public final LinearLayout scoreboardList;

  @NonNull
  public final ScrollView scoreboardPane;

  /**
   * The eight swatch fields are typed as plain View, so a caller that needs a more specific widget
   * type must cast.
   */
  @NonNull
  public final View swatchBlack;

  @NonNull
  public final View swatchBlue;

  @NonNull
  public final View swatchGreen;

  @NonNull
  public final View swatchOrange;

  @NonNull
  public final View swatchPink;

  @NonNull
  public final View swatchPurple;

  @NonNull
  public final View swatchRed;

  @NonNull
  public final View swatchYellow;

  @NonNull
  public final TextView tvJoinStatus;

  @NonNull
  public final TextView tvMyWord;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvWaitingHost;

  @NonNull
  public final TextView tvWaitingPlayers;

  @NonNull
  public final TextView tvWelcome;

  @NonNull
  public final LinearLayout waitingPane;

  /**
   * Takes rootView first and then the views in the same alphabetical order as the fields. It
   * stores them unchanged with no checks, since bind has already rejected every null.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout activePane,
      @NonNull AvatarView avatarPreview, @NonNull MaterialButton btnBackToHost,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnEraser, @NonNull MaterialButton btnScanQr,
      @NonNull MaterialButton btnSendGuess, @NonNull MaterialButton btnUndo,
      @NonNull DrawingView drawingView, @NonNull EditText etGuessAny, @NonNull EditText etHostIp,
      @NonNull EditText etHostPort, @NonNull EditText etNickname,
      @NonNull GridLayout guessesContainer, @NonNull ScrollView guessesScroll,
      @NonNull ScrollView joinPane, @NonNull LinearLayout scoreboardList,
      @NonNull ScrollView scoreboardPane, @NonNull View swatchBlack, @NonNull View swatchBlue,
      @NonNull View swatchGreen, @NonNull View swatchOrange, @NonNull View swatchPink,
      @NonNull View swatchPurple, @NonNull View swatchRed, @NonNull View swatchYellow,
      @NonNull TextView tvJoinStatus, @NonNull TextView tvMyWord, @NonNull TextView tvTimer,
      @NonNull TextView tvWaitingHost, @NonNull TextView tvWaitingPlayers,
      @NonNull TextView tvWelcome, @NonNull LinearLayout waitingPane) {
    this.rootView = rootView;
    this.activePane = activePane;
    this.avatarPreview = avatarPreview;
    this.btnBackToHost = btnBackToHost;
    this.btnClear = btnClear;
    this.btnConnect = btnConnect;
    this.btnEraser = btnEraser;
    this.btnScanQr = btnScanQr;
    this.btnSendGuess = btnSendGuess;
    this.btnUndo = btnUndo;
    this.drawingView = drawingView;
    this.etGuessAny = etGuessAny;
    this.etHostIp = etHostIp;
    this.etHostPort = etHostPort;
    this.etNickname = etNickname;
    this.guessesContainer = guessesContainer;
    this.guessesScroll = guessesScroll;
    this.joinPane = joinPane;
    this.scoreboardList = scoreboardList;
    this.scoreboardPane = scoreboardPane;
    this.swatchBlack = swatchBlack;
    this.swatchBlue = swatchBlue;
    this.swatchGreen = swatchGreen;
    this.swatchOrange = swatchOrange;
    this.swatchPink = swatchPink;
    this.swatchPurple = swatchPurple;
    this.swatchRed = swatchRed;
    this.swatchYellow = swatchYellow;
    this.tvJoinStatus = tvJoinStatus;
    this.tvMyWord = tvMyWord;
    this.tvTimer = tvTimer;
    this.tvWaitingHost = tvWaitingHost;
    this.tvWaitingPlayers = tvWaitingPlayers;
    this.tvWelcome = tvWelcome;
    this.waitingPane = waitingPane;
  }

  /**
   * Returns the same FrameLayout instance on every call; the return type is narrowed from View
   * through a covariant override of the ViewBinding method.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no layout params come from a container and nothing is attached;
   * the caller must place the root itself, for example with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment, so the inflater returns the layout's own root rather
    // than parent, which is what bind expects. A non-null parent here only supplies layout params
    // for that root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching after inflation adds the root as the last child of parent. The returned binding
    // still points at the layout root, not at parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required id is absent, bind throws here, and by then the root has already been added to
    // parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Searches the views under rootView for each required id, in alphabetical order of field name,
   * and stops at the first lookup that returns null. Example: if both btnUndo and tvTimer are
   * absent, btnUndo is checked first, so the exception names only btnUndo.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A break jumps past the constructor call to the error path, so reaching the return means all
    // 34 lookups succeeded.
    missingId: {
      // id is reassigned before each lookup so that, after a break, it still holds the id whose
      // lookup failed.
      id = R.id.activePane;
      // findChildViewById returns null when no view under rootView carries the id. Its generic
      // result is cast to the declared type on assignment, so a view of another class with this id
      // fails with ClassCastException rather than with the missing-view error.
      LinearLayout activePane = ViewBindings.findChildViewById(rootView, id);
      if (activePane == null) {
        break missingId;
      }

      id = R.id.avatarPreview;
      AvatarView avatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (avatarPreview == null) {
        break missingId;
      }

      id = R.id.btnBackToHost;
      MaterialButton btnBackToHost = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToHost == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnEraser;
      MaterialButton btnEraser = ViewBindings.findChildViewById(rootView, id);
      if (btnEraser == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      MaterialButton btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.btnSendGuess;
      MaterialButton btnSendGuess = ViewBindings.findChildViewById(rootView, id);
      if (btnSendGuess == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      MaterialButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      // The app's own view class is looked up the same way as platform widgets; only the id and
      // the cast to DrawingView decide success.
      id = R.id.drawingView;
      DrawingView drawingView = ViewBindings.findChildViewById(rootView, id);
      if (drawingView == null) {
        break missingId;
      }

      id = R.id.etGuessAny;
      EditText etGuessAny = ViewBindings.findChildViewById(rootView, id);
      if (etGuessAny == null) {
        break missingId;
      }

      id = R.id.etHostIp;
      EditText etHostIp = ViewBindings.findChildViewById(rootView, id);
      if (etHostIp == null) {
        break missingId;
      }

      id = R.id.etHostPort;
      EditText etHostPort = ViewBindings.findChildViewById(rootView, id);
      if (etHostPort == null) {
        break missingId;
      }

      id = R.id.etNickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.guessesContainer;
      GridLayout guessesContainer = ViewBindings.findChildViewById(rootView, id);
      if (guessesContainer == null) {
        break missingId;
      }

      id = R.id.guessesScroll;
      ScrollView guessesScroll = ViewBindings.findChildViewById(rootView, id);
      if (guessesScroll == null) {
        break missingId;
      }

      id = R.id.joinPane;
      ScrollView joinPane = ViewBindings.findChildViewById(rootView, id);
      if (joinPane == null) {
        break missingId;
      }

      id = R.id.scoreboardList;
      LinearLayout scoreboardList = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardList == null) {
        break missingId;
      }

      id = R.id.scoreboardPane;
      ScrollView scoreboardPane = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardPane == null) {
        break missingId;
      }

      id = R.id.swatchBlack;
      View swatchBlack = ViewBindings.findChildViewById(rootView, id);
      if (swatchBlack == null) {
        break missingId;
      }

      id = R.id.swatchBlue;
      View swatchBlue = ViewBindings.findChildViewById(rootView, id);
      if (swatchBlue == null) {
        break missingId;
      }

      id = R.id.swatchGreen;
      View swatchGreen = ViewBindings.findChildViewById(rootView, id);
      if (swatchGreen == null) {
        break missingId;
      }

      id = R.id.swatchOrange;
      View swatchOrange = ViewBindings.findChildViewById(rootView, id);
      if (swatchOrange == null) {
        break missingId;
      }

      id = R.id.swatchPink;
      View swatchPink = ViewBindings.findChildViewById(rootView, id);
      if (swatchPink == null) {
        break missingId;
      }

      id = R.id.swatchPurple;
      View swatchPurple = ViewBindings.findChildViewById(rootView, id);
      if (swatchPurple == null) {
        break missingId;
      }

      id = R.id.swatchRed;
      View swatchRed = ViewBindings.findChildViewById(rootView, id);
      if (swatchRed == null) {
        break missingId;
      }

      id = R.id.swatchYellow;
      View swatchYellow = ViewBindings.findChildViewById(rootView, id);
      if (swatchYellow == null) {
        break missingId;
      }

      id = R.id.tvJoinStatus;
      TextView tvJoinStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvJoinStatus == null) {
        break missingId;
      }

      id = R.id.tvMyWord;
      TextView tvMyWord = ViewBindings.findChildViewById(rootView, id);
      if (tvMyWord == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvWaitingHost;
      TextView tvWaitingHost = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitingHost == null) {
        break missingId;
      }

      id = R.id.tvWaitingPlayers;
      TextView tvWaitingPlayers = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitingPlayers == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      id = R.id.waitingPane;
      LinearLayout waitingPane = ViewBindings.findChildViewById(rootView, id);
      if (waitingPane == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters exactly. Several share a type, such
      // as the ten MaterialButton-or-EditText runs and the eight Views, so a swap would still
      // compile and would bind the wrong view to a field.
      return new ActivityPlayerBinding((FrameLayout) rootView, activePane, avatarPreview,
          btnBackToHost, btnClear, btnConnect, btnEraser, btnScanQr, btnSendGuess, btnUndo,
          drawingView, etGuessAny, etHostIp, etHostPort, etNickname, guessesContainer,
          guessesScroll, joinPane, scoreboardList, scoreboardPane, swatchBlack, swatchBlue,
          swatchGreen, swatchOrange, swatchPink, swatchPurple, swatchRed, swatchYellow, tvJoinStatus,
          tvMyWord, tvTimer, tvWaitingHost, tvWaitingPlayers, tvWelcome, waitingPane);
    }
    // Reached only through a break, so id holds the view that was not found. getResourceName gives
    // package:type/entry, for example "com.daltavio:id/tvTimer".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view surfaces as a NullPointerException whose message is the fixed prefix
    // followed by the resource name, so code catching NullPointerException around bind also
    // catches this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
