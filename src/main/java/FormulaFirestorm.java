import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FormulaFirestorm
    extends MIDlet
{
    Display display;
    Timer timer;
    g task;
    d mainScreen;
    f secondScreen;
    b resources;
    c controller;
    a handler;
    String appName = "FormulaFirestorm";
    String model = "N60";
    /**
     * Both size pairs keep a 2:1 ratio: 208 by 104 and 176 by 88.
     */
    int width1 = 208;
    int height1 = 104;
    int width2 = 176;
    int height2 = 88;

    public FormulaFirestorm() {
        this.display = Display.getDisplay(this);
        this.timer = new Timer();
        this.task = new g(this);
        this.mainScreen = new d(this);
        this.mainScreen.setFullScreenMode(true);
        this.secondScreen = new f(this);
        this.secondScreen.setFullScreenMode(true);
        this.resources = new b();
        b.a();
        this.controller = new c(this);
        this.handler = new a(this);
    }


    /**
     * A Timer refuses to schedule the same task twice, so this may run only once per instance.
     */
    public void startApp() {
        // Run the task every 60 ms, starting now
        this.timer.schedule(this.task, 0L, 60L);
        // The task starts before the main screen is shown.
        this.display.setCurrent(this.mainScreen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
