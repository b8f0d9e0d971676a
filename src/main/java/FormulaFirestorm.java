import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FormulaFirestorm
    extends MIDlet
{
    Display display;
    Timer timer;
    TickTask task;
    MainCanvas menu;
    DrivingCanvas drivingCanvas;
    ScoreRecords scoreRecords;
    Controller controller;
    SubmitForm submitForm;
    String gameId = "FormulaFirestorm";
    String series = "N60";
    /**
     * Both size pairs keep a 2:1 ratio: 208 by 104 and 176 by 88.
     */
    int screenHeight = 208;
    int originY = 104;
    int screenWidth = 176;
    int originX = 88;

    public FormulaFirestorm() {
        this.display = Display.getDisplay(this);
        this.timer = new Timer();
        this.task = new TickTask(this);
        this.menu = new MainCanvas(this);
        this.menu.setFullScreenMode(true);
        this.drivingCanvas = new DrivingCanvas(this);
        this.drivingCanvas.setFullScreenMode(true);
        this.scoreRecords = new ScoreRecords();
        this.controller = new Controller(this);
        this.submitForm = new SubmitForm(this);
    }


    /**
     * A Timer refuses to schedule the same task twice, so only the first call, before any screen
     * is shown, starts it. A resume after pauseApp finds the timer still running.
     */
    public void startApp() {
        if (this.display.getCurrent() == null) {
            // Run the task every 60 ms, starting now
            this.timer.schedule(this.task, 0L, 60L);
            // The task starts before the main screen is shown.
            this.display.setCurrent(this.menu);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        this.timer.cancel();
    }
}
