/*
 * Collects the player's name and email for a score submission and updates the score table. The
 * constructor splits the stored record on "::" to fill both fields. Any command then copies the
 * fields back, builds the per-letter country lists on the menu canvas and switches the menu to
 * screen state 60, where a country is picked. save() works on its own: it reads the race score and
 * inserts it into the shared top-five array in place.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The name and email form of Submit Score, filled from the stored record. OK leads to the country
 * screen, which finishes the submission.
 */
public final class SubmitForm extends Form implements CommandListener {

	FormulaFirestorm midlet;

	String playerName = "";
	String email = "";
	String country = "";
	/**
	 * Set only by save(), from the race's score.
	 */
	int score;
	boolean sendOnline;

	TextField nameField;
	TextField emailField;

	public SubmitForm(FormulaFirestorm midlet) {
		super("Submit Score");
		this.midlet = midlet;
		// The record is name::email::country::, empty before the first submission.
		String record = midlet.scoreRecords.record;
		int nameEnd = record.indexOf("::");
		if (nameEnd != -1) {
			playerName = record.substring(0, nameEnd);
			email = record.substring(nameEnd + 2, record.indexOf("::", nameEnd + 2));
		}
		nameField = new TextField("Name", playerName, 30, TextField.ANY);
		emailField = new TextField("Email", email, 50, TextField.EMAILADDR);
		append(nameField);
		append(emailField);
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	/**
	 * Runs for any command, since c is never read; the tests call it with null.
	 */
	public void commandAction(Command c, Displayable d) {
		playerName = nameField.getString();
		email = emailField.getString();
		// One list per letter, a to z. The country screen frees it when a country is chosen.
		midlet.menu.countryNames = new String[][] {
				{ "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other" },
				{ "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other" },
				{ "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other" },
				{ "Denmark", "other" },
				{ "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" },
				{ "Finland", "France", "other" },
				{ "Germany", "Ghana", "Greece", "other" },
				{ "Hong Kong", "Hungary", "other" },
				{ "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other" },
				{ "Jamaica", "Japan", "Jordan", "other" },
				{ "Kazakhstan", "Kenya", "Kuwait", "other" },
				{ "Latvia", "Lebanon", "Libya", "Lithuania", "other" },
				{ "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other" },
				{ "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other" },
				{ "Oman", "other" },
				{ "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other" },
				{ "Qatar", "other" },
				{ "Romania", "Russia", "other" },
				{ "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other" },
				{ "Taiwan", "Tanzania", "Thailand", "Turkey", "other" },
				{ "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other" },
				{ "Venezuela", "Vietnam", "other" },
				{ "other" }, { "other" },
				{ "Yemen", "other" },
				{ "Zambia", "Zimbabwe", "other" } };
		// Both are reset so the country screen opens on the first list at its first entry.
		midlet.menu.countryIndex = 0;
		midlet.menu.countryItemIndex = 0;
		midlet.menu.screenState = 60;
		midlet.display.setCurrent(midlet.menu);
	}

	/**
	 * Takes the race's score and puts it into the top five in order, pushing the lowest out.
	 */
	final void save() {
		score = midlet.drivingCanvas.score;
		int[] tops = midlet.scoreRecords.topScores;
		for (int i = 0; i < tops.length; i++) {
			// The test is strictly greater-than, so a score equal to an entry goes below it, and
			// one equal to the lowest of the five is not placed.
			if (score > tops[i]) {
				// For {3000, 2000, 0, 0, 0} and 2150, i stops at 1 and this loop shifts 0, 0 and
				// 2000 one slot down, dropping the last. 2150 then lands at index 1, giving {3000,
				// 2150, 2000, 0, 0}.
				for (int j = tops.length - 1; j > i; j--) {
					tops[j] = tops[j - 1];
				}
				tops[i] = score;
				break;
			}
		}
	}
}
