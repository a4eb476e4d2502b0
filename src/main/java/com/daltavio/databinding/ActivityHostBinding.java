/*
 * Holds typed references to the views of the activity_host layout so callers read fields instead
 * of looking views up by id. inflate builds the view tree from that layout, optionally adds it to
 * a parent, and hands the root to bind. bind looks up each required child by id and, only when all
 * are found, passes them to the private constructor. Otherwise it throws, naming the first id it
 * could not find. The layout root must be a ScrollView.
 */
package com.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.daltavio.R;
import com.daltavio.ui.widget.AvatarView;

/**
 * Instances come only from bind, since the constructor is private. Every field is final, so a
 * binding always points at the one view tree it was built from.
 */
public final class ActivityHostBinding implements ViewBinding {
  /**
   * The root passed to bind, kept private and returned through getRoot so the ViewBinding
   * interface can hand it out typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is set once in the constructor from a lookup in bind that already
   * proved it non-null, which is what backs the NonNull annotations here.
   */
  @NonNull
  public final LinearLayout activeCard;

  @NonNull
  public final MaterialButton btnBackToLobby;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnEndGame;

  @NonNull
  public final MaterialButton btnEndRound;

  @NonNull
  public final MaterialButton btnLobbySettings;

  @NonNull
  public final MaterialButton btnNextRound;

  @NonNull
  public final MaterialButton btnPickHostAvatar;

  @NonNull
  public final MaterialButton btnStartGame;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final EditText etHostNickname;

  @NonNull
  public final AvatarView hostAvatarPreview;

  @NonNull
  public final LinearLayout lobbyActions;

  @NonNull
  public final LinearLayout lobbyCard;

  @NonNull
  public final LinearLayout logCard;

  @NonNull
  public final LinearLayout nicknameCard;

  @NonNull
  public final LinearLayout playersCard;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final LinearLayout qrPlaceholder;

  @NonNull
  public final TextView qrPlaceholderText;

  @NonNull
  public final ProgressBar qrProgress;

  /**
   * Refers to the same object as rootView: bind casts the root itself rather than searching for a
   * child, so this field and getRoot return one view.
   */
  @NonNull
  public final ScrollView rootScroll;

  @NonNull
  public final RecyclerView rvPlayers;

  @NonNull
  public final RecyclerView rvScores;

  @NonNull
  public final LinearLayout scoreboardActions;

  @NonNull
  public final LinearLayout scoreboardCard;

  @NonNull
  public final LinearLayout scoreboardList;

  @NonNull
  public final TextView tvHostNickStatus;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvMinPlayers;

  @NonNull
  public final TextView tvNoPlayers;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvUrl;

