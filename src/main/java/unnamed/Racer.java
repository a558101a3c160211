package unnamed;

/**
 * A bike and its rider on a Track, one tick at a time, in 10-bit fixed point pixels.
 * On the ground the bike rolls along the slope: up accelerates, down brakes, gravity pulls
 * along the slope. It takes off where the ground falls away faster than it can follow. In the
 * air left and right turn it back and forward; a touchdown within the bike's tolerance of the
 * slope is a landing, anything else (or the head touching the ground, or a trick still running)
 * is a crash. A landing scores air time, flips and tricks, times the combo length; the combo's
 * points are banked after a while on the ground and lost in a crash.
 * Trick keys in the air open a page of four tricks (page 1 needs one bar of charge, page 2
 * two); the next direction picks the trick. On the ground the first key boosts for one bar.
 * A live racer records its inputs; a racer made from such a recording plays them back.
 */
public final class Racer {
	private static final int GRAVITY = 300;
	/** The ground may fall away this much in a tick before the bike takes off. */
	private static final int SNAP = 3 << 10;
	private static final int CRASH_TICKS = 30;
	private static final int RESPAWN_TICKS = 20;
	private static final int COMBO_TICKS = 40;
	private static final int CHOOSE_TICKS = 24;
	private static final int BOOST_TICKS = 40;
	private static final int COOLDOWN_TICKS = 160;
	private static final int MAX_TICKS = 9000;
	private static final int MESSAGE_FRAMES = 30;
	private static final int[] TRICK_POINTS = {500, 1000, 2000};
	/** The trick inputs in the order of their recorded codes 1 to 5. */
	private static final int[] TRICK_INPUTS = {0, 1024, 64, 128, 256, 512};
	private static int[][] bikes;

	/** The page of four tricks the trick keys opened last (0 to 2). */
	public int trickPage;
	/** Ticks until each trick can be done again; ready at 0. */
	public int[] trickCooldowns = new int[12];
	/** Icons of the tricks done in this jump: a ring of frames of HUD sprite 9 (a trick's place on its page). */
	public int bonusCount;
	public int[] bonusFrames = new int[3];
	public int bonusStart;

	private Track track;
	private final boolean live;
	private final int bike;
	private final int controlMode;
	private final int topSpeed;
	private final int acceleration;
	private final int grip;
	private final int brake;
	private int flags;
	private int mission = -1;
	private boolean visible = true;
	private int phase;
	private boolean grounded = true;
	private boolean parked;
	private final int startX;
	private final int finishX;
	private int laps = -1;
	private int lap;
	private int x;
	private int y;
	private int prevX;
	private int prevY;
	private int angle;
	private int prevAngle;
	private int speed;
	private int vx;
	private int vy;
	private int spin;
	private int turned;
	private int safeX;
	private int lean;
	private int controls;
	private int trickInput;
	private int events;
	private boolean landing;
	private int ticks;
	private int score;
	private int airTicks;
	private int crashTimer;
	private int respawnTimer;
	private int boostTimer;
	private int choosing;
	private int trick = -1;
	private int trickTimer;
	private int jumpTricks;
	private int jumpPoints;
	private int pendingTricks;
	private final int[] trickCounts = new int[12];
	private int charge;
	private int pendingCharge;
	private int comboPoints;
	private int comboLength;
	private int comboTimer;
	private int lastFlips;
	private int totalFlips;
	private int lastAirScore;
	private int totalAirScore;
	private final char[][] messages = new char[3][];
	private final int[] messageLevels = new int[3];
	private final int[] messageAges = new int[3];
	private int firstMessage;
	private int messageCount;
	private byte[] record;
	private int recordLength;
	private int runValue;
	private int runLength;
	private boolean recordingReady;
	private final byte[] playback;
	private int playPos;
	private int playLeft;
	private int playValue;

	/**
	 * A live racer at start, finishing at finish (whole pixels), in a control mode (1 the touch pad).
	 */
	public Racer(Track track, int start, int finish, int bike, int controlMode) {
		this(track, start << 10, finish, bike, controlMode, null);
		flags = 1;
		record = new byte[256];
		place(startX);
	}

