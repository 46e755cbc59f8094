/*
 * Builds and drives an overlay menu on top of the game: a pause panel, a team, class and weapon
 * loadout panel, an optional room panel, and a top column holding a join pill, a vote prompt card,
 * spectator, tapout, ready and paid-respawn buttons, and a purchase result note. The host calls
 * poll() repeatedly; it parses the engine's pipe-separated state string into a State, keeps it in
 * `state`, and every show, hide and refresh reads that one snapshot. Sequence counters (limbo,
 * pause, shop) are compared with last-seen copies, so each engine request opens a screen only
 * once. User choices go back as console command strings through ETLActivity.garagumCommand.
 * Delayed Runnables on a main-looper Handler disarm two-tap confirmations and hide the purchase
 * note, and attach() must place the views in a container before anything appears.
 */
package com.dalrelix.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Современное меню игры: пауза и экран снаряжения.
 *
 * Команды в поток игры идут через {@link ETLActivity#garagumCommand}.
 */
final class GaragumGameMenu
{
	/** Биты перехвата клавиш движком. */
	private static final int KEYCATCH_CONSOLE = 0x1;
	/**
	 * Only these three bits are tested together in State.engineMenuOpen, so a catcher mask of 0x4
	 * alone counts as no engine menu open.
	 */
	private static final int KEYCATCH_UI = 0x2;
	private static final int KEYCATCH_CGAME = 0x8;

	/**
	 * Team numbers as they arrive in field 3 of the state string; only 1 and 2 make
	 * State.playing() true.
	 */
	static final int TEAM_AXIS = 1;
	static final int TEAM_ALLIES = 2;
	static final int TEAM_SPECTATOR = 3;

	/**
	 * Prompt kinds from field 16; any value not listed falls to the default branches of
	 * promptTitleOf and promptDetailOf and is shown as a plain vote.
	 */
	static final int PROMPT_NONE = 0;
	static final int PROMPT_VOTE = 1;
	static final int PROMPT_INVITATION = 2;
	static final int PROMPT_APPLICATION = 3;
	static final int PROMPT_PROPOSITION = 4;
	static final int PROMPT_COMPLAINT = 5;
	static final int PROMPT_AFT_PRIVATE = 6;
	static final int PROMPT_AFT_CREATE = 7;
	static final int PROMPT_AFT_JOIN = 8;

	/** Сколько ждать перехода в команду, прежде чем считать его отказом. */
	private static final long JOIN_TIMEOUT_MS = 3000L;
	/** Сколько прятать карточку вопроса после ответа на него. */
	private static final long ANSWER_HIDE_MS = 3000L;

	/**
	 * ARGB colours; COLOR_YES and COLOR_NO carry alpha 0xE6, so the answer buttons are slightly
	 * see-through.
	 */
	private static final int COLOR_TEXT = 0xFFF4F1EA;
	private static final int COLOR_WARNING = 0xFFFF8A7A;
	private static final int COLOR_TEXT_DIM = 0xFF9E988E;
	private static final int COLOR_NEUTRAL = 0xFF9E988E;
	private static final int COLOR_ACCENT = 0xFFF2C21B;
	private static final int COLOR_AXIS = 0xFFD0392B;
	private static final int COLOR_ALLIES = 0xFF2F6FD6;
	private static final int COLOR_YES = 0xE62E9E4F;
	private static final int COLOR_NO = 0xE6B8382C;
	/** Сколько ждать итога покупки, которая ещё в работе. */
	private static final long SHOP_ORDER_MS = 100_000L;
	/** Сколько ждать стейта после тапа, прежде чем вернуть кнопку. */
	private static final long SHOP_TAP_MS = 10_000L;
	/** Как долго держим в экране итог покупки. */
	private static final long SHOP_NOTE_MS = 5_000L;
	/**
	 * Values of State.shopResult: any other value than SHOP_ASKED closes an open order, and any
	 * value but SHOP_DONE shows the note in COLOR_WARNING.
	 */
	private static final int SHOP_ASKED = 1;
	private static final int SHOP_DONE = 2;

	/** Классы ET в порядке их номеров. */
	private static final int[] CLASS_NAMES = {
		R.string.garagum_class_soldier,   R.string.garagum_class_medic,
		R.string.garagum_class_engineer,  R.string.garagum_class_fieldops,
		R.string.garagum_class_covertops,
	};

	/**
	 * Indexed in parallel with CLASS_NAMES; the constructor reads CLASS_ROLES[i] for every i below
	 * CLASS_NAMES.length, so both arrays must keep the same length.
	 */
	private static final int[] CLASS_ROLES = {
		R.string.garagum_role_soldier,   R.string.garagum_role_medic,
		R.string.garagum_role_engineer,  R.string.garagum_role_fieldops,
		R.string.garagum_role_covertops,
	};

	/** Оружие по классам: номер в движке, тип и модель. */
	private static final Weapon[][] AXIS_WEAPONS = {
		{ new Weapon(3, R.string.garagum_weapon_smg, "MP 40"),
		  new Weapon(30, R.string.garagum_weapon_mg, "MG 42"),
		  new Weapon(6, R.string.garagum_weapon_flamer, "Flammenwerfer"),
		  new Weapon(5, R.string.garagum_weapon_rocket, "Panzerfaust"),
		  new Weapon(51, R.string.garagum_weapon_mortar, "Granatwerfer") },
		{ new Weapon(3, R.string.garagum_weapon_smg, "MP 40") },
		{ new Weapon(3, R.string.garagum_weapon_smg, "MP 40"),
		  new Weapon(23, R.string.garagum_weapon_rifle, "Kar98k") },
		{ new Weapon(3, R.string.garagum_weapon_smg, "MP 40") },
		{ new Weapon(54, R.string.garagum_weapon_smg, "MP 34"),
		  new Weapon(32, R.string.garagum_weapon_assault, "FG 42"),
		  new Weapon(31, R.string.garagum_weapon_sniper, "K43") },
	};

	/**
	 * Same layout as AXIS_WEAPONS, one row per class index. Rows have different lengths, so a
	 * stored weapon index is clamped to the row length before use.
	 */
	private static final Weapon[][] ALLIED_WEAPONS = {
		{ new Weapon(8, R.string.garagum_weapon_smg, "Thompson"),
		  new Weapon(49, R.string.garagum_weapon_mg, "Browning"),
		  new Weapon(6, R.string.garagum_weapon_flamer, "M2"),
		  new Weapon(53, R.string.garagum_weapon_rocket, "Bazooka"),
		  new Weapon(34, R.string.garagum_weapon_mortar, "M2 60 mm") },
		{ new Weapon(8, R.string.garagum_weapon_smg, "Thompson") },
		{ new Weapon(8, R.string.garagum_weapon_smg, "Thompson"),
		  new Weapon(24, R.string.garagum_weapon_rifle, "M1 Carbine") },
		{ new Weapon(8, R.string.garagum_weapon_smg, "Thompson") },
		{ new Weapon(10, R.string.garagum_weapon_smg, "Sten"),
		  new Weapon(32, R.string.garagum_weapon_assault, "FG 42"),
		  new Weapon(25, R.string.garagum_weapon_sniper, "M1 Garand") },
	};

	private final ETLActivity activity;
	/**
	 * Bound to the main looper, so the delayed disarm and hide Runnables run on the UI thread that
	 * owns the views they change.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Inflated layout holding the pause, loadout and room panels; its visibility is what
	 * isShowing() reports.
	 */
	private final View root;

	private final View pausePanel;
	private final View loadoutPanel;

	private final TextView pauseStatus;
	private final TextView leaveButton;
	private final TextView loadoutMap;
	private final TextView loadoutHint;
	private final TextView deployButton;
	private final LinearLayout weaponRow;
	/**
	 * Null unless the game was started from an unofficial room; uses go through roomOpen(),
	 * closeRoom(), or showRoom(), whose button is wired only when the panel exists.
	 */
	private final GaragumRoomPanel roomPanel;

	private final Card axisCard;
	private final Card alliesCard;
	private final Card spectatorCard;
	/**
	 * One card per class; the array index is the class number sent in the team command.
	 */
	private final Card[] classCards = new Card[CLASS_NAMES.length];

	private final TextView pill;
	private final LinearLayout promptCard;
	private final TextView promptTitle;
	private final TextView promptDetail;

	private final LinearLayout actionRow;
	private final TextView followPrev;
	private final TextView followNext;
	private final TextView tapoutButton;
	private final TextView readyButton;
	/** Платное возрождение, пока игрок мёртв. */
	private final TextView respawnButton;
	private TextView shopNote;
	/**
	 * Added to the container separately from root in attach(), so the pill, prompt and action
	 * buttons stay visible while root is GONE.
	 */
	private final LinearLayout topColumn;

	/**
	 * seenShopSeq is the last shop sequence seen; shopSeqAt and respawnAskedAt are uptime millis
	 * of the last sequence change and of the confirmed respawn tap, with 0 meaning none.
	 */
	private int seenShopSeq;
	private long shopSeqAt;
	private long respawnAskedAt;
	/** Опасные кнопки срабатывают только со второго нажатия. */
	private boolean tapoutArmed;
	private boolean respawnArmed;
	/**
	 * Set on a confirmed respawn tap and cleared only when a later shop sequence brings a result
	 * other than SHOP_ASKED, which is what makes the note appear.
	 */
	private boolean shopOrderOpen;
	/**
	 * The Runnables are kept in fields so the same instance that was posted can be removed with
	 * removeCallbacks.
	 */
	private final Runnable disarmTapout = this::resetTapoutButton;
	private final Runnable disarmRespawn = this::resetRespawnButton;
	private final Runnable hideShopNote = () -> shopNote.setVisibility(View.GONE);

	/** Последнее прочитанное состояние — по нему строим любое меню. */
	private State state = new State();

	/** Что выбрано в окне экипировки, ещё не отправленное в игру. */
	private int selectedTeam;
	/**
	 * Class index into classCards and into the weapon table rows.
	 */
	private int selectedClass;
	/**
	 * One remembered weapon index per class, so switching class and back keeps the earlier pick.
	 */
	private final int[] selectedWeapon = new int[CLASS_NAMES.length];

	private boolean leaveArmed;

	/** Последний отвеченный вопрос: его карточку прячем на ANSWER_HIDE_MS. */
	private int answeredPrompt;
	/**
	 * The text is compared too, so a new prompt of the same kind with different text appears again
	 * at once.
	 */
	private String answeredText = "";
	private long answeredAt;

	/** Сервер не перевёл в команду за JOIN_TIMEOUT_MS. */
	private boolean joinRefused;
	/** Последний увиденный запрос движка на экран лимбо. */
	private int seenLimboSeq;
	/** Последний увиденный запрос движка на паузу. */
	private int seenPauseSeq;
	/** В какую команду просились и когда. */
	private int requestedTeam;
	/**
	 * Uptime millis of the last team change sent; 0 means no join is pending.
	 */
	private long requestedAt;
	/** Спросили ли уже, за кого играть, хотя бы раз за эту игру. */
	private boolean askedTeam;

	/**
	 * Builds every view up front, partly from the inflated layout and partly in code; nothing is
	 * on screen until attach() puts root and topColumn into a container.
	 */
	GaragumGameMenu(ETLActivity activity)
	{
		this.activity = activity;

		// Inflated with no parent, so root has no layout params until attach() adds it with
		// MATCH_PARENT params.
		root = LayoutInflater.from(activity).inflate(R.layout.garagum_game_menu, null);

		pausePanel = root.findViewById(R.id.garagum_pause);
		loadoutPanel = root.findViewById(R.id.garagum_loadout);

		pauseStatus = root.findViewById(R.id.garagum_pause_status);
		leaveButton = root.findViewById(R.id.garagum_pause_leave);
		loadoutMap = root.findViewById(R.id.garagum_loadout_map);
		loadoutHint = root.findViewById(R.id.garagum_loadout_hint);
		deployButton = root.findViewById(R.id.garagum_deploy);
		weaponRow = root.findViewById(R.id.garagum_weapons);

		root.findViewById(R.id.garagum_pause_resume).setOnClickListener(v -> hide());
		root.findViewById(R.id.garagum_pause_loadout).setOnClickListener(v -> showLoadout());
		// Hides the overlay before opening the controls editor, so the menu is gone when the
		// editor appears.
		root.findViewById(R.id.garagum_pause_controls).setOnClickListener(v -> {
			hide();
			activity.openControlsEditor();
		});
		leaveButton.setOnClickListener(v -> onLeave());

		root.findViewById(R.id.garagum_loadout_close).setOnClickListener(v -> hide());

		// Панель комнаты есть, только если игра запущена из неофициальной комнаты.
		String roomId = activity.getIntent() != null ? activity.getIntent().getStringExtra(GaragumLauncher.EXTRA_ROOM_ID) : null;
		String ownerKey = activity.getIntent() != null ? activity.getIntent().getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY) : null;
		// Either extra missing, or the official room id, leaves the panel null and the room button
		// hidden.
		if (roomId == null || ownerKey == null || RoomsApi.OFFICIAL.equals(roomId))
		{
			roomPanel = null;
		}
		else
		{
			roomPanel = new GaragumRoomPanel(activity, root, roomId, ownerKey);

			View roomButton = root.findViewById(R.id.garagum_pause_room);
			roomButton.setVisibility(View.VISIBLE);
			roomButton.setOnClickListener(v -> showRoom());
			root.findViewById(R.id.garagum_room_close).setOnClickListener(v -> showPause());
		}

		deployButton.setOnClickListener(v -> deploy());

		LinearLayout teamRow = root.findViewById(R.id.garagum_teams);
		// Arguments are leading margin, weight, title size and detail size; weights 1, 1 and 0.55
		// give the spectator card 0.55/2.55, about 22% of the row after margins.
		axisCard = addCard(teamRow, 0, 1f, 20, 12);
		alliesCard = addCard(teamRow, dp(10), 1f, 20, 12);
		spectatorCard = addCard(teamRow, dp(10), 0.55f, 16, 12);
		axisCard.title.setText(R.string.garagum_team_axis);
		alliesCard.title.setText(R.string.garagum_team_allies);
		spectatorCard.title.setText(R.string.garagum_team_spectator);
		spectatorCard.detail.setText(R.string.garagum_team_watch);
		axisCard.view.setOnClickListener(v -> selectTeam(TEAM_AXIS));
		alliesCard.view.setOnClickListener(v -> selectTeam(TEAM_ALLIES));
		spectatorCard.view.setOnClickListener(v -> selectTeam(TEAM_SPECTATOR));

		LinearLayout classRow = root.findViewById(R.id.garagum_classes);
		for (int i = 0; i < classCards.length; i++)
		{
			// Only the first class card has no leading margin, so gaps appear between cards and
			// not at the row edge.
			classCards[i] = addCard(classRow, i == 0 ? 0 : dp(8), 1f, 17, 11);
			classCards[i].title.setText(CLASS_NAMES[i]);
			classCards[i].detail.setText(CLASS_ROLES[i]);
			// Role text may need two lines, so the single-line setting from addCard is undone and
			// overflow is cut with an ellipsis.
			classCards[i].detail.setSingleLine(false);
			classCards[i].detail.setLines(2);
			classCards[i].detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
			final int classIndex = i;
			classCards[i].view.setOnClickListener(v -> selectClass(classIndex));
		}

		// ---- Плашка «в игру» ----
		pill = new TextView(activity);
		pill.setBackgroundResource(R.drawable.garagum_pill);
		pill.setTextColor(0xFFFFFFFF);
		pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		pill.setTypeface(Typeface.DEFAULT_BOLD);
		pill.setLetterSpacing(0.06f);
		pill.setGravity(Gravity.CENTER);
		pill.setPadding(dp(22), dp(10), dp(22), dp(10));
		pill.setVisibility(View.GONE);
		pill.setOnClickListener(v -> showLoadout());

		// ---- Карточка голосования ----
		promptCard = new LinearLayout(activity);
		promptCard.setOrientation(LinearLayout.VERTICAL);
		promptCard.setPadding(dp(14), dp(10), dp(14), dp(12));
		promptCard.setClickable(true); // не пропускать тап в игру под карточкой
		GradientDrawable card = new GradientDrawable();
		card.setCornerRadius(dp(16));
		card.setColor(0xE6181512);
		card.setStroke(dp(1), 0x26FFFFFF);
		promptCard.setBackground(card);
		promptCard.setVisibility(View.GONE);

		promptTitle = new TextView(activity);
		promptTitle.setTextColor(COLOR_ACCENT);
		promptTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		promptTitle.setTypeface(Typeface.DEFAULT_BOLD);
		promptTitle.setLetterSpacing(0.06f);
		promptTitle.setGravity(Gravity.CENTER);
		promptTitle.setSingleLine(true);
		promptCard.addView(promptTitle);

		promptDetail = new TextView(activity);
		promptDetail.setTextColor(COLOR_TEXT);
		promptDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		promptDetail.setGravity(Gravity.CENTER);
		promptDetail.setMaxLines(2);
		promptDetail.setEllipsize(android.text.TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams detailP = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailP.topMargin = dp(4);
		promptCard.addView(promptDetail, detailP);

		LinearLayout answer = new LinearLayout(activity);
		answer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams answerP = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		answerP.topMargin = dp(10);
		promptCard.addView(answer, answerP);

		// Both answers get weight 1 in a 40dp row, so Yes and No split the width equally with a
		// 10dp gap.
		addAnswer(answer, R.string.garagum_vote_yes, COLOR_YES, 0, true);
		addAnswer(answer, R.string.garagum_vote_no, COLOR_NO, dp(10), false);

		// ---- Наблюдение и «я всё» ----
		actionRow = new LinearLayout(activity);
		actionRow.setOrientation(LinearLayout.HORIZONTAL);
		actionRow.setGravity(Gravity.CENTER);
		actionRow.setVisibility(View.GONE);

		followPrev = addAction(actionRow, "◀︎", v -> ETLActivity.garagumCommand("followprev"));
		followNext = addAction(actionRow, "▶︎", v -> ETLActivity.garagumCommand("follownext"));
		tapoutButton = addAction(actionRow, activity.getString(R.string.garagum_action_tapout), v -> onTapout());
		readyButton = addAction(actionRow, activity.getString(R.string.garagum_action_ready), v -> onReady());
		// Starts with empty text; updateRespawn sets the label before the button is ever made
		// visible.
		respawnButton = addAction(actionRow, "", v -> onRespawn());

		// ---- Верхний столбец ----
		topColumn = new LinearLayout(activity);
		topColumn.setOrientation(LinearLayout.VERTICAL);
		topColumn.setGravity(Gravity.CENTER_HORIZONTAL);
		// Order in the column from top: pill, action row, purchase note, prompt card.
		topColumn.addView(pill, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams actionsP = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		actionsP.topMargin = dp(8);
		topColumn.addView(actionRow, actionsP);

		// ---- Итог покупки ----
		shopNote = new TextView(activity);
		shopNote.setBackgroundResource(R.drawable.garagum_pill);
		shopNote.setTextColor(COLOR_TEXT);
		shopNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		shopNote.setGravity(Gravity.CENTER);
		shopNote.setMaxWidth(dp(440));
		shopNote.setMaxLines(2);
		shopNote.setEllipsize(android.text.TextUtils.TruncateAt.END);
		shopNote.setPadding(dp(18), dp(9), dp(18), dp(9));
		shopNote.setVisibility(View.GONE);
		LinearLayout.LayoutParams noteP = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		noteP.topMargin = dp(8);
		topColumn.addView(shopNote, noteP);

		// The prompt card has a fixed 340dp width, so long text wraps to at most two lines and
		// then ends in an ellipsis.
		LinearLayout.LayoutParams promptP = new LinearLayout.LayoutParams(dp(340), ViewGroup.LayoutParams.WRAP_CONTENT);
		promptP.topMargin = dp(8);
		topColumn.addView(promptCard, promptP);
	}

	/** Кладёт меню поверх окна игры. */
	void attach(ViewGroup container)
	{
		// Removes both views from any old parent first; adding a view that already has a parent
		// would throw IllegalStateException.
		detach();

		container.addView(root, new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Верхний столбец — по центру сверху, не на весь экран.
		RelativeLayout.LayoutParams topP = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		topP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		topP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topP.topMargin = dp(14);
		// topColumn is added after root, so it draws above the full-screen menu.
		container.addView(topColumn, topP);
	}

	void detach()
	{
		View[] views = { root, topColumn };
		for (View view : views)
		{
			// The instanceof check also skips a view with no parent.
			if (view.getParent() instanceof ViewGroup)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}

	boolean isShowing()
	{
		return root.getVisibility() == View.VISIBLE;
	}

	/**
	 * Читает состояние из движка и по нему обновляет всё, что на экране.
	 */
	State poll()
	{
		// A null state string parses to an invalid State.
		State next = State.parse(ETLActivity.garagumState());
		// An invalid snapshot leaves the stored state and all widgets untouched, and is only
		// handed back to the caller.
		if (!next.valid)
		{
			return next;
		}
		state = next;

		// Outside a game the team question is reset for the next game, the menu closes, and each
		// widget updater hides itself because inGame is false.
		if (!next.inGame)
		{
			askedTeam = false;
			if (isShowing())
			{
				hide();
			}
			updatePill();
			updatePrompt();
			updateActions();
			return state;
		}

		// seenLimboSeq is updated even when the screen is skipped, so each request fires once; for
		// example, seen 0 and the engine reports 3, the loadout opens, and later polls with 3 do
		// nothing.
		if (next.limboSeq != seenLimboSeq)
		{
			seenLimboSeq = next.limboSeq;
			// На перерыве и при открытой комнате экран снаряжения не открываем.
			if (!next.intermission && !roomOpen())
			{
				showLoadout();
			}
		}

		// Зрителю один раз за игру предлагаем выбрать команду.
		if (!askedTeam && next.team == TEAM_SPECTATOR && !next.intermission && !next.engineMenuOpen())
		{
			askedTeam = true;
			if (!isShowing())
			{
				showLoadout();
			}
		}

		// A pause request opens the pause panel only if nothing is shown, so it never replaces an
		// open loadout.
		if (next.pauseSeq != seenPauseSeq)
		{
			seenPauseSeq = next.pauseSeq;
			// Движок попросил паузу — показываем свою.
			if (!isShowing())
			{
				showPause();
			}
		}

		// A pending join ends when the team matches; otherwise after more than 3000 ms it counts
		// as refused. For example, a request at 10000 with the old team still reported at 13001
		// reopens the loadout with the warning hint.
		if (requestedAt != 0)
		{
			if (next.team == requestedTeam)
			{
				requestedAt = 0;
			}
			else if (SystemClock.uptimeMillis() - requestedAt > JOIN_TIMEOUT_MS)
			{
				requestedAt = 0;
				joinRefused = true;
				showLoadout();
			}
		}

		// Only the visible panel is refreshed, and the loadout only gets counts and hint, so
		// weapon cards are not rebuilt and a choice in progress is kept.
		if (isShowing())
		{
			if (pausePanel.getVisibility() == View.VISIBLE)
			{
				refreshPause();
			}
			else if (loadoutPanel.getVisibility() == View.VISIBLE)
			{
				refreshCounts();
				refreshHint();
			}
		}
		updatePill();
		updatePrompt();
		updateActions();
		return state;
	}

	/**
	 * Returns true when the overlay consumed Back, false when nothing was showing.
	 */
	boolean onBack()
	{
		if (!isShowing())
		{
			return false;
		}
		if (roomOpen())
		{
			// Из комнаты Back возвращает на паузу.
			showPause();
		}
		else
		{
			hide();
		}
		return true;
	}

	/** @return показано ли. */
	boolean showPauseIfPlaying()
	{
		// Uses the same visibility conditions as the pill and the actions, checked against the
		// last valid snapshot.
		if (!state.valid || !state.inGame || state.engineMenuOpen() || state.intermission)
		{
			return false;
		}
		showPause();
		return true;
	}

	void showPause()
	{
		// Each show method disarms Leave and closes the room first, so only one panel is visible
		// and Leave never opens armed.
		disarmLeaveNow();
		closeRoom();
		refreshPause();
		loadoutPanel.setVisibility(View.GONE);
		pausePanel.setVisibility(View.VISIBLE);
		show();
	}

	void showLoadout()
	{
		disarmLeaveNow();
		closeRoom();
		// preselect runs before refreshLoadout so the cards open on the class and weapon that
		// would go into the next spawn.
		preselect();
		refreshLoadout();
		pausePanel.setVisibility(View.GONE);
		loadoutPanel.setVisibility(View.VISIBLE);
		show();
	}

	private void showRoom()
	{
		disarmLeaveNow();
		pausePanel.setVisibility(View.GONE);
		loadoutPanel.setVisibility(View.GONE);
		// roomPanel is non-null here, because only the room button calls showRoom and it is wired
		// only when the panel exists.
		roomPanel.open();
		show();
	}

	private boolean roomOpen()
	{
		return roomPanel != null && roomPanel.isOpen();
	}

	private void closeRoom()
	{
		if (roomPanel != null)
		{
			roomPanel.close();
		}
	}

	void hide()
	{
		disarmLeaveNow();
		closeRoom();
		// The refused warning is cleared on hide, so it appears only on the loadout that the join
		// timeout opened.
		joinRefused = false;
		root.setVisibility(View.GONE);
		updatePill();
		updatePrompt();
		updateActions();
	}

	private void show()
	{
		activity.releaseControls();
		root.setVisibility(View.VISIBLE);
		// Pill, prompt and actions all depend on isShowing(), so they are recomputed after every
		// visibility change.
		updatePill();
		updatePrompt();
		updateActions();
	}

	// ---- Плашка ----

	/** Плашка зовёт в снаряжение зрителя и мёртвого игрока. */
	private void updatePill()
	{
		// The pill appears only while the overlay is closed, in a game, outside intermission and
		// engine menus, and when the player is spectating or dead; a dead player on a team gets
		// the class text, anyone else the join text.
		boolean show = state.valid && state.inGame && !state.intermission
			&& !state.engineMenuOpen() && !isShowing()
			&& (!state.playing() || state.dead);
		if (show)
		{
			pill.setText(state.playing() ? R.string.garagum_pill_class
				: R.string.garagum_pill_join);
		}
		pill.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updatePrompt()
	{
		// Suppresses a prompt the user just answered: same kind, same text, and less than 3000 ms
		// since the answer. Answered at 5000, it stays hidden until 7999 and shows again at 8000
		// if still pending.
		boolean answered = state.prompt == answeredPrompt && state.promptText.equals(answeredText)
			&& SystemClock.uptimeMillis() - answeredAt < ANSWER_HIDE_MS;
		boolean show = state.valid && state.inGame && !state.intermission && !state.engineMenuOpen()
			&& !isShowing() && state.prompt != PROMPT_NONE && !answered;
		if (show)
		{
			promptTitle.setText(activity.getString(R.string.garagum_prompt_seconds,
				activity.getString(promptTitleOf(state.prompt)), Math.max(0, state.promptSeconds)));
			promptDetail.setText(promptDetailOf(state));
		}
		promptCard.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private String promptDetailOf(State s)
	{
		switch (s.prompt)
		{
			case PROMPT_INVITATION:
			{
				return activity.getString(R.string.garagum_prompt_invitation_text, s.promptText);
			}
			case PROMPT_APPLICATION:
			{
				return activity.getString(R.string.garagum_prompt_application_text, s.promptText);
			}
			case PROMPT_PROPOSITION:
			{
				// Proposition text holds two names split at the first tab; "A\tB" gives A and B,
				// and text with no tab gives A and an empty string.
				String[] party = s.promptText.split("\t", 2);
				return activity.getString(R.string.garagum_prompt_proposition_text,
					party[0], party.length > 1 ? party[1] : "");
			}
			case PROMPT_COMPLAINT:
			{
				return activity.getString(R.string.garagum_prompt_complaint_text, s.promptText);
			}
			case PROMPT_AFT_PRIVATE:
			{
				return activity.getString(R.string.garagum_prompt_aft_private_text);
			}
			case PROMPT_AFT_CREATE:
			{
				return activity.getString(R.string.garagum_prompt_aft_create_text);
			}
			case PROMPT_AFT_JOIN:
			{
				return activity.getString(R.string.garagum_prompt_aft_join_text);
			}
			case PROMPT_VOTE:
			default:
			{
				return s.promptText;
			}
		}
	}

	/**
	 * Every prompt kind is answered with the same "vote yes" or "vote no" command; the answered
	 * kind, text and time let updatePrompt hide the card for ANSWER_HIDE_MS.
	 */
	private void answer(boolean yes)
	{
		ETLActivity.garagumCommand(yes ? "vote yes" : "vote no");
		answeredPrompt = state.prompt;
		answeredText = state.promptText;
		answeredAt = SystemClock.uptimeMillis();
		updatePrompt();
		updateActions();
	}

	private void addAnswer(LinearLayout parent, int text, int color, int leftMargin, boolean yes)
	{
		TextView button = new TextView(activity);
		button.setText(text);
		button.setTextColor(0xFFFFFFFF);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setLetterSpacing(0.06f);
		button.setGravity(Gravity.CENTER);
		button.setClickable(true);

		GradientDrawable fill = new GradientDrawable();
		fill.setCornerRadius(dp(12));
		fill.setColor(color);
		GradientDrawable mask = new GradientDrawable();
		mask.setCornerRadius(dp(12));
		mask.setColor(0xFFFFFFFF);
		// The white mask keeps the ripple inside the 12dp rounded corners, while fill supplies the
		// button colour.
		button.setBackground(new RippleDrawable(
			android.content.res.ColorStateList.valueOf(0x40FFFFFF), fill, mask));

		button.setOnClickListener(v -> answer(yes));

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		p.setMarginStart(leftMargin);
		parent.addView(button, p);
	}

	// ---- Наблюдение и «я всё» ----

	private void updateActions()
	{
		boolean canShow = state.valid && state.inGame && !state.intermission
			&& !state.engineMenuOpen() && !isShowing();
		// Follow buttons appear for the spectator team and for the limbo flag, not only for
		// spectators.
		boolean spectating = canShow && (state.team == TEAM_SPECTATOR || state.limbo);
		boolean saysFarewell = canShow && state.wounded;
		boolean canBeReady = canShow && state.canReady;

		followPrev.setVisibility(spectating ? View.VISIBLE : View.GONE);
		followNext.setVisibility(spectating ? View.VISIBLE : View.GONE);

		// Dropping the armed state when the button disappears keeps it from coming back already
		// showing the confirm text.
		if (!saysFarewell && tapoutArmed)
		{
			disarmTapoutNow();
		}
		tapoutButton.setVisibility(saysFarewell ? View.VISIBLE : View.GONE);

		if (canBeReady)
		{
			readyButton.setText(state.ready ? R.string.garagum_action_unready : R.string.garagum_action_ready);
		}
		readyButton.setVisibility(canBeReady ? View.VISIBLE : View.GONE);

		// Respawn is offered only when dead, on a team, with the shop on and a price containing a
		// nonzero digit: "0.00" hides it, "0.50" shows it.
		updateRespawn(state, canShow && state.dead && state.playing() && state.shopOn
			&& state.shopPrice.matches(".*[1-9].*"));

		// The row is shown whenever any of its buttons is visible, the respawn button included.
		actionRow.setVisibility(spectating || saysFarewell || canBeReady || respawnButton.getVisibility() == View.VISIBLE
			? View.VISIBLE : View.GONE);
	}

	private void updateRespawn(State s, boolean available)
	{
		long now = SystemClock.uptimeMillis();
		// A new shop sequence restarts the order timer and clears the tap timeout; a final result
		// for an order placed from this menu shows the note. A new sequence still reporting
		// SHOP_ASKED keeps the order open.
		if (s.shopSeq != seenShopSeq)
		{
			seenShopSeq = s.shopSeq;
			shopSeqAt = now;
			respawnAskedAt = 0;
			if (shopOrderOpen && s.shopResult != SHOP_ASKED)
			{
				shopOrderOpen = false;
				showShopNote(s);
			}
		}

		// buying needs a SHOP_ASKED result within 100000 ms of a seen sequence change, and
		// shopSeqAt 0 means none seen yet. asked covers the 10000 ms after a confirmed tap until a
		// new sequence resets it.
		boolean buying = s.shopResult == SHOP_ASKED && shopSeqAt != 0 && now - shopSeqAt < SHOP_ORDER_MS;
		boolean asked = respawnAskedAt != 0 && now - respawnAskedAt < SHOP_TAP_MS;
		boolean busy = buying || asked;

		// An armed respawn is disarmed when the button hides or goes busy, so it cannot fire from
		// a stale confirmation.
		if (respawnArmed && (!available || busy))
		{
			disarmRespawnNow();
		}
		if (busy)
		{
			respawnButton.setText(R.string.garagum_action_respawn_buying);
			respawnButton.setEnabled(false);
			respawnButton.setAlpha(0.6f);
		}
		else if (!respawnArmed)
		{
			respawnButton.setText(activity.getString(R.string.garagum_action_respawn,
				RatingApi.ggc(s.shopPrice)));
			respawnButton.setEnabled(true);
			respawnButton.setAlpha(1f);
		}
		respawnButton.setVisibility(available ? View.VISIBLE : View.GONE);
	}

	/** Показывает итог покупки без цветовых кодов ET. */
	private void showShopNote(State s)
	{
		// Strips caret colour codes such as "^1Done^7", giving "Done"; text that is empty after
		// trimming shows no note.
		String text = s.shopText.replaceAll("\\^[0-9A-Za-z]", "").trim();
		if (text.isEmpty())
		{
			return;
		}
		shopNote.setText(text);
		shopNote.setTextColor(s.shopResult == SHOP_DONE ? COLOR_TEXT : COLOR_WARNING);
		shopNote.setVisibility(View.VISIBLE);
		// Removing the pending hide first gives a new note the full 5000 ms.
		handler.removeCallbacks(hideShopNote);
		handler.postDelayed(hideShopNote, SHOP_NOTE_MS);
	}

	private TextView addAction(LinearLayout parent, String text, View.OnClickListener onClick)
	{
		TextView button = new TextView(activity);
		button.setBackgroundResource(R.drawable.garagum_pill);
		button.setText(text);
		button.setTextColor(0xFFFFFFFF);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setLetterSpacing(0.06f);
		button.setGravity(Gravity.CENTER);
		button.setMinWidth(dp(56));
		button.setMinHeight(dp(44));
		button.setPadding(dp(18), dp(9), dp(18), dp(9));
		button.setOnClickListener(onClick);
		button.setVisibility(View.GONE);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.setMarginStart(dp(4));
		p.setMarginEnd(dp(4));
		parent.addView(button, p);
		return button;
	}

	/**
	 * First tap arms and shows the confirm text, with an automatic disarm after 3000 ms; a second
	 * tap inside that window sends forcetapout.
	 */
	private void onTapout()
	{
		if (!tapoutArmed)
		{
			tapoutArmed = true;
			tapoutButton.setText(R.string.garagum_action_tapout_confirm);
			handler.postDelayed(disarmTapout, ANSWER_HIDE_MS);
			return;
		}

		disarmTapoutNow();
		ETLActivity.garagumCommand("forcetapout");
	}

	private void disarmTapoutNow()
	{
		handler.removeCallbacks(disarmTapout);
		resetTapoutButton();
	}

	private void resetTapoutButton()
	{
		tapoutArmed = false;
		tapoutButton.setText(R.string.garagum_action_tapout);
	}

	/**
	 * Same two-tap scheme as tapout. The confirmed tap records its time and opens the order before
	 * sending the purchase command, so the next updateRespawn shows the busy label.
	 */
	private void onRespawn()
	{
		if (!respawnArmed)
		{
			respawnArmed = true;
			respawnButton.setText(activity.getString(R.string.garagum_action_respawn_confirm,
				RatingApi.ggc(state.shopPrice)));
			handler.postDelayed(disarmRespawn, ANSWER_HIDE_MS);
			return;
		}

		disarmRespawnNow();
		respawnAskedAt = SystemClock.uptimeMillis();
		shopOrderOpen = true;
		ETLActivity.garagumCommand("gg_buy respawn ui2");
	}

	private void disarmRespawnNow()
	{
		handler.removeCallbacks(disarmRespawn);
		resetRespawnButton();
	}

	/**
	 * Only clears the flag; the normal label comes back from updateRespawn on its next non-busy
	 * call.
	 */
	private void resetRespawnButton()
	{
		respawnArmed = false;
	}

	private void onReady()
	{
		// Toggles against the ready flag from the last polled state.
		ETLActivity.garagumCommand(state.ready ? "notready" : "ready");
	}

	// ---- Пауза ----

	private void onLeave()
	{
		// Two-tap leave: the first tap arms for 3000 ms, and the second hides the menu and sends
		// disconnect.
		if (!leaveArmed)
		{
			leaveArmed = true;
			leaveButton.setText(R.string.garagum_menu_leave_confirm);
			handler.postDelayed(disarmLeave, ANSWER_HIDE_MS);
			return;
		}

		disarmLeaveNow();
		hide();
		ETLActivity.garagumCommand("disconnect");
	}

	private void disarmLeaveNow()
	{
		handler.removeCallbacks(disarmLeave);
		resetLeaveButton();
	}

	private final Runnable disarmLeave = this::resetLeaveButton;
	private void resetLeaveButton()
	{
		leaveArmed = false;
		leaveButton.setText(R.string.garagum_menu_leave);
	}

	private void refreshPause()
	{
		// First line holds map title and team counts; the second says which class and team the
		// player will spawn with, or that they watch.
		String status = activity.getString(R.string.garagum_menu_status,
			mapTitle(state.map), state.axis, state.allies);
		if (state.playing())
		{
			status += "\n" + activity.getString(R.string.garagum_menu_you_play,
				activity.getString(CLASS_NAMES[clampClass(state.nextClass())]), teamName(state.team));
		}
		else
		{
			status += "\n" + activity.getString(R.string.garagum_menu_you_watch);
		}
		pauseStatus.setText(status);
	}

	// ---- Брифинг ----

	/**
	 * Открываем ровно на том, что уйдёт в следующий спавн.
	 */
	private void preselect()
	{
		// For a player on a team, copies team and clamped next class and finds the row index of
		// the next weapon; if no id matches, the stored index for that class is kept.
		State s = state;
		if (s.playing())
		{
			selectedTeam = s.team;
			selectedClass = clampClass(s.nextClass());
			Weapon[] weapons = weapons(selectedTeam, selectedClass);
			for (int i = 0; i < weapons.length; i++)
			{
				if (weapons[i].id == s.nextWeapon())
				{
					selectedWeapon[selectedClass] = i;
				}
			}
		}
		else if (selectedTeam != TEAM_AXIS && selectedTeam != TEAM_ALLIES)
		{
			// Otherwise, unless a side was already chosen, picks the side with fewer players, with
			// ties going to axis: axis 5 and allies 3 gives allies, 4 and 4 gives axis.
			selectedTeam = s.axis > s.allies ? TEAM_ALLIES : TEAM_AXIS;
		}
	}

	private void selectTeam(int team)
	{
		selectedTeam = team;
		joinRefused = false;
		refreshLoadout();
	}

	private void selectClass(int clazz)
	{
		selectedClass = clazz;
		joinRefused = false;
		refreshLoadout();
	}

	private void selectWeapon(int index)
	{
		selectedWeapon[selectedClass] = index;
		joinRefused = false;
		refreshLoadout();
	}

	private void deploy()
	{
		State s = state;
		// Choosing spectator sends "team s" only when not already a spectator, then closes.
		if (selectedTeam == TEAM_SPECTATOR)
		{
			if (s.team != TEAM_SPECTATOR)
			{
				ETLActivity.garagumCommand("team s");
			}
			hide();
			return;
		}

		Weapon weapon = selectedWeapon();
		// Ничего не изменилось — команду не шлём.
		boolean same = s.team == selectedTeam && s.nextClass() == selectedClass
			&& s.nextWeapon() == weapon.id;
		if (!same)
		{
			// Builds "team r|b class weaponId 0"; for example allies, class 1 and weapon 8 gives
			// "team b 1 8 0". A pending join is tracked only when the team changes.
			ETLActivity.garagumCommand("team " + (selectedTeam == TEAM_AXIS ? "r" : "b") + " "
				+ selectedClass + " " + weapon.id + " 0");
			if (s.team != selectedTeam)
			{
				requestedTeam = selectedTeam;
				requestedAt = SystemClock.uptimeMillis();
			}
		}
		hide();
	}

	private void refreshLoadout()
	{
		// An empty map name leaves the label empty instead of formatting a blank title.
		loadoutMap.setText(state.map.isEmpty() ? ""
			: activity.getString(R.string.garagum_loadout_map, mapTitle(state.map)));
		refreshCounts();

		style(axisCard, COLOR_AXIS, selectedTeam == TEAM_AXIS);
		style(alliesCard, COLOR_ALLIES, selectedTeam == TEAM_ALLIES);
		style(spectatorCard, COLOR_TEXT_DIM, selectedTeam == TEAM_SPECTATOR);

		boolean watching = selectedTeam == TEAM_SPECTATOR;
		// Spectator mode greys the class cards, and a team selection colours them in that team's
		// colour.
		int accent = watching ? COLOR_TEXT_DIM : teamColor(selectedTeam);
		for (int i = 0; i < classCards.length; i++)
		{
			// Зрителю класс не выбрать.
			classCards[i].view.setEnabled(!watching);
			classCards[i].view.setAlpha(watching ? 0.35f : 1f);
			style(classCards[i], accent, !watching && i == selectedClass);
		}

		// Weapon cards are rebuilt on every refresh, so each click listener captures the index for
		// the current row.
		weaponRow.removeAllViews();
		if (!watching)
		{
			Weapon[] weapons = weapons(selectedTeam, selectedClass);
			// The stored index is clamped to this row: 4 stored for a class whose row has one
			// entry selects 0.
			int active = Math.min(selectedWeapon[selectedClass], weapons.length - 1);
			for (int i = 0; i < weapons.length; i++)
			{
				// Weight 0 gives each weapon card the fixed 150dp width from addCard.
				Card card = addCard(weaponRow, i == 0 ? 0 : dp(8), 0f, 15, 12);
				card.title.setText(weapons[i].type);
				card.detail.setText(weapons[i].model);
				style(card, accent, i == active);
				final int index = i;
				card.view.setOnClickListener(v -> selectWeapon(index));
			}
		}

		deployButton.setText(watching ? R.string.garagum_deploy_watch : R.string.garagum_deploy);
		refreshHint();
	}

	/** Тикает отдельно от всего остального, не перестраивая экран. */
	private void refreshCounts()
	{
		axisCard.detail.setText(activity.getString(R.string.garagum_team_players, state.axis));
		alliesCard.detail.setText(activity.getString(R.string.garagum_team_players, state.allies));
	}

	private void refreshHint()
	{
		State s = state;
		int hint;
		// Priority: refused join, then spectator, then team change, then class or weapon change,
		// then nothing changed.
		if (joinRefused)
		{
			hint = R.string.garagum_join_refused;
		}
		else if (selectedTeam == TEAM_SPECTATOR)
		{
			hint = R.string.garagum_hint_watch;
		}
		else if (s.team != selectedTeam)
		{
			hint = R.string.garagum_hint_join;
		}
		else if (s.nextClass() != selectedClass || s.nextWeapon() != selectedWeapon().id)
		{
			hint = R.string.garagum_hint_change;
		}
		else
		{
			hint = R.string.garagum_hint_same;
		}
		loadoutHint.setText(hint);
		loadoutHint.setTextColor(joinRefused ? COLOR_WARNING : COLOR_TEXT_DIM);
	}

	private Weapon selectedWeapon()
	{
		Weapon[] weapons = weapons(selectedTeam, selectedClass);
		// Clamps the stored index to the row length, so the result is always a weapon in the
		// current row.
		return weapons[Math.min(selectedWeapon[selectedClass], weapons.length - 1)];
	}

	private static Weapon[] weapons(int team, int clazz)
	{
		// Any team other than allies, spectator included, reads the axis table.
		Weapon[][] table = team == TEAM_ALLIES ? ALLIED_WEAPONS : AXIS_WEAPONS;
		return table[clampClass(clazz)];
	}

	private static int clampClass(int clazz)
	{
		// Any class outside 0 to 4 maps to 0, the first class.
		return clazz >= 0 && clazz < CLASS_NAMES.length ? clazz : 0;
	}

	/** Человеческое название карты по имени bsp. */
	private static String mapTitle(String map)
	{
		// Lowercases with Locale.ROOT so the lookup does not depend on the device locale.
		return RoomMaps.title(map.toLowerCase(Locale.ROOT));
	}

	// ---- Виджеты ----

	private String teamName(int team)
	{
		String name = activity.getString(team == TEAM_ALLIES ? R.string.garagum_team_allies : R.string.garagum_team_axis);
		// Заглавной остаётся только первая буква.
		return name.charAt(0) + name.substring(1).toLowerCase(new Locale("ru"));
	}

	/**
	 * Holds a card container with its title and detail text views, so callers can style and fill
	 * them.
	 */
	private static final class Card
	{
		final LinearLayout view;
		final TextView title;
		final TextView detail;

		Card(LinearLayout view, TextView title, TextView detail)
		{
			this.view = view;
			this.title = title;
			this.detail = detail;
		}
	}

	/**
	 * id is the engine number sent in the team command and compared with State.nextWeapon; type is
	 * a string resource and model is shown as written.
	 */
	private static final class Weapon
	{
		final int id;
		final int type;
		final String model;

		Weapon(int id, int type, String model)
		{
			this.id = id;
			this.type = type;
			this.model = model;
		}
	}

	/**
	 * Creates a clickable vertical card with a ripple foreground masked to 16dp corners; its
	 * background is set later by style().
	 */
	private Card addCard(LinearLayout parent, int leftMargin, float weight, int titleSp, int detailSp)
	{
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setPadding(dp(8), dp(4), dp(8), dp(4));
		view.setClickable(true);

		GradientDrawable mask = new GradientDrawable();
		mask.setCornerRadius(dp(16));
		mask.setColor(0xFFFFFFFF);
		view.setForeground(new RippleDrawable(
			android.content.res.ColorStateList.valueOf(0x40FFFFFF), null, mask));

		TextView title = new TextView(activity);
		title.setTextColor(COLOR_TEXT);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		view.addView(title);

		TextView detail = new TextView(activity);
		detail.setTextColor(COLOR_TEXT_DIM);
		detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailSp);
		detail.setGravity(Gravity.CENTER);
		detail.setSingleLine(true);
		view.addView(detail);

		// Без веса карточка получает фиксированную ширину.
		int width = weight > 0 ? 0 : dp(150);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, weight);
		p.setMarginStart(leftMargin);
		parent.addView(view, p);
		return new Card(view, title, detail);
	}

	private void style(Card card, int color, boolean selected)
	{
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dp(16));
		if (selected)
		{
			// Keeps the colour's RGB with alpha 0x47, about 28%: COLOR_AXIS 0xFFD0392B becomes
			// 0x47D0392B, framed by a 2dp stroke in the full colour.
			background.setColor(0x47000000 | (color & 0x00FFFFFF));
			background.setStroke(dp(2), color);
		}
		else
		{
			background.setColor(0x1FFFFFFF);
			background.setStroke(dp(1), 0x1AFFFFFF);
		}
		card.view.setBackground(background);
		card.detail.setTextColor(selected ? COLOR_TEXT : COLOR_TEXT_DIM);
	}

	private int dp(int value)
	{
		// Scales by display density and rounds: 10dp at density 2.75 is 27.5, giving 28px.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	// ---- Чистые хелперы ----

	private static int promptTitleOf(int prompt)
	{
		switch (prompt)
		{
			case PROMPT_INVITATION: return R.string.garagum_prompt_invitation;
			case PROMPT_APPLICATION: return R.string.garagum_prompt_application;
			case PROMPT_PROPOSITION: return R.string.garagum_prompt_proposition;
			case PROMPT_COMPLAINT: return R.string.garagum_prompt_complaint;
			// All three fireteam kinds share one title; their detail texts differ in
			// promptDetailOf.
			case PROMPT_AFT_PRIVATE:
			case PROMPT_AFT_CREATE:
			case PROMPT_AFT_JOIN: return R.string.garagum_prompt_fireteam;
			case PROMPT_VOTE:
			default:
			{
				return R.string.garagum_prompt_vote;
			}
		}
	}

	private static int teamColor(int team)
	{
		return team == TEAM_ALLIES ? COLOR_ALLIES : COLOR_AXIS;
	}

	/** Снимок состояния игры, разобранный из строки движка. */
	static final class State
	{
		/**
		 * Set only after every present field parses, so a partial parse stays invalid.
		 */
		boolean valid;
		boolean inGame;
		/**
		 * Engine key-catch bitmask, read through engineMenuOpen.
		 */
		int catchers;
		int team;
		int playerClass;
		int weapon;
		/**
		 * Class and weapon latched for the next spawn; nextClass and nextWeapon prefer them over
		 * the current ones.
		 */
		int latchedClass;
		int latchedWeapon;
		int axis;
		int allies;
		int spectators;
		/**
		 * Counters that change when the engine asks for the limbo screen or a pause; poll reacts
		 * only to a change.
		 */
		int limboSeq;
		int pauseSeq;
		boolean dead;
		boolean intermission;
		boolean binoculars;
		boolean prone;
		boolean limbo;
		boolean wounded;
		boolean ready;
		boolean canReady;

		int heldWeapon;
		int prompt;
		int promptSeconds;
		int cursorHint;
		int taskSeq;
		String promptText = "";

		boolean shopOn;
		/**
		 * Defaults to "0", which hides the paid respawn until a valid price arrives.
		 */
		String shopPrice = "0";
		int shopSeq;
		/** 1 — покупка в работе, 2 — прошла, иначе — отказ. */
		int shopResult;
		String shopText = "";
		String map = "";

		static State parse(String raw)
		{
			State s = new State();
			if (raw == null)
			{
				return s;
			}

			// A limit of -1 keeps trailing empty fields, so an empty map name at the end still
			// counts toward the 15 fields.
			String[] f = raw.split("\\|", -1);
			// Needs at least 15 fields and a leading "1"; anything else stays invalid.
			if (f.length < 15 || !"1".equals(f[0]))
			{
				return s;
			}

			try
			{
				s.inGame = "1".equals(f[1]);
				s.catchers = Integer.parseInt(f[2]);
				s.team = Integer.parseInt(f[3]);
				s.playerClass = Integer.parseInt(f[4]);
				s.weapon = Integer.parseInt(f[5]);
				s.latchedClass = Integer.parseInt(f[6]);
				s.latchedWeapon = Integer.parseInt(f[7]);
				s.axis = Integer.parseInt(f[8]);
				s.allies = Integer.parseInt(f[9]);
				s.spectators = Integer.parseInt(f[10]);
				s.limboSeq = Integer.parseInt(f[11]);
				s.pauseSeq = Integer.parseInt(f[12]);
				// Field 13 packs eight flags: 0x01 dead, 0x02 intermission, up to 0x80 for
				// canReady.
				int flags = Integer.parseInt(f[13]);
				s.dead = (flags & 0x01) != 0;
				s.intermission = (flags & 0x02) != 0;
				s.binoculars = (flags & 0x04) != 0;
				s.prone = (flags & 0x08) != 0;
				s.limbo = (flags & 0x10) != 0;
				s.wounded = (flags & 0x20) != 0;
				s.ready = (flags & 0x40) != 0;
				s.canReady = (flags & 0x80) != 0;
				s.map = f[14];

				// Дополнительные поля читаем, только если строка их содержит.
				if (f.length >= 19)
				{
					s.heldWeapon = Integer.parseInt(f[15]);
					s.prompt = Integer.parseInt(f[16]);
					s.promptSeconds = Integer.parseInt(f[17]);
					s.promptText = f[18];
				}
				if (f.length >= 20)
				{
					s.cursorHint = Integer.parseInt(f[19]);
				}
				if (f.length >= 21)
				{
					s.taskSeq = Integer.parseInt(f[20]);
				}
				if (f.length >= 25)
				{
					s.shopOn = "1".equals(f[21]);
					// Accepts up to ten digits with an optional one- or two-digit fraction; any
					// other price becomes "0".
					s.shopPrice = f[22].matches("[0-9]{1,10}([.][0-9]{1,2})?") ? f[22] : "0";
					s.shopSeq = Integer.parseInt(f[23]);
					s.shopResult = Integer.parseInt(f[24]);
				}
				if (f.length >= 26)
				{
					s.shopText = f[25];
				}
				s.valid = true;
			}
			catch (NumberFormatException ignored)
			{ // Битый формат показываем как недоступное состояние.
			}
			return s;
		}

		/** Открыта консоль, UI или меню cgame движка. */
		boolean engineMenuOpen()
		{
			// True if any one of the three catcher bits is set.
			return (catchers & (KEYCATCH_CONSOLE | KEYCATCH_UI | KEYCATCH_CGAME)) != 0;
		}

		boolean playing()
		{
			return team == TEAM_AXIS || team == TEAM_ALLIES;
		}

		int nextClass()
		{
			// Uses the latched class when it is within 0 to 4, otherwise the current class; -1
			// latched gives playerClass.
			return latchedClass >= 0 && latchedClass < CLASS_NAMES.length ? latchedClass : playerClass;
		}

		int nextWeapon()
		{
			// A latched weapon of 0 means none is latched, so the current weapon is used.
			return latchedWeapon != 0 ? latchedWeapon : weapon;
		}
	}
}
