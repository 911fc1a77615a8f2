package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player, people, things the spells work on, pickups, exits, projectiles,
 * effects and popups. {@code type} is the kind:
 * <ul>
 * <li>0 the player (GameScreen.player) or another person; 2 a thing the move and aim spells work
 * on; 3 a background prop (painted into the tile buffer); 5 an effect marker; 7 an exit; 9 a
 * follower; 11 a projectile; 12 a practice target for the cast spells; 13 a popup text; 14 an
 * arrival marker; 19 a pickup; 31, 32, 33 and 40 a creature (updateCreature); 201 the objective
 * guide and 202 the hover helper GameScreen adds to every area; any other kind is a plain drawn
 * thing.</li>
 * </ul>
 * Positions are in map pixels; x, y is the point the actor stands on. Facing is byteVars[0]:
 * 0 up, 1 right, 2 down, 3 left (dirX, dirY).
 *
 * <p>Level record (after the kind byte, big-endian): i16 id, i16 x, i16 y, u8 facing, u8 n, n x i16
 * params, kept in recordParams. The params by kind: 2 {name text, inertia, -, aim goal, drift, row
 * of spellMasks}; 7 {destination link, width, height, arrival marker id, 2011}; 9 {target x, y};
 * 12 and the creatures {name text}; 19 {item, count}.
 *
 * <p>Saved state (writeTo / restore / load(Effect)): a single byte -1 for an actor that is gone,
 * otherwise u8 0, i16 id, i16 x, i16 y, u8 facing, u8 status, u8 enabled, u8 n, n x i16 params.
 */
public final class Actor {
	public int x;
	public int y;
	public int type;
	public int action;
	public int flags;
	public byte[] byteVars;
	public int[] attrs;
	public short[] recordParams;
	public int drawMode;
	public int drawLayer;
	public int id;
	public short serial;
	public Actor linkedActor;
	public Object scriptData;
	public Object pathData;
	public int knownSpells;
	public int status;
	public int sheet;
	public int animation;
	public int frameOffset;
	public int orientation;
	public int scriptValue;
	public int speed;
	public int priority;
	public static int[] dirX = { 0, 1, 0, -1 };
	public static int[] dirY = { -1, 0, 1, 0 };
	/**
	 * The spells (bit masks over GameScreen.spellNameIds) a kind-2 thing of row recordParams[5] takes in
	 * each action 0..7. Bit 0x1000 is the move spell, which GameScreen's path search also reads.
	 * Fire starts the lowest spell of the mask (GameScreen.selectFirstHoverSpell), so a row that takes
	 * two spells offers the aim spell.
	 */
	public static int[][] spellMasks = {
			{ 0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000 }, // 0 move (crate)
			{ 0x0800, 0x0800, 0x0800, 0x0800, 0x0800, 0x0800, 0x0800, 0x0800 }, // 1 aim (lantern)
			{ 0x1800, 0x1800, 0x1800, 0x1800, 0x1800, 0x1800, 0x1800, 0x1800 } }; // 2 aim and move

	/** Spell numbers (bits of GameScreen.spellNameIds) with their own mini-games. */
	static final int PULL = 10, AIM = 11, MOVE = 12;
	/** Any of these flag bits makes an actor one the player can target (GameScreen.hitSpriteAt). */
	static final int HITTABLE = 0x4000;
	/** Player actions: 0 idle, 1 walking, 3 casting, 6 a spell mini-game, 7 ending a spell. */
	static final int IDLE = 0, WALK = 1, CAST = 3, SPELL = 6, END = 7;
	/** Animation bases; the facing is added. */
	static final int ANIM_WALK = 0, ANIM_IDLE = 4, ANIM_CAST = 8, ANIM_SPELL = 12;
	/** Walking speed in pixels per frame, and how far the player looks for a target. */
	static final int STEP = 3, RANGE = 100;
	/** The objective guide's speed in pixels per frame. */
	static final int GUIDE_STEP = 6;
	/**
	 * A creature's health, how near it notices the player and how far it follows, the reach and
	 * harm of its blow and the frames between blows.
	 */
	static final int CREATURE_HEALTH = 5, SIGHT = 96, LOSE = 160, REACH = 24, HARM = 16, BLOW = 20;
	/** Key bits: a direction key or its digit (2, 8, 4, 6), and fire or 5. */
	static final int KEY_UP = 0x0201, KEY_DOWN = 0x8002, KEY_LEFT = 0x0804, KEY_RIGHT = 0x2008,
			KEY_FIRE = 0x1010;
	/** The spell the player last cast; projectiles report it when they hit. */
	static int castSpell = -1;

	private boolean gone;
	private boolean enabled;
	private boolean targeted;
	private boolean initialized;
	private int timer;
	private int tick;
	private int paramCount;
	private int fx, fy;
	private int motionX, motionY, motionStep;
	private Model label;
	/** The player's last hover: the target it was shown for and its spell mask. */
	private Actor shownTarget;
	private int shownMask = -1;

	public Actor(int kind) {
		reset(kind);
	}

	/** Reads the level record that follows the kind byte (see the class comment). */
	public Actor load(ByteReader in) {
		id = in.readShort();
		x = in.readShort();
		y = in.readShort();
		setDirection(in.read() & 3);
		int n = in.read() & 0xFF;
		// Params past n keep the zeros reset left; paramCount limits what writeTo saves.
		if (n > recordParams.length) {
			recordParams = new short[n];
		}
		for (int i = 0; i < n; i++) {
			recordParams[i] = in.readShort();
		}
		paramCount = n;
		configure();
		return this;
	}

