/*
 * Runs a leaderboard panel inside an activity: the period tabs choose a table, and load() draws
 * the locally stored snapshot at once, then fetches a new one on a single background thread unless
 * that snapshot counts as fresh, posting the reply back to the UI thread. show() rebuilds the rows
 * from the JSON, remembers the player's own row, and fills the standing line under the table when
 * that row is absent. Two floating arrows track whether the own row is scrolled out of view and
 * scroll to it on tap. Row taps and the "mine" button hand off to GaragumProfile, which shares the
 * executor, store and ticket. The fields ticket, who, nick and shown are read and written only on
 * the UI thread; the background task gets final copies.
 */
package com.dalrelix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rating panel: the week / all-time leaderboards, the background refresh and the player's
 * own standing. Profiles and the match history opened from a row are handed over to
 * {@link GaragumProfile}, but they share this screen's ticket and use its back button.
 */
final class GaragumRating {
	/** The screen's view of the activity it sits in: who is playing, and what to do when the ticket is refused. */
	interface Host {
		/**
		 * The player's current nick, possibly null; a null nick ends up as the sign-in prompt in
		 * the standing line.
		 */
		String nick();

		/**
		 * Called after the stored ticket has been forgotten because the server refused it.
		 */
		void ticketRefused();

		void help();
	}

	/**
	 * Seconds in one week, used to step the weekly deadline past the current time.
	 */
	private static final long WEEK_S = 7 * 24 * 3600L;

	private static final int COLOR_ACCENT = 0xFFF2C21B;
	private static final int COLOR_ON_ACCENT = 0xFF211C0B;
	private static final int COLOR_TEXT = 0xFFF4F1EA;
	private static final int COLOR_DIM = 0xFF9E988E;
	private static final int COLOR_RED = 0xFFD0392B;
	private static final int COLOR_SILVER = 0xFFC9CED6;
	private static final int COLOR_BRONZE = 0xFFD08A4E;

	private final Activity activity;
	private final View panel;
	private final Host host;
	private final GaragumProfile profile;
	private final RatingStore store;

	private final TextView subtitle;
	private final TextView weekTab;
	private final TextView allTab;
	private final View heads;
	private final ScrollView scroll;
	private final LinearLayout rows;
	private final TextView message;
	private final TextView meLine;
	private final TextView mine;
	private final View refresh;
	private final View meUp;
	private final View meDown;
	/**
	 * The view of the player's own row in the current table, or null when the table lists none;
	 * reset by clear() and set again by showTable().
	 */
	private View meRow;

	/**
	 * One thread, so fetches run strictly one after another; it is shared with GaragumProfile and
	 * stopped by shutdown().
	 */
	private final ExecutorService net = Executors.newSingleThreadExecutor();

	private String period = "week";
	/**
	 * True from the start of a fetch until its reply reaches the UI thread; while set, load()
	 * starts no second fetch.
	 */
	private boolean fetching;
	/** The ticket and identity of the current load. */
	private String ticket;

	/**
	 * The nick the current table was asked for, or null for an anonymous fetch; a change of it
	 * invalidates shown.
	 */
	private String who;
	private String nick;
	/**
	 * The JSON now on screen, or null; it decides whether a failed fetch shows a retry message or
	 * only a toast.
	 */
	private JSONObject shown;

	/**
	 * Expects the panel to sit in a ViewGroup column and the scroll view in a FrameLayout; nothing
	 * is loaded until open().
	 */
	GaragumRating(Activity activity, View panel, final Host host) {
		this.activity = activity;
		this.panel = panel;
		this.host = host;
		subtitle = panel.findViewById(R.id.garagum_rating_subtitle);
		weekTab = panel.findViewById(R.id.garagum_rating_week);
		allTab = panel.findViewById(R.id.garagum_rating_all);
		heads = panel.findViewById(R.id.garagum_rating_heads);
		scroll = panel.findViewById(R.id.garagum_rating_scroll);
		rows = panel.findViewById(R.id.garagum_rating_rows);
		message = panel.findViewById(R.id.garagum_rating_message);
		meLine = panel.findViewById(R.id.garagum_rating_me);
		refresh = panel.findViewById(R.id.garagum_rating_refresh);
		store = RatingStore.get(activity);

		weekTab.setOnClickListener(v -> select("week"));
		allTab.setOnClickListener(v -> select("all"));
		// The message doubles as the retry button when it is made clickable.
		message.setOnClickListener(v -> load(true));
		refresh.setOnClickListener(v -> load(true));

		// The arrows float over the list, so the scroll view's parent must be a FrameLayout or
		// this cast throws.
		FrameLayout area = (FrameLayout) scroll.getParent();
		meUp = marker(true);
		meDown = marker(false);
		area.addView(meUp, markerParams(Gravity.TOP | Gravity.END));
		area.addView(meDown, markerParams(Gravity.BOTTOM | Gravity.END));
		scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> updateMarkers());
		// Re-check the markers once the rows have their final size.
		rows.addOnLayoutChangeListener(
				(v, l, t, r, b, ol, ot, or, ob) -> scroll.post(this::updateMarkers));

