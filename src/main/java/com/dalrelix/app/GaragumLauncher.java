/*
 * Runs the launcher screen. It keeps everything behind a GaragumChat sign-in that RatingApi
 * confirms, and lists rooms that RoomsApi returns on a repeating poll. A tap on a room, a room
 * creation or a room purchase becomes an engine command line handed to ETLActivity. Network work
 * runs on background threads or single-thread executors (net, side, ratingNet), and the results
 * are posted back to the UI thread, which owns every field. Polls start in onResume and stop in
 * onPause. Game data must be extracted and downloaded before a launch, and a rated launch time
 * kept in preferences lets the points of that match show on return.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen of the Garagum app: the room list, room creation and
 * purchase, the rating popup and the sign-in gate.
 */
public class GaragumLauncher extends AppCompatActivity {
    private static final String TAG = "Garagum";

    /**
     * Name of the private SharedPreferences file; every preference read and write in this class
     * goes through it.
     */
    private static final String PREFS = "garagum_launcher";
    /**
     * Written on every finished askChat: engineName of the GaragumChat nick, or an empty string
     * when no nick is signed in.
     */
    private static final String PREF_NAME = "player_name";
    /**
     * JSON of the last workshop settings, without the password; written by createRoom and read
     * back by openWorkshop.
     */
    private static final String PREF_WORKSHOP = "workshop";
    private static final String PREF_GUIDE_SEEN = "guide_seen";
    /**
     * Epoch seconds of the last launch that had a rating ticket; 0 means no points lookup is
     * pending.
     */
    private static final String PREF_RATED_LAUNCH = "rated_launch";
    /**
     * Flag added to the remembered workshop settings when the player typed a room name other than
     * the suggested one.
     */
    private static final String OWN_NAME = "ownName";

    /**
     * Opaque ARGB colours shared by the cards, gate, popup and chips.
     */
    private static final int COLOR_ACCENT = 0xFFF2C21B;
    private static final int COLOR_BAD = 0xFFE0604F;
    private static final int COLOR_DIM = 0xFF9E988E;
    private static final int COLOR_GOOD = 0xFF6CC46C;
    private static final int COLOR_RED = 0xFFD0392B;
    private static final int COLOR_TEXT = 0xFFF4F1EA;

    /**
     * Room id of the official server. A join that gets no answer for this id falls back to a
     * direct connect, and launches into it never carry the rating ticket.
     */
    private static final String OFFICIAL_ID = "official";
    private static final String OFFICIAL_HOST = GaragumConfig.SERVER_HOST;
    private static final int OFFICIAL_PORT = GaragumConfig.SERVER_PORT;

    // GaragumChat state meaning a signed in account.
    private static final int CHAT_SIGNED_IN = GaragumChat.SIGNED_IN;

    // Tolerance between the launch time and the match end reported by the server.
    private static final long CLOCK_SLACK_S = 120;

    // Delays after returning from the game at which the last match is looked up.
    private static final long[] POINTS_CHECKS_MS = { 1500, 12000, 28000 };

    /**
     * Hour choices offered while rooms are free; in paid mode the chips come from roomPacks
     * instead.
     */
    private static final int[] HOURS = { 1, 3, 6, 24 };

    /**
     * The first number found in a 429 error text is taken as the wait in seconds; lockDialog falls
     * back to 30 when nothing matches.
     */
    private static final Pattern WAIT_SECONDS = Pattern.compile("(\\d+)\\s*с");

    /**
     * Period of refreshPoll; refreshRooms itself skips a tick while a request is still running.
     */
    private static final long REFRESH_INTERVAL_MS = 10_000;
    /**
     * First retry delay of the sign-in check when the rating service gave no answer; it doubles up
     * to GATE_RETRY_MAX_MS, so 10, 20, 40, 80, 120, 120 seconds.
     */
    private static final long GATE_RETRY_MS = 10_000;
    private static final long GATE_RETRY_MAX_MS = 120_000;
    /**
     * Period of chatPoll, so the sign-in is checked again every ten minutes while the screen is
     * resumed.
     */
    private static final long CHAT_INTERVAL_MS = 600_000;
    /**
     * Pings are measured again at most this often, unless the set of online rooms changes first.
     */
    private static final long PING_INTERVAL_MS = 30_000;
    /**
     * Timeout of each ping and of the status query used for the fallback official room.
     */
    private static final int PING_TIMEOUT_MS = 1_000;
    /**
     * Minimum age of the shop config before an unforced loadShop fetches it again.
     */
    private static final long CONFIG_INTERVAL_MS = 60_000;
    /**
     * How long the points popup stays before hidePopup removes it.
     */
    private static final long POPUP_MS = 15_000;

    // The engine's limit on player names.
    private static final int NAME_MAX = 20;

    /**
     * Created in onCreate before any setup method, because the guide, the workshop form and
     * prepareGame all read from it.
     */
    private GameData gameData;
    /**
     * Main-looper handler for every timer here: polls, gate retries, points checks, popup hiding
     * and the dialog countdown all run on the UI thread and are cancelled in onPause or onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so room list, config, join, create and purchase requests run one at a time in
     * the order they were submitted.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Runs ping measurement and is also handed to GaragumGuide and RoomForm.
     */
    private final ExecutorService side = Executors.newSingleThreadExecutor();

    private TextView nickLabel;
    private TextView nickView;
    private Button createButton;
    private TextView createNote;
    private ProgressBar downloadProgress;
    private TextView downloadText;
    private TextView message;
    private TextView roomsTitle;
    private LinearLayout roomList;
    private ScrollView roomScroll;
    private TextView pullHint;

    /**
     * Device id from RoomsApi, sent with every rooms and purchase request.
     */
    private String device;
    /**
     * Set by fitScreen; setupGate and showNick read it, so fitScreen must run before them in
     * onCreate.
     */
    private boolean compact;

    /**
     * Set when the game asked for a new sign-in; the gate shows the relogin note until a
     * verification succeeds.
     */
    private boolean reloginNote;

