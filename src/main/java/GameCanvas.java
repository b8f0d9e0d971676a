/*
 * Drives every non-race screen of the game as one Canvas, where the integer screen field picks
 * what paint draws and how keys act. keyPressed and select change screen and the cursors. tick
 * moves the car-selection animation, restarts the music and calls repaint, and paint then draws
 * the chosen screen. Several screen values draw nothing and only reroute to another value or hand
 * the display over, so one move can take more than one paint to show. Race data comes from
 * midlet.drivingCanvas, and scores are saved through midlet.submitForm and midlet.scoreRecords or
 * fetched over HTTP on a background thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas 
{
    /**
     * Owner reference used throughout: it supplies screen size and centre (screenWidth,
     * screenHeight, originX, originY), the display, the race canvas, the controller, the score
     * stores and the submission form.
     */
    FormulaFirestorm midlet;
    
// ========== Screen selection variable ========== 
    // screen = 0  >>> Logo screen
	// screen = 1  >>> Intro screen
	// screen = 2  >>> Home Screen
	// screen = 3  >>> Pause Screen
	// screen = 10  >>> Race Screen
    // screen = 11  >>> Instructions screen
    // screen = 12  >>> Toggle Sound
    // screen = 13  >>> Top Score
    // screen = 14  >>> Global Scorecard
    // screen = 15  >>> Did you know...
    // screen = 16  >>> Exit Game
    // screen = 20  >>> Continue Game
    // screen = 21  >>> Restart Game
    // screen = 22  >>> Go to main menu
    // screen = 23  >>> Exit
    // screen = 24  >>> Race Results
    // screen = 25  >>> Score Screen
    // screen = 26  >>> Best Race Time
    // screen = 28  >>> Global Player Scorecard
    // screen = 29  >>> Submission Screen
    // screen = 30  >>> Mode Selection
    // screen = 31  >>> Player Selection
    // screen = 60  >>> Country Selection
    // screen = 61 >>> Race Again Transition
    // screen = 62 >>> Start New Game Transition
    
// ========== Game Objects ==========
    
    int frameTick;
    /**
     * Set by Left (2) or Right (1) on the car screen; when the outgoing car has left the screen,
     * tick reads it to step carIndex back or forward.
     */
    int steerDirection;
    
    /**
     * MIDI player for the intro tune, created once in the constructor; tick starts it and the
     * sound toggle stops or restarts it, both inside catch-all blocks.
     */
    Player player;
    
    /**
     * Digit glyphs indexed by value 0 to 9, used to draw the four-digit score.
     */
    Image digitImages [] = new Image[10];
    
// ========== General use variables ==========
	int screen;
	/**
	 * Logo progress counter: it grows by 5 per logo paint and is also the filled width, in pixels,
	 * of the 100-pixel load bar.
	 */
	int counter;
    /**
     * Cursor shared by the main, pause and score menus; several transitions reset it to 0 so the
     * next menu opens on its first entry.
     */
    int selection;
    /**
     * 0 while music is on, 1 while it is off; screen 12 toggles it and tick checks it before
     * starting the player.
     */
    int soundOff;
    /**
     * Index of the first global-scorecard entry shown; Up and Down keep it between 0 and 5.
     */
    int scrollOffset;
    
    /**
     * Entry count announced at the end of the global score response; parseScores reads it and
     * sizes rankNames with it.
     */
    int rankCount;
    
    /**
     * Cursor on the two-entry mode menu, 0 or 1; Up and Down only move it between those values and
     * do not wrap.
     */
    int modeIndex;
    
// ========== Player Selection Screen variables ========== 
    int carIndex;
    /**
     * Slide phase of the car-selection carousel, 0 to 480 in steps of 10: from 0 to 240 a car
     * slides in, at 240 it rests, and from 240 to 480 it slides out; paint draws the car at carX
     * minus 220.
     */
    int carX;
    /**
     * Bob offset of 0 or 1 applied while the car rests; the two car images move by it in opposite
     * directions.
     */
    int carBob;
    
// ========== Image variables ========== 
    Image  logoImage, introImage, menuBackground, pessImage, nextButton;
  
    
    Image carBlue, carGreen, carRed, carYellow, carBlue1, carGreen1, carRed1, carYellow1, modeImage;
    
    Image  rankBlue,rankGreen, rankRed, rankYellow, buttonFocus, buttonPlain;
    
    Image scoreImage;
    
    Image teamBackground;
   
    
