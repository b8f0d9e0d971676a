/*
 * Plays races in the emulator and moves the player's car by writing its fields between ticks
 * instead of steering. Each race starts through the menus at states 30 and 31. The helpers then
 * park the car on a gate's tile and centre, or on a tile with no track, with gear 0 so that the
 * tick does not shift it. The tests cover the countdown, laps and end screens, gate order and the
 * off-road reset, pausing, the rivals' laps and the gear cut on contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class RaceTest {

	/** Each gate's tile and centre in checkCheckpoint: gates 1 to 19, then the finish line. */
	private static final int[][] GATES = { { 304, 437, 361 }, { 305, 496, 324 },
			{ 206, 535, 261 }, { 106, 538, 171 }, { 6, 538, 85 }, { 5, 496, 46 },
			{ 4, 452, 91 }, { 104, 450, 140 }, { 204, 406, 174 }, { 203, 333, 176 },
			{ 102, 264, 185 }, { 202, 228, 246 }, { 202, 185, 296 }, { 201, 141, 230 },
			{ 101, 97, 163 }, { 200, 55, 218 }, { 301, 74, 297 }, { 401, 127, 348 },
			{ 402, 201, 366 }, { 403, 350, 366 } };

	private FormulaFirestorm midlet;
	private DrivingCanvas race;

	/** Start Game, the mode, the car select, then Fire once the car is parked. */
	private void startRace(boolean raceMode) throws Exception {
		midlet = Emulator.start();
		race = midlet.drivingCanvas;
		Emulator.mainMenu();
		Emulator.press(Canvas.FIRE);
		Emulator.step(1);
		assertEquals(30, midlet.menu.screenState);
		Emulator.press(raceMode ? Canvas.DOWN : Canvas.UP);
		Emulator.press(Canvas.FIRE);
		assertEquals(31, midlet.menu.screenState);
		Emulator.step(24);
		Emulator.press(Canvas.FIRE);
		Emulator.step(1);
		assertTrue(Emulator.shows(race));
		assertEquals(1, midlet.controller.state);
	}

	/** Puts the car's centre on a gate and runs one tick with the car standing still. */
	private void passGate(int[] gate) {
		race.trackIds[9] = gate[0];
		// The top-left is the centre less 9, the same offset Car uses to aim at a gate.
		race.carX = gate[1] - 9;
		race.carY = gate[2] - 9;
		race.offsetX = 45;
		race.offsetY = 45;
		// Gear and its tick counter are cleared so the car stays on the gate for this tick.
		race.gear = 0;
		race.gearTicks = 0;
		Emulator.step(1);
	}

	/** Runs ticks with the car standing still, off the road (a tile id with no track piece). */
	private void offRoad(int ticks) {
		for (int i = 0; i < ticks; i++) {
			race.trackIds[9] = 999;
			race.gear = 0;
			race.gearTicks = 0;
			Emulator.step(1);
		}
		// 403 is the finish line's tile, a track piece, so later ticks are on the road again.
		race.trackIds[9] = 403;
	}

	private void driveFiveLaps() {
		for (int lap = 0; lap < 5; lap++) {
			for (int i = 0; i < GATES.length; i++) {
				passGate(GATES[i]);
			}
		}
	}

	@Test
	public void countdownSteeringAndGearsAfterTheCarSelect() throws Exception {
		startRace(true);
		assertFalse(race.raceStarted);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.step(46);
		assertTrue(race.raceStarted);
		assertEquals(0, race.gear);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.step(4);
		race.keyReleased(Canvas.KEY_NUM6);
		Emulator.step(4);
		assertEquals(7, race.steerFrame);
		assertEquals(2, race.gear);
		Emulator.press(Canvas.KEY_NUM4);
		Emulator.step(2);
		assertEquals(6, race.steerFrame);
		assertTrue(race.minutes * 6000 + race.seconds * 100 + race.centiseconds > 0);
	}

	@Test
	public void fiveLapsOfRaceEndOnTheLeaderboardWithTheScore() throws Exception {
		startRace(true);
		Emulator.step(46);
		driveFiveLaps();
		assertEquals(5, race.lap);
		int minutes = race.minutes;
		int seconds = race.seconds;
		int centiseconds = race.centiseconds;
		Emulator.step(1);
		assertEquals(24, midlet.menu.screenState);
		assertTrue(Emulator.shows(midlet.menu));
		assertEquals(0, midlet.controller.state);
		// For a time of 0:30:50 this gives 4500 - 0 - 300 - 50 = 4150. The time is read before the
		// tick that ends the race.
		assertEquals(4500 - 600 * minutes - 10 * seconds - centiseconds, race.score);
		// The leaderboard ranks the time among the rivals' 1:43:05, 1:56:46 and 1:56:91.
		race.minutes = 1;
		race.seconds = 56;
		race.centiseconds = 95;
		assertEquals(Arrays.asList("01:43:5", "01:56:46 ", "01:56:91", "01:56:95"),
				Emulator.words(midlet.menu));
	}

	@Test
	public void fiveLapsOfPractiseEndOnTheBestTime() throws Exception {
		startRace(false);
		Emulator.step(46);
		driveFiveLaps();
		Emulator.step(1);
		assertEquals(26, midlet.menu.screenState);
		assertTrue(Emulator.shows(midlet.menu));
		Emulator.press(Canvas.FIRE);
		assertEquals(2, midlet.menu.screenState);
	}

	@Test
	public void aSkippedGateSendsTheCarBack() throws Exception {
		startRace(false);
		Emulator.step(46);
		passGate(GATES[0]);
		assertEquals(1, race.checkpoint);
		// Gate 3 comes before gate 2 here: the checkpoint stays at 1 and the car is placed at
		// (406, 364).
		passGate(GATES[2]);
		assertEquals(1, race.checkpoint);
		assertEquals(406, race.carX);
		assertEquals(364, race.carY);
		// Gate 12 in tile 302 ends where its copy in tile 202 does, at y 329.
		race.checkpoint = 12;
		// The centre (185, 350) in tile 302 does not count. GATES[12], in tile 202, then moves the
		// checkpoint on to 13.
		passGate(new int[] { 302, 185, 350 });
		assertEquals(12, race.checkpoint);
		passGate(GATES[12]);
		assertEquals(13, race.checkpoint);
	}

	@Test
	public void thirtyOffRoadTicksInARowSendTheCarBack() throws Exception {
		startRace(false);
		Emulator.step(46);
		race.steerFrame = 8;
		offRoad(20);
		// One on-road tick breaks the run, so the next 20 do not trigger the reset: 40 off-road
		// ticks in all, but never more than 20 in a row.
		Emulator.step(1);
		offRoad(20);
		assertEquals(8, race.steerFrame);
		// Ten more make 30 in a row. The car is sent back with steerFrame 5 and carX 287.
		offRoad(10);
		assertEquals(5, race.steerFrame);
		assertEquals(287, race.carX);
	}

	@Test
	public void pauseThenLeaveAndContinueTheSameRace() throws Exception {
		startRace(true);
		Emulator.step(46);
		passGate(GATES[0]);
		Emulator.step(10);
		Emulator.press('#');
		// '#' has paused the race, so five ticks later the clock must still read this value.
		int time = race.minutes * 6000 + race.seconds * 100 + race.centiseconds;
		Emulator.step(5);
		assertEquals(time, race.minutes * 6000 + race.seconds * 100 + race.centiseconds);
		Emulator.press('#');

		Emulator.press('*');
		assertTrue(Emulator.shows(midlet.menu));
		assertEquals(3, midlet.menu.screenState);
		assertEquals("Continue Game", midlet.menu.mainMenuItems[0]);
		time = race.minutes * 6000 + race.seconds * 100 + race.centiseconds;
		Emulator.press(Canvas.FIRE);
		Emulator.step(3);
		assertTrue(Emulator.shows(race));
		Emulator.step(1);
		assertEquals(1, race.checkpoint);
		// The clock is only 9 hundredths on, one race tick as in the host test. The stay in the
		// menu did not run the clock, and gate 1 is still counted.
		assertEquals(time + 9, race.minutes * 6000 + race.seconds * 100 + race.centiseconds);

		// New Game from the pause menu goes to the mode choice.
		Emulator.press('*');
		assertTrue(Emulator.shows(midlet.menu));
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.step(3);
		assertEquals(30, midlet.menu.screenState);
	}

	@Test
	public void theHostPausingAndResumingTheGameKeepsTheRace() throws Exception {
		startRace(true);
		Emulator.step(46);
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		// pauseApp and startApp are called as the host calls them. One tick afterwards adds 9
		// hundredths, so the race carries on where it was.
		host.startApp();
		assertTrue(Emulator.shows(race));
		int time = race.minutes * 6000 + race.seconds * 100 + race.centiseconds;
		Emulator.step(1);
		assertEquals(time + 9, race.minutes * 6000 + race.seconds * 100 + race.centiseconds);
	}

	@Test
	public void rivalsPassTheirGatesAndFinishLaps() throws Exception {
		startRace(true);
		Car rival = race.car4;
		int passed = 0;
		int last = rival.checkpoint;
		for (int tick = 0; tick < 2000 && rival.lap < 2; tick++) {
			Emulator.step(1);
			if (rival.checkpoint != last) {
				// Each change must be to the next gate, with 19 followed by the finish at 0.
				assertEquals(last == 19 ? 0 : last + 1, rival.checkpoint);
				last = rival.checkpoint;
				passed++;
			}
		}
		assertEquals(2, rival.lap);
		assertEquals(40, passed);
		assertTrue(race.car2.lap >= 2);
		// The position marker: behind all three, then ahead of them.
		assertEquals(3, race.racePosition);
		// Three laps put the player ahead of the rivals, and the marker reads 0.
		race.lap = 3;
		Emulator.step(1);
		assertEquals(0, race.racePosition);
	}

	@Test
	public void touchingARivalCutsTheGear() throws Exception {
		startRace(true);
		Emulator.step(46 + 36);
		assertEquals(9, race.gear);
		race.car2.posX = race.carX;
		race.car2.posY = race.carY;
		// At speed 0 the rival moves at most a pixel per axis during the two ticks checked, so it
		// stays on the car.
		race.car2.stepIndex = 0;
		Emulator.step(2);
		assertEquals(6, race.gear);
	}
}