	/** Reads an actor written by writeTo (a detached actor of a saved area). */
	public Actor load(Effect in) {
		restore(in);
		return this;
	}

	public boolean isPersistent() {
		return type == 2 || type == 19 || type == 12 || isCreature();
	}

	boolean isCreature() {
		return type == 31 || type == 32 || type == 33 || type == 40;
	}

	/** Applies the saved state of this actor; a -1 byte means it is gone (picked up, used up). */
	public void restore(Effect in) {
		if (in.readByte() == -1) {
			gone = true;
			flags &= ~HITTABLE;
			return;
		}
		id = in.readShort();
		x = in.readShort();
		y = in.readShort();
		setDirection(in.readByte() & 3);
		status = in.readByte();
		enabled = in.readByte() != 0;
		int n = in.readByte() & 0xFF;
		// The params array grows to fit but never shrinks; paramCount says how many are in use and
		// get written back.
		if (n > recordParams.length) {
			recordParams = new short[n];
		}
		for (int i = 0; i < n; i++) {
			recordParams[i] = in.readShort();
		}
		paramCount = n;
		configure();
		// Status 1 (held by the move spell, or fighting) is not carried over, so a restored actor
		// starts at rest.
		if (status == 1) {
			status = 0;
		}
	}

	public void writeTo(Effect out) {
		if (gone) {
			out.writeByte((byte) -1);
			return;
		}
		out.writeByte((byte) 0);
		// Id and position are cast to 16 bits, so values outside -32768..32767 wrap in the save.
		// The field order here must match restore.
		out.writeShort((short) id);
		out.writeShort((short) x);
		out.writeShort((short) y);
		out.writeByte(byteVars[0]);
		out.writeByte((byte) status);
		out.writeByte((byte) (enabled ? 1 : 0));
		out.writeByte((byte) paramCount);
		for (int i = 0; i < paramCount; i++) {
			out.writeShort(recordParams[i]);
		}
	}

	/** The player, once the area's actors are loaded: a new player gets full health and its skills. */
	public void setup(int mode) {
		if (!initialized) {
			initialized = true;
			// Health and its maximum share one signed byte each; 125 stays under the byte limit of
			// 127.
			byteVars[2] = byteVars[3] = 125;
			attrs[10] = knownSpells = GameScreen.chapterSpellMask & 0x3FFFF;
		}
		sheet = 0;
		drawMode = 1;
		setAction(IDLE);
	}

	public void placeAt(int px, int py, int dir) {
		x = px;
		y = py;
		setDirection(dir);
		if (type == 0 && (action == IDLE || action == WALK)) {
			setAnim(ANIM_IDLE + byteVars[0]);
		}
	}

	public void moveTo(int px, int py) {
		setLocation(px, py);
	}

	public void setDirection(int dir) {
		byteVars[0] = (byte) (dir & 3);
	}

	/** After every actor of the area is loaded. */
	public void init() {
		// Positions also run in 1/64 pixel (6 fraction bits) so slow drifts add up: x = 10 gives
		// fx = 640. Anything that moves x, y directly must go through setLocation, or fx, fy fall
		// out of step.
		fx = x << 6;
		fy = y << 6;
	}

	public void update() {
		tick++;
		if (gone) {
			return;
		}
		switch (type) {
		case 0:
			if (this == GameScreen.player) {
				updatePlayer();
			}
			break;
		case 2:
			updateThing();
			break;
		case 7:
			updateExit();
			break;
		case 9:
			updateFollower();
			break;
		case 201:
			updateGuide();
			break;
		case 11:
			updateProjectile();
			break;
		case 12:
			if (timer > 0) {
				timer--;
			}
			break;
		case 13:
			if (motionStep > 0 && tick % motionStep == 0) {
				x += motionX;
				y += motionY;
			}
			if (--timer <= 0) {
				GameScreen.removeSprite(this);
			}
			break;
		case 31:
		case 32:
		case 33:
		case 40:
			updateCreature();
			break;
		case 202:
			if (GameScreen.target != null) {
				x = GameScreen.target.x;
				y = GameScreen.target.y;
			}
			break;
		default:
			break;
		}
		// Animations advance one frame every 3 ticks.
		if (tick % 3 == 0) {
			frameOffset++;
		}
	}

	private void updatePlayer() {
		if (attrs[11] > 0) {
			attrs[11]--;
		}
		// health rises towards byteVars[3] while byteVars[5] is set (a potion)
		if (byteVars[5] != 0 && tick % 2 == 0) {
			if (byteVars[2] < byteVars[3]) {
				byteVars[2]++;
			} else {
				byteVars[5] = 0;
			}
		}
		knownSpells = attrs[10];
		switch (action) {
		case IDLE:
		case WALK:
			if ((flags & 0x100) == 0 && !GameScreen.cinematic) {
				walk();
				findTarget();
				Actor t = GameScreen.target;
				// Fire with a target that takes spells is GameScreen.updateInput's (castOnTarget);
				// with none, or at a practice target, the equipped spell is cast.
				if (GameScreen.isKeyPressedCopy(KEY_FIRE) && (t == null || t.type == 12 || t.isCreature())) {
					castEquipped(t);
				}
			}
			break;
		case CAST:
			// The spell's effect starts on the third frame of the cast and the cast ends on the
			// eighth.
			if (++timer == 3) {
				GameScreen.setWeapon(GameScreen.indexToMask(attrs[2]));
				GameScreen.playAttackEffect();
			}
			if (timer >= 8) {
				setAction(IDLE);
			}
			break;
		case SPELL:
			switch (attrs[2]) {
			case PULL:
				GameScreen.updatePullSpell();
				break;
			case AIM:
				GameScreen.updateAimSpell();
				break;
			case MOVE:
				GameScreen.updateMoveSpell();
				break;
			default:
				setAction(END);
				break;
			}
			break;
		case END:
			if (++timer >= 4) {
				setAction(IDLE);
			}
			break;
		default:
			break;
		}
	}

