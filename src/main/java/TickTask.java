import java.util.TimerTask;

/**
 * The 60 ms clock. It ticks the menu while controller.state is 0 and the race while it is 1.
 */
public final class TickTask extends TimerTask {

	FormulaFirestorm midlet;

	public TickTask(FormulaFirestorm midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		if (midlet.controller.state == 0) {
			midlet.menu.tick();
		} else if (midlet.controller.state == 1) {
			midlet.drivingCanvas.tick();
		}
	}
}