	/**
	 * A racer playing back a recording from getRecording.
	 */
	public Racer(Track track, int finish, byte[] recording) {
		this(track, (recording[4] & 255) << 24 | (recording[5] & 255) << 16 | (recording[6] & 255) << 8 | recording[7] & 255,
				finish, recording[1], recording[2], recording);
		playPos = 8;
		place(startX);
	}

	private Racer(Track track, int startX, int finish, int bike, int controlMode, byte[] playback) {
		live = playback == null;
		this.playback = playback;
		this.bike = bike;
		this.controlMode = controlMode;
		int[] row = bikeRow(bike);
		topSpeed = row[3];
		acceleration = row[4];
		grip = row[5];
		brake = row[6];
		finishX = finish << 10;
		this.track = track;
		this.startX = startX;
	}

	/**
	 * Racers read their bike's row of table 208 once; this makes the next ones read it again.
	 */
	public static void clearCache() {
		bikes = null;
	}

	private static int[] bikeRow(int bike) {
		if (bikes == null) {
			bikes = new int[4][];
		}
		if (bikes[bike] == null) {
			int[] row = new int[7];
			for (int i = 0; i < 7; i++) {
				row[i] = Resources.cell(208, bike, i);
			}
			bikes[bike] = row;
		}
		return bikes[bike];
	}

	private void place(int px) {
		x = px;
		y = track.groundY(px);
		angle = track.angleAt(px);
		grounded = true;
		speed = 0;
		vx = 0;
		vy = 0;
		spin = 0;
		safeX = px;
		prevX = x;
		prevY = y;
		prevAngle = angle;
	}

	public final void update(Track track) {
		this.track = track;
		events = 0;
		prevX = x;
		prevY = y;
		prevAngle = angle;
		if (phase == 0) {
			phase = 1;
		}
		int input = controls;
		int trickKey = trickInput;
		controls = 0;
		trickInput = 0;
		if (controlMode == 1 && (input & 4) == 0) {
			// on the touch pad no button accelerates: the bike does unless the action button brakes
			input |= 2;
		}
		if (playback != null) {
			int value = nextRecorded();
			input = (value & 1) * 2 | (value & 2) * 2 | (value & 4) * 4 | (value & 8) * 4;
			trickKey = TRICK_INPUTS[value >> 4 & 7];
		}
		if (phase != 1 || crashTimer > 0 || respawnTimer > 0 || parked) {
			input = 0;
			trickKey = 0;
		}
		trickKey = useTrickKey(trickKey);
		if (phase == 1) {
			ticks++;
			if (live) {
				int code = 0;
				while (TRICK_INPUTS[code] != trickKey) {
					code++;
				}
				record((input & 2) >> 1 | (input & 4) >> 1 | (input & 16) >> 2 | (input & 32) >> 2 | code << 4);
			}
		} else if (phase == 3 && !parked) {
			// past the finish the bike rides on out of the level
			input = 2;
		}
		lean = (input & 16) != 0 ? -1 : (input & 32) != 0 ? 1 : 0;
		for (int i = 0; i < 12; i++) {
			if (trickCooldowns[i] > 0) {
				trickCooldowns[i]--;
			}
		}
		int flow = Math.min(32, pendingCharge);
		charge += flow;
		pendingCharge -= flow;
		if (boostTimer > 0) {
			boostTimer--;
		}
		if (parked) {
			return;
		}
		if (respawnTimer > 0) {
			respawnTimer--;
		} else if (grounded) {
			ride(input);
		} else {
			fly(input);
		}
		if (crashTimer > 1 || crashTimer == 1 && grounded) {
			if (--crashTimer == 0) {
				angle = track.angleAt(x);
				speed = 0;
			}
		}
		if (phase == 1) {
			if (grounded && crashTimer == 0 && comboTimer > 0 && --comboTimer == 0) {
				bankCombo();
			}
			if (x >= finishX && prevX < finishX) {
				crossFinish();
			} else if (ticks >= MAX_TICKS) {
				// out of time ends the ride like the finish, so that the mission evaluates it
				end(3);
			}
		}
	}