		// The profile view goes right after this panel in the column; its callbacks forget a
		// refused ticket, close through this panel's close button and forward help.
		ViewGroup column = (ViewGroup) panel.getParent();
		profile = new GaragumProfile(activity, column, column.indexOfChild(panel) + 1, net, store,
				() -> {
					RatingApi.forget(activity);
					host.ticketRefused();
				}, () -> panel.findViewById(R.id.garagum_rating_close).performClick(),
				host::help);

		// Built in code and placed before the week tab; it stays hidden until show() finds a
		// signed-in, visible table with a who.
		mine = new TextView(activity);
		mine.setText(R.string.garagum_profile_mine);
		mine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mine.setTypeface(Typeface.DEFAULT_BOLD);
		mine.setLetterSpacing(0.06f);
		mine.setGravity(Gravity.CENTER);
		mine.setPadding(dp(16), 0, dp(16), 0);
		style(mine, false);
		mine.setTextColor(COLOR_ACCENT);
		mine.setVisibility(View.GONE);
		// The fields are read at tap time, so the latest load's nick, ticket and who are used.
		mine.setOnClickListener(v -> profile.open(null, nick, ticket, who));
		ViewGroup tabs = (ViewGroup) weekTab.getParent();
		LinearLayout.LayoutParams mineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
		mineLp.setMarginEnd(dp(16));
		tabs.addView(mine, tabs.indexOfChild(weekTab), mineLp);
	}

	boolean isOpen() {
		return panel.getVisibility() == View.VISIBLE;
	}

	void open() {
		panel.setVisibility(View.VISIBLE);
		// Always reopens on the weekly table.
		select("week");
	}

	void close() {
		profile.close();
		panel.setVisibility(View.GONE);
	}

	/** Opens a match through the player's own profile, so back leads through the whole chain. */
	void openMatch(JSONObject summary) {
		// Without a ticket there is no own profile to open, so the call does nothing.
		if (ticket == null)
			return;
		profile.open(null, nick, ticket, who);
		profile.openMatch(summary);
	}

	/** Backs the history out to its profile and the profile out to the list; false when nothing was open. */
	boolean back() {
		if (!profile.isOpen())
			return false;
		if (!profile.back())
			profile.close();
		return true;
	}

	void shutdown() {
		net.shutdownNow();
	}

	private void select(String p) {
		period = p;
		style(weekTab, "week".equals(period));
		style(allTab, "all".equals(period));
		load(false);
	}

	/**
	 * A new drawable is built on each call; the active tab gets the red fill and white text.
	 */
	private void style(TextView tab, boolean active) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(dp(19));
		shape.setColor(active ? COLOR_RED : 0x1AFFFFFF);
		tab.setBackground(shape);
		tab.setTextColor(active ? Color.WHITE : COLOR_DIM);
	}

	/**
	 * manual is true for the refresh button and the retry message and forces a fetch even over a
	 * fresh snapshot; false shows the stored copy and fetches only when it is missing or stale.
	 */
	private void load(final boolean manual) {
		final String signedAs = host.nick();
		final String signedTicket = RatingApi.ticket(activity, signedAs);
		// Without a ticket the table is fetched anonymously: one snapshot serves every nick.
		final String scope = signedTicket != null ? signedAs : null;
		// A table fetched for another identity must not stay up, so it is dropped and the stored
		// copy for the new one can replace it.
		if (!Objects.equals(scope, who))
			shown = null;
		nick = signedAs;
		ticket = signedTicket;
		who = scope;
		JSONObject local = store.tables(who);
		if (local == null) {
			shown = null;
			clear();
			showMessage(activity.getString(R.string.garagum_rating_loading), false);
		} else if (!manual || shown == null) {
			show(local, false);
		}
		// A tab switch with a fresh stored table returns here without a fetch, and so does any
		// call while a fetch is running.
		if (fetching || !manual && local != null && RatingStore.fresh(local))
			return;
		fetching = true;
		refresh.setEnabled(false);
		refresh.setAlpha(0.4f);
		// Freezes the identity the request was made for, to compare with who when the reply
		// arrives.
		final String ask = who;
		net.execute(() -> {
			RatingStore.Answer answer = store.fetchTables(ask, signedTicket);
			activity.runOnUiThread(() -> {
				fetching = false;
				refresh.setEnabled(true);
				refresh.setAlpha(1f);
				// The refresh button is re-enabled before this check so it is never left disabled
				// on a closed panel.
				if (activity.isDestroyed() || !isOpen())
					return;
				// The refused ticket is dropped and reported, but the answer is still handled
				// below.
				if (answer.refused) {
					RatingApi.forget(activity);
					host.ticketRefused();
				}
				if (!Objects.equals(ask, who)) {
					// The player switched while the reply was in flight; the answer is for
					// someone else now and must not land on this screen.
					load(false);
				} else if (answer.shown != null) {
					// An unchanged answer leaves the screen alone; when a table was already up,
					// the redraw keeps the scroll position.
					if (answer.changed || shown == null)
						show(answer.shown, shown != null);
				} else if (shown == null) {
					// With nothing to fall back on, the error becomes a tappable retry message.
					showMessage(activity.getString(R.string.garagum_rating_retry, answer.reply.error), true);
				} else if (manual) {
					// Only a manual refresh reports a failure over an existing table; background
					// failures stay silent.
					Toast.makeText(activity, answer.reply.error, Toast.LENGTH_SHORT).show();
				}
			});
		});
	}

	/**
	 * meRow is cleared before updateMarkers() so both arrows are hidden together with the rows.
	 */
	private void clear() {
		rows.removeAllViews();
		meRow = null;
		updateMarkers();
		heads.setVisibility(View.INVISIBLE);
		message.setVisibility(View.GONE);
		subtitle.setText(null);
		meLine.setVisibility(View.GONE);
		mine.setVisibility(View.GONE);
	}

	private void show(JSONObject json, boolean keepPosition) {
		// The offset is taken before clear() empties the list, so the old position can be
		// restored.
		int offset = scroll.getScrollY();
		shown = json;
		clear();
		boolean hidden = json.optBoolean("hidden");
		// showTable() must run first: it sets meRow, and showMe() skips the standing line when
		// that row exists.
		showTable(period, json);
		showMe(period, json);
		mine.setVisibility(ticket != null && !hidden && !json.isNull("who") ? View.VISIBLE : View.GONE);
		if (keepPosition) {
			// A background refresh must not throw away a list that was being read.
			scroll.post(() -> scroll.scrollTo(0, offset));
		} else {
			scroll.scrollTo(0, 0);
		}
	}

	private void showTable(String scope, JSONObject json) {
		if (json.optBoolean("hidden")) {
			showMessage(json.optString("note", activity.getString(R.string.garagum_rating_hidden)), false);
			return;
		}
		// Defaults to 3 matches when the field is absent.
		int min = json.optInt("minMatches", 3);
		String rule = activity.getString(R.string.garagum_rating_rule, min);
		if ("week".equals(scope)) {
			long now = System.currentTimeMillis() / 1000;
			// Example: weekStart eight days ago gives a first end one day ago, so the loop adds a
			// week and six days remain.
			long end = json.optLong("weekStart");
			// The end > WEEK_S guard stops a missing weekStart of 0 after one step, leaving a
			// negative remainder for timeLeft.
			do {
				end += WEEK_S;
			} while (end <= now && end > WEEK_S);
			subtitle.setText(activity.getString(R.string.garagum_rating_week_left, timeLeft(end - now))
					+ " · " + rule);
		} else {
			subtitle.setText(activity.getString(R.string.garagum_rating_all_time) + " · " + rule);
		}
		JSONArray players = RatingStore.players(json, scope);
		if (players.length() == 0) {
			showMessage(activity.getString(R.string.garagum_rating_empty, matches(min)), false);
			return;
		}
		heads.setVisibility(View.VISIBLE);
		for (int i = 0; i < players.length(); i++) {
			JSONObject player = players.optJSONObject(i);
			// Entries that are not objects are skipped.
			if (player == null)
				continue;
			View row = row(player);
			// If several entries carry "me", the last one wins.
			if (player.optBoolean("me"))
				meRow = row;
			rows.addView(row);
		}
	}

	/** Shows the up or down arrow while his own row lies above or below the visible part of the list. */
	private void updateMarkers() {
		boolean above = false, below = false;
		// The row must still be in the list, and a zero height means the scroll view has not been
		// laid out yet.
		if (meRow != null && meRow.getParent() == rows && scroll.getHeight() > 0) {
			int top = scroll.getScrollY();
			// A partly hidden row already counts as above or below.
			above = meRow.getTop() < top;
			below = meRow.getBottom() > top + scroll.getHeight();
		}
		meUp.setVisibility(above ? View.VISIBLE : View.GONE);
		meDown.setVisibility(below ? View.VISIBLE : View.GONE);
	}

	private void scrollToMe() {
		// Centres the row: top 800, bottom 840 and height 600 give (800 + 840 - 600) / 2 = 520;
		// rows near the top clamp to 0.
		if (meRow != null)
			scroll.smoothScrollTo(0, Math.max(0, (meRow.getTop() + meRow.getBottom() - scroll.getHeight()) / 2));
	}

	/** An arrow pointing at his own row while it is scrolled out of sight; a tap scrolls to it. */
	private View marker(boolean up) {
		// An 18sp letter with a 2dp rim.
		MeMarker marker = new MeMarker(activity, up, activity.getString(R.string.garagum_rating_me_mark),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics()),
				dp(2));
		marker.setContentDescription(activity.getString(R.string.garagum_rating_find_me));
		marker.setOnClickListener(v -> scrollToMe());
		marker.setVisibility(View.GONE);
		return marker;
	}

	private FrameLayout.LayoutParams markerParams(int gravity) {
		// A 40 by 52 dp box held 6 dp in from the list's edge.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(40), dp(52), gravity);
		int reach = dp(6);
		lp.setMargins(reach, reach, reach, reach);
		return lp;
	}

	/** The player's own standing under the table, when his row is not in it. */
	private void showMe(String scope, JSONObject json) {
		// No standing line for a hidden table or when the own row is already listed.
		if (json.optBoolean("hidden") || meRow != null)
			return;
		String text;
		// Three cases: not signed in, signed in but without a ticket or server identity, and a
		// real standing.
		if (nick == null) {
			text = activity.getString(R.string.garagum_rating_me_signin);
		} else if (ticket == null || json.isNull("who")) {
			text = activity.getString(R.string.garagum_rating_me_wait);
		} else {
			JSONObject me = RatingStore.standing(json, scope);
			// With no standing entry the line stays hidden.
			if (me == null)
				return;
			int points = me.optInt("points"), played = me.optInt("matches"), need = me.optInt("need");
			if (!me.isNull("place")) {
				text = activity.getString(R.string.garagum_rating_me_place,
						me.optInt("place"), points(points), matches(played), wins(me.optInt("wins")));
			} else if (played > 0 && need > 0) {
				// Not placed yet: how many matches are still needed.
				text = activity.getString(R.string.garagum_rating_me_need, points(points), matches(played), matches(need));
			} else {
				// At least one match is named, so a need of 0 still reads as one match.
				text = activity.getString(R.string.garagum_rating_me_none, matches(Math.max(need, 1)));
			}
		}
		meLine.setText(text);
		meLine.setVisibility(View.VISIBLE);
	}

	private void showMessage(String text, boolean retry) {
		message.setText(text);
		// Only a retry message reacts to taps, through the listener set in the constructor.
		message.setClickable(retry);
		message.setVisibility(View.VISIBLE);
	}

	private View row(final JSONObject ranked) {
		int place = ranked.optInt("place");
		boolean me = ranked.optBoolean("me");
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(16), 0, dp(16), 0);
		row.setMinimumHeight(dp(40));
		GradientDrawable shade = new GradientDrawable();
		shade.setCornerRadius(dp(12));
		// The own row gets a gold tint and stroke; other rows alternate, a faint fill on odd
		// places and none on even ones.
		shade.setColor(me ? 0x26F2C21B : place % 2 == 1 ? 0x12FFFFFF : 0x00000000);
		if (me)
			shade.setStroke(dp(2), COLOR_ACCENT);
		// Ripple for touch feedback; the mask keeps it inside the rounded corners.
		GradientDrawable mask = new GradientDrawable();
		mask.setCornerRadius(dp(12));
		mask.setColor(0xFFFFFFFF);
		row.setBackground(new RippleDrawable(
				ColorStateList.valueOf(0x33FFFFFF), shade, mask));
		final long id = ranked.optLong("id");
		final String name = ranked.optString("nick");
		// The ticket and who are read at tap time, not when the row was built.
		row.setOnClickListener(v -> profile.open(id, name, ticket, who));
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Places 1 to 3 get gold, silver and bronze; the rest are dim.
		row.addView(cell(String.valueOf(place), place == 1 ? COLOR_ACCENT : place == 2 ? COLOR_SILVER
						: place == 3 ? COLOR_BRONZE : COLOR_DIM, true, Gravity.START),
				new LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT));
		String label = ranked.optString("nick");
		if (me)
			label = activity.getString(R.string.garagum_rating_you, label);
		TextView nickView = cell(label, COLOR_TEXT, me, Gravity.START);
		nickView.setSingleLine(true);
		nickView.setEllipsize(TextUtils.TruncateAt.END);
		// Weight 1 gives the nick all width left over by the fixed columns, and long nicks are cut
		// with an ellipsis.
		row.addView(nickView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(cell(String.valueOf(ranked.optInt("matches")), COLOR_DIM, false, Gravity.END),
				new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
		row.addView(cell(String.valueOf(ranked.optInt("wins")), COLOR_DIM, false, Gravity.END),
				new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
		row.addView(cell(String.valueOf(ranked.optInt("points")), COLOR_ACCENT, true, Gravity.END),
				new LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView cell(String text, int color, boolean bold, int gravity) {
		TextView cell = new TextView(activity);
		cell.setText(text);
		cell.setTextColor(color);
		cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		cell.setGravity(gravity | Gravity.CENTER_VERTICAL);
		if (bold)
			cell.setTypeface(Typeface.DEFAULT_BOLD);
		return cell;
	}

	private String timeLeft(long seconds) {
		// Negative input counts as 0 hours; 100000 s gives 27 hours, shown as 1 day and 3 hours.
		long hours = Math.max(0, seconds) / 3600;
		if (hours >= 24)
			return activity.getString(R.string.garagum_days_hours, hours / 24, hours % 24);
		// Under a day, the formatting is left to RoomsApi.timeLeft with the raw seconds.
		return RoomsApi.timeLeft(activity, seconds);
	}

	private String points(int n) {
		return activity.getResources().getQuantityString(R.plurals.garagum_rating_points, n, n);
	}

	private String matches(int n) {
		return activity.getResources().getQuantityString(R.plurals.garagum_rating_matches, n, n);
	}

	private String wins(int n) {
		return activity.getResources().getQuantityString(R.plurals.garagum_rating_wins, n, n);
	}

	private int dp(int value) {
		// Converts dp to pixels with the screen density, rounded to the nearest pixel.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * The "me" marker: an arrow-shaped tag in the accent colour with a letter in it, its
	 * corners rounded by a {@link CornerPathEffect}.
	 */
	private static final class MeMarker extends View {
		private final Paint fill, edge, letter;
		private final Path path = new Path();

		private final float inset;
		private final boolean up;
		private final String mark;

		MeMarker(Context context, boolean up, String mark, float sizePx, int width) {
			super(context);
			this.up = up;
			this.mark = mark;
			// Half the rim width, so a stroke centred on the path stays inside the view.
			inset = width / 2f;
			// The corner radius is a quarter of the letter size.
			CornerPathEffect corners = new CornerPathEffect(sizePx / 4f);

			fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(COLOR_ACCENT);
			fill.setPathEffect(corners);

			// A dark translucent rim keeps the mark readable against the rows.
			edge = new Paint(Paint.ANTI_ALIAS_FLAG);
			edge.setColor(0xCC000000);
			edge.setStyle(Paint.Style.STROKE);
			edge.setStrokeWidth(width);
			edge.setPathEffect(corners);

			letter = new Paint(Paint.ANTI_ALIAS_FLAG);
			letter.setColor(COLOR_ON_ACCENT);
			letter.setTextSize(sizePx);
			letter.setTypeface(Typeface.DEFAULT_BOLD);
			letter.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float s = inset;
			float right = getWidth() - inset, bottom = getHeight() - inset, middle = getWidth() / 2f;
			// The slanted tip takes 36% of the inner height; an inner height of 100 px gives a 36
			// px notch.
			float notch = (bottom - s) * 0.36f;
			path.rewind();
			if (up) {
				path.moveTo(middle, s);
				path.lineTo(right, s + notch);
				path.lineTo(right, bottom);
				path.lineTo(s, bottom);
				path.lineTo(s, s + notch);
			} else {
				path.moveTo(s, s);
				path.lineTo(right, s);
				path.lineTo(right, bottom - notch);
				path.lineTo(middle, bottom);
				path.lineTo(s, bottom - notch);
			}
			path.close();
			canvas.drawPath(path, fill);
			canvas.drawPath(path, edge);
			// Centred on the rectangular part, not on the box: the notch takes its share off the tip.
			float centre = up ? (s + notch + bottom) / 2f : (s + bottom - notch) / 2f;
			// Shifting the baseline by half of descent plus ascent centres the glyph vertically on
			// that point.
			canvas.drawText(mark, middle, centre - (letter.descent() + letter.ascent()) / 2f, letter);
		}
	}
}
