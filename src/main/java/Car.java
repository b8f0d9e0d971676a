/**
 * A rival in Race mode. Each update it speeds up, heads for the centre of the next gate that
 * DrivingCanvas.checkCheckpoint tests and drives there along the nearest of the 20 headings.
 */
public final class Car {

	/**
	 * Gate centres in world pixels: gates 1 to 19 at index 1 to 19, the finish line at 0.
	 */
	private static final int[] GATE_X = { 350, 437, 496, 535, 538, 538, 496,
			452, 450, 406, 333, 264, 228, 185, 141, 97, 55, 74, 127, 201 };
	private static final int[] GATE_Y = { 366, 361, 324, 261, 171, 85, 46,
			91, 140, 174, 176, 185, 246, 296, 230, 163, 218, 297, 348, 366 };
	/**
	 * One step per heading, 0 up and clockwise, split into fifths across X and Y as the player's
	 * moveCar does.
	 */
	private static final int[] HEADING_X = { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0,
			-1, -2, -3, -4, -5, -4, -3, -2, -1 };
	private static final int[] HEADING_Y = { -5, -4, -3, -2, -1, 0, 1, 2, 3, 4,
			5, 4, 3, 2, 1, 0, -1, -2, -3, -4 };

	/**
	 * Sprite top-left in world pixels.
	 */
	int posX;
	int posY;
	int offsetX;
	int offsetY;
	int trackId;
	/**
	 * Heading frame, 0..19, as the player's steerFrame.
	 */
	int frame;
	/**
	 * Speed in pixels a tick, 0..9.
	 */
	int stepIndex;
	int colorIndex;
	int lap;
	/**
	 * Gates passed this lap, 0..19.
	 */
	int checkpoint;
	private int stepTicks;

	public Car(FormulaFirestorm midlet) {
	}

	final void update() {
		if (stepIndex < 9) {
			stepTicks++;
			if (stepTicks == 4) {
				stepTicks = 0;
				stepIndex++;
			}
		}
		int gate = checkpoint == 19 ? 0 : checkpoint + 1;
		// The gates test the sprite centre, 9 px in from the top-left.
		int dx = GATE_X[gate] - 9 - posX;
		int dy = GATE_Y[gate] - 9 - posY;
		if (Math.abs(dx) + Math.abs(dy) <= stepIndex) {
			posX += dx;
			posY += dy;
			if (gate == 0) {
				checkpoint = 0;
				lap++;
			} else {
				checkpoint = gate;
			}
			return;
		}
		double best = -2;
		for (int i = 0; i < 20; i++) {
			double cos = (dx * HEADING_X[i] + dy * HEADING_Y[i])
					/ Math.sqrt(HEADING_X[i] * HEADING_X[i] + HEADING_Y[i] * HEADING_Y[i]);
			if (cos > best) {
				best = cos;
				frame = i;
			}
		}
		posX += HEADING_X[frame] * stepIndex / 5;
		posY += HEADING_Y[frame] * stepIndex / 5;
	}
}