	private int useTrickKey(int key) {
		if (key == 0) {
			return 0;
		}
		if (choosing > 0) {
			if (key == 1024) {
				choosing = 0;
				return key;
			}
			int slot = key == 256 ? 0 : key == 512 ? 1 : key == 64 ? 2 : key == 128 ? 3 : -1;
			int chosen = (trickPage << 2) + slot;
			if (slot < 0 || trickCooldowns[chosen] > 0 || !isUnlocked(chosen)) {
				return 0;
			}
			charge -= trickPage << 10;
			choosing = 0;
			trick = chosen;
			trickTimer = 10 + (trickPage << 2);
			trickCooldowns[chosen] = COOLDOWN_TICKS;
			return key;
		}
		if (key == 1024 && canBoost()) {
			charge -= 1024;
			boostTimer = BOOST_TICKS;
			return key;
		}
		int page = key == 1024 ? 0 : key == 64 ? 1 : key == 128 ? 2 : -1;
		if (page < 0 || !canOpenTrickPage() || charge < page << 10) {
			return 0;
		}
		trickPage = page;
		choosing = CHOOSE_TICKS;
		return key;
	}

	/**
	 * Unlocks bind the running game's live player only; a recording holds only tricks it could do.
	 */
	private boolean isUnlocked(int index) {
		GameEngine engine = GameEngine.instance;
		if (playback != null || !(engine instanceof MissionCanvas) || ((MissionCanvas) engine).playerRacer != this) {
			return true;
		}
		return ((MissionCanvas) engine).isTrickUnlocked(index);
	}

	/**
	 * A tick on the ground: rolling, or sliding after a crash.
	 */
	private void ride(int input) {
		int slope = track.angleAt(x);
		int sin = FixedMath.sin(slope);
		int cos = FixedMath.cos(slope);
		if (crashTimer > 0) {
			speed -= speed >> 2;
		} else {
			speed += GRAVITY * sin >> 10;
			int top = topSpeed;
			int push = acceleration;
			if (boostTimer > 0) {
				top += top >> 2;
				push <<= 1;
			}
			if ((input & 2) != 0 && speed < top) {
				speed = Math.min(speed + push, top);
			}
			if ((input & 4) != 0) {
				speed = speed > 0 ? Math.max(0, speed - brake) : Math.min(0, speed + brake);
			}
			speed -= speed >> 8;
			if (speed > top) {
				speed -= speed - top >> 4;
			}
			safeX = x;
		}
		int nx = x + (speed * cos >> 10);
		int ground = track.groundY(nx);
		int newSlope = track.angleAt(nx);
		if (ground == Track.NONE || track.segmentAt(nx) != track.segmentAt(x)) {
			int turn = speed > 0 ? newSlope - slope : slope - newSlope;
			if (ground == Track.NONE || turn > 0 && (Math.abs(speed) * FixedMath.sin(turn) >> 10) > SNAP) {
				// the ground falls away faster than the bike can follow
				vx = speed * cos >> 10;
				vy = speed * sin >> 10;
				x += vx;
				y += vy;
				grounded = false;
				airTicks = 0;
				turned = 0;
				spin = 0;
				bonusCount = 0;
				return;
			}
			if (turn < 0) {
				speed = speed * FixedMath.cos(turn) >> 10;
			}
		}
		x = nx;
		y = ground;
		if (crashTimer == 0) {
			angle = newSlope;
		}
	}

