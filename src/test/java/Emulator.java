import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the host starts it, then stops its timer
 * so that the tests step it: one step is one run of the game's own TickTask, then the repaint it
 * asked for. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Emulator {

	static FormulaFirestorm midlet;

	static synchronized FormulaFirestorm start() throws Exception {
		if (midlet == null) {
			Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
					"--appclassloader", "system", "FormulaFirestorm" }));
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 30000;
			while (!(MIDletBridge.getCurrentMIDlet() instanceof FormulaFirestorm)
					|| ((FormulaFirestorm) MIDletBridge.getCurrentMIDlet()).display.getCurrent() == null) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("the MIDlet did not start");
				}
				Thread.sleep(20);
			}
			midlet = (FormulaFirestorm) MIDletBridge.getCurrentMIDlet();
			midlet.timer.cancel();
			Thread.sleep(100);
		}
		return midlet;
	}

	static void step(int ticks) {
		for (int i = 0; i < ticks; i++) {
			midlet.task.run();
			repaint();
		}
	}

	private static void repaint() {
		Displayable current = midlet.display.getCurrent();
		if (current instanceof Canvas) {
			((Canvas) current).serviceRepaints();
		}
	}

	/** Presses a key on the shown canvas: a game action such as Canvas.FIRE, or a key code. */
	static void press(int gameActionOrCode) {
		int code = gameActionOrCode > 0 && gameActionOrCode <= Canvas.GAME_D
				? midlet.menu.getKeyCode(gameActionOrCode) : gameActionOrCode;
		if (midlet.display.getCurrent() == midlet.drivingCanvas) {
			midlet.drivingCanvas.keyPressed(code);
		} else {
			midlet.menu.keyPressed(code);
		}
		repaint();
	}

	/** Shows the main menu with its images, as the game does when it leaves a race. */
	static void mainMenu() throws InterruptedException {
		midlet.menu.loadImages();
		midlet.controller.state = 0;
		midlet.menu.screenState = 2;
		midlet.menu.cursorIndex = 0;
		midlet.display.setCurrent(midlet.menu);
		shows(midlet.menu);
		step(1);
	}

	/** The words that a paint of the canvas draws, in order. */
	static List<String> words(Canvas canvas) {
		final List<String> words = new ArrayList<>();
		Graphics recorder = new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				words.add(text);
			}

			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}
		};
		if (canvas instanceof MainCanvas) {
			((MainCanvas) canvas).paint(recorder);
		} else {
			((DrivingCanvas) canvas).paint(recorder);
		}
		return words;
	}

	/** Waits for the host to show a screen that the game asked for, and tells whether it did. */
	static boolean shows(Displayable screen) throws InterruptedException {
		for (int i = 0; i < 200 && midlet.display.getCurrent() != screen; i++) {
			Thread.sleep(10);
		}
		return midlet.display.getCurrent() == screen;
	}
}
