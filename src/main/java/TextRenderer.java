import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws words in the small system font. y is the top of the text. Anchor 0 puts x at the left
 * edge and anchor 20 at the centre of the text. A style is the colour.
 */
public final class TextRenderer {

	static int selectedStyle = 0xffffff;
	static int normalStyle = 0xd8d8d8;
	static int plainStyle = 0x202020;
	static int highlightStyle = 0xd00000;
	static int pauseStyle = 0x000000;
	static int hudStyle = 0xffffff;

	static void draw(Graphics g, String text, int x, int y, int anchor, int style) {
		draw(g, text, x, y, anchor, Font.STYLE_PLAIN, style);
	}

	static void draw(Graphics g, String text, int x, int y, int anchor, int fontStyle, int style) {
		Font font = Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_SMALL);
		if (anchor == 20) {
			x -= font.stringWidth(text) / 2;
		}
		g.setFont(font);
		g.setColor(style);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