	/**
	 * A tick in the air.
	 */
	private void fly(int input) {
		vy += GRAVITY;
		x += vx;
		y += vy;
		airTicks++;
		if (crashTimer > 0) {
			angle = wrap(angle + 40);
		} else {
			if ((input & 16) != 0) {
				spin -= grip;
			} else if ((input & 32) != 0) {
				spin += grip;
			} else {
				spin -= spin >> 2;
			}
			spin = FixedMath.clamp(spin, -grip * 7, grip * 7);
			angle = wrap(angle + spin);
			if ((input & 48) == 0 && Math.abs(spin) < grip) {
				// left alone, the bike levels out slowly
				angle -= FixedMath.clamp(angle >> 4, -grip, grip);
			}
			turned += spin;
			if (choosing > 0) {
				choosing--;
			}
			if (trickTimer > 0 && --trickTimer == 0) {
				jumpTricks |= 1 << trick;
				jumpPoints += TRICK_POINTS[trick >> 2];
				bonusFrames[(bonusStart + bonusCount) % 3] = trick & 3;
				if (bonusCount < 3) {
					bonusCount++;
				} else {
					bonusStart = (bonusStart + 1) % 3;
				}
				addMessage("+" + TRICK_POINTS[trick >> 2], 0);
				trick = -1;
			}
		}
		int ground = track.groundY(x);
		if (ground == Track.NONE) {
			return;
		}
		if (y < ground) {
			if (crashTimer == 0) {
				// the head, 30 pixels above the wheels
				int sin = FixedMath.sin(angle);
				int cos = FixedMath.cos(angle);
				int headX = x + 3 * cos + 30 * sin;
				int headY = y + 3 * sin - 30 * cos;
				int below = track.groundY(headX);
				if (below != Track.NONE && headY >= below) {
					crash();
				}
			}
			return;
		}
		int before = track.groundY(prevX);
		if (before != Track.NONE ? prevY > before : prevY > ground + SNAP) {
			// came up from below the edge: the side of a pit stops it
			x = prevX;
			vx = 0;
			return;
		}
		touchDown(ground);
	}

	private void touchDown(int ground) {
		int slope = track.angleAt(x);
		int landed = vx * FixedMath.cos(slope) + vy * FixedMath.sin(slope) >> 10;
		y = ground;
		grounded = true;
		if (crashTimer > 0) {
			speed = landed >> 1;
			angle = slope;
			return;
		}
		speed = landed;
		int diff = wrap(angle - slope);
		if (trickTimer > 0 || Math.abs(diff) > 96 + (grip << 2)) {
			crash();
			return;
		}
		angle = slope;
		spin = 0;
		choosing = 0;
		events |= 8;
		lastFlips = Math.abs(turned) + 256 >> 10;
		totalFlips += lastFlips;
		int points = jumpPoints + lastFlips * 1000;
		if (airTicks > 12) {
			points += (airTicks - 12) * 10;
		}
		lastAirScore = 0;
		if (points > 0 && phase == 1) {
			comboLength++;
			int times = Math.min(comboLength, 5);
			points *= times;
			lastAirScore = points;
			comboPoints += points;
			comboTimer = COMBO_TICKS;
			pendingCharge = Math.min(pendingCharge + (points >> 1), 2048 - charge);
			landing = true;
			pendingTricks |= jumpTricks;
			for (int i = 0; i < 12; i++) {
				if ((jumpTricks >> i & 1) != 0) {
					trickCounts[i]++;
				}
			}
			if (lastFlips > 0) {
				addMessage(lastFlips > 1 ? lastFlips + "FLIP" : "FLIP", 1);
			}
			addMessage("+" + points, 0);
			if (times > 1) {
				addMessage("X" + times, 2);
			}
		}
		totalAirScore += lastAirScore;
		jumpTricks = 0;
		jumpPoints = 0;
		airTicks = 0;
	}

	private void crash() {
		events |= 16;
		crashTimer = CRASH_TICKS;
		if (grounded) {
			vx = speed;
		}
		vx >>= 1;
		vy = -3 << 10;
		grounded = false;
		dropCombo();
	}

	private void dropCombo() {
		comboPoints = 0;
		comboLength = 0;
		comboTimer = 0;
		pendingCharge = 0;
		messageCount = 0;
		bonusCount = 0;
		jumpTricks = 0;
		jumpPoints = 0;
		choosing = 0;
		trick = -1;
		trickTimer = 0;
		spin = 0;
		airTicks = 0;
	}

	private void bankCombo() {
		score += comboPoints;
		comboPoints = 0;
		comboLength = 0;
		comboTimer = 0;
		messageCount = 0;
	}

	private void crossFinish() {
		if (++lap < laps) {
			// back to the start for the next lap, at the same height above the ground
			int above = track.groundY(x) - y;
			x += startX - finishX;
			y = track.groundY(x) - above;
			prevX = x;
			prevY = y;
			return;
		}
		end(3);
	}

	private void end(int endPhase) {
		bankCombo();
		choosing = 0;
		phase = endPhase;
		recordingReady = live;
	}

	private static int wrap(int value) {
		return (value + 512 & 1023) - 512;
	}

