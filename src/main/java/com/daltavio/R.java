package com.daltavio;

/** Recursos esenciales del paquete. */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main        = 2131427358;
        public static int activity_host        = 2131427357;
        public static int activity_player      = 2131427359;
        public static int activity_settings    = 2131427360;
        public static int activity_avatar_picker = 2131427356;
        public static int item_player_row      = 2131427381;
        public static int item_guess_row       = 2131427380;
        public static int item_avatar          = 2131427379;
        public static int item_scoreboard_row  = 2131427382;
    }

    public static final class id {
        private id() {}

        public static int tvWelcome            = 2131231291;
        public static int nicknameCard         = 2131231078;
        public static int tvNickname           = 2131231281;
        public static int etNickname           = 2131230934;
        public static int tvNick               = 2131231280;
        public static int avatarPreview        = 2131230809;
        public static int lobbyCard            = 2131231006;
        public static int lobbyActions         = 2131231005;
        public static int btnHost              = 2131230831;
        public static int btnJoin              = 2131230832;
        public static int playersCard          = 2131231119;
        public static int tvMinPlayers         = 2131231278;
        public static int tvNoPlayers          = 2131231282;
        public static int rvPlayers            = 2131231143;
        public static int joinPane             = 2131230992;
        public static int tvHostNickStatus     = 2131231274;
        public static int hostAvatarPreview    = 2131230976;
        public static int btnPickHostAvatar    = 2131230835;
        public static int tvJoinStatus         = 2131231276;
        public static int tvUrl                = 2131231288;
        public static int qrImage              = 2131231126;
        public static int qrPlaceholder        = 2131231127;
        public static int qrPlaceholderText    = 2131231128;
        public static int qrProgress           = 2131231129;
        public static int tvWaitingHost        = 2131231289;
        public static int tvWaitingPlayers     = 2131231290;
        public static int activePane           = 2131230790;
        public static int tvGuessTarget        = 2131231273;
        public static int tvTimer              = 2131231286;
        public static int logCard              = 2131231007;
        public static int tvInfo               = 2131231275;
        public static int tvLog                = 2131231277;
        public static int waitingPane          = 2131231307;
        public static int avatarView           = 2131230810;
        public static int tvPreview            = 2131231283;
        public static int guessesScroll        = 2131230968;
        public static int guessesContainer     = 2131230967;
        public static int activeCard           = 2131230789;
        public static int drawingView          = 2131230913;
        public static int selectionRing        = 2131231171;
        public static int swatchRed            = 2131231218;
        public static int swatchBlue           = 2131231213;
        public static int swatchGreen          = 2131231214;
        public static int swatchYellow         = 2131231219;
        public static int swatchOrange         = 2131231215;
        public static int swatchPink           = 2131231216;
        public static int swatchPurple         = 2131231217;
        public static int swatchBlack          = 2131231212;
        public static int btnUndo              = 2131230844;
        public static int btnClear             = 2131230824;
        public static int btnStop              = 2131230842;
        public static int guessAvatar          = 2131230966;
        public static int tvWord               = 2131231292;
        public static int tvGuessStatus        = 2131231272;
        public static int etGuessAny           = 2131230930;
        public static int btnSendGuess         = 2131230839;
        public static int scoreboardPane       = 2131231152;
        public static int rvScores             = 2131231144;
        public static int scoreboardCard       = 2131231150;
        public static int scoreboardList       = 2131231151;
        public static int tvScore              = 2131231285;
        public static int scoreboardActions    = 2131231149;
        public static int btnNextRound         = 2131230834;
        public static int btnEndGame           = 2131230828;
        public static int btnBackToLobby       = 2131230823;
        public static int btnEndRound          = 2131230829;
        public static int btnStartGame         = 2131230841;
        public static int btnSettings          = 2131230840;
        public static int btnBackToHost        = 2131230822;
        public static int btnCopy              = 2131230827;
        public static int btnLobbySettings     = 2131230833;
        public static int btnSave              = 2131230837;
        public static int btnTvPreview         = 2131230843;
        public static int rootScroll           = 2131231139;

        public static int etHostNickname       = 2131230932;
        public static int etHostIp             = 2131230931;
        public static int etHostPort           = 2131230933;
        public static int etDrawPoints         = 2131230928;
        public static int tilDrawPoints        = 2131231250;
        public static int etFirstPoints        = 2131230929;
        public static int tilFirstPoints       = 2131231251;
        public static int etOtherPoints        = 2131230935;
        public static int tilOtherPoints       = 2131231252;
        public static int etRoundSec           = 2131230937;
        public static int tilRoundSec          = 2131231254;
        public static int etPointsPerMinute    = 2131230936;
        public static int tilPointsPerMinute   = 2131231253;
        public static int swAutoEnd            = 2131231211;
        public static int tvRank               = 2131231284;
        public static int tvTotal              = 2131231287;
        public static int btnScanQr            = 2131230838;
        public static int btnConnect           = 2131230826;
        public static int tvBonus              = 2131231271;

        public static int btnRestore           = 2131230836;
        public static int btnEraser            = 2131230830;
        public static int tvMyWord             = 2131231279;

        public static int btnClose             = 2131230825;
        public static int rvAvatars            = 2131231142;

        public static int connDot              = 2131230870;
    }

    public static final class string {
        private string() {}

        public static int app_name                = 2131755036;
        public static int title_main              = 2131755239;
        public static int subtitle_main           = 2131755236;
        public static int hint_nickname           = 2131755089;
        public static int btn_host                = 2131755052;
        public static int btn_join                = 2131755053;
        public static int host_players            = 2131755092;
        public static int host_or_enter           = 2131755091;
        public static int host_no_players         = 2131755090;
        public static int title_host              = 2131755237;
        public static int host_scan_qr            = 2131755095;
        public static int host_qr_loading         = 2131755094;
        public static int host_qr_error           = 2131755093;
        public static int btn_clear               = 2131755049;
        public static int btn_undo                = 2131755059;
        public static int btn_end_game            = 2131755051;
        public static int btn_next_round          = 2131755054;
        public static int btn_back_to_lobby       = 2131755048;
        public static int btn_stop_host           = 2131755058;
        public static int title_join              = 2131755238;
        public static int hint_host_ip            = 2131755087;
        public static int hint_host_port          = 2131755088;
        public static int btn_connect             = 2131755050;
        public static int connecting              = 2131755072;
        public static int title_player            = 2131755240;
        public static int your_word               = 2131755248;
        public static int waiting_word            = 2131755247;
        public static int round_active            = 2131755223;
        public static int round_time_left         = 2131755225;
        public static int guess_hint              = 2131755084;
        public static int btn_start_game          = 2131755057;
        public static int round_scores            = 2131755224;
        public static int btn_settings            = 2131755056;
        public static int rank_label              = 2131755222;
        public static int points_total            = 2131755220;
        public static int copied                  = 2131755075;
        public static int btn_pick_avatar         = 2131755055;
        public static int avatar_picker_title     = 2131755040;
        public static int avatar_picker_close     = 2131755039;
        public static int avatar_preview_desc     = 2131755041;
        public static int guess_correct           = 2131755083;
        public static int guess_already           = 2131755082;
        public static int guess_wrong             = 2131755085;
        public static int points_was_guessed      = 2131755221;
        public static int points_guessed_word     = 2131755219;
        public static int tool_pen                = 2131755245;
        public static int tool_eraser             = 2131755243;
        public static int tool_red                = 2131755246;
        public static int tool_blue               = 2131755242;
        public static int tool_green              = 2131755244;
        public static int tool_black              = 2131755241;
        public static int ip_required             = 2131755097;
        public static int nickname_required       = 2131755211;
        public static int nickname_taken          = 2131755212;
        public static int connection_error        = 2131755073;
        public static int settings_preview        = 2131755231;
        public static int settings_saved          = 2131755232;
        public static int settings_invalid_value  = 2131755230;
        public static int lang_en                 = 2131755099;
        public static int lang_es                 = 2131755100;
        public static int lang_pt                 = 2131755101;
        public static int cooldown                = 2131755074;
        public static int cancel                  = 2131755067;
        public static int ok                      = 2131755213;
    }

    public static final class dimen {
        private dimen() {}

        public static int guess_clear_icon_padding = 2131099795;
    }

    public static final class color {
        private color() {}

        public static int pf_bg          = 2131034861;
        public static int pf_bg_alt      = 2131034862;
        public static int pf_card        = 2131034868;
        public static int pf_card_alt    = 2131034869;
        public static int pf_border      = 2131034865;
        public static int pf_primary     = 2131034876;
        public static int pf_primary_dark = 2131034877;
        public static int pf_text        = 2131034881;
        public static int pf_canvas_bg   = 2131034866;
        public static int pf_canvas_stroke = 2131034867;
        public static int pf_text_dim    = 2131034882;
        public static int pf_accent      = 2131034860;
        public static int pf_red         = 2131034879;
        public static int pf_blue        = 2131034864;
        public static int pf_green       = 2131034871;
        public static int pf_yellow      = 2131034883;
        public static int pf_orange      = 2131034874;
        public static int pf_pink        = 2131034875;
        public static int pf_purple      = 2131034878;
        public static int pf_black       = 2131034863;
        public static int pf_success     = 2131034880;
        public static int pf_error       = 2131034870;
        public static int pf_near_one    = 2131034872;
        public static int pf_near_two    = 2131034873;
    }

    public static final class style {
        private style() {}

        public static int Theme_DaltaVio     = 2131821172;
        public static int PFButton_Primary     = 2131820854;
        public static int PFButton_Secondary   = 2131820855;
        public static int PFCard               = 2131820856;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card         = 2131165308;
        public static int bg_card_inner   = 2131165309;
        public static int bg_pill         = 2131165312;
        public static int bg_pill_solved  = 2131165313;
        public static int bg_input        = 2131165311;
        public static int bg_canvas       = 2131165307;
        public static int bg_avatar_selected = 2131165306;
        public static int bg_color_swatch = 2131165310;
        public static int dot_connected   = 2131165327;
        public static int dot_disconnected = 2131165328;
        public static int ic_launcher_foreground = 2131165339;
        public static int avatars         = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher        = 2131558400;
        public static int ic_launcher_round  = 2131558401;
    }
}
