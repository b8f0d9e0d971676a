import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK that GameCanvas calls when the game exits. It shows no ad: showAtEnd()
 * only ends the MIDlet.
 */
public class VSERV_BCI_CLASS_000 {

	private MIDlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