	/** Walks with the held direction keys; GameScreen.resolveMove stops the feet at walls and things. */
	private void walk() {
		int dx = 0;
		int dy = 0;
		if (GameScreen.isKeyHeld(KEY_LEFT)) {
			dx--;
		}
		if (GameScreen.isKeyHeld(KEY_RIGHT)) {
			dx++;
		}
		if (GameScreen.isKeyHeld(KEY_UP)) {
			dy--;
		}
		if (GameScreen.isKeyHeld(KEY_DOWN)) {
			dy++;
		}
		if (dx == 0 && dy == 0) {
			if (action == WALK) {
				setAction(IDLE);
			}
			return;
		}
		int dir = byteVars[0];
		// on a diagonal the facing stays if it is one of the two directions, else it turns sideways
		if (dy == 0 || dx != 0 && dirX[dir] != dx && dirY[dir] != dy) {
			dir = dx > 0 ? 1 : 3;
		} else if (dx == 0) {
			dir = dy > 0 ? 2 : 0;
		}
		if (dir != byteVars[0] || action != WALK) {
			setDirection(dir);
			action = WALK;
			setAnim(ANIM_WALK + dir);
		}
		// Shift binds looser than +, so each target is (x + dx * STEP) << 6: x = 100 walking right
		// gives 103 << 6 = 6592. resolveMove works in 1/64 pixel and its result is shifted back.
		GameScreen.resolveMove(x << 6, y << 6, x + dx * STEP << 6, y + dy * STEP << 6);
		x = GameScreen.resolvedX >> 6;
		y = GameScreen.resolvedY >> 6;
	}

	/**
	 * Makes the first targetable actor in front of the player (GameScreen.hitSpriteAt, every 4
	 * pixels along the facing up to RANGE) GameScreen.target, and shows its name and the spells it
	 * takes in the soft-key bar.
	 */
	private void findTarget() {
		Actor best = null;
		// This probes 25 points, 4 to 100 pixels ahead, and stops at the first hit.
		for (int d = 4; d <= RANGE && best == null; d += 4) {
			if (GameScreen.hitSpriteAt(x + dirX[byteVars[0]] * d, y + dirY[byteVars[0]] * d)) {
				best = GameScreen.sprites[GameScreen.hitIndex];
			}
		}
		Actor old = GameScreen.target;
		if (best != old) {
			if (old != null) {
				old.setTargeted(false);
			}
			GameScreen.target = best;
			if (best != null) {
				best.setTargeted(true);
			}
		}
		int mask = best == null ? 0 : best.spellMask();
		// The hover text is set again only when the target or its spells change, not every frame.
		if (best != shownTarget || mask != shownMask) {
			shownTarget = best;
			shownMask = mask;
			if (best == null) {
				GameScreen.setHoverTextId(-1, 0);
			} else {
				GameScreen.setHoverText(best.getLabel(), mask);
			}
		}
	}

	/**
	 * The spells this actor takes now: a pickup the pull spell; a thing its row of spellMasks and a
	 * practice target the equipped spell, both limited to the chapter's spells (GameScreen.chapterSpellMask).
	 */
	int spellMask() {
		int mask = 0;
		switch (type) {
		case 2:
			if (enabled) {
				int row = recordParams[5];
				if (row >= 0 && row < spellMasks.length) {
					mask = spellMasks[row][action & 7];
				}
			}
			break;
		case 12:
		case 31:
		case 32:
		case 33:
		case 40:
			int[] equipped = GameScreen.equippedSpells;
			if (equipped != null && equipped[GameScreen.equippedIndex] >= 0) {
				mask = GameScreen.indexToMask(equipped[GameScreen.equippedIndex]);
			}
			break;
		case 19:
			// every chapter takes its pickups with the pull spell, whatever else it teaches
			return GameScreen.indexToMask(PULL);
		default:
			break;
		}
		// Only the low 18 spell bits count. A row outside spellMasks gives 0, and action & 7 picks
		// the column.
		return mask & GameScreen.chapterSpellMask & 0x3FFFF;
	}

	/** Fire with no target (or a practice target): casts the equipped spell. */
	private void castEquipped(Actor t) {
		int[] equipped = GameScreen.equippedSpells;
		int spell = equipped == null ? -1 : equipped[GameScreen.equippedIndex];
		if (spell < 0 || (GameScreen.chapterSpellMask & GameScreen.indexToMask(spell)) == 0) {
			return;
		}
		if (t != null) {
			attrs[4] = t.x;
			attrs[5] = t.y;
		} else {
			// With no target the spell aims 80 pixels ahead.
			attrs[4] = x + dirX[byteVars[0]] * 80;
			attrs[5] = y + dirY[byteVars[0]] * 80;
		}
		cast(spell);
	}

	private void cast(int spell) {
		castSpell = spell;
		action = CAST;
		attrs[2] = spell;
		timer = 0;
		setAnim(ANIM_CAST + byteVars[0]);
	}

