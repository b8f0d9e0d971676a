/*
 * Checks by reflection that the menu and race canvases hold every Image and Image[] field they
 * declare. The menu is checked at start, the race after Race mode is chosen and the first car
 * picked.
 */
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArtTest {

	@Test
	public void menuAndRaceHoldEveryImageTheyLoad() throws Exception {
		FormulaFirestorm midlet = Emulator.start();
		assertImagesLoaded(midlet.menu, "");
		// Race mode, first car: the race loads its own images and the blue and one rival sheet.
		Emulator.mainMenu();
		Emulator.press(Canvas.FIRE);
		Emulator.step(1);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.step(24);
		Emulator.press(Canvas.FIRE);
		Emulator.step(2);
		assertImagesLoaded(midlet.drivingCanvas, "blueImg greenImg redImg yellowImg");
		assertNotNull(midlet.drivingCanvas.blueImg);
		assertNotNull(midlet.drivingCanvas.car2Sprite);
	}

	private static void assertImagesLoaded(Object canvas, String skipped) throws Exception {
		for (Field field : canvas.getClass().getDeclaredFields()) {
			// A field is skipped when its name occurs anywhere in the space-separated list. Those
			// car sheets may stay null; blueImg is checked on its own afterwards.
			if (skipped.indexOf(field.getName()) != -1) {
				continue;
			}
			field.setAccessible(true);
			if (field.getType() == Image.class) {
				assertNotNull(field.getName(), field.get(canvas));
			} else if (field.getType() == Image[].class) {
				Image[] images = (Image[]) field.get(canvas);
				for (int i = 0; i < images.length; i++) {
					assertNotNull(field.getName() + "[" + i + "]", images[i]);
				}
			}
		}
	}
}
