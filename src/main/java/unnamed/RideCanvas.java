package unnamed;

/**
 * The world of a mission: the level's track, the racers on it (live, replay, ghost or demo),
 * the camera that follows the player, and the drawing of all of it under the HUD.
 * Levels are rows of table 199: ground table, start and finish (whole pixels), sky, ground,
 * ground edge and hill colours (RGB), points table.
 */
public class RideCanvas extends MissionCanvas {
	private int cameraX;
	private int cameraY;
	private int prevCameraX;
	private int prevCameraY;
	private int interpolation = 1024;
	private int finishLine;
	private final Vec3 first = new Vec3();
	private final Vec3 second = new Vec3();
	private final Vec3 third = new Vec3();
	private int bodyX;
	private int bodyY;
	private int bodySin;
	private int bodyCos;

	public RideCanvas() {
	}

	/**
	 * Modes: 0 live (recorded, raced by the ghost if there is one), 1 the last run, 2 the
	 * ghost, 3 the mission's demo.
	 */
	public void prepareMission(int mission, int mode, int bike, int option) {
		super.prepareMission(mission, mode, bike, option);
		int level = Resources.cell(211, mission, 1);
		if (track == null || trackIndex != level) {
			track = new Track(level);
			trackIndex = level;
		}
		finishLine = trackEnd >= 0 ? trackEnd : Resources.cell(199, level, 2);
		if (mode == 0) {
			int start = trackStart >= 0 ? trackStart : Resources.cell(199, level, 1);
			playerRacer = new Racer(track, start, finishLine, bike, option);
		} else {
			byte[] data = mode == 1 ? getLastRun(mission) : mode == 2 ? getGhost(mission) : getDemoData(mission);
			playerRacer = new Racer(track, finishLine, data);
		}
		racers[0] = playerRacer;
		byte[] ghost = mode == 0 ? getGhost(mission) : null;
		ghostRacer = ghost != null ? new Racer(track, finishLine, ghost) : null;
		racers[1] = ghostRacer;
		followPlayer(true);
		setInterpolation(1024);
	}

	protected void updateScene() {
		if (playerRacer != null) {
			followPlayer(false);
			setInterpolation(interpolation);
		}
	}

	/**
	 * The player a third into the screen and three fifths down; the height eases after it.
	 */
	private void followPlayer(boolean snap) {
		int targetX = playerRacer.getX(1024) - (screenWidth << 10) / 3;
		int targetY = playerRacer.getY(1024) - (screenHeight << 10) * 3 / 5;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		cameraX = targetX;
		cameraY += targetY - cameraY >> 2;
		if (snap || Math.abs(targetX - prevCameraX) > screenWidth << 10 || Math.abs(targetY - prevCameraY) > screenHeight << 10) {
			cameraY = targetY;
			prevCameraX = cameraX;
			prevCameraY = cameraY;
		}
	}

	/**
	 * p from 0 to 1024: how far drawing is between the last two ticks.
	 */
	protected void setInterpolation(int p) {
		interpolation = p;
		offsetX = prevCameraX + ((cameraX - prevCameraX) * p >> 10) >> 10;
		offsetY = prevCameraY + ((cameraY - prevCameraY) * p >> 10) >> 10;
	}

	protected void drawScene(Painter painter) {
		if (playerRacer == null) {
			return;
		}
		int level = trackIndex;
		Rect view = viewRect;
		painter.save();
		painter.translate(view.left, view.top);
		painter.clipRect(0, 0, screenWidth, screenHeight);
		painter.setColor(0xff000000 | Resources.cell(199, level, 3));
		painter.fillRect(0, 0, screenWidth, screenHeight);
		drawHills(painter, 0xff000000 | Resources.cell(199, level, 6));
		drawGround(painter, 0xff000000 | Resources.cell(199, level, 4), 0xff000000 | Resources.cell(199, level, 5));
		drawFinish(painter);
		for (int i = racers.length - 1; i >= 0; i--) {
			Racer racer = racers[i];
			if (racer != null && racer.isShown()) {
				drawRacer(painter, racer, racer != playerRacer);
			}
		}
		painter.restore();
		drawHud(painter);
	}

	/**
	 * Far hills moving at a quarter of the camera's speed.
	 */
	private void drawHills(Painter painter, int color) {
		painter.setColor(color);
		int horizon = screenHeight * 3 / 5;
		int base = horizon - (offsetY + horizon - (track.pointY[0] >> 10) >> 3);
		int shift = offsetX >> 2;
		for (int k = shift / 96 - 1; k * 96 - shift < screenWidth + 96; k++) {
			int hillX = k * 96 - shift;
			int height = 30 + (k * 37 & 31);
			first.set(hillX - 80 << 10, base << 10, 0);
			second.set(hillX << 10, base - height << 10, 0);
			third.set(hillX + 80 << 10, base << 10, 0);
			fillTriangle(painter, first, second, third);
		}
		painter.fillRect(0, base, screenWidth, screenHeight - base);
	}