	private void updateThing() {
		if (timer > 0) {
			timer--;
		}
		// Moves only while the move spell holds it or it still drifts; attrs[3], attrs[4] are the
		// speed in 1/64 pixel per frame.
		if (status == 1 || attrs[3] != 0 || attrs[4] != 0) {
			int nx = fx + attrs[3];
			// Each axis is tried on its own against a 24 pixel wide, 6 pixel deep box at the feet,
			// so a blocked thing slides along a wall. Only the blocked axis loses its speed.
			if (!GameScreen.hasTileCollision((nx >> 6) - 12, (fy >> 6) - 6, (nx >> 6) + 12, fy >> 6, 3)) {
				fx = nx;
			} else {
				attrs[3] = 0;
			}
			int ny = fy + attrs[4];
			if (!GameScreen.hasTileCollision((fx >> 6) - 12, (ny >> 6) - 6, (fx >> 6) + 12, ny >> 6, 3)) {
				fy = ny;
			} else {
				attrs[4] = 0;
			}
			x = fx >> 6;
			y = fy >> 6;
			// slows down a little under the spell, quickly once let go
			if (status == 1) {
				// While held the speed loses 1/16 per frame: 64 becomes 60. Integer division
				// leaves a speed under 16 as it is.
				attrs[3] -= attrs[3] / 16;
				attrs[4] -= attrs[4] / 16;
			} else {
				// Let go, the speed drops by a quarter: 64, 48, 36, 27. Java rounds toward zero,
				// so 1 and -1 become 0 and it stops.
				attrs[3] = attrs[3] * 3 / 4;
				attrs[4] = attrs[4] * 3 / 4;
			}
		}
		// height: attrs[5] negative rises
		if (attrs[2] > 0 || attrs[5] < 0) {
			attrs[2] -= attrs[5];
			attrs[5] += 40;
			if (attrs[2] <= 0) {
				attrs[2] = 0;
				attrs[5] = 0;
			}
		}
	}

	/** Walking onto an exit loads the area of its link and puts the player on its arrival marker. */
	private void updateExit() {
		Actor p = GameScreen.player;
		if (p == null || timer != 0 || p.isBusy()) {
			return;
		}
		// The exit rectangle includes its left and top edges and excludes the right and bottom
		// ones. attrs[0] holds the link, copied from recordParams[0] by configure.
		if (p.x >= x && p.x < x + recordParams[1] && p.y >= y && p.y < y + recordParams[2]) {
			// The timer stays 1 after this, so an exit fires once for the life of this actor. A
			// busy player does not leave in the middle of a spell.
			timer = 1;
			int[] args = GameScreen.arrivalIds;
			args[0] = args[1] = args[2] = recordParams[3];
			p.setAction(IDLE);
			GameScreen.enterArea(attrs[0], true);
		}
	}