  /**
   * Arguments are positional and many share a type, so this order must match the call in bind
   * exactly. Swapping two TextView arguments would still compile but point each field at the
   * other's view.
   */
  private ActivityHostBinding(@NonNull ScrollView rootView, @NonNull LinearLayout activeCard,
      @NonNull MaterialButton btnBackToLobby, @NonNull MaterialButton btnCopy,
      @NonNull MaterialButton btnEndGame, @NonNull MaterialButton btnEndRound,
      @NonNull MaterialButton btnLobbySettings, @NonNull MaterialButton btnNextRound,
      @NonNull MaterialButton btnPickHostAvatar, @NonNull MaterialButton btnStartGame,
      @NonNull MaterialButton btnStop, @NonNull EditText etHostNickname,
      @NonNull AvatarView hostAvatarPreview, @NonNull LinearLayout lobbyActions,
      @NonNull LinearLayout lobbyCard, @NonNull LinearLayout logCard,
      @NonNull LinearLayout nicknameCard, @NonNull LinearLayout playersCard,
      @NonNull ImageView qrImage, @NonNull LinearLayout qrPlaceholder,
      @NonNull TextView qrPlaceholderText, @NonNull ProgressBar qrProgress,
      @NonNull ScrollView rootScroll, @NonNull RecyclerView rvPlayers,
      @NonNull RecyclerView rvScores, @NonNull LinearLayout scoreboardActions,
      @NonNull LinearLayout scoreboardCard, @NonNull LinearLayout scoreboardList,
      @NonNull TextView tvHostNickStatus, @NonNull TextView tvInfo, @NonNull TextView tvLog,
      @NonNull TextView tvMinPlayers, @NonNull TextView tvNoPlayers, @NonNull TextView tvTimer,
      @NonNull TextView tvUrl) {
    this.rootView = rootView;
    this.activeCard = activeCard;
    this.btnBackToLobby = btnBackToLobby;
    this.btnCopy = btnCopy;
    this.btnEndGame = btnEndGame;
    this.btnEndRound = btnEndRound;
    this.btnLobbySettings = btnLobbySettings;
    this.btnNextRound = btnNextRound;
    this.btnPickHostAvatar = btnPickHostAvatar;
    this.btnStartGame = btnStartGame;
    this.btnStop = btnStop;
    this.etHostNickname = etHostNickname;
    this.hostAvatarPreview = hostAvatarPreview;
    this.lobbyActions = lobbyActions;
    this.lobbyCard = lobbyCard;
    this.logCard = logCard;
    this.nicknameCard = nicknameCard;
    this.playersCard = playersCard;
    this.qrImage = qrImage;
    this.qrPlaceholder = qrPlaceholder;
    this.qrPlaceholderText = qrPlaceholderText;
    this.qrProgress = qrProgress;
    this.rootScroll = rootScroll;
    this.rvPlayers = rvPlayers;
    this.rvScores = rvScores;
    this.scoreboardActions = scoreboardActions;
    this.scoreboardCard = scoreboardCard;
    this.scoreboardList = scoreboardList;
    this.tvHostNickStatus = tvHostNickStatus;
    this.tvInfo = tvInfo;
    this.tvLog = tvLog;
    this.tvMinPlayers = tvMinPlayers;
    this.tvNoPlayers = tvNoPlayers;
    this.tvTimer = tvTimer;
    this.tvUrl = tvUrl;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root given to bind, the top of the whole inflated tree.
    return rootView;
  }

  @NonNull
  public static ActivityHostBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container, and nothing is added
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are generated for it, while false keeps the
    // inflater from attaching. Attaching is left to the addView below; attaching here as well
    // would make that addView fail, since the view would already have a parent.
    View root = inflater.inflate(R.layout.activity_host, parent, false);
    // A true flag with a null parent fails here with a NullPointerException, because parent is
    // used without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing view still throws even though the root may
    // already sit inside the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHostBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in a fixed order that follows the id names alphabetically. id is reassigned
    // before each lookup so the code after the block reports whichever one failed first. For
    // example, a layout missing both btnCopy and tvUrl reports only btnCopy.
    missingId: {
      id = R.id.activeCard;
      // findChildViewById searches below the root and returns null when no view has the id. If a
      // view with the id exists but is of another class, this assignment throws ClassCastException
      // instead of taking the missing-view path.
      LinearLayout activeCard = ViewBindings.findChildViewById(rootView, id);
      if (activeCard == null) {
        break missingId;
      }

      id = R.id.btnBackToLobby;
      MaterialButton btnBackToLobby = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToLobby == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnEndGame;
      MaterialButton btnEndGame = ViewBindings.findChildViewById(rootView, id);
      if (btnEndGame == null) {
        break missingId;
      }

      id = R.id.btnEndRound;
      MaterialButton btnEndRound = ViewBindings.findChildViewById(rootView, id);
      if (btnEndRound == null) {
        break missingId;
      }

      id = R.id.btnLobbySettings;
      MaterialButton btnLobbySettings = ViewBindings.findChildViewById(rootView, id);
      if (btnLobbySettings == null) {
        break missingId;
      }

      id = R.id.btnNextRound;
      MaterialButton btnNextRound = ViewBindings.findChildViewById(rootView, id);
      if (btnNextRound == null) {
        break missingId;
      }

      id = R.id.btnPickHostAvatar;
      MaterialButton btnPickHostAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnPickHostAvatar == null) {
        break missingId;
      }

