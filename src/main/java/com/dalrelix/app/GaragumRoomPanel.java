package com.dalrelix.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Garagum — owner panel of the room we're sitting in: the {@link RoomForm} over
 * the room's own settings, and a manage tab with the roster and actions (kick,
 * restart, extend time, delete). Every call is authorized with the owner key.
 */
final class GaragumRoomPanel {
  private static final int COLOR_TEXT = 0xFFF4F1EA;
  private static final int COLOR_DIM = 0xFF9E988E;
  /** Two-step confirm window: first tap arms, the second inside this window acts. */
  private static final long CONFIRM_MS = 3000;
  /** Free time tiers shown as buttons; used until the paid menu arrives. */
  private static final int[] EXTEND_HOURS = {1, 3, 6};

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One daemon thread runs every request in submission order, one at a time. RoomForm is handed
   * the same executor, so its work queues behind these calls. Being a daemon, the thread does not
   * keep the process alive.
   */
  private final ExecutorService net = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "garagum-room");
    t.setDaemon(true);
    return t;
  });

  private final ETLActivity activity;
  private final View panel;
  private final View formView;
  private final View manageView;
  private final TextView tabSettings;
  private final TextView tabManage;
  private final TextView timeLeft;
  private final TextView message;
  private final Button apply;
  private final Button restart;
  private final Button delete;
  private final TextView playersTitle;
  private final LinearLayout players;
  private final RoomForm form;
  private final LinearLayout extendRow;

  private final String roomId;
  private final String ownerKey;
  /** Our own name, to mark "you" in the roster. */
  private final String myName;
  private JSONObject current;
  /**
   * busy is read and written only on the UI thread and allows one owner call at a time.
   */
  private boolean busy;
  private boolean restartArmed;
  private boolean deleteArmed;
  /**
   * -1 means no expiry is known yet, and showTimeLeft shows nothing while it stays negative.
   */
  private long expiresIn = -1;
  private long expiresAt;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      showTimeLeft();
      // Reschedules itself every 30 s until close() or open() removes it.
      handler.postDelayed(this, 30_000);
    }
  };
  /** Disarms a half-confirmed action after {@link #CONFIRM_MS}. */
  private final Runnable disarm = this::disarmNow;

  GaragumRoomPanel(ETLActivity activity, View root, String roomId, String ownerKey) {
    this.activity = activity;
    this.roomId = roomId;
    this.ownerKey = ownerKey;
    // The name defaults to empty when none is saved, which turns off the "you" marking.
    myName = activity.getSharedPreferences("garagum_launcher", Context.MODE_PRIVATE)
        .getString("player_name", "");
    panel = root.findViewById(R.id.garagum_room);
    formView = root.findViewById(R.id.garagum_room_form);
    manageView = root.findViewById(R.id.garagum_room_manage);
    tabSettings = root.findViewById(R.id.garagum_room_tab_settings);
    tabManage = root.findViewById(R.id.garagum_room_tab_manage);
    timeLeft = root.findViewById(R.id.garagum_room_left);
    message = root.findViewById(R.id.garagum_room_message);
    apply = root.findViewById(R.id.garagum_room_apply);
    restart = root.findViewById(R.id.garagum_room_restart);
    delete = root.findViewById(R.id.garagum_room_delete);
    playersTitle = root.findViewById(R.id.garagum_room_players_title);
    players = root.findViewById(R.id.garagum_room_players);

    // The panel's executor is shared with the form, and the final false is passed through as it
    // stands.
    form = new RoomForm(formView, new GameData(activity).etmain, net, false);
    // Any edit in the form clears the last result or error line.
    form.setListener(() -> this.message.setText(null));
    tabSettings.setOnClickListener(v -> showTab(true));
    tabManage.setOnClickListener(v -> showTab(false));
    apply.setOnClickListener(v -> applySettings());
    restart.setOnClickListener(v -> onRestart());
    delete.setOnClickListener(v -> onDelete());
    extendRow = root.findViewById(R.id.garagum_room_extend_row);
    showExtendChips();
  }

  // ---- shop (/config) -----------------------------------------------------

  /**
   * Paid time packs off /config. Until they arrive — or when they're gone —
   * the row shows the free tiers ({@link #EXTEND_HOURS}); a server outage
   * just leaves free hours on screen.
   */
  private final List<JSONObject> packs = new ArrayList<>();

  /** Two-step confirm for the paid chips: the armed pack waits for the second
   *  tap, disarmed after {@link #CONFIRM_MS}. */
  private String armedPack;

  /** Request id of the current buy: a fresh one per logical buy, reused across
   *  a no-answer retry. */
  private String buyRequest;

  private boolean paid;

  private void showExtendChips() {
    extendRow.removeAllViews();
    // In free mode the chips come from EXTEND_HOURS. In paid mode they come from packs, which may
    // be empty, leaving the row blank.
    int count = paid ? packs.size() : EXTEND_HOURS.length;
    for (int i = 0; i < count; i++) {
      final int hours = paid ? packs.get(i).optInt("hours") : EXTEND_HOURS[i];
      final String pack = paid ? packs.get(i).optString("pack") : null;
      Button chip = new Button(activity, null, android.R.attr.borderlessButtonStyle);
      chip.setBackgroundResource(R.drawable.garagum_secondary_button);
      chip.setText(chipText(i));
      chip.setTextColor(COLOR_TEXT);
      chip.setTextSize(paid ? 13 : 15);
      chip.setAllCaps(false);
      // Paid rows carry label + price, so they get a step smaller and
      // auto-shrink before anything is cut.
      chip.setMaxLines(1);
      // Text shrinks in 1 sp steps from the chip's own size (13 or 15) down to 8 sp before a
      // single line is cut.
      chip.setAutoSizeTextTypeUniformWithConfiguration(8, paid ? 13 : 15, 1,
          android.util.TypedValue.COMPLEX_UNIT_SP);
      chip.setMinWidth(0);
      chip.setMinimumWidth(0);
      chip.setPadding(dp(4), 0, dp(4), 0);
      chip.setTypeface(Typeface.DEFAULT_BOLD);
      // onClick is enabled — the paid-but-anonymous explanation lives on the
      // tap ("sign in to buy"), not on a disabled button that says nothing.
      chip.setOnClickListener(v -> {
        // pack is null only in free mode, so paid chips never call the free /extend.
        if (pack != null) onBuyExtend(pack);
        else extend(hours);
      });
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      lp.leftMargin = i > 0 ? dp(8) : 0;
      extendRow.addView(chip, lp);
    }
  }

  /** The row text for chip {@code i}: plain label, or the armed pack's
   *  "confirm purchase" — wrapped, armed chips are the only double-height ones. */
  private String chipText(int i) {
    if (!paid) return activity.getString(R.string.garagum_room_extend_chip, EXTEND_HOURS[i]);
    JSONObject p = packs.get(i);
    String price = RatingApi.ggc(p.opt("price"));
    return p.optString("pack").equals(armedPack)
        ? activity.getString(R.string.garagum_room_extend_confirm, price)
        : activity.getString(R.string.garagum_room_extend_pack, p.optInt("hours"), price);
  }

  /** Re-renders the row as-is (armed chip confirms, or disarmed chips revert). */
  private void showChipTexts() {
    for (int i = 0; i < extendRow.getChildCount(); i++) {
      Button b = (Button) extendRow.getChildAt(i);
      // packs.get(i) lines up with child i only because showExtendChips rebuilds the row every
      // time packs changes. When paid is false the short-circuit never touches packs.
      boolean armedChip = paid && packs.get(i).optString("pack").equals(armedPack);
      // Only the armed chip may wrap to two lines. Every other chip goes back to one line when it
      // is disarmed.
      b.setMaxLines(armedChip ? 2 : 1);
      b.setText(chipText(i));
    }
  }

  private void loadShop() {
    net.execute(() -> {
      RoomsApi.Reply r = RoomsApi.get("/config", null, null);
      activity.runOnUiThread(() -> {
        if (!r.ok()) return; // free tiers stay displayed
        boolean newPaid = r.body.optBoolean("paid");
        // Skip malformed and duplicate packs; keep at most three.
        List<JSONObject> fresh = new ArrayList<>();
        JSONArray arr = r.body.optJSONArray("packs");
        for (int i = 0; arr != null && i < arr.length(); i++) {
          JSONObject p = arr.optJSONObject(i);
          if (p == null || p.optString("pack").isEmpty() || p.optInt("hours") <= 0) continue;
          boolean dup = false;
          // Duplicates are judged by hours, not by pack id. The first pack listed for a given
          // length wins, even if a later one has a different id or price.
          for (JSONObject e : fresh) dup |= e.optInt("hours") == p.optInt("hours");
          if (!dup) fresh.add(p);
        }
        // Sorting happens after de-duplication, so the three-item cap keeps the three shortest
        // packs.
        fresh.sort((a, b) -> Integer.compare(a.optInt("hours"), b.optInt("hours")));
        while (fresh.size() > 3) fresh.remove(fresh.size() - 1);
        // An unchanged menu returns before disarmNow, so a repeated fetch does not cancel a
        // confirm the user is halfway through.
        if (newPaid == paid && fresh.toString().equals(packs.toString())) return;
        // A changed menu drops any pending confirm.
        disarmNow();
        paid = newPaid;
        packs.clear();
        packs.addAll(fresh);
        showExtendChips();
      });
    });
  }

  // ---- lifecycle ----------------------------------------------------------

  boolean isOpen() {
    return panel.getVisibility() == View.VISIBLE;
  }

  /** Opens on the settings tab. */
  void open() {
    // Confirms armed before the panel was last closed never carry over into a new opening.
    disarmNow();
    panel.setVisibility(View.VISIBLE);
    showTab(true);
    load(true);
    loadShop();
    // Removing the tick before posting it keeps a second open() from starting a second 30 s
    // refresh loop.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  void close() {
    form.hideKeyboard();
    disarmNow();
    handler.removeCallbacks(tick);
    panel.setVisibility(View.GONE);
  }

  // ---- tabs ---------------------------------------------------------------

  private void showTab(boolean settings) {
    form.hideKeyboard();
    message.setText(null);
    formView.setVisibility(settings ? View.VISIBLE : View.GONE);
    manageView.setVisibility(settings ? View.GONE : View.VISIBLE);
    // INVISIBLE rather than GONE keeps the apply button's space on the manage tab.
    apply.setVisibility(settings ? View.VISIBLE : View.INVISIBLE);
    tabSettings.setBackgroundResource(settings
        ? R.drawable.garagum_pill : R.drawable.garagum_secondary_button);
    tabManage.setBackgroundResource(settings
        ? R.drawable.garagum_secondary_button : R.drawable.garagum_pill);
    // Switching to the roster picks up fresh counts.
    if (!settings && current != null) load(false);
  }

  // ---- load / settings ----------------------------------------------------

  /** @param full true = (re)build the form too; false = refresh roster only. */
  private void load(boolean full) {
    // Apply stays disabled until a full load has delivered settings to diff against.
    if (full) {
      message.setText(R.string.garagum_room_loading);
      apply.setEnabled(false);
    }
    net.execute(() -> {
      RoomsApi.Reply r = RoomsApi.get("/rooms/" + roomId + "/owner", null, ownerKey);
      activity.runOnUiThread(() -> {
        // Replies that arrive after close() are dropped here, so a closed panel never refills its
        // form or roster.
        if (!isOpen()) return; // closed mid-flight
        if (!r.ok()) {
          message.setText(r.error);
          return;
        }
        JSONObject settings = r.body.optJSONObject("settings");
        // After kick/restart etc. the form must not be rebuilt — a half-typed
        // edit would vanish.
        if (full && settings != null) {
          current = settings;
          form.setSettings(settings);
          message.setText(null);
          apply.setEnabled(true);
        }
        setExpiresIn(r.body.optLong("expiresIn", -1));
        showPlayers(r.body.optJSONArray("players"));
      });
    });
  }

  private void applySettings() {
    if (busy || current == null) return;
    String error = form.check();
    if (error != null) {
      message.setText(error);
      return;
    }
    form.hideKeyboard();
    // Send only what actually changed.
    JSONObject settings = form.getSettings();
    JSONObject changed = new JSONObject();
    Iterator<String> keys = settings.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Values are compared as strings, so 3 and "3" count as unchanged. A key missing from
      // current reads as "null" and is sent. Keys that exist only in current are never sent.
      if (!String.valueOf(settings.opt(key))
          .equals(String.valueOf(current.opt(key)))) {
        try {
          changed.put(key, settings.opt(key));
        } catch (JSONException ignored) {
        }
      }
    }
    if (changed.length() == 0) {
      message.setText(R.string.garagum_room_no_changes);
      return;
    }
    busy = true;
    apply.setEnabled(false);
    apply.setText(R.string.garagum_room_applying);
    message.setText(null);
    net.execute(() -> {
      RoomsApi.Reply r =
          RoomsApi.post("/rooms/" + roomId + "/settings", changed, null, ownerKey);
      activity.runOnUiThread(() -> {
        busy = false;
        apply.setEnabled(true);
        apply.setText(R.string.garagum_room_apply);
        if (!r.ok()) {
          message.setText(r.error);
          return;
        }
        JSONObject merged = r.body.optJSONObject("settings");
        // current becomes the server's merged view, so the next diff is taken against what was
        // actually stored. Without a "settings" object in the reply, the same changes would be
        // sent again.
        if (merged != null) current = merged;
        String note = r.body.optString("note");
        message.setText(note.isEmpty()
            ? activity.getString(R.string.garagum_room_saved) : note);
      });
    });
  }

  // ---- roster --------------------------------------------------------------

  private void showPlayers(JSONArray list) {
    players.removeAllViews();
    int humans = 0;
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject p = list.optJSONObject(i);
      if (p == null) continue;
      boolean bot = p.optBoolean("bot");
      if (!bot) humans++;
      players.addView(playerRow(p, bot));
    }
    playersTitle.setText(activity.getString(R.string.garagum_room_players_title, humans));
    if (players.getChildCount() == 0) {
      TextView empty = new TextView(activity);
      empty.setText(R.string.garagum_room_no_players);
      empty.setTextColor(COLOR_DIM);
      empty.setTextSize(14);
      empty.setPadding(dp(4), dp(8), dp(4), dp(8));
      players.addView(empty);
    }
  }

  private View playerRow(JSONObject p, boolean bot) {
    // Color codes (^x) stripped.
    String name = p.optString("name").replaceAll("\\^.", "");
    // Both names are compared after stripping. An empty stored name marks nobody as "you". Any
    // human whose stripped name matches ours shows "you" and gets no kick button.
    boolean me = !bot && !myName.isEmpty()
        && name.equals(myName.replaceAll("\\^.", ""));
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackgroundResource(R.drawable.garagum_card);
    row.setPadding(dp(14), 0, dp(6), 0);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    lp.bottomMargin = dp(6);
    row.setLayoutParams(lp);

    TextView nameView = new TextView(activity);
    nameView.setText(name);
    nameView.setTextColor(bot ? COLOR_DIM : COLOR_TEXT);
    nameView.setTextSize(15);
    nameView.setTypeface(bot ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
    nameView.setSingleLine(true);
    nameView.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView ping = new TextView(activity);
    ping.setText(bot ? activity.getString(R.string.garagum_room_bot)
        : me ? activity.getString(R.string.garagum_room_you)
        : activity.getString(R.string.garagum_ping, p.optInt("ping")));
    ping.setTextColor(COLOR_DIM);
    ping.setTextSize(13);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.rightMargin = dp(10);
    row.addView(ping, pp);

    // Bots and ourselves have no kick button.
    if (!bot && !me) {
      Button kickButton = new Button(activity, null, android.R.attr.borderlessButtonStyle);
      kickButton.setBackgroundResource(R.drawable.garagum_secondary_button);
      kickButton.setText(R.string.garagum_room_kick);
      kickButton.setTextColor(0xFFFF8A7A);
      kickButton.setTextSize(12);
      kickButton.setTypeface(Typeface.DEFAULT_BOLD);
      kickButton.setMinWidth(0);
      kickButton.setMinimumWidth(0);
      kickButton.setPadding(dp(12), 0, dp(12), 0);
      int slot = p.optInt("slot", -1);
      kickButton.setOnClickListener(v -> kick(slot, name));
      row.addView(kickButton, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
    }
    return row;
  }

  private void kick(int slot, String name) {
    // optInt returns the default -1 when a roster entry has no slot, and such a player cannot be
    // kicked.
    if (busy || slot < 0) return;
    JSONObject body = new JSONObject();
    try {
      body.put("slot", slot);
    } catch (JSONException ignored) {
    }
    simpleCall("/rooms/" + roomId + "/kick", body,
        activity.getString(R.string.garagum_room_kicked, name), true);
  }

  // ---- actions ------------------------------------------------------------

  private void onRestart() {
    if (!restartArmed) {
      disarmNow();
      restartArmed = true;
      restart.setText(R.string.garagum_room_confirm);
      handler.postDelayed(disarm, CONFIRM_MS);
      return;
    }
    disarmNow();
    // As for delete, a confirming tap during another call only disarms and sends nothing.
    if (busy) return;
    // Restart passes refresh=false, so the roster is not reloaded afterwards.
    simpleCall("/rooms/" + roomId + "/restart", new JSONObject(),
        activity.getString(R.string.garagum_room_restarted), false);
  }

  /** Adds free hours to the room ({@code /extend}). */
  private void extend(int hours) {
    if (busy) return;
    JSONObject body = new JSONObject();
    try {
      body.put("hours", hours);
    } catch (JSONException ignored) {
    }
    busy = true;
    message.setText(null);
    net.execute(() -> {
      RoomsApi.Reply r = RoomsApi.post("/rooms/" + roomId + "/extend", body, null, ownerKey);
      activity.runOnUiThread(() -> {
        busy = false;
        if (!r.ok()) {
          message.setText(r.error);
          return;
        }
        setExpiresIn(r.body.optLong("expiresIn", -1));
        message.setText(
            activity.getString(R.string.garagum_room_extended, RoomsApi.timeLeft(activity, expiresIn)));
      });
    });
  }

  /**
   * First tap on a paid chip arms that pack; the second (inside
   * {@link #CONFIRM_MS}) buys it through {@code RatingApi.buyRoom}, with
   * {@code extend} bound to this room and our ownerKey.
   */
  private void onBuyExtend(String pack) {
    if (busy) return;
    // Tapping a different pack re-arms that pack. The disarmNow call also clears any armed restart
    // or delete, so only one action is ever armed.
    if (!pack.equals(armedPack)) {
      disarmNow();
      armedPack = pack;
      showChipTexts();
      handler.postDelayed(disarm, CONFIRM_MS);
      return;
    }
    disarmNow();
    buyExtend(pack);
  }

  private void buyExtend(String pack) {
    // Buying needs a signed-in account.
    String ticket = RatingApi.currentTicket(activity);
    // Without a ticket, nothing is marked busy and no request id is minted, so the next tap starts
    // cleanly.
    if (ticket == null) {
      message.setText(R.string.garagum_shop_sign_in);
      return;
    }
    // The first buy mints the requestId, retries reuse it.
    if (buyRequest == null) buyRequest = UUID.randomUUID().toString();
    String requestId = buyRequest;
    // Local price for the result line — the server's wins once the reply lands.
    Object localPrice = null;
    // If the same pack id appears more than once, the last match wins. The price stays null when
    // the pack is not in the current menu.
    for (JSONObject p : packs) if (pack.equals(p.optString("pack"))) localPrice = p.opt("price");
    final Object price = localPrice;

    JSONObject body = new JSONObject();
    try {
      JSONObject extend = new JSONObject();
      extend.put("room", roomId);
      extend.put("ownerKey", ownerKey);
      body.put("pack", pack);
      body.put("requestId", requestId);
      body.put("extend", extend);
    } catch (JSONException ignored) {
    }
    busy = true;
    message.setText(R.string.garagum_room_extend_buying);
    net.execute(() -> {
      RatingApi.Reply r = RatingApi.buyRoom(ticket, RoomsApi.deviceId(activity), body);
      activity.runOnUiThread(() -> {
        busy = false;
        // A definitive answer retires the request id (next buy is a new one);
        // no answer or 504 keeps it for the retry.
        if (r.code != 0 && r.code != 504 && requestId.equals(buyRequest)) buyRequest = null;
        if (!r.ok()) {
          message.setText(r.code == 0
              ? activity.getString(R.string.garagum_shop_no_answer) : r.error);
          // 409: the menu is stale — pull the new one.
          if (r.code == 409) loadShop();
          return;
        }
        setExpiresIn(r.body.optLong("expiresIn", -1));
        // The server's hours and price win over our possibly stale menu.
        String note = r.body.optString("note", "");
        message.setText(note.isEmpty()
            ? activity.getString(R.string.garagum_room_extended_paid,
            r.body.optInt("hours"),
            RatingApi.ggc(!r.body.isNull("price") ? r.body.opt("price") : price),
            RoomsApi.timeLeft(activity, expiresIn))
            : note);
      });
    });
  }

  private void onDelete() {
    if (!deleteArmed) {
      disarmNow();
      deleteArmed = true;
      delete.setText(R.string.garagum_room_delete_confirm);
      handler.postDelayed(disarm, CONFIRM_MS);
      return;
    }
    disarmNow();
    // The busy check comes after disarmNow, so a confirming tap during another call only disarms
    // and sends nothing.
    if (busy) return;
    busy = true;
    message.setText(null);
    net.execute(() -> {
      RoomsApi.Reply r = RoomsApi.delete("/rooms/" + roomId, ownerKey);
      // 404 = the room is already gone — treated as a fact, not an error.
      if (r.ok() || r.code == 404) new GameData(activity).markRoomClosed();
      activity.runOnUiThread(() -> {
        busy = false;
        if (!r.ok() && r.code != 404) {
          message.setText(r.error);
          return;
        }
        close();
        // The panel closes first, then the game is told to disconnect from the room that no longer
        // exists.
        ETLActivity.garagumCommand("disconnect");
      });
    });
  }

  /** Shared call for kick/restart: message + optional roster reload. */
  private void simpleCall(String path, JSONObject body, String doneText, boolean refresh) {
    busy = true;
    message.setText(null);
    net.execute(() -> {
      RoomsApi.Reply r = RoomsApi.post(path, body, null, ownerKey);
      activity.runOnUiThread(() -> {
        busy = false;
        message.setText(r.ok() ? doneText : r.error);
        // Give the server a moment before refreshing the roster.
        if (r.ok() && refresh && isOpen()) handler.postDelayed(() -> {
          if (isOpen()) load(false);
        }, 1500);
      });
    });
  }

  // ---- time ---------------------------------------------------------------

  private void setExpiresIn(long seconds) {
    // Replies pass -1 when expiresIn is missing, so a reply without it never blanks a known
    // countdown.
    if (seconds < 0) return; // no value in the reply — keep what we had
    expiresIn = seconds;
    // Converts the server's relative seconds into an absolute monotonic deadline, e.g. 7200 s at
    // elapsedRealtime 50,000 ms gives expiresAt = 7,250,000 ms.
    expiresAt = SystemClock.elapsedRealtime() + seconds * 1000L;
    showTimeLeft();
  }

  private void showTimeLeft() {
    if (expiresIn < 0) {
      timeLeft.setText(null);
      return;
    }
    // Integer division floors to whole seconds, and the clamp keeps an overdue room at 0 rather
    // than negative. elapsedRealtime keeps counting through sleep and ignores wall-clock changes,
    // so the countdown stays right while the screen is off.
    long left = Math.max(0, (expiresAt - SystemClock.elapsedRealtime()) / 1000);
    timeLeft.setText(
        activity.getString(R.string.garagum_room_time_left, RoomsApi.timeLeft(activity, left)));
  }

  private void disarmNow() {
    handler.removeCallbacks(disarm);
    restartArmed = false;
    deleteArmed = false;
    restart.setText(R.string.garagum_room_restart);
    delete.setText(R.string.garagum_room_delete);
    // Revert an armed paid chip.
    if (armedPack != null) {
      armedPack = null;
      showChipTexts();
    }
  }

  private int dp(int value) {
    // Rounds to whole pixels, e.g. 8 dp at density 2.75 gives 22 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
