/**
 * Which canvas the tick drives: 0 the menu, 1 the race.
 */
public final class Controller {

	int state;

	public Controller(FormulaFirestorm midlet) {
	}
}