      id = R.id.btnStartGame;
      MaterialButton btnStartGame = ViewBindings.findChildViewById(rootView, id);
      if (btnStartGame == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.etHostNickname;
      EditText etHostNickname = ViewBindings.findChildViewById(rootView, id);
      if (etHostNickname == null) {
        break missingId;
      }

      id = R.id.hostAvatarPreview;
      AvatarView hostAvatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (hostAvatarPreview == null) {
        break missingId;
      }

      id = R.id.lobbyActions;
      LinearLayout lobbyActions = ViewBindings.findChildViewById(rootView, id);
      if (lobbyActions == null) {
        break missingId;
      }

      id = R.id.lobbyCard;
      LinearLayout lobbyCard = ViewBindings.findChildViewById(rootView, id);
      if (lobbyCard == null) {
        break missingId;
      }

      id = R.id.logCard;
      LinearLayout logCard = ViewBindings.findChildViewById(rootView, id);
      if (logCard == null) {
        break missingId;
      }

      id = R.id.nicknameCard;
      LinearLayout nicknameCard = ViewBindings.findChildViewById(rootView, id);
      if (nicknameCard == null) {
        break missingId;
      }

      id = R.id.playersCard;
      LinearLayout playersCard = ViewBindings.findChildViewById(rootView, id);
      if (playersCard == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrPlaceholder;
      LinearLayout qrPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (qrPlaceholder == null) {
        break missingId;
      }

      id = R.id.qrPlaceholderText;
      TextView qrPlaceholderText = ViewBindings.findChildViewById(rootView, id);
      if (qrPlaceholderText == null) {
        break missingId;
      }

      id = R.id.qrProgress;
      ProgressBar qrProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrProgress == null) {
        break missingId;
      }

      // No lookup is done for rootScroll: the root itself is cast, so a root that is not a
      // ScrollView throws ClassCastException here rather than the missing-view exception.
      ScrollView rootScroll = (ScrollView) rootView;

      id = R.id.rvPlayers;
      RecyclerView rvPlayers = ViewBindings.findChildViewById(rootView, id);
      if (rvPlayers == null) {
        break missingId;
      }

      id = R.id.rvScores;
      RecyclerView rvScores = ViewBindings.findChildViewById(rootView, id);
      if (rvScores == null) {
        break missingId;
      }

      id = R.id.scoreboardActions;
      LinearLayout scoreboardActions = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardActions == null) {
        break missingId;
      }

      id = R.id.scoreboardCard;
      LinearLayout scoreboardCard = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardCard == null) {
        break missingId;
      }

      id = R.id.scoreboardList;
      LinearLayout scoreboardList = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardList == null) {
        break missingId;
      }

      id = R.id.tvHostNickStatus;
      TextView tvHostNickStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHostNickStatus == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvMinPlayers;
      TextView tvMinPlayers = ViewBindings.findChildViewById(rootView, id);
      if (tvMinPlayers == null) {
        break missingId;
      }

      id = R.id.tvNoPlayers;
      TextView tvNoPlayers = ViewBindings.findChildViewById(rootView, id);
      if (tvNoPlayers == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvUrl;
      TextView tvUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvUrl == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view. The root is cast again and passed
      // both as rootView and, through rootScroll, as the rootScroll field.
      return new ActivityHostBinding((ScrollView) rootView, activeCard, btnBackToLobby, btnCopy,
          btnEndGame, btnEndRound, btnLobbySettings, btnNextRound, btnPickHostAvatar, btnStartGame,
          btnStop, etHostNickname, hostAvatarPreview, lobbyActions, lobbyCard, logCard,
          nicknameCard, playersCard, qrImage, qrPlaceholder, qrPlaceholderText, qrProgress,
          rootScroll, rvPlayers, rvScores, scoreboardActions, scoreboardCard, scoreboardList,
          tvHostNickStatus, tvInfo, tvLog, tvMinPlayers, tvNoPlayers, tvTimer, tvUrl);
    }
    // Only reached through a break, so id is the first id that failed. getResourceName turns it
    // into the package:type/entry name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as an exception carrying the id's name, never as a null field, so
    // callers never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
