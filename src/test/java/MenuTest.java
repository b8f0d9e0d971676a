/*
 * Walks the menu from the logo through the title to the main menu. It opens Instructions (state
 * 11) and About (14), checks that the cursor wraps both ways, and exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void logoTitleMenuInstructionsAboutAndExit() throws Exception {
		FormulaFirestorm midlet = Emulator.start();
		MainCanvas menu = midlet.menu;
		assertEquals(menu, midlet.display.getCurrent());
		// The logo's loading bar ends on the title.
		while (menu.screenState == 0) {
			Emulator.step(1);
		}
		assertEquals(1, menu.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals(2, menu.screenState);

		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.FIRE);
		assertEquals(11, menu.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals(2, menu.screenState);

		// The cursor stays on Instructions at 1 after returning, so three downs land on About at
		// 4.
		for (int i = 0; i < 3; i++) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
		assertEquals(14, menu.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals(2, menu.screenState);

		// Down past Exit wraps to the top and up from the top wraps to Exit.
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.DOWN);
		assertEquals(0, menu.cursorIndex);
		Emulator.press(Canvas.UP);
		assertEquals(5, menu.cursorIndex);
		// Exit: after one tick, the host no longer has this MIDlet as current.
		Emulator.press(Canvas.FIRE);
		Emulator.step(1);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