	private void record(int value) {
		if (runLength > 0 && value == runValue && runLength < 255) {
			runLength++;
			return;
		}
		if (runLength > 0) {
			if (recordLength + 2 > record.length) {
				byte[] grown = new byte[record.length * 2];
				System.arraycopy(record, 0, grown, 0, recordLength);
				record = grown;
			}
			record[recordLength++] = (byte) runLength;
			record[recordLength++] = (byte) runValue;
		}
		runValue = value;
		runLength = 1;
	}

	private int nextRecorded() {
		while (playLeft == 0) {
			if (playPos + 1 >= playback.length) {
				return 0;
			}
			playLeft = playback[playPos] & 255;
			playValue = playback[playPos + 1] & 255;
			playPos += 2;
		}
		playLeft--;
		return playValue;
	}

	/**
	 * The inputs of the ride so far: a header (version, bike, control mode, mission, start)
	 * and runs of (count, input) bytes, one input a tick.
	 */
	public final byte[] getRecording() {
		byte[] data = new byte[8 + recordLength + 2];
		data[0] = 1;
		data[1] = (byte) bike;
		data[2] = (byte) controlMode;
		data[3] = (byte) mission;
		data[4] = (byte) (startX >> 24);
		data[5] = (byte) (startX >> 16);
		data[6] = (byte) (startX >> 8);
		data[7] = (byte) startX;
		System.arraycopy(record, 0, data, 8, recordLength);
		data[8 + recordLength] = (byte) runLength;
		data[9 + recordLength] = (byte) runValue;
		return data;
	}

	public final boolean isRecordingReady() {
		return recordingReady;
	}

	public final void setRecordingReady(boolean ready) {
		recordingReady = ready;
	}

	/**
	 * Directions held this tick: 2 up, 4 down, 16 left, 32 right.
	 */
	public final void addControl(int control) {
		controls |= control;
	}

	/**
	 * A trick key this frame (1024, 64, 128, or 256/512 while choosing); kept until a tick uses it.
	 */
	public final void setTrickInput(int input) {
		if (input != 0) {
			trickInput = input;
		}
	}

	/**
	 * Below 0 once the racer fell below the ground or left the level or the section ending at
	 * trackEnd (whole pixels, -1 for the racer's finish).
	 */
	public final int checkBounds(int trackEnd) {
		int end = (trackEnd >= 0 ? trackEnd << 10 : finishX) + (320 << 10);
		int room = Math.min(track.lowest + (64 << 10) - y, end - x);
		room = Math.min(room, Math.min(x - track.firstX(), track.lastX() - x));
		return room >> 10;
	}

	/**
	 * Stops the racer after a fall: motion, trick and combo are lost.
	 */
	public final void reset() {
		dropCombo();
		crashTimer = 0;
		boostTimer = 0;
		speed = 0;
		vx = 0;
		vy = 0;
	}

	/**
	 * Puts the racer back on the ground some way behind where it last rode, still for a moment;
	 * a racer that has finished is parked out of sight.
	 */
	public final void respawn(Track track) {
		this.track = track;
		if (phase >= 3) {
			parked = true;
			return;
		}
		int px = Math.max(startX, safeX - (320 << 10));
		while (px > track.firstX() && track.groundY(px) == Track.NONE) {
			px -= 32 << 10;
		}
		place(px);
		respawnTimer = RESPAWN_TICKS;
	}

	public final boolean isRespawning() {
		return respawnTimer > 0 || parked;
	}

	public final void finish() {
		if (phase < 3) {
			end(3);
		}
	}

	public final void setLapCount(int count) {
		laps = count;
	}