// ========== Massive Array name declaration ==========
    String mainMenu[] = {"Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "About Brightwave", "Exit"};
    String pauseMenu[]  = {"Continue Game", "New Game", "Main menu", "Exit"};
    String modeMenu[] = {"Practise", "Race"};
    String scoreMenu[] = {"Submit Score", "Play again"};
    String globalInfo[] = {"Retrieval of Global", "Scorecard will depend", "on carrier networks", "and handset compatibility"};
    String submitInfo[] = {"Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ","networks and handset", "compatibility.)"};
    String didYouKnow[] = {"Did you know that Fugu", "is a fatal delicacy?", "Now experience the same", "heart pounding but yet", "deliciously prepared","menu of games @","www.brightwave.example.","What r u waiting for?","Get Hooked!"};
    String instructions[] = {"Use 4&6 to control your car.", "Acceleration is automatic", "and you need to complete", "3 laps in the shortest", "time to set a high score"};
    
    
    /**
     * Global scorecard lines, null until parseScores fills them from a server response.
     */
    String rankNames[];
    
// ========== Country selection variables ==========
    String alphabet[] = {"a","b","c", "d", "e", "f", "g", "h", "i","j", "k", "l", "m", "n", "o", "p", "q","r", "s", "t", "u","v", "w", "x", "y", "z"};
    /**
     * countryIndex picks a letter and its row of countries (0 to 25); countryItem is the
     * highlighted entry in that row and goes back to 0 whenever the letter changes.
     */
    int countryIndex, countryItem;
    /**
     * One row per letter of alphabet, in the same order; every row ends with "other", so no row is
     * empty and countryItem 0 is always valid.
     */
    String countries [][];
    
    /**
     * Raw body of the global score response; fetchGlobalScores writes it and parseScores consumes
     * it piece by piece.
     */
    private String responseBuffer;
    
// ========== Constructor ==========
    public GameCanvas(FormulaFirestorm refMIDlet)
    {
// ========== Pointers to MIDlet assigned here
        midlet = refMIDlet;
// ========== Image files Load up
        loadImages();
        
// ========== Massive Array Load Up ==========
        
        countries = new String[][]
            {
                {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"},
                {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
                {"Cambodia", "Canada", "Chile","China","Colombia","Croatia","Cuba","Cyprus", "Czech Republic", "other"},
                {"Denmark", "other"},
                {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
                {"Finland", "France", "other"},
                {"Germany", "Ghana", "Greece", "other"},
                {"Hong Kong", "Hungary", "other"},
                {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"},
                {"Jamaica","Japan", "Jordan", "other"},
                {"Kazakhstan", "Kenya", "Kuwait", "other"},
                {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
                {"Macao", "Macedonia", "Malaysia", "Mauritius","Mexico","Morocco", "other"},
                {"Namibia", "Nepal", "Netherlands","New Zealand", "Nigeria", "Norway", "other"},
                {"Oman", "other"},
                {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"},
                {"Qatar", "other"},
                {"Romania", "Russia", "other"},
                {"Saudi Arabia","Serbia","Singapore","Slovakia","Slovenia","South Africa","Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
                {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
                {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom","United States", "Uruguay", "other"},
                {"Venezuela", "Vietnam", "other"},
                {"other"},{"other"},
                {"Yemen", "other"},
                {"Zambia","Zimbabwe", "other"}
        
            };
       
// ========== Sound files ==========
            try 
            {
         // ========== Load up sound files ==========
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/intro.mid"), "audio/midi");
                // prefetch takes an unrealized player through realize as well, so the realize call
                // after it finds the player already past that state.
                player.prefetch();
  	            player.realize();
            } 
            catch (IOException ioe) 
            {
                // Failures are only printed, so the canvas is built either way; if createPlayer
                // itself throws, player stays null and the later start and stop calls land in
                // their catch-all blocks.
                System.out.println(""+ioe);
            } 
            catch (MediaException me) 
            {
   			    me.printStackTrace();
            }
    }

    /**
     * Loads every image from the JAR resources in a fixed order inside one try block; the first
     * load that throws ends the method silently, leaving that field and every one after it null.
     */
    private void loadImages()
    {
        try 
        {
        
	        // Each digit file is named after its digit, so index i holds the glyph for value i.
	        for(int i = 0; i < 10; i++)
	        {
                digitImages[i] = Image.createImage("/sbg/" + i + ".png");
	        }
            logoImage = Image.createImage("/fuguLogo.png");
            introImage = Image.createImage("/intro.png");
            menuBackground = Image.createImage("/menubg.png");
            pessImage = Image.createImage("/pess.png");
            nextButton = Image.createImage("/btn2.png");
            
            carBlue = Image.createImage("/carB.png");
            carGreen = Image.createImage("/carG.png");
            carRed = Image.createImage("/carR.png");
            carYellow = Image.createImage("/carY.png");
            
            carBlue1 = Image.createImage("/carB1.png");
            carGreen1 = Image.createImage("/carG1.png");
            carRed1 = Image.createImage("/carR1.png");
            carYellow1 = Image.createImage("/carY1.png");
            
            modeImage = Image.createImage("/chooseMode.png");
            
            rankBlue = Image.createImage("/ranking/carB.png");
            rankGreen = Image.createImage("/ranking/carG.png");
            rankRed = Image.createImage("/ranking/carR.png");
            rankYellow = Image.createImage("/ranking/carY.png");
            
            buttonFocus = Image.createImage("/btn0.png");
            buttonPlain = Image.createImage("/btn1.png");
            
            scoreImage = Image.createImage("/score.png");
            
            teamBackground =  Image.createImage("/teambg.png");
            
        } 
        catch (Exception exception){}
        
    }

// ========== Menu mask draw routine ==========
    private void drawLines(Graphics graphic, String text[], int x, int y, int linegap)
    {
        // Draws line i at y plus i times linegap; with y 120 and linegap 14, the fifth line lands
        // at 176.
        for (int i = 0; i<text.length; i++)
        {
            TextRenderer.draw(graphic, text[i],x,y+(i*linegap),20,TextRenderer.selectedStyle);
        }
    }    
    /**
     * Stacks one button per entry, 25 pixels apart from y and centred on originX, with the label 4
     * pixels below the button top; the entry equal to selection gets the focus image and the
     * selected text style. With y 100, entry 3 sits at 175 and its label at 179.
     */
    private void drawMenu(Graphics graphic, String text[], int selection, int y)
    {
        for (int i=0; i<text.length; i++)
		{
			if (i == selection)
			{
		        graphic.drawImage(buttonFocus, midlet.originX,y+ i*25, Graphics.TOP|Graphics.HCENTER);
		        TextRenderer.draw(graphic, text[i],midlet.originX,y+4+(i*25),20,TextRenderer.selectedStyle);
			}
			else
			{
                graphic.drawImage(buttonPlain, midlet.originX,y+ i*25, Graphics.TOP|Graphics.HCENTER);               
                TextRenderer.draw(graphic, text[i],midlet.originX,y+4+(i*25),20,TextRenderer.normalStyle);
			}
		}    
    }
    
// ========== Paint Routine ==========
	public final void paint(Graphics graphic) 
    {
        // Screen state machine. Values 10, 20 to 23, 61 and 62 draw nothing: they only assign a
        // new screen or switch the display, so their target shows on a later repaint.
        switch(screen)
        {
            case 0: 
                // ========== Logo (Counter = 0 to 100) ==========
                graphic.setColor(255, 255, 255);
                graphic.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                // counter advances only while this case paints, so the logo lasts 20 paints (5,
                // 10, ... 100). The exact test against 100 holds because counter starts at 0 and
                // steps by 5.
                counter += 5;
                // Screen Logo draw
   		        graphic.drawImage(logoImage, midlet.originX, midlet.originY, (Graphics.VCENTER | Graphics.HCENTER));
   		        // Load bar background
                graphic.setColor(255, 0, 0);
		        // The red bar is the full 100-pixel track; the black fill drawn over it is counter
		        // pixels wide, so at counter 50 half the track is black.
		        graphic.fillRect (70, 250, 100, 8);
                // Load bar progress
		        graphic.setColor(0,0,0);
		        graphic.fillRect (70, 250, counter, 8);
		        
		        if(counter == 100)
		        {
			        counter = 0;
		            screen = 1;
		        }
                break;
            
            case 1: 
                // ========== Intro screen ==========
   		        graphic.drawImage(introImage, 0, 0, (Graphics.TOP | Graphics.LEFT));
                break;  
           
            case 2:// ========== Home Screen ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                // Draw main menu
                drawMenu(graphic, mainMenu, selection,100);
                break;
                
            case 3:// ========== Pause Screen ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                drawMenu(graphic, pauseMenu, selection,100);
                break;
            
            // Routing only, reached from Start Game, pause Continue (20) and New Game (21). It
            // resumes the interrupted race (61) when the race canvas flags quitting, otherwise it
            // goes to mode selection (30).
            case 10:
                if (midlet.drivingCanvas.quitting == true) 
                {
                    screen = 61;
                } 
                else 
                {
                    screen = 30;
                }

                break;
                
            case 11:// ========== Instruction Screen ==========
              graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
              drawLines(graphic,instructions, midlet.originX,120,14);
                break;
           
            case 12:// ========== Toggle Sound ==========
                // Reached from the third main menu entry (index 2 plus 10). It flips soundOff,
                // relabels that entry and returns to the menu, repainting at once because this
                // case draws nothing.
                if (soundOff == 0)
                {
                    try
                    {
                        player.stop();
                    }
                    catch (Exception ex2){}
                    soundOff = 1;
                    mainMenu[2] = "Sound OFF";
                    screen = 2;
                    repaint();
                }
                else
                {
                    try
                    {
                        player.start();
                    }
                    catch (Exception ex2){}
                    soundOff = 0;
                    mainMenu[2] = "Sound ON";
                    screen = 2;
                    repaint();
                }
                break;
                
            case 13:// ========== HighScore Screen ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                
                // Labels and scores share a row index, so the header row pairs "Top5" with
                // "Score", and row n pairs rank n with topScores[n-1].
                String highScoreRankNames [] = {"Top5", "1", "2", "3", "4", "5"};
                String highScoreNames [] = {"Score", ""+midlet.scoreRecords.topScores[0], ""+midlet.scoreRecords.topScores[1], ""+midlet.scoreRecords.topScores[2], ""+midlet.scoreRecords.topScores[3], ""+midlet.scoreRecords.topScores[4]};
                
                for(int j = 0; j < highScoreRankNames.length; j++)
                {
                        graphic.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphic.setColor(255, 255, 255);
                        graphic.drawString(highScoreRankNames[j], 80, 117+(j*25), (Graphics.TOP | Graphics.HCENTER));
                        
                        graphic.drawString(highScoreNames[j], 160, 117+(j*25), (Graphics.TOP | Graphics.HCENTER));
                    //Draw graph lines
                    graphic.setColor(255, 0, 0);
                    // Separator 18 pixels below each row's text at 117+25j.
                    graphic.drawLine(23,135+(j*25),210,135+(j*25));
                }
            
                break;
            
            case 14: // ========== Retrieval of Global scorecard ==========
              graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
              drawLines(graphic,globalInfo, midlet.originX,140,14);
              // The labels sit over the soft keys: Continue on the left (-6) starts the fetch and
              // Back on the right (-7) returns home, as handled in keyPressed.
              TextRenderer.draw(graphic, "Back",190,260,20,TextRenderer.selectedStyle);
              TextRenderer.draw(graphic, "Continue",60,260,20,TextRenderer.selectedStyle);
                break;
            
            case 15: // ==========  did you know ==========
              graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
              drawLines(graphic,didYouKnow, midlet.originX,120,14);
                break;
                
                
            case 16: // ========== Exit Game ==========
                // Main menu Exit (index 6 plus 10) and pause Exit (23) both lead here; screen is
                // left at 16.
                midlet.destroyApp(false);
              new VSERV_BCI_CLASS_000(midlet).showAtEnd();
                break;
            
            case 20:// ========== Continue Game ==========
                screen = 10;
                break;
            
            case 21:// ========== Loop to Race Screen ==========
                // New Game from pause: clearing quitting makes screen 10 route to mode selection
                // instead of resuming the old race.
                midlet.drivingCanvas.quitting = false;
                screen = 10;
                selection = 0;
                break;
                
            case 22:// ========== Go to main menu and reset ==========
                // Main menu from pause: selection is zeroed so the main menu opens with its first
                // entry focused.
                selection = 0;
                screen = 2;
                break;
                
            case 23:// ========== Exit from Pause Menu ==========
                screen = 16;
                break;    
                
            case 24:// ========== Race Results ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                graphic.setColor(0, 0, 0);
                // Four black time boxes, one per finishing slot, each 72 by 18; the text rows at
                // 111, 164, 215 and 269 fall inside them.
                graphic.fillRect(83, 105, 72, 18);
                graphic.fillRect(83, 158, 72, 18);
                graphic.fillRect(83, 209, 72, 18);
                graphic.fillRect(83, 263, 72, 18);
                graphic.setColor(53, 53, 53);
                graphic.drawRect(83, 105, 72, 18);
                graphic.drawRect(83, 158, 72, 18);
                graphic.drawRect(83, 209, 72, 18);
                graphic.drawRect(83, 263, 72, 18);
                
                // place is the player's finishing slot, 0 to 3. It comes from comparing the race
                // time on drivingCanvas with the three fixed rival strings drawn below: "01:56:1",
                // "01:56:64" and "01:58:17".
                int place;
                
                //3 - last
                //2 - third
                //1 - second
                //0 - first
                
                //Calculate the resulting place against the rival times
                if (midlet.drivingCanvas.minutes >= 2)
                {
                	place = 3;
                }
                else if (midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds == 56)
                {
                	// At 1 minute 56 seconds, centiseconds above 64 put the player behind both
                	// 1:56 rivals, above 1 between them, and 0 or 1 ahead of both; 1:56 with 30
                	// centiseconds gives place 1.
                	place = (midlet.drivingCanvas.centiseconds > 64) ? 2 : (midlet.drivingCanvas.centiseconds > 1) ? 1 : 0;
                }
                else if (midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds == 57)
                {
                	place = 2;
                }
                else if (midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds == 58)
                {
                	// At 1:58, 17 centiseconds or fewer still beats the third rival (place 2);
                	// more falls to last.
                	place = (midlet.drivingCanvas.centiseconds <= 17) ? 2 : 3;
                }
                else if (midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds > 58)
                {
                	place = 3;
                }
                else
                {
                	// Covers every time under 1:56, including 0 minutes, which beats all three
                	// rivals.
                	place = 0;
                }

                // Board slots from top to bottom are at y 79, 131, 184 and 237. yPos1 holds the
                // player's icon and yPos2 to yPos4 the three rivals, which keep their order and
                // fill the slots the player does not take.
                int yPos1=0;
                int yPos2=0;
                int yPos3=0;
                int yPos4=0;
                
                if (place==0) 
                {
                	yPos1 = 79;
                    yPos2 = 131;
                    yPos3 = 184;
                    yPos4 = 237;
           
                	// The player's time goes into the text row of its slot and the fixed rival
                	// strings fill the other rows in order; the leading "0" pads the minute, so 1
                	// minute, 57 seconds, 30 centiseconds prints as 01:57:30.
                	TextRenderer.draw(graphic, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 111, 20, TextRenderer.selectedStyle);
                    
                	TextRenderer.draw(graphic, "01:56:1", midlet.originX, 164, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:56:64", midlet.originX, 215, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:58:17", midlet.originX, 269, 20, TextRenderer.selectedStyle);
                } 
                else if (place==1) // 1
            	{
                    yPos2 = 79;
                    yPos1 = 131;
                    yPos3 = 184;
                    yPos4 = 237;
                  
					TextRenderer.draw(graphic, "01:56:1", midlet.originX, 111, 20, TextRenderer.selectedStyle);
                  	TextRenderer.draw(graphic, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 164, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:56:64 ", midlet.originX, 215, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:58:17", midlet.originX, 269, 20, TextRenderer.selectedStyle);
                } 
            	else if (place==2) 
                {
                    yPos2 = 79;
                    yPos3 = 131;
                    yPos1 = 184;
                    yPos4 = 237;
                    
					TextRenderer.draw(graphic, "01:56:1", midlet.originX, 111, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:56:64 ", midlet.originX, 164, 20, TextRenderer.selectedStyle);
                  	TextRenderer.draw(graphic, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 215, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:58:17", midlet.originX, 269, 20, TextRenderer.selectedStyle);
                } 
                else 
                {
                    yPos2 = 79;
                    yPos3 = 131;
                    yPos4 = 184;
                    yPos1 = 237;
                    
					TextRenderer.draw(graphic, "01:56:1", midlet.originX, 111, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:56:64 ", midlet.originX, 164, 20, TextRenderer.selectedStyle);
                    TextRenderer.draw(graphic, "01:58:17", midlet.originX, 215, 20, TextRenderer.selectedStyle);
                    // Only the last-place branch can see 10 or more minutes, so only it drops the
                    // padding zero for two-digit minutes.
                    if (midlet.drivingCanvas.minutes < 10) 
                    {
                    	TextRenderer.draw(graphic, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 269, 20, TextRenderer.selectedStyle);
                    } 
                    else
                    {
                    	TextRenderer.draw(graphic, ""+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 269, 20, TextRenderer.selectedStyle);
                    } 
                }
                
                //Draw the player car symbol on the results board
				switch(carIndex)
                {
                    // The icon colour follows carIndex from the car screen: 0 blue, 1 green, 2
                    // red, 3 yellow; any other value draws no icon.
                    case 0: //Dare Devil Racing
                            graphic.drawImage(rankBlue, 120, yPos1, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 1: //RockStar
                            graphic.drawImage(rankGreen, 120, yPos1, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 2: //SumoRacing
                            graphic.drawImage(rankRed, 120, yPos1, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 3: //Speed Demon Racing
                            graphic.drawImage(rankYellow, 120, yPos1, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    default:
                            break;
                    }
                //Draw rival 1 car symbol
                switch(midlet.drivingCanvas.car2.colorIndex)
                {
                    // Rival icons use the same colour mapping on each rival car's colorIndex, with
                    // car2 to car4 matching yPos2 to yPos4.
                    case 0: //Dare Devil Racing
                            graphic.drawImage(rankBlue, 120, yPos2, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 1: //RockStar
                            graphic.drawImage(rankGreen, 120, yPos2, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 2: //SumoRacing
                            graphic.drawImage(rankRed, 120, yPos2, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 3: //Speed Demon Racing
                            graphic.drawImage(rankYellow, 120, yPos2, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    default:
                            break;
                    }
                //Draw rival 2 car symbol
                switch(midlet.drivingCanvas.car3.colorIndex)
                {
                    case 0: //Dare Devil Racing
                            graphic.drawImage(rankBlue, 120, yPos3, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 1: //RockStar
                            graphic.drawImage(rankGreen, 120, yPos3, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 2: //SumoRacing
                            graphic.drawImage(rankRed, 120, yPos3, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 3: //Speed Demon Racing
                            graphic.drawImage(rankYellow, 120, yPos3, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    default:
                            break;
                    }
                //Draw rival 3 car symbol
                switch(midlet.drivingCanvas.car4.colorIndex)
                {
                    case 0: //Dare Devil Racing
                            graphic.drawImage(rankBlue, 120, yPos4, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 1: //RockStar
                            graphic.drawImage(rankGreen, 120, yPos4, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 2: //SumoRacing
                            graphic.drawImage(rankRed, 120, yPos4, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 3: //Speed Demon Racing
                            graphic.drawImage(rankYellow, 120, yPos4, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    default:
                            break;
                    }
                
                // Next is a label only; FIRE, key 5 or the left soft key move on to the score
                // screen through select.
                graphic.drawImage(nextButton, midlet.originX, 298, (Graphics.TOP | Graphics.HCENTER));
                TextRenderer.draw(graphic, "Next",midlet.originX,302,20,TextRenderer.selectedStyle);
                
                break;
            
            case 25:// ========== Score Screen ==========
              graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
              
              graphic.drawImage(scoreImage, midlet.originX, 110, (Graphics.TOP | Graphics.HCENTER));
				// The score is drawn as four zero-padded digit images 21 pixels apart, at x 78,
				// 99, 120 and 141, and the branch picks how many leading zeros to draw. Scores of
				// 10000 or more match no branch and draw no digits.
				if(midlet.drivingCanvas.score < 10)
				{            
					graphic.drawImage(digitImages[0], 78, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[0], 99, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[0], 120, 145, (Graphics.TOP|Graphics.LEFT));
					// With a single digit, the score itself indexes the glyph array.
					graphic.drawImage(digitImages[midlet.drivingCanvas.score], 141, 145, (Graphics.TOP|Graphics.LEFT));
				}
				else if(midlet.drivingCanvas.score >= 10 && midlet.drivingCanvas.score < 100)
				{
					String msg;
					msg = ""+midlet.drivingCanvas.score;
					graphic.drawImage(digitImages[0], 78, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[0], 99, 145, (Graphics.TOP|Graphics.LEFT));
					// Digits come from the decimal string: for 47, substring(0,1) gives 4 and
					// substring(1) gives 7.
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(0, 1))], 120, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(1))], 141, 145, (Graphics.TOP|Graphics.LEFT)); 
				}
				else if(midlet.drivingCanvas.score >= 100 && midlet.drivingCanvas.score < 1000)
				{
					String msg;
					msg = ""+midlet.drivingCanvas.score;
					graphic.drawImage(digitImages[0], 78, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(0, 1))], 99, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(1, 2))], 120, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(2))], 141, 145, (Graphics.TOP|Graphics.LEFT));
				}
				else if(midlet.drivingCanvas.score >= 1000 && midlet.drivingCanvas.score < 10000)
				{
					String msg;
					msg = ""+midlet.drivingCanvas.score;
					// For 2048 the four substrings give 2, 0, 4 and 8, left to right.
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(0, 1))], 78, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(1, 2))], 99, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(2, 3))], 120, 145, (Graphics.TOP|Graphics.LEFT));
					graphic.drawImage(digitImages[Integer.parseInt(msg.substring(3))], 141, 145, (Graphics.TOP|Graphics.LEFT));
				}
              
              // The Submit and Play again buttons start at y 250, so the second one sits at 275.
              drawMenu(graphic, scoreMenu, selection,250);
                
                break;
            
            case 26:// ========= Best Race Time screen =========
                 
              graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
            graphic.setColor(0, 0, 0);
            graphic.fillRect(83, 135, 72, 18);
            graphic.setColor(53, 53, 53);
            graphic.drawRect(83, 135, 72, 18);
            
           	// Shows the last race time from drivingCanvas with a padded minute, under the player's
           	// car icon at y 109.
           	TextRenderer.draw(graphic, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 141, 20, TextRenderer.selectedStyle);
            
                switch(carIndex)    
                {
                    case 0: //Dare Devil Racing
                            graphic.drawImage(rankBlue, 120, 109, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 1: //RockStar
                            graphic.drawImage(rankGreen, 120, 109, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 2: //SumoRacing
                            graphic.drawImage(rankRed, 120, 109, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    case 3: //Speed Demon Racing
                            graphic.drawImage(rankYellow, 120, 109, (Graphics.TOP | Graphics.HCENTER));
                            break;
                    default:
                            break;
                    }
                graphic.drawImage(nextButton, midlet.originX, 298, (Graphics.TOP | Graphics.HCENTER));
                TextRenderer.draw(graphic, "Enter",midlet.originX,302,20,TextRenderer.selectedStyle);
                
                break;
                
            case 28:// ========== Global Player Scorecard ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                TextRenderer.draw(graphic, "GLOBAL SCORECARD", midlet.originX, 117, 20, TextRenderer.selectedStyle);
                
                // Five visible rows; row j shows rankNames[scrollOffset + j], so with scrollOffset
                // 2 the rows show entries 2 to 6.
                for(int j = 0; j<5;j++)
                {
                	graphic.setColor(255, 0, 0);
                    graphic.drawLine(23,160+(j*25),210,160+(j*25));
                    int rankIndex = j+scrollOffset;
                    // Skips rows past the end of the list and slots that parseScores left
                    // unfilled.
                    if(rankIndex < rankNames.length && rankNames[rankIndex] != null)
                    {
                        TextRenderer.draw(graphic, rankNames[rankIndex], midlet.originX, 142+(j*25), 20, TextRenderer.selectedStyle);
                    }
                }
                
                // The two markers show that the list can scroll up (offset above 0) or down
                // (offset below the key limit of 5).
                if(scrollOffset > 0)
                {
                    TextRenderer.draw(graphic, "{", midlet.originX, 280, 20, TextRenderer.selectedStyle);
                }
                
                if(scrollOffset < 5)
                {
                    TextRenderer.draw(graphic, "}", midlet.originX, 274, 20, TextRenderer.selectedStyle);
                }
                
               
                break;
               
            case 29:// ========== Submission Screen ==========
                 graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
               drawLines(graphic,submitInfo, midlet.originX,120,14);
                 // Yes sits over the left soft key (-6, online submission) and No over the right
                 // (-7, local save only).
                 TextRenderer.draw(graphic, "No",190,260,20,TextRenderer.selectedStyle);
                 TextRenderer.draw(graphic, "Yes",50,260,20,TextRenderer.selectedStyle);
                
                 break;
               
            case 30:// ========== Mode Selection ==========
                graphic.drawImage(menuBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                
                TextRenderer.draw(graphic, "Select Mode", midlet.originX, 100, 20, TextRenderer.selectedStyle);
                
                graphic.drawImage(modeImage, midlet.originX, 120, (Graphics.TOP | Graphics.HCENTER));
                
                drawMenu(graphic, modeMenu, modeIndex,260);
                
                break;
               
            case 31:// ========== Player Selection ==========
                graphic.drawImage(teamBackground, 0, 0, (Graphics.TOP | Graphics.LEFT));
                switch(carIndex)
                {
                    case 0: //Dare Devil Racing
                    	graphic.drawImage(carBlue, -220+carX, 155+carBob, (Graphics.TOP | Graphics.LEFT));
                    	graphic.drawImage(carBlue1, -220+carX, 205-carBob, (Graphics.TOP | Graphics.LEFT));
                    	TextRenderer.draw(graphic, "Dare Devil Racing", midlet.originX, 282, 20, TextRenderer.normalStyle);
                        break;
                    case 1: //RockStar
                    	graphic.drawImage(carGreen, -220+carX, 155+carBob, (Graphics.TOP | Graphics.LEFT));
                    	graphic.drawImage(carGreen1, -220+carX, 205-carBob, (Graphics.TOP | Graphics.LEFT));
                    	TextRenderer.draw(graphic, "Rock Star Racing", midlet.originX, 282, 20, TextRenderer.normalStyle);
                        break;
                    case 2: //SumoRacing
                    	graphic.drawImage(carRed, -220+carX, 155+carBob, (Graphics.TOP | Graphics.LEFT));
                    	graphic.drawImage(carRed1, -220+carX, 205-carBob, (Graphics.TOP | Graphics.LEFT));
                    	TextRenderer.draw(graphic, "Sumo Racing", midlet.originX, 282, 20, TextRenderer.normalStyle);
                        break;
                    case 3: //Speed Demon Racing
                    	graphic.drawImage(carYellow, -220+carX, 155+carBob, (Graphics.TOP | Graphics.LEFT));
                    	graphic.drawImage(carYellow1, -220+carX, 205-carBob, (Graphics.TOP | Graphics.LEFT));
                    	TextRenderer.draw(graphic, "Speed Demon Racing", midlet.originX, 282, 20, TextRenderer.normalStyle);
                    break;
                    default:
                            break;
                    }
                break;
            
           
            case 60:// ========== Country Selection ==========
                graphic.setColor(233, 233, 233);
                graphic.fillRect(0, 0, 240, 320);
                
                TextRenderer.draw(graphic, "select your country", midlet.originX, 10, 20, 0, TextRenderer.plainStyle);
                
                TextRenderer.draw(graphic, "{", 42, 30, 20, 0, TextRenderer.plainStyle);
                TextRenderer.draw(graphic, "}", 199, 30, 20, 0, TextRenderer.plainStyle);
                // Only 15 letters fit; the row scrolls once the selection passes the 15th
                for(int i = 0; i<15; i++)
                {
	                    // While the selected letter is among the first 15, the row shows a to o
	                    // and highlights the selection in place. Past that, the window slides so
	                    // the selection always sits in the last slot: for countryIndex 20 the row
	                    // shows g to u, with u highlighted at x 190.
	                    if(countryIndex < 15)
	                    {
	                        if(i == countryIndex)
	                        {
	                            TextRenderer.draw(graphic, alphabet[i], 50+(i*10), 30, 20, 0, TextRenderer.highlightStyle);
	                        }
	                        else
	                        {
	                            TextRenderer.draw(graphic, alphabet[i], 50+(i*10), 30, 20, 0, TextRenderer.plainStyle);
	                        }
	                    }
	                    else
	                    {
	                        if(i == 14)
	                        {
	                            TextRenderer.draw(graphic, alphabet[i+(countryIndex-14)], 50+(i*10), 30, 20, 0, TextRenderer.highlightStyle);
	                        }
	                        else
	                        {
	                            TextRenderer.draw(graphic, alphabet[i+(countryIndex-14)], 50+(i*10), 30, 20, 0, TextRenderer.plainStyle);
	                        }
	                    }
                }
                
                // Lists every country for the current letter, 10 pixels apart from y 50; in the
                // 12-entry S row the last item lands at 160.
                for(int j = 0; j<countries[countryIndex].length; j++)
                {
                    if(j == countryItem)
                    {
                        TextRenderer.draw(graphic, countries[countryIndex][j], midlet.originX, 50+(j*10), 20, 0, TextRenderer.highlightStyle);
                    }
                    else
                    {
                        TextRenderer.draw(graphic, countries[countryIndex][j], midlet.originX, 50+(j*10), 20, 0, TextRenderer.plainStyle);
                    }
                }
                
                graphic.drawImage(pessImage, midlet.originX, 280, (Graphics.TOP | Graphics.HCENTER));
                break;
                             
           case 61: // Race Again Transition router
        	   		// Resumes the interrupted race: it clears quitting and paused and sets
        	   		// controller.state to 1, then hands the display back to drivingCanvas.
        	   		midlet.drivingCanvas.quitting = false;
        	   		midlet.drivingCanvas.paused = false;
            	midlet.controller.state = 1;
            	midlet.display.setCurrent(midlet.drivingCanvas);
        	   		break;
        	   		
           case 62:	// Start New Game Transition router
        	   		// Starts a fresh race; initRace runs before the display switch. Screen 62 is
        	   		// set only from the car screen, once the car is at rest.
        	   		midlet.drivingCanvas.initRace();
            	midlet.controller.state = 1;
            		
            	midlet.drivingCanvas.quitting = false;
            		
        	   midlet.display.setCurrent(midlet.drivingCanvas);
        	   break;

           default:
        	   break;
        }
        
    }
	
// ========== Key Press routines ==========
	public final void keyPressed(int code) 
	{
		try {
			
	          // Keys are dispatched by game action, so device keys mapped to UP, DOWN, LEFT, RIGHT
	          // or FIRE work; other keys reach the default branch, which reads the raw code. Any
	          // exception, including getGameAction rejecting a code, is swallowed by the outer
	          // catch.
	          switch (getGameAction(code))
	           {
	               // ========== All Up routines ==========
	               case (Canvas.UP):
	               case (Canvas.KEY_NUM2):
	    
	                   if(screen == 2)// ========== Home Screen ==========
	                   {
	                       if(selection <= 0)
	                       {
	                           // Wraps from the top entry to the bottom: from 0 it becomes 0 + 7 -
	                           // 1 = 6, the Exit entry.
	                           selection += mainMenu.length-1;
	                       }
	                       else
	                       {
	                           selection --;
	                       }
	                   }
	                   else if(screen == 3)// ========== Pause Screen ==========
	                   {
	                       if(selection <= 0)
	                       {
	                           selection += pauseMenu.length-1;
	                       }
	                       else
	                       {
	                           selection --;
	                       }
	                   }
	                   else if (screen == 30 &&modeIndex == 1) // ========== mode selection ==========
	                   {
	                       // The mode and score menus have two entries and do not wrap; the guard
	                       // on the current index keeps the cursor at 0 or 1.
	                       modeIndex --;
	                   }
	                   else if(screen == 25 && selection == 1)// ========== Score Screen ==========
	                   {
	                       selection --;
	                   }
	                   else if(screen == 28)// ========== Global Scorecard ==========
	                   {
	                       if(scrollOffset > 0)
	                       {
	                    	   scrollOffset--;
	                       }            
	                   }
	           
	                    else if (screen==60) // country list select
	                    	{
	                    		// The country list wraps: Up from the first entry of the 12-entry
	                    		// S row jumps to index 11, "other".
	                    		countryItem = (countryItem<=0)?countryItem+(countries[countryIndex].length-1):countryItem-1;
	                    	}
	                   
	                 break;
	                          
	             case (Canvas.LEFT):
	             case (Canvas.KEY_NUM4):
	            	 // Left and Right on the car screen only start a change while the car rests at
	            	 // carX 240. Pushing carX to 250 hands the exit slide to tick, and
	            	 // steerDirection tells it which way carIndex steps once the car is gone.
	            	 if (screen == 31 && carX==240)
	            	 {
	            		 carX+=10;
	            		 steerDirection = 2;
	            	 } 
	                 else if (screen==60) // country alphabet list select
	               {
	                     // Letters wrap both ways across the 26 entries; countryItem goes back to
	                     // 0 because the new row may be shorter than the old one.
	                     countryIndex = (countryIndex<=0)?countryIndex+(25):countryIndex-1;
	                     countryItem = 0;
	               }
	                  
	                  break;             
	                  
	             case (Canvas.RIGHT):
	             case (Canvas.KEY_NUM6):
	            	 if (screen == 31 && carX==240)
	            	 {
	            		 carX+=10;
	            		 steerDirection = 1;
	            	 } 
	            	 else if (screen==60) // country alphabet list select
	               {
	                    countryIndex = (countryIndex>=25)?0:countryIndex+1;
	                    countryItem = 0;
	               }
	                 break;
	                 
	             
	               case (Canvas.DOWN):
	              case (Canvas.KEY_NUM8):
	            	  if(screen == 2)// ========== Home Screen ==========
	                      {
	                          // Down wraps from the last entry back to 0.
	                          selection = (selection >= mainMenu.length-1)?0:selection+1;
	                      }
	                   else if(screen == 3)// ========== Pause Screen ==========
	                      {
	                          selection = (selection >= pauseMenu.length-1)?0:selection+1;
	                      }
	                   else if (screen == 30 && modeIndex == 0)// ========== mode selection ==========
	                      {
	                          modeIndex++;
	                      }
	                   else if(screen == 25 && selection == 0)// ========== Score Screen ==========
	                      {
	                          selection++;
	                      }
	                   else if(screen == 28)// ========== Global Scorecard ==========
	                      {
	                          // The scroll limit is a fixed 5, whatever rankCount is; paint leaves
	                          // rows beyond the list blank.
	                          if(scrollOffset < 5)// ========== Scroll down global score card ========== 
	                          {
	                        	  scrollOffset++;
	                          } 
	                      }
	                   else if(screen == 60)// ========== Country Selection Screen ========== 
	                      {
	                          countryItem = (countryItem>=countries[countryIndex].length-1)?0:countryItem+1;
	                   }
	                 break;          

	              case (Canvas.FIRE):
	              case (Canvas.KEY_NUM5):
	            	  // FIRE and key 5 confirm through select, which acts on the current screen.
	            	  select();
	                 break;           

	             default:
	            	 // -6 is the left soft key, -7 the right soft key
	            	 if (code==-6 && screen==14) 
	            	 {
	            		 // The fetch waits on the network, so it runs in its own thread
	            		 new Thread()
	            		 {
	            			 // The result reaches the UI only through the screen field and
	            			 // display.setCurrent, both written from this background thread.
	            			 public void run()
	            			 {
	            				 fetchGlobalScores();
	            			 }
	            		 }.start();
	            	 }
	            	 else if (code==-7 && screen==14)
	            	 {
	            		 screen=2;
	            	 }
	                 else if (code==-6 && screen==29) 
	                 {
	                    // Yes on the submission screen marks the form for online sending and shows
	                    // it; select case 60 checks sendOnline before sending the score.
	                    midlet.submitForm.sendOnline=true;
	                    midlet.display.setCurrent(midlet.submitForm);
	                 }
	                 else if (code==-7 && screen==29) 
	                 {
	                     // No still keeps the score locally when it beats any of the five stored
	                     // top scores, which is the same as beating the smallest of them.
	                     if (midlet.scoreRecords.topScores[0]<midlet.drivingCanvas.score || midlet.scoreRecords.topScores[1]<midlet.drivingCanvas.score
	                        || midlet.scoreRecords.topScores[2]<midlet.drivingCanvas.score || midlet.scoreRecords.topScores[3]<midlet.drivingCanvas.score
	                        || midlet.scoreRecords.topScores[4]<midlet.drivingCanvas.score)
	                     {
	                          midlet.submitForm.save();
	                          midlet.scoreRecords.save();
	                     }
	                     screen=2;
	                 }
	                 else if (code==-6)
	                 { 
	                     // Any other left soft key press acts as confirm.
	                     select();
	                 }
	        }
	          
	         
      }
      catch (Exception ex)
       {
      }
  }

// ========== Global Score Retrieval method ==========
    private void fetchGlobalScores()
    {
        // Both handles start null so the finally block closes only what was opened.
        HttpConnection httpConnection = null;
        InputStream inputstream = null;
        try
        {
            // Cleared first, because the read loop appends to it and parseScores must see only
            // this response.
            responseBuffer = "";
            String scorescript;

             // The query carries the game id and the player's encoded name and email from the
             // submission form.
             scorescript= "http://www.brightwave.example/backend/globalhighscore1.asp?game="+midlet.gameId+"&name="+MenuCanvas.encode(midlet.submitForm.playerName)+"&email="+MenuCanvas.encode(midlet.submitForm.email); 

 	        httpConnection= (HttpConnection)Connector.open(scorescript);
       	    inputstream = httpConnection.openInputStream();
  	        httpConnection.getLength();
   		             httpConnection.getResponseCode();

   		      	    
   		      int ch;
   		      // Reads one byte at a time until end of stream and turns each byte into one char, so
   		      // the body is handled as single-byte text.
   		      while ((ch = inputstream.read()) != -1) 
   		      { 
    		             responseBuffer = responseBuffer + (char)ch;    
 		      }
 		            
 		      // Parsing runs on this same background thread, so the screen and display changes
 		      // that parseScores makes also come from here.
 		      parseScores();
             
        }
        catch (Exception ex)
        {
            // A network or I/O failure returns to the main menu; parse errors are caught inside
            // parseScores and never reach this handler.
            screen = 2;
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // The stream is closed before the connection it came from.
                if (inputstream != null) inputstream.close();
                if (httpConnection != null) httpConnection.close();
            }
            catch (IOException ex) {}
        }
        
    }

// ========== Global score parsing ==========
    
private void parseScores()
{
    try
                {
    	
    	// The count is everything after the first '{' up to the end, so the body must end with the
    	// number: for "A~~B~~C~~{3" the text after '{' is "3".
    	rankCount = Integer.parseInt(responseBuffer.substring(responseBuffer.indexOf('{')+1, responseBuffer.length()));
    	// A count of 0 or less, or one larger than the body itself, is rejected and the main menu
    	// shown.
    	if(rankCount <= 0 || rankCount > responseBuffer.length())
    	{
    		screen = 2;
    		return;
    	}
    	rankNames = new String[rankCount];
    	int i = 0;
    	// Each name ends with "~~". Each pass cuts off one name and its separator, and the loop
    	// stops when no separator is left. For "A~~B~~C~~{3", pass one stores A and leaves
    	// "B~~C~~{3", pass two stores B, and pass three stores C and leaves "{3".
    	while(responseBuffer.indexOf("~~") != -1 && i < rankCount)
    	{
    		rankNames[i] = responseBuffer.substring(0,responseBuffer.indexOf("~~"));

		 responseBuffer = responseBuffer.substring(responseBuffer.indexOf("~~") +2);
		 // i stops at rankCount-1 and never passes the array's last index; any further names are
		 // written into that last slot.
		 if(i < rankCount-1)
    	     { 
    	    	 i++;
    	     }
		 // Once i reaches the last slot the scorecard is shown. With rankCount 3 that happens on
		 // the second pass, and the third pass fills slot 2 after the display has already
		 // switched. If the body holds fewer separators, the screen is left unchanged.
		 if(i == rankCount-1)
    	     {
    	         screen = 28;
                 midlet.display.setCurrent(this);
    	     }
	
    	}
    		
    }
    catch (Exception ex)
    {
            // A malformed count makes parseInt throw; the error is only printed and screen stays
            // as it was.
            ex.printStackTrace();
    }
    
}



	//========== select tab input ==========
	private void select()
	{
	      // Confirm action for the current screen; screens with no case here ignore it.
	      switch (screen)// ========== Screen index ========== 
	       {
	         case 1: //========== Intro ==========
	            screen = 2;
	            break;
	            
	           case 2: //========== Main menu ==========
	             // Main menu entry n goes to screen 10 + n, so index 0 gives 10 (Start Game), 1
	             // gives 11, 2 gives 12 (sound toggle), 3 gives 13, 4 gives 14, 5 gives 15 and 6
	             // gives 16 (Exit).
	             screen = selection+10;
	              // selection is cleared on Start Game so the later menus begin at their first
	              // entry.
	              if(screen == 10)
	              {
	              selection = 0;
	              }
	              break;
	              
	            case 3: //=========== Pause menu ==========
	                // Pause entries map the same way to 20 to 23: Continue, New Game, Main menu
	                // and Exit.
	                screen = selection + 20;
	              break;
	              
	            case 11: //=========== Back to home screen from instructions ==========
	                 screen = 2;
	                 break;
	                 
	            case 13: //========== Back to home screen from highscore table ==========
	                 {screen = 2;}
	                 break;
	                 
	            case 15: //=========== Back to home screen from did you know ==========
	                 {screen = 2;}
	                 break;
	                 
	            case 24: //========== From race results to score screen ==========
	                 {screen = 25;
	                  // Reset so the score menu opens on Submit Score.
	                  selection=0;
	                     }
	                 break;
	            case 25: // ========== Score menu ==========
	                 // Submit Score leads to the Yes/No submission screen 29; Play again goes
	                 // straight to mode selection.
	                 if(selection == 0)
	                 {
	                 screen = 29;
	                 }// ========== Submit ==========
	                 else
	                 {
	                 screen = 30;
	                 selection=0;
	            // ========== Play Again ==========
	                 }
	                 break;
	                 
	            case 26: //=========== Back to home screen from best race time ==========
	                 {screen = 2;}
	                 break;
	                 
	            case 28: //=========== back button from Global Scorecard====================
	                 {screen = 2;}
	                 break;
	                 
	                 
	            case 30: //=========== Select mode to player selection ====================
	                 {
	                	 // The mode choice enters the car screen with the first car and a fresh
	                	 // slide-in from carX 0; modeIndex is kept.
	                	 screen = 31;
	                	   carIndex = 0;
	                	   carX=0;
	                	   carBob=0;
	                	   frameTick=0;
	                 }
	                 break;
	               
	           case 31: //=========== Start race from player selection ====================
	                    
	                	 // Confirm does nothing while a car is sliding, so a race can only start
	                	 // with the shown car at rest.
	                	 if(carX == 240) // Car in position.
	                	 {
	                		 screen = 62;
	                	 
	                	 }
	                 
	                 break;           
	                 
	           case 60: //=========== Country chosen: store and submit score ====================
	        	   // Copies the highlighted country into the form and saves the form, then builds
	        	   // the score record from name, email and country, each followed by "::".
	        	   midlet.submitForm.country = countries[countryIndex][countryItem];
	        	   midlet.submitForm.save();
	        	   midlet.scoreRecords.record = midlet.submitForm.playerName+"::"+midlet.submitForm.email+"::"+midlet.submitForm.country+"::";
	        	   midlet.scoreRecords.save();
	        	   if (midlet.submitForm.sendOnline)
	        	   {
	        		   try
	        		   {
	        			   String submitscript;
	        			   HttpConnection httpConnection;
	        			   // Spaces in the player name become underscores before encoding; the
	        			   // score comes from the form and the series from the midlet.
	        			   submitscript = "http://www.brightwave.example/backend/scoresubmission.asp?game="+midlet.gameId+"&name="+MenuCanvas.encode(midlet.submitForm.playerName.replace(' ', '_'))+"&score="+midlet.submitForm.score+"&series="+midlet.series+"&email="+MenuCanvas.encode(midlet.submitForm.email)+"&country="+MenuCanvas.encode(midlet.submitForm.country);
	        			   httpConnection = (HttpConnection)Connector.open(submitscript);
	        			   // Reading the response code sends the request. The body is never read,
	        			   // and unlike the global fetch this runs on the thread that delivered
	        			   // the key press.
	        			   httpConnection.getResponseCode();
	        			   httpConnection.close();
	        		   }
	        		   catch (Exception ex){}
	        		   // Both paths end on the main menu whether or not the request succeeded.
	        		   screen = 2;
	        		   break;
	        	   }
	        	   screen = 2;
	        	   break;
	                 
	            default: break;
	       }
	             
	}
	             
	    
// ========== Canvas ticker ==========
	public final void tick()
	{ 
		//Scrolling Player CAr
		if (screen == 31) {
			// Entry slide: 24 ticks of 10 pixels take carX from 0 to 240, moving the car from x
			// -220 to its rest position at x 20.
			if (carX>=0 && carX<240) {
				carX+=10;
			} else {
				// Exit slide after a Left or Right press set carX to 250: 23 more ticks reach 480,
				// where the car is drawn at x 260.
				if (carX>240 && carX<480) {
				carX+=10;
				// At 480 the carousel starts over from carX 0 with the next car (Right, wrapping 3
				// to 0) or the previous one (Left, wrapping 0 to 3).
				if (carX==480) {
					carX = 0;
					carBob = 0;
					frameTick = 0;
					if (steerDirection == 1) {
						if (carIndex<3) {
							carIndex++;
						} else {
							carIndex = 0;
						}
					} else if (steerDirection==2) {
						if (carIndex>0) {
							carIndex--;
						} else {
							carIndex = 3;
						}
					}
				}
			} else {
				// At rest, every third tick flips carBob between 0 and 1 to make the car bob.
				if (carX==240) {
					frameTick++;
					if (frameTick==3) {
						if (carBob == 0) {
							carBob++;
						} else {
							carBob--;
						}
						frameTick=0;
					}
				}
			}
			}
		}

	    // The music is started on every tick except on the logo and country screens, unless sound
	    // is off; calling start on a player that is already running has no effect.
	    if(screen != 0 && screen != 60)
	    {
	        if (soundOff == 0)
	    	{
				try
				{
					player.start();
				}
				catch (Exception ex){}
			}
	    }
	    // Each tick ends with a repaint, which lets the routing-only screen values in paint
	    // advance to their targets.
	    repaint();
	 }
	
	
	
}