	/**
	 * Each segment on screen is three triangles down to the bottom, then its edge line.
	 */
	private void drawGround(Painter painter, int color, int edgeColor) {
		Track ground = track;
		int left = offsetX - 8 << 10;
		int right = offsetX + screenWidth + 8 << 10;
		for (int i = 0; i < ground.count - 1; i++) {
			int x0 = ground.pointX[i];
			int x1 = ground.pointX[i + 1];
			if (ground.gaps[i] || x1 < left || x0 > right) {
				continue;
			}
			int y0 = ground.pointY[i];
			int y1 = ground.pointY[i + 1];
			if (x0 < left) {
				y0 += (int) ((long) (y1 - y0) * (left - x0) / (x1 - x0));
				x0 = left;
			}
			if (x1 > right) {
				y1 = y0 + (int) ((long) (y1 - y0) * (right - x0) / (x1 - x0));
				x1 = right;
			}
			x0 -= offsetX << 10;
			x1 -= offsetX << 10;
			y0 -= offsetY << 10;
			y1 -= offsetY << 10;
			int bottom = Math.max(screenHeight << 10, Math.max(y0, y1));
			int middle = x0 + x1 >> 1;
			painter.setColor(color);
			first.set(x0, y0, 0);
			second.set(x1, y1, 0);
			third.set(middle, bottom, 0);
			fillTriangle(painter, first, second, third);
			second.set(x0, bottom, 0);
			fillTriangle(painter, first, third, second);
			first.set(x1, y1, 0);
			second.set(x1, bottom, 0);
			fillTriangle(painter, first, second, third);
			painter.setColor(edgeColor);
			painter.drawLine(x0 >> 10, y0 >> 10, x1 >> 10, y1 >> 10);
			painter.drawLine(x0 >> 10, (y0 >> 10) + 1, x1 >> 10, (y1 >> 10) + 1);
		}
	}

	/**
	 * A pole with a chequered flag at the finish.
	 */
	private void drawFinish(Painter painter) {
		int groundY = track.groundY(finishLine << 10);
		if (groundY == Track.NONE) {
			return;
		}
		int x = finishLine - offsetX;
		int y = (groundY >> 10) - offsetY;
		painter.setColor(0xffffffff);
		painter.drawLine(x, y, x, y - 48);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 4; column++) {
				painter.setColor((row + column & 1) == 0 ? 0xff000000 : 0xffffffff);
				painter.fillRect(x + 1 + column * 4, y - 48 + row * 4, 4, 4);
			}
		}
	}

	/**
	 * The bike and its rider as lines; the ghost in grey.
	 */
	private void drawRacer(Painter painter, Racer racer, boolean ghost) {
		int p = interpolation;
		bodyX = racer.getX(p) - (offsetX << 10);
		bodyY = racer.getY(p) - (offsetY << 10);
		int angle = racer.getAngle(p);
		bodySin = FixedMath.sin(angle);
		bodyCos = FixedMath.cos(angle);
		painter.setColor(ghost ? 0xff9090a0 : 0xff202020);
		drawWheel(painter, -11);
		drawWheel(painter, 11);
		line(painter, -11, -6, -3, -16);
		line(painter, -3, -16, 8, -20);
		line(painter, 8, -20, 11, -6);
		line(painter, -3, -16, 3, -8);
		line(painter, 3, -8, -11, -6);
		painter.setColor(ghost ? 0xff9090a0 : 0xffd02020);
		if (racer.isCrashed()) {
			// thrown off: lying beside the bike
			line(painter, 6, -2, 20, -2);
			line(painter, 6, -2, 0, -4);
			head(painter, 23, -3, ghost);
			return;
		}
		int lean = racer.getLean() << 2;
		int shoulderX = 2 + lean;
		int shoulderY = -30 + Math.abs(lean >> 1);
		int handX = 8;
		int handY = -21;
		int footX = 2;
		int footY = -8;
		int trick = racer.getTrick();
		switch (trick < 0 ? -1 : trick & 3) {
			case 0:
				// no hands
				handX = shoulderX + 2;
				handY = shoulderY - 9;
				break;
			case 1:
				// feet off behind
				footX = -15;
				footY = -20;
				break;
			case 2:
				// stretched back over the seat
				shoulderX = -12;
				shoulderY = -24;
				footX = -2;
				footY = -22;
				break;
			case 3:
				// knees up to the bars
				footX = 10;
				footY = -24;
				break;
			default:
				break;
		}
		line(painter, -3, -18, shoulderX, shoulderY);
		line(painter, shoulderX, shoulderY, handX, handY);
		line(painter, -3, -18, 3, -13);
		line(painter, 3, -13, footX, footY);
		head(painter, shoulderX + 1, shoulderY - 4, ghost);
	}

	private void head(Painter painter, int dx, int dy, boolean ghost) {
		painter.setColor(ghost ? 0xff9090a0 : 0xfff0c090);
		painter.fillRect(pointX(dx, dy) - 2, pointY(dx, dy) - 2, 5, 5);
	}

	private void drawWheel(Painter painter, int dx) {
		int centerX = pointX(dx, -6) << 10;
		int centerY = pointY(dx, -6) << 10;
		for (int k = 0; k < 8; k++) {
			int from = k << 7;
			int to = from + 128;
			painter.drawLine(centerX + 6 * FixedMath.cos(from) >> 10, centerY + 6 * FixedMath.sin(from) >> 10,
					centerX + 6 * FixedMath.cos(to) >> 10, centerY + 6 * FixedMath.sin(to) >> 10);
		}
	}

	/**
	 * A line between two points of the bike (pixels, x forward, y up negative).
	 */
	private void line(Painter painter, int dx0, int dy0, int dx1, int dy1) {
		painter.drawLine(pointX(dx0, dy0), pointY(dx0, dy0), pointX(dx1, dy1), pointY(dx1, dy1));
	}

	private int pointX(int dx, int dy) {
		return bodyX + dx * bodyCos - dy * bodySin >> 10;
	}

	private int pointY(int dx, int dy) {
		return bodyY + dx * bodySin + dy * bodyCos >> 10;
	}
}
