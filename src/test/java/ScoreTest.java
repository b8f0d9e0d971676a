/*
 * Tests the leaderboard's Submit Score path: from state 24, Fire opens state 25 and Fire again
 * state 29. There, '*' opens the form and then the country screen, and ends on the main menu. The
 * score is then placed in the top five, the record is rebuilt and the entry is sent through a
 * local ScoreServer. '#' or the key code -7 goes straight back, but still places a score that
 * beats one of the five. The last test saves the record store and reads it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoreTest {

	private FormulaFirestorm midlet;

	/** The leaderboard after a race, then Submit Score. */
	private void submitScreen(int score, int[] tops) throws Exception {
		midlet = Emulator.start();
		Emulator.mainMenu();
		// The test's array replaces the stored five, and the score is later inserted into this
		// same array in place.
		midlet.scoreRecords.topScores = tops;
		midlet.drivingCanvas.score = score;
		midlet.menu.screenState = 24;
		Emulator.press(Canvas.FIRE);
		assertEquals(25, midlet.menu.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals(29, midlet.menu.screenState);
	}

	@Test
	public void yesTakesNameEmailAndCountryAndStoresScoreAndRecord() throws Exception {
		ScoreServer server = new ScoreServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		try {
			submitScreen(2150, new int[] { 3000, 2000, 0, 0, 0 });
			Emulator.press('*');
			SubmitForm form = midlet.submitForm;
			assertTrue(Emulator.shows(form));
			form.nameField.setString("Ann Lee");
			form.emailField.setString("ann@mail.example");
			// Called directly with a null command, which the handler never reads.
			form.commandAction(null, form);
			assertTrue(Emulator.shows(midlet.menu));
			assertEquals(60, midlet.menu.screenState);
			assertEquals(26, midlet.menu.countryNames.length);
			// Seven presses of 6 move to the eighth list, the H countries, whose first entry is
			// Hong Kong.
			for (int i = 0; i < 7; i++) {
				Emulator.press(Canvas.KEY_NUM6);
			}
			assertTrue(Emulator.words(midlet.menu).contains("Hong Kong"));
			Emulator.press(Canvas.FIRE);

			assertEquals(2, midlet.menu.screenState);
			assertArrayEquals(new int[] { 3000, 2150, 2000, 0, 0 }, midlet.scoreRecords.topScores);
			assertEquals("Ann Lee::ann@mail.example::Hong Kong::", midlet.scoreRecords.record);
			List<ScoreServer.Entry> sent = server.entries("FormulaFirestorm");
			assertEquals(1, sent.size());
			// Spaces reach the server as underscores.
			assertEquals("Ann_Lee", sent.get(0).name);
			assertEquals(2150, sent.get(0).score);
			assertEquals("N60", sent.get(0).series);
			assertEquals("ann@mail.example", sent.get(0).email);
			assertEquals("Hong_Kong", sent.get(0).country);

			// Top Score shows the five.
			Emulator.press(Canvas.DOWN);
			Emulator.press(Canvas.DOWN);
			Emulator.press(Canvas.FIRE);
			assertEquals(12, midlet.menu.screenState);
			String words = Emulator.words(midlet.menu).toString();
			assertTrue(words, words.contains("1, 3000, 2, 2150, 3, 2000, 4, 0"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noSavesOnlyAScoreThatBeatsOneOfTheFive() throws Exception {
		submitScreen(50, new int[] { 90, 80, 70, 60, 50 });
		Emulator.press('#');
		assertEquals(2, midlet.menu.screenState);
		assertArrayEquals(new int[] { 90, 80, 70, 60, 50 }, midlet.scoreRecords.topScores);

		// The same array is passed on, so the second round starts from what the first round left.
		submitScreen(55, midlet.scoreRecords.topScores);
		// -7 is outside the game actions, so press hands it to keyPressed unchanged.
		Emulator.press(-7);
		assertEquals(2, midlet.menu.screenState);
		assertArrayEquals(new int[] { 90, 80, 70, 60, 55 }, midlet.scoreRecords.topScores);
	}

	@Test
	public void whatSaveWroteIsReadBackAndFillsTheForm() throws Exception {
		midlet = Emulator.start();
		midlet.scoreRecords.topScores = new int[] { 4000, 300, 20, 1, 0 };
		midlet.scoreRecords.record = "Bo::bo@mail.example::Peru::";
		midlet.scoreRecords.save();
		ScoreRecords loaded = new ScoreRecords();
		assertArrayEquals(new int[] { 4000, 300, 20, 1, 0 }, loaded.topScores);
		assertEquals("Bo::bo@mail.example::Peru::", loaded.record);
		SubmitForm form = new SubmitForm(midlet);
		assertEquals("Bo", form.nameField.getString());
		assertEquals("bo@mail.example", form.emailField.getString());
	}
}