	public final void addFlag(int flag) {
		flags |= flag;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setMission(int mission) {
		this.mission = mission;
	}

	/**
	 * 0 ready, 1 riding, 2 in the air (or thrown by a crash), 3 finished (or out of time).
	 */
	public final int getState() {
		if (phase != 1) {
			return phase;
		}
		return grounded && crashTimer == 0 ? 1 : 2;
	}

	public final boolean hasEvent(int event) {
		return (events & event) != 0;
	}

	public final boolean hasLanding() {
		return landing;
	}

	public final void clearLanding() {
		landing = false;
	}

	public final int pollTrickIndex() {
		for (int i = 0; i < 12; i++) {
			if ((pendingTricks >> i & 1) != 0) {
				pendingTricks &= ~(1 << i);
				return i;
			}
		}
		return -1;
	}

	public final int[] getTrickCounts() {
		return trickCounts;
	}

	/**
	 * Flips of the last landing, or of the whole ride.
	 */
	public final int getFlips(boolean last) {
		return last ? lastFlips : totalFlips;
	}

	/**
	 * Points of the last landing, or of all landings.
	 */
	public final int getAirScore(boolean last) {
		return last ? lastAirScore : totalAirScore;
	}

	public final int getComboLength() {
		return comboLength;
	}

	/**
	 * The combo's points not banked yet.
	 */
	public final int getCombo() {
		return comboPoints;
	}

	public final int getScore() {
		return score;
	}

	public final int getTicks() {
		return ticks;
	}

	public final int getAirTime() {
		return grounded || crashTimer > 0 ? 0 : airTicks;
	}

	/**
	 * Half speed while a trick is being chosen.
	 */
	public final int getTimeScale() {
		return choosing > 0 ? 512 : 1024;
	}

	public final boolean isCrashed() {
		return crashTimer > 0;
	}

	public final boolean isChoosingTrick() {
		return choosing > 0;
	}

	public final int getCharge() {
		return charge;
	}

	public final int getPendingCharge() {
		return pendingCharge;
	}

	/**
	 * Trick keys open a page: in the air, with no trick running.
	 */
	public final boolean canOpenTrickPage() {
		return phase == 1 && !grounded && crashTimer == 0 && trickTimer == 0;
	}

	/**
	 * Flag 2048 (mission 6) takes the boost away.
	 */
	public final boolean canBoost() {
		return phase == 1 && grounded && crashTimer == 0 && respawnTimer == 0 && boostTimer == 0
				&& charge >= 1024 && (flags & 2048) == 0;
	}

	public final boolean isActionBlocked() {
		return phase != 1 || crashTimer > 0 || respawnTimer > 0;
	}

	public final boolean acceptsInput() {
		return live && phase == 1 && crashTimer == 0 && respawnTimer == 0;
	}

	public final int getControlMode() {
		return controlMode;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return visible;
	}

	private void addMessage(String text, int level) {
		int slot = (firstMessage + messageCount) % 3;
		if (messageCount == 3) {
			firstMessage = (firstMessage + 1) % 3;
		} else {
			messageCount++;
		}
		messages[slot] = text.toCharArray();
		messageLevels[slot] = level;
		messageAges[slot] = 0;
	}

	public final char[][] getMessages() {
		return messages;
	}

	public final int[] getMessageLevels() {
		return messageLevels;
	}

	public final int getFirstMessage() {
		return firstMessage;
	}

	public final int getMessageCount() {
		return messageCount;
	}

	/**
	 * Once a frame: the oldest message goes after MESSAGE_FRAMES frames.
	 */
	public final void updateMessages() {
		for (int i = 0; i < messageCount; i++) {
			messageAges[(firstMessage + i) % 3]++;
		}
		if (messageCount > 0 && messageAges[firstMessage] > MESSAGE_FRAMES) {
			firstMessage = (firstMessage + 1) % 3;
			messageCount--;
		}
	}

	/**
	 * Drawn: visible, not parked, blinking while it respawns.
	 */
	public final boolean isShown() {
		return visible && !parked && (respawnTimer & 2) == 0;
	}

	/**
	 * Position and angle between the last two ticks; p from 0 to 1024.
	 */
	public final int getX(int p) {
		return prevX + ((x - prevX) * p >> 10);
	}

	public final int getY(int p) {
		return prevY + ((y - prevY) * p >> 10);
	}

	public final int getAngle(int p) {
		return prevAngle + (wrap(angle - prevAngle) * p >> 10);
	}

	/**
	 * -1 leaning back, 1 forward, 0 upright.
	 */
	public final int getLean() {
		return lean;
	}

	/**
	 * The trick running now, or -1.
	 */
	public final int getTrick() {
		return trickTimer > 0 ? trick : -1;
	}
}