	/** Kind 9 follows linkedActor (mode 1) or walks to recordParams[0..1] (mode 2). */
	private void updateFollower() {
		int tx;
		int ty;
		Actor lead = linkedActor;
		if (type == 9 && attrs[0] == 2) {
			tx = recordParams[0];
			ty = recordParams[1];
		} else if (lead != null && attrs[0] == 1) {
			// The follower aims 24 pixels behind the lead, against the lead's facing.
			tx = lead.x - dirX[lead.byteVars[0]] * 24;
			ty = lead.y - dirY[lead.byteVars[0]] * 24;
		} else {
			return;
		}
		int dx = tx - x;
		int dy = ty - y;
		// Within 2 pixels on both axes it stands still, so it does not jitter. Otherwise it moves
		// at most 2 pixels per axis each frame.
		if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
			faceTowards(tx, ty);
			x += dx > 2 ? 2 : dx < -2 ? -2 : dx;
			y += dy > 2 ? 2 : dy < -2 ? -2 : dy;
		}
	}

	/**
	 * The objective guide (201) runs along GameScreen.route, the (y, x) waypoints computeRoute found
	 * to the aim point, from the player (joining at the last waypoint it can see, lastVisibleWaypoint), and
	 * then again; a new route (a new objective or area) starts it afresh. pathData is the route it
	 * follows, attrs[0] the waypoint pair it heads for.
	 */
	private void updateGuide() {
		short[] r = GameScreen.route;
		Actor p = GameScreen.player;
		if (r == null || p == null) {
			pathData = null;
			return;
		}
		// && binds tighter than ||, so the wait timer counts down only while the route is
		// unchanged. A new route restarts at once.
		if (r != pathData || timer > 0 && --timer == 0) {
			pathData = r;
			timer = 0;
			setLocation(p.x, p.y);
			// A negative result starts the guide at the first pair.
			attrs[0] = Math.max(0, GameScreen.lastVisibleWaypoint(r, p.x, p.y));
		}
		if (timer > 0) {
			return;
		}
		// The route holds (y, x) pairs, so the x is at attrs[0] + 1.
		int dx = r[attrs[0] + 1] - x;
		int dy = r[attrs[0]] - y;
		int d = GameScreen.approxDistance(dx, dy);
		if (d > GUIDE_STEP) {
			// The step is scaled to about GUIDE_STEP pixels along the line, as far as
			// approxDistance is exact.
			x += dx * GUIDE_STEP / d;
			y += dy * GUIDE_STEP / d;
		} else {
			x += dx;
			y += dy;
			attrs[0] += 2;
			if (attrs[0] >= r.length) {
				attrs[0] -= 2;
				timer = 20; // waits at the aim point, then starts again from the player
			}
		}
	}

	/**
	 * A creature (31, 32, 33, 40) notices the player within SIGHT when no wall is between them and
	 * the player is not hidden (flag 0x0400, mode 3: GameScreen.switchPlayerMode), and brings on combat
	 * mode (GameScreen.requestPlayerMode(1)). It then walks at the player and hurts it within REACH; once the
	 * player is hidden or past LOSE it gives up. The blows that leave the player with no health
	 * (attrs[6], until its health is above a blow's harm again, as a healing potion may do) raise
	 * GameScreen.lethalBlows every frame: past the player's focus potions (item 3), GameScreen asks
	 * to try again. attrs[5] counts down to the next blow.
	 */
	private void updateCreature() {
		Actor p = GameScreen.player;
		if (timer > 0) {
			timer--;
		}
		// Status 0 watches and 1 fights; any other status leaves the creature still.
		if (p == null || status != 1 && status != 0) {
			return;
		}
		int dx = p.x - x;
		int dy = p.y - y;
		int d = GameScreen.approxDistance(dx, dy);
		boolean hidden = (p.flags & 0x0400) != 0;
		if (status == 0) {
			if (!hidden && d <= SIGHT && !GameScreen.isLineBlocked(x, y, p.x, p.y, 1)) {
				status = 1;
				GameScreen.requestPlayerMode(1);
			}
			return;
		}
		if (hidden || d > LOSE) {
			stopFighting();
			return;
		}
		faceTowards(p.x, p.y);
		if (attrs[5] > 0) {
			attrs[5]--;
		}
		if (d > REACH) {
			// The creature walks at most 1 pixel per axis per frame, blocked by a 16 pixel wide
			// box at its feet.
			int nx = x + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
			int ny = y + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
			if (!GameScreen.hasTileCollision(nx - 8, ny - 6, nx + 8, ny, 3)) {
				setLocation(nx, ny);
			}
		} else if (attrs[5] == 0) {
			attrs[5] = BLOW;
			// A blow that would take the health to HARM or below sets it to 0 and counts as
			// lethal, so the byte never wraps. From 125: 109, 93, 77, 61, 45, 29, 13, then the
			// eighth blow gives 0.
			if (p.byteVars[2] > HARM) {
				p.byteVars[2] -= HARM;
			} else {
				p.byteVars[2] = 0;
				attrs[6]++;
			}
		}
		if (p.byteVars[2] > HARM) {
			attrs[6] = 0;
		}
		// This is added every frame, not once per blow: two lethal blows add 2 to lethalBlows each
		// frame until health rises above HARM.
		GameScreen.lethalBlows += attrs[6];
	}

	/** The creature stops fighting; the last one to stop ends combat mode. */
	private void stopFighting() {
		status = 0;
		attrs[6] = 0;
		for (int i = 0; i < GameScreen.spriteCount; i++) {
			Actor a = GameScreen.sprites[i];
			// Combat mode ends only when no other creature that is not gone still fights.
			if (a != null && a != this && a.isCreature() && a.status == 1 && !a.gone) {
				return;
			}
		}
		GameScreen.exitCombatMode();
	}

	private void updateProjectile() {
		int steps = attrs[6];
		int t = ++attrs[7];
		// Multiplies before dividing so the path stays straight in whole pixels. At t == steps the
		// projectile stands exactly on the end point.
		x = attrs[0] + (attrs[3] - attrs[0]) * t / steps;
		y = attrs[1] + (attrs[4] - attrs[1]) * t / steps;
		attrs[2] = attrs[8] + (attrs[5] - attrs[8]) * t / steps;
		if (t >= steps) {
			Actor hitActor = linkedActor;
			// GameScreen attaches a projectile to a practice target only; a creature is hit when
			// it stands at the end point (GameScreen.hitSpriteAt, with its getHitBounds)
			if (hitActor == null && GameScreen.hitSpriteAt(x, y) && GameScreen.sprites[GameScreen.hitIndex].isCreature()) {
				hitActor = GameScreen.sprites[GameScreen.hitIndex];
			}
			if (hitActor != null) {
				hitActor.hit(attrs[9]);
			}
			GameScreen.removeSprite(this);
		}
	}

	/**
	 * A projectile reached this practice target or creature. A creature loses the spell's strength
	 * (the player's byteVars[7], GameScreen.setWeapon) and is gone when it has no health left.
	 */
	private void hit(int spell) {
		// The white frame drawn around a hit target lasts these 8 frames.
		timer = 8;
		GameScreen.spellsHit++;
		GameScreen.notifyProgress(3, id, spell);
		// The compound assignment narrows the result back to a byte. With CREATURE_HEALTH 5, a
		// strength of 5 or more ends the creature in one hit.
		if (isCreature() && (byteVars[2] -= GameScreen.player.byteVars[7]) <= 0) {
			gone = true;
			flags &= ~HITTABLE;
			if (status == 1) {
				stopFighting();
			}
		}
	}

	public void setAnim(int anim) {
		animation = anim;
		frameOffset = 0;
	}

	/** Starts an action; 7 ends a spell (and lets go of a thing the move spell held). */
	public void setAction(int a) {
		// A thing held by the move spell is let go before any other action replaces the spell.
		if (type == 0 && attrs[2] == MOVE && action == SPELL && a != SPELL) {
			Actor t = GameScreen.target;
			if (t != null && t.type == 2) {
				t.setActive(false);
			}
		}
		action = a;
		timer = 0;
		// attrs[2] is the spell number only casting and spell mini-games read, so any other action
		// clears it.
		if (a != SPELL && a != CAST) {
			attrs[2] = 0;
		}
		if (a == IDLE || a == END) {
			setAnim(ANIM_IDLE + byteVars[0]);
		}
	}

	public boolean isFinished() {
		switch (type) {
		case 0:
			return !isBusy();
		case 2:
			return status != 1 && attrs[2] == 0;
		case 11:
			return false;
		default:
			return true;
		}
	}

	/** left, top, right, bottom of what blocks and what the player can target, or null. */
	public int[] getBounds() {
		if (gone) {
			return null;
		}
		switch (type) {
		case 0:
			if (this == GameScreen.player) {
				return null;
			}
			return box(12, 10);
		case 2:
		case 12:
			return box(12, 12);
		case 19:
			return box(8, 10);
		case 3:
		case 9:
		case 31:
		case 32:
		case 33:
		case 40:
			return box(12, 10);
		default:
			return null;
		}
	}

	private int[] box(int halfWidth, int height) {
		int[] b = new int[4];
		b[0] = x - halfWidth;
		// The box ends at y, so its bottom edge is the point the actor stands on.
		b[1] = y - height;
		b[2] = x + halfWidth;
		b[3] = y;
		return b;
	}

	public int[] getHitBounds() {
		return getBounds();
	}

	public int[] getCollisionBounds() {
		return getBounds();
	}

	public void draw(Graphics g) {
		if (gone) {
			return;
		}
		int sx = x - GameScreen.viewX;
		int sy = y - GameScreen.viewY;
		switch (type) {
		case 201:
			if (pathData != null) {
				GameScreen.drawPointer(g, x, y);
			}
			return;
		case 7:
		case 14:
		case 202:
			return;
		case 11:
			// Shift binds looser than -, so the spark takes (y - height) << 6 in 1/64 pixel.
			GameScreen.drawSpark(g, x << 6, y - attrs[2] << 6);
			return;
		case 13:
			if (label != null) {
				ObjectLoader.setFont(GameScreen.textFont);
				ObjectLoader.drawText(label, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
			}
			return;
		case 5:
			MapLayer.setGraphics(g);
			GameScreen.spriteSheets[2].drawAnimation(4, frameOffset, sx, sy - 40, 0);
			return;
		default:
			break;
		}
		if (type == 0 && this == GameScreen.player && action == SPELL && (attrs[2] == PULL || attrs[2] == MOVE)
				&& GameScreen.target != null) {
			// the spell's beam from the wand to the thing
			Actor t = GameScreen.target;
			// The move spell's beam takes its colour from the low 24 bits of attrs[3].
			g.setColor(attrs[2] == MOVE ? attrs[3] & 0xFFFFFF : 0xC0E0FF);
			// The beam ends 12 pixels above the target's feet, raised by its lift in whole pixels.
			g.drawLine(sx, sy - 29, t.x - GameScreen.viewX, t.y - GameScreen.viewY - 12 - (t.attrs[2] >> 6));
		}
		// Kinds with sheet -1, or a sheet not loaded, draw nothing more.
		if (sheet < 0 || sheet >= GameScreen.spriteSheets.length || GameScreen.spriteSheets[sheet] == null) {
			return;
		}
		MapLayer.setGraphics(g);
		int lift = type == 2 ? attrs[2] >> 6 : 0;
		GameScreen.spriteSheets[sheet].drawAnimation(animation, frameOffset, sx, sy - lift, orientation);
		if ((type == 12 || isCreature()) && timer > 0) {
			g.setColor(0xFFFFFF);
			g.drawRect(sx - 13, sy - 41, 26, 42);
		}
	}

	public void drawFront(Graphics g) {
	}

	/** The player's marker over its target. */
	public void drawHighlight(Graphics g) {
		Actor t = GameScreen.target;
		if (t == null || t.gone) {
			return;
		}
		GameScreen.drawPointer(g, t.x, t.y - 44 - (t.type == 2 ? t.attrs[2] >> 6 : 0));
	}

	/** Makes a pool actor a fresh actor of the given kind. */
	public void reset(int kind) {
		type = kind;
		x = y = 0;
		action = IDLE;
		flags = 0;
		if (byteVars == null) {
			byteVars = new byte[16];
		} else {
			clear(byteVars);
		}
		if (attrs == null) {
			attrs = new int[16];
		} else {
			for (int i = 0; i < attrs.length; i++) {
				attrs[i] = 0;
			}
		}
		// An actor that read a longer record gets a 16 slot array again, so a pool actor does not
		// carry an old size.
		if (recordParams == null || recordParams.length != 16) {
			recordParams = new short[16];
		} else {
			for (int i = 0; i < 16; i++) {
				recordParams[i] = 0;
			}
		}
		paramCount = 0;
		drawMode = 1;
		drawLayer = 0;
		id = -1;
		serial = 0;
		linkedActor = null;
		scriptData = null;
		pathData = null;
		knownSpells = 0;
		status = 0;
		animation = 0;
		frameOffset = 0;
		orientation = 0;
		scriptValue = 0;
		speed = 0;
		priority = 0;
		gone = false;
		enabled = true;
		targeted = false;
		initialized = false;
		timer = 0;
		tick = 0;
		fx = fy = 0;
		motionX = motionY = motionStep = 0;
		label = null;
		shownTarget = null;
		shownMask = -1;
		configure();
	}

	private static void clear(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] = 0;
		}
	}

	/** Sheet, draw pass and flags of the kind, and the values its params give. */
	private void configure() {
		switch (type) {
		case 0:
			sheet = 1;
			break;
		case 2:
			sheet = 3;
			flags |= HITTABLE;
			break;
		case 3:
			sheet = 3;
			drawMode = 0;
			break;
		case 5:
		case 11:
			sheet = 11;
			drawMode = 2;
			break;
		case 7:
			sheet = -1;
			drawMode = 2;
			attrs[0] = recordParams[0];
			break;
		case 9:
			sheet = 1;
			break;
		case 12:
			sheet = 6;
			flags |= HITTABLE;
			break;
		case 13:
		case 14:
		case 201:
		case 202:
			sheet = -1;
			drawMode = 2;
			break;
		case 31:
		case 32:
		case 33:
		case 40:
			sheet = type; // a placeholder sheet of the creature's own colour
			flags |= HITTABLE;
			// Every configure, including the one in load and restore, puts a creature back to full
			// health.
			byteVars[2] = CREATURE_HEALTH;
			break;
		case 19:
			sheet = 8;
			flags |= HITTABLE;
			// For a pickup the facing slot holds the item number; configure sets it again from the
			// params after every load and restore, which mask it to a facing.
			byteVars[0] = (byte) recordParams[0];
			// A count of 0 or less becomes 1.
			byteVars[3] = (byte) (recordParams[1] > 0 ? recordParams[1] : 1);
			break;
		default:
			sheet = type >= 0 && type < 36 ? 1 : -1;
			break;
		}
		// Kept last so a disabled actor stays untargetable even though its kind sets HITTABLE
		// above.
		if (!enabled) {
			flags &= ~HITTABLE;
		}
	}

	/** Drops what an actor leaving with the area holds. */
	public void release() {
		linkedActor = null;
		scriptData = null;
		pathData = null;
		label = null;
		shownTarget = null;
	}

	/** markRequiredSheets(2): the actor's sheet is needed in play. */
	public void markSheetRequired() {
		if (sheet >= 0 && sheet < GameScreen.spriteSheets.length && GameScreen.spriteSheets[sheet] != null) {
			GameScreen.spriteSheets[sheet].flags |= MapLayer.REQUIRED;
		}
	}

	/** The player's saved value: the spells it has learned. */
	public void restoreState(int value) {
		knownSpells = value;
		attrs[10] = value;
		initialized = true;
		byteVars[2] = byteVars[3] = 125;
	}

	public boolean isActive() {
		switch (type) {
		case 0:
		case 11:
			return true;
		case 2:
			return status == 1 || attrs[2] != 0;
		default:
			return false;
		}
	}

	/** On screen (the camera frames the player and the target only then). */
	public boolean isVisible() {
		int[] b = getBounds();
		return b != null && !GameScreen.isOffScreen(b);
	}

	public void setTargeted(boolean on) {
		targeted = on;
	}

	/** A practice target shows the equipped spell again after the journal changed it. */
	public void refresh(boolean on) {
		if (this == GameScreen.target && GameScreen.player != null) {
			GameScreen.player.shownMask = -1;
			GameScreen.setHoverText(getLabel(), spellMask());
		}
	}

	/** Fire on a target whose hover offers the spell: starts that spell on GameScreen.target. */
	public void castOnTarget(int spell) {
		Actor t = GameScreen.target;
		if (t == null || isBusy()) {
			return;
		}
		faceTowards(t.x, t.y);
		attrs[4] = t.x;
		attrs[5] = t.y;
		switch (spell) {
		case PULL:
			if (t.type == 19) {
				startSpell(PULL);
				GameScreen.startPullSpell();
			}
			break;
		case AIM:
			if (t.type == 2) {
				startSpell(AIM);
				attrs[3] = 0xFFFF80;
				GameScreen.startAimSpell();
			}
			break;
		case MOVE:
			if (t.type == 2) {
				startSpell(MOVE);
				GameScreen.startMoveSpell();
			}
			break;
		default:
			cast(spell);
			break;
		}
	}

	private void startSpell(int spell) {
		action = SPELL;
		attrs[2] = spell;
		timer = 0;
		setAnim(ANIM_SPELL + byteVars[0]);
	}

	public Model getLabel() {
		int text = type == 19 ? (byteVars[0] >= 0 && byteVars[0] < GameScreen.itemIds.length
				? GameScreen.itemIds[byteVars[0]] : -1) : recordParams[0];
		// A text id of 0 or less, or an item outside itemIds, gives an empty label.
		return text > 0 ? ObjectLoader.loadText(text, new Model()) : new Model("");
	}

	/** The player is casting or in a spell (actions 3 to 7). */
	public boolean isBusy() {
		// Actions 4 and 5 fall inside this range too.
		return action >= CAST && action <= END;
	}

	/** The player's quick ability (quick icon 4): casts the equipped spell; a new pickup shows. */
	public void activate() {
		if (type == 0) {
			if (!isBusy()) {
				Actor t = GameScreen.target;
				castEquipped(t != null && (t.type == 12 || t.isCreature()) ? t : null);
			}
			return;
		}
		gone = false;
		enabled = true;
		configure();
	}

	/** Item 2's effect is running. */
	public boolean hasEffect() {
		return attrs[11] > 0;
	}

	/** A popup: text {@code text} at x, y for {@code duration} tenths of a second or so. */
	public void showPopup(int px, int py, int duration, int text) {
		x = px;
		y = py;
		// A popup lasts duration * 3 frames and, by default, rises 1 pixel every 2 frames.
		timer = duration * 3;
		motionX = 0;
		motionY = -1;
		motionStep = 2;
		label = ObjectLoader.loadText(text, new Model());
	}

	/** The popup moves dx, dy every {@code step} frames ({@code -1, 2, 1} rises). */
	public void setMotion(int dx, int dy, int step) {
		motionX = 0;
		motionY = dx * dy;
		motionStep = step;
	}

	/** The popup names an item and its count: "name xN". */
	public void setItemLabel(short text, int unused, byte count) {
		Model m = ObjectLoader.loadText(text, new Model());
		label = new Model(m.length() + 8, 0).append(m).append(" x").append(count);
	}

	/** The move spell takes hold of this thing. */
	public void prepare() {
		status = 1;
		fx = x << 6;
		fy = y << 6;
		attrs[3] = attrs[4] = attrs[5] = 0;
	}

	/** Turns to face the point; true when the facing changed. */
	public boolean faceTowards(int tx, int ty) {
		// GameScreen.angleOf counts degrees from down (0) towards right (90)
		int dir = (6 - (GameScreen.angleOf(tx - x, ty - y) + 45) / 90) % 4;
		if (dir == byteVars[0]) {
			return false;
		}
		setDirection(dir);
		return true;
	}

	/** false: the move spell lets go. */
	public void setActive(boolean on) {
		status = on ? 1 : 0;
		if (!on) {
			fx = x << 6;
			fy = y << 6;
		}
	}

	/** false: the thing no longer takes spells or blocks targeting. */
	public void setEnabled(boolean on) {
		enabled = on;
		if (on) {
			// Only kinds that can be targeted get the flag back.
			flags |= type == 2 || type == 12 || type == 19 || isCreature() ? HITTABLE : 0;
		} else {
			flags &= ~HITTABLE;
		}
	}

	/** 5: the aim spell succeeded on this thing. */
	public void setStatus(int value) {
		status = value;
		if (value == 5) {
			timer = 20;
			GameScreen.notifyProgress(3, id, AIM);
		}
	}

	/** A projectile: animation, from x, y at height z to tx, ty at tz, cast by {@code owner}. */
	public void initProjectile(int anim, int px, int py, int pz, int tx, int ty, int tz, int owner) {
		setAnim(anim);
		x = attrs[0] = px;
		y = attrs[1] = py;
		attrs[2] = attrs[8] = pz;
		attrs[3] = tx;
		attrs[4] = ty;
		attrs[5] = tz;
		// At least 2 steps, so updateProjectile never divides by zero: 100 pixels gives 10 frames,
		// 25 pixels gives 2.
		attrs[6] = Math.max(2, GameScreen.approxDistance(tx - px, ty - py) / 10);
		attrs[7] = 0;
		attrs[9] = castSpell;
		scriptValue = owner;
		drawMode = 2;
	}

	/** A projectile on its way to this target reports its hit here. */
	public void attachProjectile(Actor projectile) {
		projectile.linkedActor = this;
	}

	/** The player stops walking when its form changes. */
	public void resetMotion(boolean stop, boolean unused) {
		if (stop && action == WALK) {
			setAction(IDLE);
		}
	}

	public void updateFrame() {
		setAnim(ANIM_IDLE + byteVars[0]);
	}

	/** Goes along into the next area: a follower that follows. */
	public boolean isFollowing() {
		return type == 9 && attrs[0] == 1;
	}

	public void setLocation(int px, int py) {
		x = px;
		y = py;
		fx = px << 6;
		fy = py << 6;
	}

	public void setPosition(int px, int py) {
		setLocation(px, py);
	}

	/** A new pickup (script command 24): item, x, y. */
	public void configure(short item, short px, short py, short x2, short y2, int unused) {
		recordParams[0] = item;
		recordParams[1] = 1;
		paramCount = 2;
		setLocation(px, py);
		configure();
	}

	/** The player learns the spells of {@code bits}. */
	public void addStatus(int bits) {
		attrs[10] |= bits;
		knownSpells = attrs[10];
	}

	public void removeStatus(int bits) {
		attrs[10] &= ~bits;
		knownSpells = attrs[10];
	}

	/** A follower's mode: 1 follows linkedActor, 2 walks to recordParams[0..1], 0 stands. */
	public void setMode(int mode) {
		attrs[0] = mode;
	}

	public void setSequence(int anim) {
		setAnim(anim);
	}

	public void setFrameIndex(int frame) {
		frameOffset = frame;
	}

	public void setDepth(int pass) {
		drawMode = pass;
	}

	public void setLinkedSpriteId(int linkId) {
		linkedActor = GameScreen.findSpriteById(linkId);
	}

	/** The player's equipped spell: the slot of GameScreen.equippedSpells holding it. */
	public void setEquipped(int spell) {
		int[] equipped = GameScreen.equippedSpells;
		for (int i = 0; equipped != null && i < equipped.length; i++) {
			if (equipped[i] == spell) {
				GameScreen.equippedIndex = i;
			}
		}
	}

	public void link(Actor first, Actor second) {
		linkedActor = first;
		if (first != null) {
			first.linkedActor = second;
		}
	}

	public void follow(Actor lead) {
		linkedActor = lead;
	}

	public void setVariant(int value) {
		status = value;
	}

	public void setPhase(int value) {
		status = value;
	}

	public void setElevation(int z) {
		attrs[2] = z << 6;
	}

}