    /**
     * True once the bundled packages are extracted; gameReady refuses to launch before then.
     */
    private boolean prepared;
    private boolean downloading;
    // Set while the game activity is being started, cleared in onResume.
    private boolean launching;
    // Closes the topmost overlay on back.
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            if (guide != null && guide.isOpen()) {
                guide.close();
            } else if (dialog.getVisibility() == View.VISIBLE) closeDialog();
            else if (workshop.getVisibility() == View.VISIBLE) closeWorkshop();
            else if (rating.isOpen() && !rating.back()) closeRating();
        }
    };

    /**
     * Server's canCreate flag from the last room list; it stays true when the field is missing or
     * the request failed.
     */
    private boolean canCreate = true;

    /**
     * Negative until the first GaragumChat read finishes; showGate and showNick treat a negative
     * value as still checking.
     */
    private int chatState = -1;
    private String chatNick = "";
    /**
     * LOGIN_OK, LOGIN_REFUSED and LOGIN_NO_ANSWER are compared with the value RatingApi.verify
     * returns.
     */
    private static final int
            LOGIN_UNKNOWN = -1, LOGIN_OK = 0, LOGIN_REFUSED = 1, LOGIN_NO_ANSWER = 2;
    private int login = LOGIN_UNKNOWN;
    /**
     * True while a verification thread runs; askChat and onGateAction return early meanwhile, so
     * checks never overlap.
     */
    private boolean chatAsking;
    private View gate;
    private TextView gateText;
    private TextView gateNote;
    private TextView gateRelogin;
    private ProgressBar gateSpinner;
    private Button gateAction;
    /**
     * Current gate retry delay, reset in onResume and after a successful verification.
     */
    private long gateRetryMs = GATE_RETRY_MS;
    private final Runnable gateRetry = this::askChat;
    /**
     * Reposts itself every CHAT_INTERVAL_MS. Posted once in onResume so the check runs at once,
     * and removed in onPause.
     */
    private final Runnable chatPoll = new Runnable() {
        @Override
        public void run() {
            askChat();
            handler.postDelayed(this, CHAT_INTERVAL_MS);
        }
    };

    /**
     * Same pattern as chatPoll for the room list: immediate on resume, then every
     * REFRESH_INTERVAL_MS.
     */
    private final Runnable refreshPoll = new Runnable() {
        @Override
        public void run() {
            refreshRooms();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Separate from net, so a slow match lookup does not hold up room requests.
     */
    private final ExecutorService ratingNet = Executors.newSingleThreadExecutor();
    // After a rated launch, looks for the played match and shows its points once.
    private final Runnable pointsCheck = new Runnable() {
        @Override
        public void run() {
            // A zero launch time or a missing ticket means nothing is pending, so the chain stops
            // without rescheduling.
            long launchedAt = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getLong(PREF_RATED_LAUNCH, 0);
            String nick = verified() ? chatNick : null;
            String ticket = RatingApi.ticket(GaragumLauncher.this, nick);
            if (launchedAt == 0 || ticket == null) return;
            // Counts attempts. The third attempt is the last and clears the pending launch before
            // its request, so no later resume repeats the lookup.
            boolean last = ++pointsCheckIndex >= POINTS_CHECKS_MS.length;
            if (last) forgetRatedLaunch();
            ratingNet.execute(() -> {
                JSONObject match = RatingStore.get(GaragumLauncher.this).lastMatch(nick, ticket);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (match != null
                            && match.optLong("end") >= launchedAt - CLOCK_SLACK_S) {
                        forgetRatedLaunch();
                        handler.removeCallbacks(pointsCheck);
                        // firstShow keeps one match id from popping up twice, for example after a
                        // later resume finds the same match.
                        if (RatingApi.firstShow(GaragumLauncher.this, match.optString("id"))) {
                            showPoints(match);
                        }
                    } else if (!last) {
                        // Waits the gap to the next absolute delay: 12000 − 1500 = 10500 ms after
                        // the first try, then 28000 − 12000 = 16000 ms, so the tries land 1.5, 12
                        // and 28 seconds after resume.
                        handler.postDelayed(pointsCheck,
                                POINTS_CHECKS_MS[pointsCheckIndex]
                                        - POINTS_CHECKS_MS[pointsCheckIndex - 1]);
                    }
                });
            });
        }
    };

    private View ratingPopup;
    /**
     * Posted with POPUP_MS after showPoints and also run directly when the popup is closed or
     * opened.
     */
    private final Runnable hidePopup = () -> ratingPopup.setVisibility(View.GONE);

    private RoomForm workshopForm;
    private TextView workshopMessage;
    private TextView workshopPrice;
    private Button workshopCreate;
    /**
     * True while a create or purchase request is in flight; updateCreateText and applyShop leave
     * the button and chips alone meanwhile.
     */
    private boolean creating;
    // Id of the room whose join request is in flight.
    private String joining;
    private LinearLayout hourRow;
    /**
     * Each chip's tag holds its hour count as an Integer; selectHours compares against it.
     */
    private final List<TextView> hourChips = new ArrayList<>();
    // Room packs on sale, sorted by hours.
    private final List<JSONObject> roomPacks = new ArrayList<>();
    /**
     * Run by the OK button or the keyboard done key, only while the OK button is enabled; null
     * while the dialog is closed.
     */
    private Runnable dialogAction;
    /**
     * elapsedRealtime in ms until which joining is locked after a 429; 0 means unlocked, and
     * closeDialog resets it.
     */
    private long dialogLockedUntil;

    // Kept across retries of the same purchase.
    private String buyRequest;

    private TextView popupPoints;
    private TextView popupWord;
    private TextView popupResult;
    private GaragumGuide guide;
    /**
     * Last match shown in the popup; openPoints opens it in the rating panel.
     */
    private JSONObject popupMatch;

    /**
     * Selected hours, 6 by default; selectHours replaces it with the first chip's value when 6 is
     * not offered.
     */
    private int hours = 6;
    // The default room name the workshop suggested, so an untouched one is not remembered.
    private String workshopAutoName = "";
    private View workshop;
    private View dialog;
    private EditText dialogField;
    private GaragumRating rating;
    /**
     * The room marked mine in the current list, recomputed by every showRooms; when set, the
     * create button joins it.
     */
    private JSONObject myRoom;
    private final List<JSONObject> rooms = new ArrayList<>();
    // Measured round trips in milliseconds by room id.
    private final Map<String, Integer> pings = new HashMap<>();
    /**
     * Ids of the rooms that were online at the last ping round; a different online set triggers a
     * new round.
     */
    private final Set<String> pingedRooms = new HashSet<>();
    /**
     * elapsedRealtime of the last ping round; 0 means none yet.
     */
    private long pingsAt;
    private boolean refreshing;
    /**
     * True when the last /rooms request failed and the list holds only the fallback official room.
     */
    private boolean serviceDown;
    /**
     * From the shop config; switches creation to purchases of room packs.
     */
    private boolean roomsPaid;

    /**
     * Intent extra keys that launch fills in for ETLActivity.
     */
    static final String EXTRA_ROOM_ID = "com.garagumgames.dalrelix.ROOM_ID";
    static final String EXTRA_ROOM_NAME = "com.garagumgames.dalrelix.ROOM_NAME";
    static final String EXTRA_CHAT_NICK = "com.garagumgames.dalrelix.CHAT_NICK";
    static final String EXTRA_OWNER_KEY = "com.garagumgames.dalrelix.OWNER_KEY";
    static final String EXTRA_GAME_ARGS = "com.garagumgames.dalrelix.GAME_ARGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.garagum_launcher);
        hideSystemBars();

        gameData = new GameData(this);
        // Taken once so every request from this activity carries the same id.
        device = RoomsApi.deviceId(this);
        // Views must be bound before fitScreen, which resizes nickLabel and createButton.
        bindViews();
        fitScreen();
        // Registered disabled; updateBack enables it only while an overlay is open.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        showNick();
        createButton.setOnClickListener(v -> onCreateButton());
        findViewById(R.id.garagum_rooms_refresh).setOnClickListener(v -> refreshRooms());
        setupRating();
        ((TextView) findViewById(R.id.garagum_version))
                .setText(getString(R.string.garagum_version, appVersion()));
        setupPullToRefresh();
        setupDialog();
        setupWorkshop();
        setupGuide();
        // Built after fitScreen because its sizes depend on compact; the gate starts visible
        // because chatState is still negative.
        setupGate();

        // Draws the empty list and the create button before the first refresh arrives.
        showRooms();
        // Last, so the download listener can use guide, which setupGuide has already created.
        prepareGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reaching onResume means the game activity returned or never started, so both guards are
        // released.
        launching = false;
        joining = null;
        hideSystemBars();
        // The exit reason is taken before the room-closed check so it is consumed even when the
        // owner-closed message is shown instead.
        String exited = gameData.takeExitReason();
        if (gameData.takeRelogin()) {
            reloginNote = true;
            showGate();
        }
        // The owner-closed message takes precedence over the engine's exit reason.
        if (gameData.takeRoomClosed()) {
            showMessage(getString(R.string.garagum_exit_owner_closed));
        } else {
            showExitReason(exited);
        }
        // Each resume starts the no-answer backoff from 10 seconds again.
        gateRetryMs = GATE_RETRY_MS;
        handler.post(refreshPoll);
        handler.post(chatPoll);
        // Starts the points lookup if the last launch was a rated one.
        lookForPoints();
    }

    @Override
    protected void onPause() {
        // Only timers are stopped; requests already running still finish and post their results.
        handler.removeCallbacks(refreshPoll);
        handler.removeCallbacks(chatPoll);
        handler.removeCallbacks(gateRetry);
        handler.removeCallbacks(pointsCheck);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable, including hidePopup and the dialog countdown, and
        // interrupts the executors; results that still arrive check isDestroyed first.
        handler.removeCallbacksAndMessages(null);
        net.shutdownNow();
        side.shutdownNow();
        ratingNet.shutdownNow();
        rating.shutdown();
        super.onDestroy();
    }

    // Back is only taken over while an overlay is open and the gate is not shown.
    private void updateBack() {
        // The gate counts as an overlay too, but while it is shown back is left to the default
        // handling, so it cannot be dismissed this way.
        backCallback.setEnabled(!gateShown()
                && (dialog.getVisibility() == View.VISIBLE
                || workshop.getVisibility() == View.VISIBLE
                || rating.isOpen()
                || guide != null && guide.isOpen()));
    }

    private void prepareGame() {
        // Extraction runs once per onCreate on its own thread; a failure leaves prepared false, so
        // gameReady keeps refusing launches.
        new Thread(() -> {
            String error;
            try {
                gameData.extractIncludedPackages(getAssets());
                error = null;
            } catch (Exception e) {
                // Some exceptions carry no message, so the exception's own string is shown
                // instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (failure != null) {
                    showMessage(getString(R.string.garagum_prepare_failed, failure));
                    return;
                }
                prepared = true;
                // The download starts automatically only when extraction left no game data behind.
                if (!gameData.hasGameData()) startDownload();
            });
        }, "garagum-prepare").start();
    }

    private void startDownload() {
        // Repeated calls while a download runs are ignored, so gameReady can call this freely.
        if (downloading) return;
        downloading = true;
        showMessage(null);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(0);
        downloadText.setText(R.string.garagum_download_first);
        gameData.download(new GameData.Listener() {
            @Override
            public void onProgress(long done, long total) {
                runOnUiThread(() -> {
                    if (total > 0) {
                        // Progress is scaled to thousandths in long arithmetic: 5 MiB of 20 MiB
                        // gives 1000 × 5242880 / 20971520 = 250.
                        downloadProgress.setProgress((int) (1000L * done / total));
                        downloadText.setText(getString(R.string.garagum_download_title,
                                done >> 20, total >> 20));
                    }
                });
            }

            @Override
            public void onFinished(String error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    downloading = false;
                    downloadProgress.setVisibility(View.GONE);
                    downloadText.setVisibility(View.GONE);
                    if (error != null) {
                        // The error stays on screen; a later gameReady call starts the download
                        // again.
                        showMessage(getString(R.string.garagum_download_failed_tap, error));
                    }
                    // Refreshed even after a failure, since part of the data may now be present.
                    guide.refreshPictures();
                });
            }
        });
    }

    private boolean gameReady() {
        // Shows a wait message while extraction or a download is unfinished, and starts a download
        // when the data is missing.
        if (!prepared || downloading) {
            showMessage(getString(R.string.garagum_wait_download));
            return false;
        }
        if (!gameData.hasGameData()) {
            startDownload();
            return false;
        }
        return true;
    }

    // Reads the GaragumChat sign in and has the rating service confirm it.
    private void askChat() {
        // Only one check runs at a time; callers during a check get nothing new.
        if (chatAsking) return;
        chatAsking = true;
        // Drops any scheduled retry, because this check replaces it.
        handler.removeCallbacks(gateRetry);
        // Switches the gate to the checking state, with its spinner, while the thread runs.
        showGate();
        // The application context is used on the background thread rather than the activity.
        Context app = getApplicationContext();
        new Thread(() -> {
            GaragumChat chat = GaragumChat.read(app);
            // A GaragumChat that is not signed in is treated as refused without any network call.
            int result = chat.state == CHAT_SIGNED_IN
                    ? RatingApi.verify(app, chat.name, chat.userId) : LOGIN_REFUSED;
            // A refusal makes RatingApi forget its state, so no stale ticket is used.
            if (result == LOGIN_REFUSED) RatingApi.forget(app);
            Log.i(TAG, chat.state != CHAT_SIGNED_IN
                    ? "garagum login: GaragumChat not signed in"
                    : "garagum login: " + (result == LOGIN_OK ? "ok"
                    : result == LOGIN_REFUSED ? "refused" : "no answer"));
            runOnUiThread(() -> {
                chatAsking = false;
                if (isDestroyed()) return;
                chatState = chat.state;
                chatNick = chat.state == CHAT_SIGNED_IN ? chat.name : "";
                login = result;
                // Keeps the stored player name in step with the current sign-in state, empty when
                // signed out.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString(PREF_NAME, chatNick.isEmpty() ? "" : engineName(chatNick))
                        .apply();
                if (verified()) {
                    reloginNote = false;
                    gateRetryMs = GATE_RETRY_MS;
                } else if (chatState == CHAT_SIGNED_IN && login == LOGIN_NO_ANSWER) {
                    handler.postDelayed(gateRetry, gateRetryMs);
                    gateRetryMs = Math.min(gateRetryMs * 2, GATE_RETRY_MAX_MS);
                }
                showNick();
                showRooms();
                // Hides the gate when the player is now verified, or shows the right state
                // otherwise.
                showGate();
            });
        }, "garagum-chat").start();
    }

    /**
     * Both are required: a GaragumChat sign-in and a LOGIN_OK answer from the rating service.
     */
    private boolean verified() {
        return chatState == CHAT_SIGNED_IN && login == LOGIN_OK;
    }

    /**
     * Returns false and brings the gate forward, so callers can simply return.
     */
    private boolean signedIn() {
        if (verified()) return true;
        showGate();
        return false;
    }

    private boolean gateShown() {
        return gate != null && gate.getVisibility() == View.VISIBLE;
    }

    // Full screen overlay that covers the launcher until the player is verified.
    private void setupGate() {
        // Builds the gate in code: title, status text, note, relogin note, an action slot shared
        // by spinner and button, and an exit button, all centred in a scroll view.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(this);
        title.setText(R.string.garagum_title);
        title.setTextColor(COLOR_TEXT);
        // Sizes in dp are given explicitly here, while the plain setTextSize calls below default
        // to sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, compact ? 34 : 44);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.06f);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER);
        column.addView(title, wrap());

        gateText = new TextView(this);
        gateText.setTextColor(COLOR_TEXT);
        gateText.setTextSize(compact ? 18 : 20);
        gateText.setTypeface(Typeface.DEFAULT_BOLD);
        gateText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = wrap();
        textParams.topMargin = dp(compact ? 14 : 22);
        column.addView(gateText, textParams);

        gateNote = new TextView(this);
        gateNote.setTextColor(COLOR_DIM);
        gateNote.setTextSize(14);
        gateNote.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = wrap();
        noteParams.topMargin = dp(6);
        column.addView(gateNote, noteParams);

        gateRelogin = new TextView(this);
        gateRelogin.setText(R.string.garagum_gate_relogin_note);
        gateRelogin.setTextColor(COLOR_ACCENT);
        gateRelogin.setTextSize(13);
        gateRelogin.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams reloginParams = wrap();
        reloginParams.topMargin = dp(10);
        column.addView(gateRelogin, reloginParams);

        FrameLayout actionBox = new FrameLayout(this);
        LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(dp(300), dp(compact ? 44 : 48));
        actionParams.topMargin = dp(compact ? 14 : 20);
        column.addView(actionBox, actionParams);

        gateSpinner = new ProgressBar(this);
        gateSpinner.setIndeterminateTintList(ColorStateList.valueOf(COLOR_RED));
        actionBox.addView(gateSpinner, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));

        gateAction = gateButton(R.drawable.garagum_play_button);
        gateAction.setOnClickListener(v -> onGateAction());
        actionBox.addView(gateAction, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button exit = gateButton(R.drawable.garagum_secondary_button);
        exit.setText(R.string.garagum_gate_exit);
        // Exit finishes the whole task, since nothing else works without a verified sign-in.
        exit.setOnClickListener(v -> finishAffinity());
        LinearLayout.LayoutParams exitParams =
                new LinearLayout.LayoutParams(dp(300), dp(compact ? 40 : 44));
        exitParams.topMargin = dp(10);
        column.addView(exit, exitParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout center = new FrameLayout(this);
        center.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        scroll.addView(center, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundResource(R.drawable.garagum_bg);
        // Clickable and focusable so touches do not reach the launcher views beneath the overlay.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        padClearOfCutout(overlay, dp(compact ? 24 : 32), dp(10), dp(10));
        ((ViewGroup) findViewById(android.R.id.content)).addView(overlay,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gate = overlay;
        // Fills in the initial checking state.
        showGate();
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Shows or hides the gate and fills it in for the current sign in state.
    private void showGate() {
        // Called before setupGate has run in some paths, so a missing gate is ignored.
        if (gate == null) return;
        boolean verified = verified();
        gate.setVisibility(verified ? View.GONE : View.VISIBLE);
        updateBack();
        if (verified) return;
        hideKeyboard();
        // Checking while a verification runs, or before the first result ever arrived.
        boolean checking = chatAsking || chatState < 0;
        int status;
        int note;
        int action;
        // Four states: checking (spinner, no button text), not signed in to GaragumChat, signed in
        // but without a definite answer, and refused; an action of 0 leaves the hidden button's
        // text unchanged.
        if (checking) {
            status = R.string.garagum_gate_checking;
            note = R.string.garagum_gate_checking_note;
            action = 0;
        } else if (chatState != CHAT_SIGNED_IN) {
            status = gateStatus();
            action = chatButton();
            note = 0;
        } else if (login != LOGIN_REFUSED) {
            status = R.string.garagum_gate_unavailable;
            note = R.string.garagum_gate_unavailable_note;
            action = R.string.garagum_gate_retry;
        } else {
            status = R.string.garagum_gate_refused;
            action = R.string.garagum_chat_open;
            note = 0;
        }
        gateText.setText(status);
        gateNote.setVisibility(note != 0 ? View.VISIBLE : View.GONE);
        if (note != 0) gateNote.setText(note);
        gateRelogin.setVisibility(reloginNote ? View.VISIBLE : View.GONE);
        gateSpinner.setVisibility(checking ? View.VISIBLE : View.GONE);
        gateAction.setVisibility(checking ? View.GONE : View.VISIBLE);
        if (action != 0) gateAction.setText(action);
    }

    private void showNick() {
        boolean verified = verified();
        // A verified player sees the nick; otherwise the line shows the GaragumChat state in dim,
        // smaller text.
        nickView.setText(verified ? chatNick : getString(
                chatState < 0 ? R.string.garagum_chat_checking : chatStatus()));
        nickView.setTextColor(verified ? COLOR_TEXT : COLOR_DIM);
        nickView.setTextSize(verified ? (compact ? 24 : 30) : (compact ? 16 : 18));
        nickLabel.setVisibility(verified ? View.VISIBLE : View.GONE);
    }

    /**
     * Any state without its own case, including a signed-in state whose verification failed, reads
     * as signed out.
     */
    private int chatStatus() {
        switch (chatState) {
            case GaragumChat.MISSING: return R.string.garagum_chat_missing;
            case GaragumChat.OLD: return R.string.garagum_chat_old;
            case GaragumChat.OPEN_ONCE: return R.string.garagum_chat_open_once;
            default: return R.string.garagum_chat_signed_out;
        }
    }

    private int gateStatus() {
        switch (chatState) {
            case GaragumChat.MISSING: return R.string.garagum_gate_missing;
            case GaragumChat.OLD: return R.string.garagum_gate_old;
            case GaragumChat.OPEN_ONCE: return R.string.garagum_gate_open_once;
            default: return R.string.garagum_gate_signed_out;
        }
    }

    /**
     * Missing and old installations get install or update wording; every other state opens
     * GaragumChat.
     */
    private int chatButton() {
        switch (chatState) {
            case GaragumChat.MISSING: return R.string.garagum_chat_install;
            case GaragumChat.OLD: return R.string.garagum_chat_update;
            default: return R.string.garagum_chat_open;
        }
    }

    /**
     * Retries in place after a no-answer; otherwise it hands the current state to
     * GaragumChat.open.
     */
    private void onGateAction() {
        if (chatAsking) return;
        if (chatState == CHAT_SIGNED_IN && login == LOGIN_NO_ANSWER) {
            askChat();
        } else {
            GaragumChat.open(this, chatState);
        }
    }

    private static String engineName(String nick) {
        // The engine reads "^" as a colour escape.
        String name = cleanName(GaragumChat.latin(nick).replace("^", ""));
        // A nick that filters down to nothing still yields a usable name.
        return name.isEmpty() ? "Player" : name;
    }

    // Keeps only the characters the engine's name field accepts.
    private static String cleanName(String raw) {
        StringBuilder out = new StringBuilder();
        for (char c : raw.toCharArray()) if (isNameCharacter(c)) out.append(c);
        String name = out.toString().trim().replaceAll(" +", " ");
        return name.length() > NAME_MAX ? name.substring(0, NAME_MAX) : name;
    }

    private static boolean isNameCharacter(char c) {
        // Printable ASCII from space to '~', minus five characters the name field rejects.
        return c >= ' ' && c < 0x7f && c != '"' && c != '\\' && c != ';' && c != '%' && c != '+';
    }

    private void refreshRooms() {
        // Skips while a request runs and after onDestroy has shut net down.
        if (refreshing || net.isShutdown()) return;
        // Piggybacks the throttled shop config check on each room refresh.
        loadShop(false);
        refreshing = true;
        net.execute(() -> {
            RoomsApi.Reply reply = RoomsApi.get("/rooms", device, null);
            List<JSONObject> list = new ArrayList<>();
            boolean create = true;
            if (reply.ok()) {
                JSONArray array = reply.body.optJSONArray("rooms");
                // A missing rooms array yields an empty list, and non-object entries are skipped.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject room = array.optJSONObject(i);
                    if (room != null) list.add(room);
                }
                // Missing canCreate counts as allowed.
                create = reply.body.optBoolean("canCreate", true);
            } else {
                // Without the room service only the official server is offered.
                list.add(fallbackOfficial());
            }
            // Copied into an effectively final local for the lambda.
            boolean allowed = create;
            runOnUiThread(() -> {
                refreshing = false;
                if (isDestroyed()) return;
                serviceDown = !reply.ok();
                canCreate = allowed;
                rooms.clear();
                rooms.addAll(list);
                // The ids feed keepOwnerKeys, and the online subset decides whether pings need
                // re-measuring.
                Set<String> ids = new HashSet<>();
                Set<String> online = new HashSet<>();
                for (JSONObject room : list) {
                    ids.add(room.optString("id"));
                    if (room.optBoolean("online")) online.add(room.optString("id"));
                }
                // The fallback list holds only the official room, so it is not passed to
                // keepOwnerKeys.
                if (!serviceDown) RoomsApi.keepOwnerKeys(this, ids);
                showRooms();
                long now = SystemClock.elapsedRealtime();
                // Re-measures on the first list, after PING_INTERVAL_MS, or when the online set
                // changes, for example when a new room comes up between two regular rounds.
                if (pingsAt == 0 || now - pingsAt >= PING_INTERVAL_MS || !online.equals(pingedRooms)) {
                    pingsAt = now;
                    pingedRooms.clear();
                    pingedRooms.addAll(online);
                    measurePings(new ArrayList<>(list));
                }
            });
        });
    }

    private JSONObject fallbackOfficial() {
        JSONObject room = new JSONObject();
        // Runs on the net thread and can block for up to PING_TIMEOUT_MS; a null status marks the
        // room offline with zero counts.
        ServerStatus status = ServerStatus.query(OFFICIAL_HOST, OFFICIAL_PORT, PING_TIMEOUT_MS);
        try {
            room.put("id", OFFICIAL_ID);
            room.put("official", true);
            room.put("name", getString(R.string.garagum_official_name));
            room.put("host", OFFICIAL_HOST);
            room.put("port", OFFICIAL_PORT);
            room.put("online", status != null);
            room.put("map", status != null ? status.map : "");
            room.put("humans", status != null ? status.humans : 0);
            room.put("bots", status != null ? status.bots : 0);
            room.put("maxPlayers", status != null ? status.maxPlayers : 0);
            room.put("botLevel", 0);
            room.put("locked", false);
        } catch (JSONException ignored) {
        }
        return room;
    }

    /**
     * Pings run one after another on side, each waiting up to PING_TIMEOUT_MS, so five unreachable
     * online rooms take about five seconds.
     */
    private void measurePings(List<JSONObject> list) {
        if (side.isShutdown()) return;
        side.execute(() -> {
            Map<String, Integer> measured = new HashMap<>();
            for (JSONObject room : list) {
                if (!room.optBoolean("online")) continue;
                long start = SystemClock.elapsedRealtime();
                if (ServerStatus.ping(room.optString("host", OFFICIAL_HOST), room.optInt("port"),
                        PING_TIMEOUT_MS)) {
                    // The time includes ServerStatus.ping's own overhead. Rooms that do not answer
                    // get no entry and show a dash.
                    measured.put(room.optString("id"), (int) (SystemClock.elapsedRealtime() - start));
                }
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // Replaces all old values, so rooms that stopped answering lose their ping.
                pings.clear();
                pings.putAll(measured);
                showRooms();
            });
        });
    }

    private void showRooms() {
        // Every call rebuilds all cards from rooms, pings and joining, so any change to these is
        // followed by showRooms.
        roomList.removeAllViews();
        myRoom = null;

        int players = 0;
        for (JSONObject r : rooms) {
            // If more than one room is marked mine, the last one wins.
            if (r.optBoolean("mine")) myRoom = r;
            roomList.addView(roomCard(r));
            players += r.optInt("humans");
        }

        // One room or fewer still gets the note, so a list holding only the official room explains
        // why nothing else is shown.
        if (rooms.size() <= 1) {
            TextView empty = new TextView(this);
            empty.setText(serviceDown
                    ? R.string.garagum_rooms_service_down : R.string.garagum_rooms_empty);
            empty.setTextColor(COLOR_DIM);
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(12), dp(18), dp(12), dp(18));
            roomList.addView(empty);
        }

        // The count form shows the number of rooms and the sum of humans across them.
        roomsTitle.setText(rooms.isEmpty()
                ? getString(R.string.garagum_rooms_title)
                : getString(R.string.garagum_rooms_title_count, rooms.size(), players));

        createButton.setTextSize(16);
        // An existing room turns the button into a join for that room and shows its time left.
        if (myRoom != null) {
            // The player already has a room; the button joins it.
            createButton.setText(R.string.garagum_my_room);
            createButton.setEnabled(true);
            createNote.setText(getString(R.string.garagum_my_room_note,
                    myRoom.optString("name"),
                    RoomsApi.timeLeft(this, myRoom.optLong("expiresIn"))));
        } else {
            createButton.setText(R.string.garagum_create);
            // Creation is blocked when the server says rooms are full or the room service is down.
            createButton.setEnabled(canCreate && !serviceDown);
            createNote.setText(serviceDown ? R.string.garagum_rooms_service_down_short
                    : canCreate ? createNoteText() : R.string.garagum_create_full);
        }
    }

    private View roomCard(JSONObject r) {
        String id = r.optString("id");
        boolean official = r.optBoolean("official");
        boolean mine = r.optBoolean("mine");
        boolean online = r.optBoolean("online");
        boolean starting = "starting".equals(r.optString("state"));
        int humans = r.optInt("humans");
        int limit = r.optInt("maxPlayers");
        // A full room stays joinable for its owner; a limit of 0 means no limit is known.
        boolean full = !mine && limit > 0 && humans >= limit;
        // Offline, full and starting rooms are shown dimmed and ignore taps.
        boolean canJoin = online && !full && !starting;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.garagum_card);
        card.setPadding(dp(16), dp(10), dp(14), dp(10));
        card.setMinimumHeight(dp(74));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dp(8);
        card.setLayoutParams(cp);

        if (mine) {
            GradientDrawable h = new GradientDrawable();
            h.setColor(0x16FFFFFF);
            h.setCornerRadius(dp(18));
            h.setStroke(dp(2), COLOR_ACCENT);
            card.setBackground(h);
        }
        // The room being joined stays fully opaque even while it would otherwise be dimmed.
        card.setAlpha(canJoin || id.equals(joining) ? 1f : 0.5f);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        card.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(head);

        if (r.optBoolean("locked")) {
            ImageView lock = new ImageView(this);
            lock.setImageResource(R.drawable.ic_lock);
            lock.setImageTintList(ColorStateList.valueOf(COLOR_ACCENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(18), dp(18));
            lp.rightMargin = dp(6);
            head.addView(lock, lp);
        }

        TextView name = new TextView(this);
        name.setText(r.optString("name"));
        name.setTextColor(COLOR_TEXT);
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (official || mine) {
            TextView badge = new TextView(this);
            badge.setText(official ? R.string.garagum_badge_official : R.string.garagum_badge_mine);
            badge.setTextColor(official ? 0xFF7BC67E : COLOR_ACCENT);
            badge.setTextSize(11);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setLetterSpacing(0.06f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = dp(8);
            head.addView(badge, bp);
        }

        TextView details = new TextView(this);
        // An empty map shows a dash; otherwise RoomMaps gives the title.
        StringBuilder info = new StringBuilder(r.optString("map").isEmpty()
                ? "—" : RoomMaps.title(r.optString("map")));
        info.append(" · ").append(getString(
                R.string.garagum_room_humans, humans, limit));
        int bots = r.optInt("bots");
        if (bots > 0) info.append(" · ").append(getString(
                R.string.garagum_room_bots_count, bots));
        // A bot level of 0 or less adds nothing to the line.
        if (r.optInt("botLevel") > 0) info.append(" · ").append(getString(
                R.string.garagum_room_level_short, r.optInt("botLevel")));
        details.setText(info);
        details.setTextColor(0xFFE2DDD4);
        details.setTextSize(13);
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.topMargin = dp(3);
        text.addView(details, detailsParams);

        String noteText;
        int infoColor = COLOR_DIM;
        if (online || starting) {
            // Starting wins over full, and a missing or null expiresIn shows no note at all.
            noteText = starting ? getString(R.string.garagum_room_starting)
                    : full ? getString(R.string.garagum_room_full)
                    : r.isNull("expiresIn") || !r.has("expiresIn") ? null
                    : getString(R.string.garagum_room_time_left,
                            RoomsApi.timeLeft(this, r.optLong("expiresIn")));
            // Only a full online room gets the warning colour; a starting one stays dim.
            if (!starting && full) infoColor = 0xFFFF8A7A;
        } else {
            // Offline rooms always get a note, with separate wording for the official server.
            noteText = getString(official
                    ? R.string.garagum_room_offline_official : R.string.garagum_room_offline);
            infoColor = 0xFFFF8A7A;
        }
        if (noteText != null) {
            TextView note = new TextView(this);
            note.setText(noteText);
            note.setTextColor(infoColor);
            note.setTextSize(12);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.topMargin = dp(2);
            text.addView(note, np);
        }

        FrameLayout right = new FrameLayout(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                dp(64), ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.leftMargin = dp(10);
        card.addView(right, rp);

        // The room being joined shows a spinner in place of its ping.
        if (id.equals(joining)) {
            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(COLOR_RED));
            right.addView(spinner, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        } else {
            Integer ms = pings.get(id);
            TextView ping = new TextView(this);
            ping.setText(ms != null ? getString(R.string.garagum_ping, ms) : "—");
            // Under 80 ms is green, 80 to 159 ms accent, 160 ms or more red.
            ping.setTextColor(ms == null ? COLOR_DIM
                    : ms < 80 ? 0xFF7BC67E : ms < 160 ? COLOR_ACCENT : 0xFFFF8A7A);
            ping.setTextSize(14);
            ping.setTypeface(Typeface.DEFAULT_BOLD);
            ping.setGravity(Gravity.END);
            right.addView(ping, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }

        card.setOnClickListener(v -> {
            // canJoin is fixed when the card is built, and the list is rebuilt on every refresh.
            if (canJoin) onRoomTap(r);
        });
        return card;
    }

    private void onRoomTap(JSONObject room) {
        // Order matters: gameReady may start a download and signedIn brings up the gate, each
        // before the next check runs.
        if (joining != null || launching || !gameReady() || !signedIn()) return;
        String id = room.optString("id");
        String ownerKey = RoomsApi.ownerKey(this, id);
        // A stored owner key skips the password for a locked room.
        if (room.optBoolean("locked") && ownerKey == null) {
            askPassword(room);
        } else {
            join(room, "", null);
        }
    }

    private void askPassword(JSONObject room) {
        // A password dialog whose OK action rejects an empty field and otherwise joins with the
        // typed text.
        openDialog(getString(R.string.garagum_password_title), room.optString("name"),
                getString(R.string.garagum_password_hint),
                getString(R.string.garagum_join), true, () -> {
            String pass = dialogField.getText().toString();
            if (pass.isEmpty()) {
                showDialogError(getString(R.string.garagum_password_missing));
            } else {
                join(room, pass, dialogField);
            }
        });
        // Filters are set after openDialog, and the text is cleared so nothing from an earlier
        // dialog remains.
        dialogField.setFilters(new InputFilter[] {
                RoomForm::passwordFilter, new InputFilter.LengthFilter(RoomForm.PASSWORD_MAX) });
        dialogField.setText("");
    }

    private void join(JSONObject room, String password, EditText field) {
        String id = room.optString("id");
        String ownerKey = RoomsApi.ownerKey(this, id);
        // Marks the room so its card shows a spinner and further taps are ignored until the reply.
        joining = id;
        showRooms();
        if (field != null) {
            // The OK button is held only when the join came from the password dialog.
            dialogOk.setEnabled(false);
            dialogOk.setText(R.string.garagum_joining);
        }
        showMessage(null);

        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
        } catch (JSONException ignored) {
        }
        net.execute(() -> {
            RoomsApi.Reply reply = RoomsApi.post("/rooms/" + id + "/join", body, device, ownerKey);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                joining = null;
                if (field != null) {
                    dialogOk.setText(R.string.garagum_join);
                    // The button stays disabled if a 429 lock is still running.
                    dialogOk.setEnabled(SystemClock.elapsedRealtime() >= dialogLockedUntil);
                }
                // Code 0 means no HTTP status came back; only the official room can bypass the
                // room service this way.
                if (!reply.ok() && reply.code == 0 && OFFICIAL_ID.equals(id)) {
                    // No answer from the room service: connect to the official server directly.
                    launch(OFFICIAL_HOST, OFFICIAL_PORT,
                            "", id, room.optString("name"), null);
                } else if (reply.ok()) {
                    closeDialog();
                    // Only a confirmed owner passes the owner key on to the game.
                    boolean owner = reply.body.optBoolean("owner");
                    launch(reply.body.optString("host", OFFICIAL_HOST),
                            reply.body.optInt("port"),
                            reply.body.optString("password", ""),
                            id, room.optString("name"),
                            owner ? ownerKey : null);
                } else {
                    showRooms();
                    // Wrong-password and rate-limit errors stay inside the open dialog so the
                    // player can retry; 429 also locks the button.
                    if (field != null && (reply.code == 403 || reply.code == 429)) {
                        showDialogError(reply.error);
                        if (reply.code == 429) lockDialog(reply.error);
                    } else {
                        closeDialog();
                        showMessage(reply.error);
                        // The room is gone or changed; the list is out of date.
                        if (reply.code == 404 || reply.code == 409) refreshRooms();
                    }
                }
            });
        });
    }

    private void launch(String host, int port, String password, String roomId, String roomName, String ownerKey) {
        // Ignores repeated launches until onResume clears the flag.
        if (launching) return;
        // A lost verification drops the launch and shows the gate instead.
        if (!verified()) {
            showRooms();
            showGate();
            return;
        }
        try {
            // A profile that cannot be prepared stops the launch before any state changes.
            gameData.prepareProfile();
        } catch (Exception e) {
            showMessage(getString(R.string.garagum_prepare_failed, e.getMessage()));
            showRooms();
            return;
        }
        // Clears the old exit reason so onResume only reports this session's.
        gameData.clearExitReason();
        hideKeyboard();
        List<String> args = new ArrayList<>();
        // Builds engine arguments as "+set name value" triples, with the ticket as a "+setu"
        // triple and "+connect host:port" last.
        Collections.addAll(args, "+set", "fs_homepath", gameData.home.toString());
        Collections.addAll(args, "+set", "cl_garagumLauncher", "1");
        Collections.addAll(args, "+set", "cl_lang", GaragumConfig.LANGUAGE);
        Collections.addAll(args, "+set", "cg_instanttapout", "1");
        Collections.addAll(args, "+set", "cl_maxpackets", "60");
        Collections.addAll(args, "+set", "name", engineName(chatNick));
        String ticket = RatingApi.ticket(this, chatNick);
        boolean official = OFFICIAL_ID.equals(roomId);
        // The ticket goes to player rooms only, never to the official room.
        if (ticket != null && !official) {
            Collections.addAll(args, "+setu", "gg_ticket", ticket);
        }
        // Remembered so the points of this match can be shown on return.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putLong(PREF_RATED_LAUNCH,
                        ticket != null ? System.currentTimeMillis() / 1000 : 0)
                .apply();
        // The password is added only when one was given or returned.
        if (!password.isEmpty()) Collections.addAll(args, "+set", "password", password);
        Collections.addAll(args, "+connect", host + ":" + port);

        Intent intent = new Intent(this, ETLActivity.class);
        intent.putExtra(EXTRA_GAME_ARGS, args.toArray(new String[0]));
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_CHAT_NICK, chatNick);
        if (ownerKey != null) intent.putExtra(EXTRA_OWNER_KEY, ownerKey);
        // Set just before startActivity, so an exception in the lines above leaves launches
        // possible.
        launching = true;
        startActivity(intent);
    }

    private void setupRating() {
        // Links the rating panel to this screen: the nick only when verified, a refused ticket
        // triggers a fresh check, and help opens guide page 4.
        rating = new GaragumRating(this, findViewById(R.id.garagum_rating_panel),
                new GaragumRating.Host() {
                    @Override
                    public String nick() {
                        return verified() ? chatNick : null;
                    }

                    @Override
                    public void ticketRefused() {
                        askChat();
                    }

                    @Override
                    public void help() {
                        openGuide(4, false);
                    }
                });

        ratingPopup = findViewById(R.id.garagum_rating_popup);
        popupPoints = findViewById(R.id.garagum_rating_popup_points);
        popupWord = findViewById(R.id.garagum_rating_popup_word);
        popupResult = findViewById(R.id.garagum_rating_popup_result);

        // The popup, its more link and the rating button all end in the rating panel; openPoints
        // also opens the popup's match.
        ratingPopup.setOnClickListener(v -> openPoints());
        findViewById(R.id.garagum_rating_popup_more).setOnClickListener(v -> openPoints());
        findViewById(R.id.garagum_rating_popup_close).setOnClickListener(v -> hidePopup.run());
        findViewById(R.id.garagum_rating).setOnClickListener(v -> openRating());
        findViewById(R.id.garagum_rating_close).setOnClickListener(v -> closeRating());
    }

    private void setupGuide() {
        // The callback marks the guide as seen and refreshes the back handling.
        guide = new GaragumGuide(this, findViewById(android.R.id.content), side,
                gameData.etmain, () -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_GUIDE_SEEN, true).apply();
            updateBack();
        });
        padClearOfCutout(guide.column(), dp(compact ? 24 : 32), dp(10), dp(10));
        findViewById(R.id.garagum_guide).setOnClickListener(v -> openGuide(0, false));
        findViewById(R.id.garagum_rating_help).setOnClickListener(
                v -> openGuide(4, false));

        // Opens the guide in first-time mode until it has been marked seen once.
        if (!getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_GUIDE_SEEN, false)) {
            openGuide(0, true);
        }
    }

    private void openGuide(int page, boolean firstTime) {
        guide.open(page, firstTime);
        updateBack();
    }

    private void openRating() {
        rating.open();
        updateBack();
    }

    private void closeRating() {
        rating.close();
        updateBack();
    }

    private int pointsCheckIndex;

    // Starts the points lookup after a rated launch.
    private void lookForPoints() {
        // Cancels any earlier chain before deciding whether to start a new one.
        handler.removeCallbacks(pointsCheck);
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getLong(PREF_RATED_LAUNCH, 0) == 0) return;
        // Notifies RatingStore of the return before the first lookup.
        RatingStore.get(this).backFromGame();
        // Resets the attempt counter that pointsCheck uses to pick the next delay.
        pointsCheckIndex = 0;
        handler.postDelayed(pointsCheck, POINTS_CHECKS_MS[0]);
    }

    private void forgetRatedLaunch() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong(PREF_RATED_LAUNCH, 0).apply();
    }

    private void showPoints(JSONObject match) {
        popupMatch = match;
        int points = match.optInt("points");
        String map = RoomMaps.title(match.optString("map"));

        // Counted matches show a signed number, so −7 shows as "−7" in the bad colour and 0 as "0"
        // dimmed, with the word chosen by the plural of the absolute value.
        if (match.optBoolean("counted")) {
            popupPoints.setText((points > 0 ? "+" : points < 0 ? "−" : "")
                    + Math.abs(points));
            popupPoints.setTextColor(points > 0 ? COLOR_ACCENT
                    : points < 0 ? COLOR_BAD : COLOR_DIM);
            popupWord.setText(getResources().getQuantityString(
                    R.plurals.garagum_rating_popup_word, Math.abs(points)));
            boolean won = match.optBoolean("won");
            boolean lost = match.optBoolean("lost");
            popupResult.setText(getString(R.string.garagum_rating_popup_result,
                    getString(won ? R.string.garagum_profile_won
                            : lost ? R.string.garagum_profile_lost
                            : R.string.garagum_profile_draw), map));
            // A match that is neither won nor lost reads as a draw.
            popupResult.setTextColor(won ? COLOR_GOOD : lost ? COLOR_BAD : COLOR_DIM);
        } else {
            // Uncounted matches always show a dim zero.
            popupPoints.setText("0");
            popupPoints.setTextColor(COLOR_DIM);
            popupWord.setText(R.string.garagum_rating_popup_not_counted);
            popupResult.setText(getString(R.string.garagum_rating_popup_short, map));
            popupResult.setTextColor(COLOR_DIM);
        }
        ratingPopup.setVisibility(View.VISIBLE);
        // Restarts the hide timer when a second popup replaces the first.
        handler.removeCallbacks(hidePopup);
        handler.postDelayed(hidePopup, POPUP_MS);
    }

    private void openPoints() {
        // Hides the popup before opening the rating panel.
        hidePopup.run();
        openRating();
        if (popupMatch != null) rating.openMatch(popupMatch);
    }

    private void setupDialog() {
        dialog = findViewById(R.id.garagum_dialog);
        dialogTitle = findViewById(R.id.garagum_dialog_title);
        dialogText = findViewById(R.id.garagum_dialog_text);
        dialogField = findViewById(R.id.garagum_dialog_field);
        dialogError = findViewById(R.id.garagum_dialog_error);
        dialogOk = findViewById(R.id.garagum_dialog_ok);

        findViewById(R.id.garagum_dialog_cancel).setOnClickListener(v -> closeDialog());
        dialogOk.setOnClickListener(v -> {
            // The enabled check keeps a locked or busy dialog from running the action.
            if (dialogAction != null && dialogOk.isEnabled()) dialogAction.run();
        });
        dialogField.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts to the done action or a hardware Enter; for Enter only the key-down runs the
            // action, but the key-up is consumed too.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
            if ((!enter || event.getAction() == KeyEvent.ACTION_DOWN)
                    && dialogAction != null && dialogOk.isEnabled()) dialogAction.run();
            return true;
        });

        dialogField.addTextChangedListener(new RoomForm.SimpleWatcher(() -> {
            // Typing hides the error only while no lock runs, so the lock message stays in place.
            if (dialogField.hasFocus()
                    && SystemClock.elapsedRealtime() >= dialogLockedUntil) {
                dialogError.setVisibility(View.GONE);
            }
        }));
    }

    private TextView dialogTitle;
    private TextView dialogText;
    private TextView dialogError;
    private Button dialogOk;

    private void openDialog(String title, String text, String hint, String ok, boolean password,
                            Runnable action) {
        dialogTitle.setText(title);
        dialogText.setText(text);
        // A null or empty text hides the line under the title.
        dialogText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        dialogField.setHint(hint);
        // Visible-password input without suggestions, so the text shows as typed without keyboard
        // suggestions.
        dialogField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        RoomForm.latinKeyboard(dialogField, password);
        dialogError.setVisibility(View.GONE);
        dialogOk.setText(ok);
        dialogOk.setEnabled(true);
        // Opening clears any previous lock.
        dialogLockedUntil = 0;
        dialogAction = action;
        dialog.setVisibility(View.VISIBLE);
        updateBack();
        dialogField.requestFocus();
        // The keyboard is shown once the dialog has been laid out.
        handler.postDelayed(() -> {
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            if (imm != null && dialog.getVisibility() == View.VISIBLE) {
                imm.showSoftInput(dialogField, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }

    private void showDialogError(String error) {
        dialogError.setText(error);
        dialogError.setVisibility(View.VISIBLE);
    }

    // Disables the join button for the wait the server names, counting down on it.
    private void lockDialog(String error) {
        Matcher m = WAIT_SECONDS.matcher(error);
        // An error containing the number 12 locks for 12 seconds; without a number, 30.
        int seconds = m.find() ? Integer.parseInt(m.group(1)) : 30;
        showDialogError(getString(R.string.garagum_join_locked));
        dialogLockedUntil = SystemClock.elapsedRealtime() + seconds * 1000L;
        dialogOk.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long left = dialogLockedUntil - SystemClock.elapsedRealtime();
                // Stops when the dialog closed or closeDialog reset the lock.
                if (dialog.getVisibility() != View.VISIBLE || dialogLockedUntil == 0) return;
                if (left <= 0) {
                    dialogOk.setEnabled(true);
                    dialogOk.setText(R.string.garagum_join);
                    dialogError.setVisibility(View.GONE);
                } else {
                    // Rounds the remaining time up: 11200 ms left shows 12, and the text is
                    // refreshed every 500 ms.
                    dialogOk.setText(getString(
                            R.string.garagum_wait_seconds, (left + 999) / 1000));
                    handler.postDelayed(this, 500);
                }
            }
        }, 0);
    }

    private void closeDialog() {
        hideKeyboard();
        dialogAction = null;
        // Resetting the lock also ends any running countdown.
        dialogLockedUntil = 0;
        dialog.setVisibility(View.GONE);
        updateBack();
        dialogField.clearFocus();
    }

    private void onCreateButton() {
        // An existing room is joined; otherwise the workshop opens, but only with game data ready.
        if (joining != null || launching || !signedIn()) return;
        if (myRoom != null) {
            onRoomTap(myRoom);
            return;
        }
        if (!gameReady()) return;
        openWorkshop();
    }

    private void setupWorkshop() {
        workshop = findViewById(R.id.garagum_workshop);
        workshopMessage = findViewById(R.id.garagum_workshop_message);
        workshopCreate = findViewById(R.id.garagum_workshop_create);
        workshopPrice = findViewById(R.id.garagum_workshop_price);
        // The form runs its own work on side and gets the game data folder.
        workshopForm = new RoomForm(findViewById(R.id.garagum_workshop_form), gameData.etmain, side, true);
        // Any change in the form clears the workshop message.
        workshopForm.setListener(() -> workshopMessage.setText(null));

        findViewById(R.id.garagum_workshop_close).setOnClickListener(v -> closeWorkshop());
        workshopCreate.setOnClickListener(v -> createRoom());
        FrameLayout extra = findViewById(R.id.garagum_form_extra);
        // The hour row is placed in the form's extra slot, with a label that stays while the chips
        // are rebuilt.
        LinearLayout hourRow = new LinearLayout(this);
        hourRow.setOrientation(LinearLayout.HORIZONTAL);
        hourRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView hLabel = new TextView(this);
        hLabel.setText(R.string.garagum_room_hours);
        hLabel.setTextColor(COLOR_DIM);
        hLabel.setTextSize(13);
        hourRow.addView(hLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        this.hourRow = hourRow;
        extra.addView(hourRow);
        showHourChips();
    }

    // One chip per pack on sale when rooms are paid, otherwise the fixed hour choices.
    private void showHourChips() {
        // Removes only the old chips and keeps the label.
        for (TextView old : hourChips) hourRow.removeView(old);
        hourChips.clear();
        List<Integer> counts = new ArrayList<>();
        if (roomsPaid) {
            for (JSONObject pack : roomPacks) counts.add(pack.optInt("hours"));
        } else {
            for (int h : HOURS) counts.add(h);
        }
        for (int h : counts) {
            TextView chip = new TextView(this);
            chip.setText(getString(R.string.garagum_hours_chip, h));
            chip.setTextColor(COLOR_TEXT);
            chip.setTextSize(14);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setTag(h);
            chip.setOnClickListener(v -> selectHours((Integer) v.getTag()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(54), dp(34));
            lp.leftMargin = dp(6);
            hourRow.addView(chip, lp);
            hourChips.add(chip);
        }
        // Re-applies the current choice, which may fall back to the first chip.
        selectHours(hours);
    }

    // Falls back to the first chip when the requested hours are not offered.
    private void selectHours(int h) {
        boolean offered = false;
        // Paid packs for 2 and 12 hours with hours at 6 fall back to 2; with no chips the value is
        // kept unchanged.
        for (TextView chip : hourChips) offered |= (Integer) chip.getTag() == h;
        if (!offered && !hourChips.isEmpty()) h = (Integer) hourChips.get(0).getTag();
        hours = h;
        for (TextView chip : hourChips) {
            chip.setBackgroundResource((Integer) chip.getTag() == h
                    ? R.drawable.garagum_pill : R.drawable.garagum_secondary_button);
        }
        // The button text depends on the chosen pack's price.
        updateCreateText();
    }

    private void updateCreateText() {
        if (workshopPrice != null) {
            // The price line shows only for free rooms, since paid rooms show the price on the
            // button.
            workshopPrice.setVisibility(roomsPaid ? View.GONE : View.VISIBLE);
        }
        // While a request runs, the button keeps its busy text.
        if (workshopCreate == null || creating) return;
        if (!roomsPaid) {
            workshopCreate.setEnabled(true);
            workshopCreate.setText(R.string.garagum_workshop_create);
            return;
        }
        JSONObject pack = packFor(hours);
        // With no pack for the chosen hours the purchase cannot start, and the not-sold message is
        // shown.
        workshopCreate.setEnabled(pack != null);
        if (pack != null) {
            workshopCreate.setText(getString(R.string.garagum_workshop_buy,
                    RatingApi.ggc(pack.opt("price"))));
        } else {
            workshopCreate.setText(R.string.garagum_workshop_create);
            workshopMessage.setText(R.string.garagum_workshop_not_sold);
        }
    }

    private int createNoteText() {
        return roomsPaid ? R.string.garagum_create_note_paid : R.string.garagum_create_note;
    }

    private JSONObject packFor(int hours) {
        for (JSONObject pack : roomPacks) {
            if (pack.optInt("hours") == hours) return pack;
        }
        return null;
    }

    private boolean configLoading;
    private long configAt;

    // Loads whether rooms are paid and which packs are sold; unforced loads are throttled.
    private void loadShop(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // The in-flight check comes first, so even a forced load never runs twice at once.
        if (configLoading || net.isShutdown()) return;
        // Unforced loads skip until a first success is older than a minute.
        if (!force && configAt != 0 && now - configAt < CONFIG_INTERVAL_MS) return;
        configLoading = true;
        net.execute(() -> {
            RoomsApi.Reply reply = RoomsApi.get("/config", device, null);
            runOnUiThread(() -> {
                configLoading = false;
                if (isDestroyed() || !reply.ok()) return;
                // configAt is set only on success, so a failed load is retried at the next
                // refresh.
                configAt = SystemClock.elapsedRealtime();
                applyShop(reply.body);
            });
        });
    }

    private void applyShop(JSONObject config) {
        boolean paid = config.optBoolean("paid");
        List<JSONObject> packs = new ArrayList<>();
        JSONArray source = config.optJSONArray("packs");
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject pack = source.optJSONObject(i);
            // Packs without an id or with non-positive hours are dropped.
            if (pack == null || pack.optString("pack").isEmpty()) continue;
            int h = pack.optInt("hours");
            if (h <= 0) continue;
            // One pack per hour count.
            boolean dupe = false;
            // The first pack for an hour count wins: hours 6, 1, 6 keep the first 6 and the 1,
            // then sort to 1, 6.
            for (JSONObject other : packs) dupe |= other.optInt("hours") == h;
            if (!dupe) packs.add(pack);
        }
        packs.sort((a, b) -> Integer.compare(a.optInt("hours"), b.optInt("hours")));

        // Comparing the string forms skips rebuilding the UI when nothing changed.
        if (paid == roomsPaid && packs.toString().equals(roomPacks.toString())) return;
        roomsPaid = paid;
        roomPacks.clear();
        roomPacks.addAll(packs);
        // The note is rewritten only in the state where showRooms would show the create note.
        if (createNote != null && myRoom == null && canCreate && !serviceDown) {
            createNote.setText(createNoteText());
        }
        updateCreateText();
        // Chips are not rebuilt during a purchase, because the selected hours belong to the
        // running request.
        if (hourRow != null && !creating) showHourChips();
    }

    private void openWorkshop() {
        JSONObject saved = null;
        String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_WORKSHOP, null);
        if (raw != null) {
            try {
                // Broken saved JSON is ignored, and the form keeps its current values.
                saved = new JSONObject(raw);
            } catch (JSONException ignored) {
            }
        }
        if (saved != null) {
            workshopForm.setSettings(saved);
            selectHours(saved.optInt("hours", hours));
        }
        // Suggests a name from the nick, cut to RoomForm.NAME_MAX.
        String preset = getString(R.string.garagum_room_default_name, chatNick);
        if (preset.length() > RoomForm.NAME_MAX) preset = preset.substring(0, RoomForm.NAME_MAX);
        workshopForm.setName(preset);
        // The suggestion is recorded as the form returns it, so createRoom can tell an untouched
        // name.
        workshopAutoName = workshopForm.name();
        // A saved name is restored only if the player had typed it.
        if (saved != null && saved.optBoolean(OWN_NAME) && !saved.optString("name").isEmpty()) {
            workshopForm.setName(saved.optString("name"));
        }
        workshopMessage.setText(null);
        workshopForm.setEnabled(!creating);
        updateCreateText();
        workshop.setVisibility(View.VISIBLE);
        updateBack();
        // Forced so the workshop always opens with current prices.
        loadShop(true);
    }

    private void closeWorkshop() {
        workshopForm.hideKeyboard();
        workshop.setVisibility(View.GONE);
        updateBack();
    }

    private void createRoom() {
        // A non-null error from the form stops creation and is shown.
        String error = workshopForm.check();
        if (error != null) {
            workshopMessage.setText(error);
            return;
        }
        workshopForm.hideKeyboard();
        JSONObject settings = workshopForm.getSettings();
        try {
            settings.put("hours", hours);
            // The settings are remembered for next time, without the password.
            JSONObject remembered = new JSONObject(settings.toString());
            remembered.remove("password");
            if (remembered.optString("name").equals(workshopAutoName)) remembered.remove("name");
            else remembered.put(OWN_NAME, true);
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(PREF_WORKSHOP, remembered.toString()).apply();
        } catch (JSONException ignored) {
        }
        // Paid mode hands off to buyRoom, which sets its own busy state.
        if (roomsPaid) {
            buyRoom(settings);
            return;
        }
        creating = true;
        workshopCreate.setEnabled(false);
        workshopCreate.setText(R.string.garagum_workshop_creating);
        workshopForm.setEnabled(false);
        workshopMessage.setText(R.string.garagum_workshop_wait);

        String roomName = settings.optString("name");
        net.execute(() -> {
            RoomsApi.Reply reply = RoomsApi.post("/rooms", settings, device, null);
            if (reply.ok()) {
                // The owner key is saved on the net thread before the UI sees the reply, so launch
                // below can read it.
                RoomsApi.saveOwnerKey(this, reply.body.optString("id"), reply.body.optString("ownerKey"));
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                creating = false;
                workshopForm.setEnabled(true);
                updateCreateText();
                if (!reply.ok()) {
                    // 402 means rooms became paid meanwhile; the shop is reloaded to switch the
                    // form.
                    if (reply.code == 402) {
                        // Rooms have become paid meanwhile.
                        loadShop(true);
                        workshopMessage.setText(R.string.garagum_workshop_now_paid);
                    } else {
                        workshopMessage.setText(reply.error);
                    }
                    refreshRooms();
                    return;
                }
                workshopMessage.setText(null);
                workshop.setVisibility(View.GONE);
                updateBack();
                // Refreshes the list, which now includes the new room, then launches into it with
                // its owner key.
                refreshRooms();
                String newId = reply.body.optString("id");
                launch(reply.body.optString("host", OFFICIAL_HOST),
                        reply.body.optInt("port"),
                        reply.body.optString("password", ""),
                        newId, roomName, RoomsApi.ownerKey(this, newId));
            });
        });
    }

    private void buyRoom(JSONObject settings) {
        JSONObject pack = packFor(hours);
        // The purchase needs a pack for the chosen hours and a rating ticket.
        if (pack == null) {
            workshopMessage.setText(R.string.garagum_workshop_not_sold);
            return;
        }
        String ticket = RatingApi.ticket(this, chatNick);
        if (ticket == null) {
            workshopMessage.setText(R.string.garagum_shop_sign_in);
            return;
        }
        // One request id per purchase attempt, reused across retries so the server can recognise a
        // repeat of the same purchase.
        if (buyRequest == null) buyRequest = UUID.randomUUID().toString();
        String requestId = buyRequest;
        JSONObject body = new JSONObject();
        try {
            JSONObject form = new JSONObject(settings.toString());
            // The pack decides the hours.
            form.remove("hours");
            body.put("pack", pack.optString("pack"));
            body.put("requestId", requestId);
            body.put("settings", form);
        } catch (JSONException ignored) {
        }
        creating = true;
        workshopCreate.setEnabled(false);
        workshopCreate.setText(R.string.garagum_workshop_buying);
        workshopForm.setEnabled(false);
        workshopMessage.setText(R.string.garagum_workshop_buy_wait);

        String roomName = settings.optString("name");
        Object price = pack.opt("price");
        net.execute(() -> {
            RatingApi.Reply reply = RatingApi.buyRoom(ticket, device, body);
            if (reply.ok()) {
                RoomsApi.saveOwnerKey(this, reply.body.optString("id"), reply.body.optString("ownerKey"));
            }
            runOnUiThread(() -> {
                creating = false;
                // Without an answer or on a gateway timeout the same request id is reused.
                if (reply.code != 0 && reply.code != 504 && requestId.equals(buyRequest)) {
                    buyRequest = null;
                }
                if (isDestroyed()) return;
                workshopForm.setEnabled(true);
                updateCreateText();
                if (!reply.ok()) {
                    workshopMessage.setText(reply.code == 0 ? getString(R.string.garagum_shop_no_answer)
                            : reply.error);
                    // 409 reloads the shop, since the offer may have changed.
                    if (reply.code == 409) loadShop(true);
                    refreshRooms();
                    return;
                }
                String paid = RatingApi.ggc(
                        !reply.body.isNull("price") ? reply.body.opt("price") : price);
                String note = reply.body.optString("note", "");
                if (note.isEmpty()) {
                    // A server note is shown as it is; otherwise the note is built from the paid
                    // price, with the balance when the reply has one.
                    note = reply.body.isNull("balance")
                            ? getString(R.string.garagum_shop_paid_short, paid)
                            : getString(R.string.garagum_shop_paid, paid,
                            RatingApi.ggc(reply.body.opt("balance")));
                }
                Toast.makeText(this, note, Toast.LENGTH_LONG).show();
                workshopMessage.setText(null);
                workshop.setVisibility(View.GONE);
                updateBack();
                refreshRooms();
                String newId = reply.body.optString("id");
                launch(reply.body.optString("host", OFFICIAL_HOST),
                        reply.body.optInt("port"),
                        reply.body.optString("password", ""),
                        newId, roomName, RoomsApi.ownerKey(this, newId));
            });
        });
    }

    private void setupPullToRefresh() {
        // A release more than 64 dp below the starting point refreshes the list.
        final float threshold = dp(64);
        // start holds the finger's y where tracking began, or −1 while not tracking; tracking
        // begins only with the list scrolled to the top.
        float[] start = {-1};
        roomScroll.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = roomScroll.getScrollY() == 0 ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (start[0] < 0 && roomScroll.getScrollY() == 0) start[0] = event.getY();
                    if (start[0] >= 0) {
                        float pull = event.getY() - start[0];
                        pullHint.setVisibility(pull > dp(16) ? View.VISIBLE : View.GONE);
                        pullHint.setText(pull > threshold
                                ? R.string.garagum_rooms_release : R.string.garagum_rooms_pull);
                        // The list follows at half the pull, capped at the threshold: a 100-pixel
                        // pull moves it 50 pixels.
                        roomList.setTranslationY(Math.max(0, Math.min(pull / 2, threshold)));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel resets the view but never refreshes.
                    if (start[0] >= 0 && event.getY() - start[0] > threshold
                            && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        refreshRooms();
                    }
                    start[0] = -1;
                    pullHint.setVisibility(View.GONE);
                    roomList.animate().translationY(0).setDuration(150).start();
                    break;
            }
            // Returning false lets the ScrollView scroll as usual.
            return false;
        });
    }

    private void showExitReason(String reason) {
        // No reason or an empty one shows nothing.
        if (reason == null || reason.isEmpty()) return;
        String plain = stripColors(reason);
        // Known engine disconnect reasons get a translated message.
        String text = plain.toLowerCase(Locale.ROOT);
        String shown;
        if (text.contains("invalid password")) {
            shown = getString(R.string.garagum_exit_password);
        } else if (text.contains("server quit") || text.contains("server was killed")
                || text.contains("signal") || text.contains("server shut")
                || text.contains("server restart") || text.contains("server disconnected")) {
            shown = getString(R.string.garagum_exit_closed);
        } else if (text.contains("timed out") || text.contains("disconnected for unknown reason")) {
            shown = getString(R.string.garagum_exit_timeout);
        } else if (text.contains("server is full")) {
            shown = getString(R.string.garagum_exit_full);
        } else if (text.contains("banned")) {
            shown = getString(R.string.garagum_exit_banned);
        } else if (text.contains("kicked")) {
            shown = getString(R.string.garagum_exit_kicked);
        } else if (text.contains("version") || text.contains("protocol")) {
            shown = getString(R.string.garagum_exit_version);
        } else {
            // Unknown reasons show the cleaned text inside a generic message.
            shown = getString(R.string.garagum_exit_other, plain);
        }
        showMessage(shown);
    }

    private static String stripColors(String etString) {
        // Removes each "^" with the character after it; a "^" at the very end stays.
        return etString.replaceAll("\\^.", "");
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Shown when the package info cannot be read.
            return "?";
        }
    }

    private void showMessage(String text) {
        // A null text hides the line; an empty string keeps it visible.
        message.setText(text);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void hideKeyboard() {
        // Hides the keyboard for whichever view in the window currently owns it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void bindViews() {
        nickLabel = findViewById(R.id.garagum_nick_label);
        nickView = findViewById(R.id.garagum_nick);
        createButton = findViewById(R.id.garagum_create);
        createNote = findViewById(R.id.garagum_create_note);
        downloadProgress = findViewById(R.id.garagum_download_progress);
        downloadText = findViewById(R.id.garagum_download_text);
        message = findViewById(R.id.garagum_message);
        roomsTitle = findViewById(R.id.garagum_rooms_title);
        roomList = findViewById(R.id.garagum_rooms);
        roomScroll = findViewById(R.id.garagum_rooms_scroll);
        pullHint = findViewById(R.id.garagum_rooms_pull);
    }

    // Small screens get a tighter layout; content is kept clear of display cutouts.
    private void fitScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Sizes are measured in dp on the real display: a 360 × 780 dp screen is compact because
        // its short side is under 380.
        float longSide = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        compact = shortSide < 380 || longSide < 720;

        // Lets content reach into short-edge cutouts, with the padding below keeping the views
        // clear.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        // The window no longer fits system windows itself, so the inset listeners receive the
        // cutout insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        padClearOfCutout(findViewById(R.id.garagum_content), dp(!compact ? 40 : 28), dp(16), dp(12));
        padClearOfCutout(findViewById(R.id.garagum_workshop), dp(compact ? 24 : 32), dp(10), dp(10));
        padClearOfCutout(findViewById(R.id.garagum_rating_panel), dp(!compact ? 32 : 24), dp(10), dp(10));

        // Only compact screens get the narrower left column and smaller sizes.
        if (!compact) return;
        findViewById(R.id.garagum_left_scroll).getLayoutParams().width = dp(250);
        ViewGroup.MarginLayoutParams right = (ViewGroup.MarginLayoutParams)
                findViewById(R.id.garagum_right).getLayoutParams();
        right.setMarginStart(dp(20));
        TextView title = findViewById(R.id.garagum_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
        setTopMargin(title, 4);
        nickLabel.setTextSize(17);
        createButton.getLayoutParams().height = dp(44);
        setTopMargin(createButton, 10);
        findViewById(R.id.garagum_rating).getLayoutParams().height = dp(40);
        findViewById(R.id.garagum_guide).getLayoutParams().height = dp(40);
        setTopMargin(findViewById(R.id.garagum_info_row), 10);
    }

    // Pads the view by the given minimums plus whatever the display cutout takes.
    private void padClearOfCutout(View view, int sideMin, int top, int bottom) {
        // Cutout side width plus 6 dp, but never less than the minimum: at density 2 with a
        // 64-pixel minimum and an 80-pixel left cutout, each side gets max(64, 80 + 12) = 92.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            androidx.core.graphics.Insets cut = insets.getInsets(
                    WindowInsetsCompat.Type.displayCutout());
            int side = Math.max(sideMin, Math.max(cut.left, cut.right) + dp(6));
            v.setPadding(side, top + cut.top, side, bottom + cut.bottom);
            // Insets are passed on unconsumed, so child views still receive them.
            return insets;
        });
    }

    private void setTopMargin(View view, int dp) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = dp(dp);
    }

    private void hideSystemBars() {
        // Keeps the screen on and hides both bars; a swipe shows them for a moment.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied each time focus returns, since dialogs and other activities can bring the
        // bars back.
        if (hasFocus) hideSystemBars();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel: 10 dp at density 2.75 gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared look of the gate's action and exit buttons: bold white text, not upper-cased, and no
     * press animation.
     */
    Button gateButton(int drawable) {
        Button button = new Button(this);
        button.setBackgroundResource(drawable);
        button.setStateListAnimator(null);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setLetterSpacing(0.08f);
        button.setAllCaps(false);
        return button;
    }
}
