/*
 * Runs every non-race screen of the game on one canvas: splash and intro, main and pause menus,
 * help and about text, top scores, race ranking and score, the online scorecard, a country picker
 * and car selection. The integer screen decides what paint draws and how keyPressed and
 * selectAction react. Several screen values draw nothing and only set screen to another value, so
 * the jump takes effect on the next repaint. tick advances the car-selection animation, starts the
 * intro music and requests a repaint. Race results come from the midlet's driving canvas, and
 * screens 61 and 62 free this canvas's images and hand the display to it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final public class MenuCanvas extends Canvas 
{
	/**
	 * Shared game object; supplies screen size and origin, the driving canvas, score records,
	 * submit form and display used throughout.
	 */
	FormulaFirestorm midlet;
	/**
	 * Counts ticks while the chosen car is parked; every third tick flips carY so the car bobs.
	 */
	int wobbleCounter;
	/**
	 * Direction of the car-selection exit slide, set by keyPressed and read by tick: 1 moves to
	 * the next car, 2 to the previous one.
	 */
	int carDir;
	/**
	 * Current screen id that paint, keyPressed and selectAction all branch on. Menu choices become
	 * ids by adding the highlighted index to 10 (main menu) or 20 (pause menu).
	 */
	int screen;
	int introCounter;
	int menuCounter;
	/**
	 * 0 or 1, flipped by screen 12, which also swaps the menu label between Sound ON and Sound
	 * OFF.
	 */
	int sound;
	/**
	 * First scorecard line shown on screen 28; the up and down keys keep it between 0 and 5.
	 */
	int scrollOffset;
	int scoreCount;
	/**
	 * Highlighted row of practiseMenuItems on screen 30, 0 or 1.
	 */
	int modeIndex;
	/**
	 * Body of the scorecard HTTP response, built one byte at a time and then cut down in place by
	 * parseHighScores.
	 */
	private String responseText;
	/**
	 * Digit images indexed by digit value when the score is drawn.
	 */
	Image digits[] = new Image[10];
	Image logo, intro, homebg, teambg, pressImage, carB, carG, carR, carYellow, chooseModeImage, scoreimg, rankCarRedImage, rankCarGreenImage, rankCarYellowImage, rankCarBlueImage;
	/**
	 * MIDI player for the intro screen; closed and set to null when the intro is left.
	 */
	Player introPlayer;
	/**
	 * Chosen car, 0 to 3 in the order blue, green, red, yellow; the same order picks the ranking
	 * images.
	 */
	int carIndex;
	/**
	 * Car-selection position: 0 to 240 slides in, 240 is parked, above 240 up to 480 slides out.
	 * The car is drawn at -230+carX, so 240 puts it at x 10.
	 */
	int carX;
	int carY;
	
    String mainMenuItems[] = {"Start Game","Instructions","Sound ON","Top Score","Global Scorecard","About Tidepool Games","Exit"};
    String pauseMenuItems[] = {"Continue Game","New Game","Main menu","Exit"};
    String practiseMenuItems[] = {"Practise","Race"};
    /**
     * Global scorecard entries filled by parseHighScores, sized by the count in the response.
     */
    String[] scoreLines; 
    String submitMenuItems[] ={"Submit Score","Play again"}; 
    String globalHelpLines[] ={"Retrieval of Global", "Scorecard will", "depend on carrier", "networks and", "handset compatibility"}; 
    String submitHelpLines[] ={"Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)"}; 
    String aboutLines[] ={"Did you know that Fugu","is a fatal delicacy?","Now experience the","same heart pounding","but yet deliciously","prepared menu of","games @","www.tidepoolgames.example.","What r u waiting for?","Get Hooked!"}; 
    String instructionLines[] ={"Use 4&6 to control","your car.","Acceleration is","automatic and you","need to complete","3 laps in the","shortest time to","set a high score."}; 
    String alphabet[] = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
    /**
     * Selected letter on the country screen, 0 to 25; also the first index into countries.
     */
    int letterIndex;
    /**
     * Selected country within the list for letterIndex; reset to 0 whenever the letter changes.
     */
    int countryIndex;
    /**
     * Country names grouped per letter; set to null once a country is chosen.
     */
    String countries[][];

	/**
	 * The logo and intro load in their own try, so a failure there still lets loadImages run; a
	 * missing image stays null. The intro MIDI is prefetched and realized up front so tick can
	 * start it; failures are only printed and leave introPlayer null.
	 */
	public MenuCanvas(FormulaFirestorm midlet) 
	{
		this.midlet = midlet;
		try
		{
		    logo = Image.createImage("/fuguLogo.png");
		    intro = Image.createImage("/intro.png");
		}
		catch(Exception e)
		{
		}
		loadImages();
		try 
		{
	    	introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/intro.mid"),"audio/midi" );
	    	introPlayer.prefetch();
	    	introPlayer.realize();
		} 

		catch (IOException ioException) 
	    {
			System.out.println(""+ioException);
		}
		catch (MediaException me) 
		{
		me.printStackTrace();
		} 
	}
	
	/**
	 * All menu images load in one try, so the first failure stops the rest and leaves them null.
	 */
	final void loadImages()
	{
	    try
	    {
	    	for (int i = 0; i < 10; i++)
	    	{	
			    digits[i] = Image.createImage("/sbg/" + i + ".png");
	    	}
			homebg=Image.createImage("/menubg.png");
			pressImage=Image.createImage("/pess.png");
			Image.createImage("/btn2.png");
			carB=Image.createImage("/carB.png");
			carG=Image.createImage("/carG.png");
			carR=Image.createImage("/carR.png");
			carYellow=Image.createImage("/carY.png");
			chooseModeImage=Image.createImage("/chooseMode.png");
			rankCarBlueImage=Image.createImage("/ranking/carB.png");
			rankCarGreenImage=Image.createImage("/ranking/carG.png");
			rankCarRedImage=Image.createImage("/ranking/carR.png");
			rankCarYellowImage=Image.createImage("/ranking/carY.png");
			scoreimg=Image.createImage("/score.png");
			teambg=Image.createImage("/teambg.png");
		}
		catch(Exception e){}
	}
	
	/**
	 * Drops this canvas's image references so the System.gc call in screens 61 and 62 can reclaim
	 * them before the driving canvas loads its own images.
	 */
	private void releaseImages()
	{
	    	for (int i = 0; i < 10; i++)
	    	{	
			    digits[i] = null;
	    	}
	    	logo = null;
			
		    intro = null;
			homebg = null;
			pressImage = null;
			carB = null;
			carG = null;
			carR = null;
			carYellow = null;
			chooseModeImage = null;
			rankCarBlueImage = null;
			rankCarGreenImage = null;
			rankCarRedImage = null;
			rankCarYellowImage = null;
			scoreimg = null;
			teambg = null;

	}

	/**
	 * Draws each line gap pixels below the last, starting at startpt, all in the selected style;
	 * used for help and about pages.
	 */
	private void menu(Graphics g, String[] item, int x, int startpt, int gap)
	{
		for(int i=0;i<item.length;i++)
		{
			TextRenderer.draw(g,item[i],x,startpt + gap*i,20,TextRenderer.selectedStyle);
		}
	}
	
	/**
	 * Draws a menu as 10-pixel bars 15 pixels apart; the row equal to count gets a lighter grey
	 * bar and the selected style. Example: startpt 45 and count 2 put the highlight bar at y 75.
	 */
	private void select(Graphics g, String[] item, int count,int startpt)
	{
		for(int i=0;i<item.length;i++)
		{
			if(i==count)
			{
				g.setColor(154,154,154);
			    g.fillRect(10,startpt+i*15,108,10);
				TextRenderer.draw(g,item[i],midlet.originX,startpt+(i*15)+1,20,TextRenderer.selectedStyle);
			}
			else
			{
			    g.setColor(86,86,86);
			    g.fillRect(10,startpt+i*15,108,10);
				TextRenderer.draw(g,item[i],midlet.originX,startpt+(i*15)+1,20,TextRenderer.normalStyle);
			}
		}
	}
	
	public final void paint(Graphics g) 
	{
		switch (screen)
		{
		// Splash: the bar grows 5 pixels per paint over its 70-pixel track, so after 14 paints
		// introCounter equals 70 and the intro screen follows. The test is an exact match, so the
		// step has to divide 70.
		case 0:
		g.setColor(255, 255, 255);
		g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
		introCounter=introCounter+5;
		// Anchor 3 is HCENTER|VCENTER, centring the logo on the midlet's origin.
		g.drawImage(this.logo,midlet.originX,midlet.originY,3);
		g.setColor(255,0,0);
		g.fillRect(28,130,70,8);
		g.setColor(0,0,0);
		g.fillRect(28,130,introCounter,8);
			if(introCounter==70)
			{
			  screen = 1;
			  introCounter=0;
			}
	    break;
			
		case 1:
		// Anchor 20 is TOP|LEFT. This screen stays until selectAction stops the music.
		g.drawImage(this.intro,0,0,20);
		break;

    	case 2:
		g.drawImage(this.homebg,0,0,20);
		select(g,mainMenuItems,menuCounter,45);
		break;
		
		case 3:
		g.drawImage(this.homebg,0,0,20);
		select(g,pauseMenuItems,menuCounter,45);
		break;
		
		// Start Game: if the driving canvas has quitting set, screen 61 resumes it; otherwise
		// screen 30 offers the mode choice.
		case 10:
		if(midlet.drivingCanvas.quitting)
		{
        	  screen = 61;
		}
		else
        {
		  screen = 30;
        }
		break;

		case 11:
		g.drawImage(this.homebg,0,0,20);
		menu(g,instructionLines,midlet.originX,50,12);
		break;

		// Toggles sound and its label, returns to the main menu and repaints at once, since
		// nothing was drawn on this pass.
		case 12:
		if(sound==0)
		{
			sound = 1;
		    mainMenuItems[2] = "Sound OFF";
			screen=2;
			repaint();
		}
		else
		{
			sound = 0;
		    mainMenuItems[2] = "Sound ON";
			screen=2;
			repaint();
		}
		break;
		
		case 13:
		g.drawImage(this.homebg,0,0,20);
        // Row labels and the five stored top scores are drawn as two columns at x 40 and 80, with
        // a red rule under each row.
        String finalscores[] = {"Top5","1","2","3","4","5"};
        String scores[] = {"Score","" +midlet.scoreRecords.topScores[0],""+midlet.scoreRecords.topScores[1],""+midlet.scoreRecords.topScores[2],""+midlet.scoreRecords.topScores[3],""+midlet.scoreRecords.topScores[4]};
		for(int i=0;i<finalscores.length;i++)
		{
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM  ,Font.STYLE_PLAIN ,Font.SIZE_SMALL ));
			g.setColor(255,255,255);
			g.drawString(finalscores[i],40,50+i*15,Graphics.HCENTER|Graphics.TOP);
			g.drawString(scores[i],80,50+i*15,Graphics.HCENTER|Graphics.TOP);
			g.setColor(255,0,0);

			g.drawLine(10,62+i*15,108,62+i*15);
		}
		break;		

		case 14:
		g.drawImage(this.homebg,0,0,20);
		menu(g,globalHelpLines,midlet.originX,60,12);
		TextRenderer.draw(g,"(#)Back",100,140,20,TextRenderer.selectedStyle);
		TextRenderer.draw(g,"Continue(*)",35,140,20,TextRenderer.selectedStyle);
		break;		

		case 15:
		g.drawImage(this.homebg,0,0,20);
		menu(g,aboutLines,midlet.originX,45, 11);
		break;		
		
		// Exit from the main menu ends the midlet.
		case 16:
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
		break;

		// Continue Game goes through screen 10, so it resumes the race while quitting is still
		// set.
		case 20:		
		screen = 10;
		break;

		// New Game clears quitting before the next paint of screen 10, so that paint picks the
		// mode screen instead of resuming.
		case 21:
		screen = 10;
		midlet.drivingCanvas.quitting = false;
		menuCounter=0;
		break;

		case 22:
		screen = 2;
		menuCounter=0;
		break;

		// Exit from the pause menu reuses screen 16's shutdown.
		case 23:
		screen = 16;
		break;

		case 24:
		// ranking position of the player's race time among the fixed reference times
		int wan = 0;
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
        // wan counts the reference times faster than the player's: two minutes or more is last
        // (3), and anything under 1:43 is first (0). Example: 1:50:00 has minutes 1 and seconds
        // 50, which lands in the seconds-below-56 branch, so wan is 1 and the player is second.
        if (midlet.drivingCanvas.minutes >= 2)
        {
         wan = 3;
        }
        else if (midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds >= 43)
        {
         if(midlet.drivingCanvas.seconds == 43)
         {
          if(midlet.drivingCanvas.centiseconds > 5)
          {
           wan = 1;
          }
          else
          {
           wan = 0;
          }
         }
         else if(midlet.drivingCanvas.seconds < 56)
         {
          wan = 1;
         }
         else if(midlet.drivingCanvas.seconds == 56 && midlet.drivingCanvas.centiseconds <= 46)
         {
           if(midlet.drivingCanvas.centiseconds <= 46)
           {
            wan = 1;
           }
           else
           {
            wan = 2;
           }
         }
         else if(midlet.drivingCanvas.seconds < 56)
         {
          wan = 2;
         }
         else if(midlet.drivingCanvas.seconds == 56)
         {
           if(midlet.drivingCanvas.centiseconds <= 91)
           {
            wan = 2;
           }
           else
           {
            wan = 3;
           }
         }
         else
         {
          wan = 3;
         }
        }
        else
        {
         wan = 0;
        }
        // btm1 is the y of the player's car image and btm2 to btm4 those of the opponents; each
        // car sits 20 pixels above its time row at 42, 74, 106 or 138. The player's time takes row
        // wan and the fixed times fill the other rows in order.
        int btm1=0,btm2=0,btm3=0,btm4=0;
		if(wan==0)
		{
	        btm1=22;
        	btm2=54;
		    btm3=86;
        	btm4=118;
	        TextRenderer.draw(g,""+"0" + midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,42,20,TextRenderer.selectedStyle);
	        TextRenderer.draw(g,"01:43:5",midlet.originX,74,20,TextRenderer.selectedStyle);
	       TextRenderer.draw(g,"01:56:46",midlet.originX,106,20,TextRenderer.selectedStyle);
	        TextRenderer.draw(g,"01:56:91",midlet.originX,138,20,TextRenderer.selectedStyle);
		}
		else if(wan==1)
		{
	        btm2=22;
        	btm1=54;
		    btm3=86;
        	btm4=118;
	       	TextRenderer.draw(g,"01:43:5",midlet.originX,42,20,TextRenderer.selectedStyle);
	       TextRenderer.draw(g,""+"0" + midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,74,20,TextRenderer.selectedStyle);
          	TextRenderer.draw(g,"01:56:46 ",midlet.originX,106,20,TextRenderer.selectedStyle);
	      	TextRenderer.draw(g,"01:56:91",midlet.originX,138,20,TextRenderer.selectedStyle);
		}
		else if(wan==2)
		{
	        btm2=22;
        	btm3=54;
		    btm1=86;
        	btm4=118;
        	TextRenderer.draw(g,"01:43:5",midlet.originX,42,20,TextRenderer.selectedStyle);
	       	TextRenderer.draw(g,"01:56:46 ",midlet.originX,74,20,TextRenderer.selectedStyle);
   	       TextRenderer.draw(g,""+"0" + midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,106,20,TextRenderer.selectedStyle);
	        TextRenderer.draw(g,"01:56:91",midlet.originX,138,20,TextRenderer.selectedStyle);
		}
		else
		{
	        btm2=22;
        	btm3=54;
		    btm4=86;
        	btm1=118;
   	      	TextRenderer.draw(g,"01:43:5",midlet.originX,42,20,TextRenderer.selectedStyle);
	       	TextRenderer.draw(g,"01:56:46 ",midlet.originX,74,20,TextRenderer.selectedStyle);
	        TextRenderer.draw(g,"01:56:91",midlet.originX,106,20,TextRenderer.selectedStyle);
            if (midlet.drivingCanvas.minutes < 10)
            {
            	TextRenderer.draw(g,""+"0" + midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,138,20,TextRenderer.selectedStyle);
            }
            else
            {	
            	TextRenderer.draw(g,""+ midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,138,20,TextRenderer.selectedStyle);
            }
		}
		// Anchor 17 is TOP|HCENTER. The player's car colour comes from carIndex.
		switch (carIndex)
		{
			case 0:
	        g.drawImage(this.rankCarBlueImage,midlet.originX,btm1,17);
            break;
            case 1:
	        g.drawImage(this.rankCarGreenImage,midlet.originX,btm1,17);
            break;
            case 2:
	        g.drawImage(this.rankCarRedImage,midlet.originX,btm1,17);
            break;
            case 3:
	        g.drawImage(this.rankCarYellowImage,midlet.originX,btm1,17);
            break;
        }
		// All three other rows use the colour of the driving canvas's car2.
		switch (midlet.drivingCanvas.car2.colorIndex)
		{
			case 0:
	        g.drawImage(this.rankCarBlueImage,midlet.originX,btm2,17);
	        g.drawImage(this.rankCarBlueImage,midlet.originX,btm3,17);
	        g.drawImage(this.rankCarBlueImage,midlet.originX,btm4,17);
            break;
            case 1:
	        g.drawImage(this.rankCarGreenImage,midlet.originX,btm2,17);
	        g.drawImage(this.rankCarGreenImage,midlet.originX,btm3,17);
	        g.drawImage(this.rankCarGreenImage,midlet.originX,btm4,17);
            break;
            case 2:
	        g.drawImage(this.rankCarRedImage,midlet.originX,btm2,17);
	        g.drawImage(this.rankCarRedImage,midlet.originX,btm3,17);
	        g.drawImage(this.rankCarRedImage,midlet.originX,btm4,17);
            break;
            case 3:
            g.drawImage(this.rankCarYellowImage,midlet.originX,btm2,17);
            g.drawImage(this.rankCarYellowImage,midlet.originX,btm3,17);
            g.drawImage(this.rankCarYellowImage,midlet.originX,btm4,17);
            break;
        }
		break;		
		
		// Shows the score as four digit images at x 22, 43, 64 and 85, padding with zero images on
		// the left. Example: score 357 becomes "357" and is drawn as 0, 3, 5, 7.
		case 25:
		g.drawImage(this.homebg,0,0,20);
	    g.drawImage(scoreimg,midlet.originX,50,17);
		if(midlet.drivingCanvas.score < 10)
		{
			g.drawImage(digits[0],22,80,20);
			g.drawImage(digits[0],43,80,20);
			g.drawImage(digits[0],64,80,20);
			g.drawImage(digits[midlet.drivingCanvas.score],85,80,20);
		}
		else if(midlet.drivingCanvas.score >= 10 && midlet.drivingCanvas.score < 100)
		{
			String scoreText = "" + midlet.drivingCanvas.score;
			g.drawImage(digits[0],22,80,20);
			g.drawImage(digits[0],43,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(0,1))],64,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(1))],85,80,20);
		}
		else if(midlet.drivingCanvas.score >= 100 && midlet.drivingCanvas.score < 1000)
		{
			String scoreText = "" + midlet.drivingCanvas.score;
			g.drawImage(digits[0],22,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(0,1))],43,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(1,2))],64,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(2))],85,80,20);
		}
		else if(midlet.drivingCanvas.score >= 1000 && midlet.drivingCanvas.score < 10000)
		{
			String scoreText = "" + midlet.drivingCanvas.score;
			g.drawImage(digits[Integer.parseInt(scoreText.substring(0,1))],22,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(1,2))],43,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(2,3))],64,80,20);
			g.drawImage(digits[Integer.parseInt(scoreText.substring(3))],85,80,20);
		}
		// Below the score sit Submit Score and Play again, highlighted by menuCounter.
		select(g,submitMenuItems,menuCounter,120);
		break;		
		
		// Shows the race time under the image of the player's car.
		case 26:
		g.drawImage(this.homebg,0,0,20);
        TextRenderer.draw(g,"" + "0" + midlet.drivingCanvas.minutes + ":" + midlet.drivingCanvas.seconds + ":" + midlet.drivingCanvas.centiseconds,midlet.originX,101,20,TextRenderer.selectedStyle);
        switch (carIndex)
        {
            case 0:
        	g.drawImage(this.rankCarBlueImage,midlet.originX,69,17);
            break;
            case 1:
        	g.drawImage(this.rankCarGreenImage,midlet.originX,69,17);
            break;
            case 2:
    	    g.drawImage(this.rankCarRedImage,midlet.originX,69,17);
            break;
            case 3:
    	    g.drawImage(this.rankCarYellowImage,midlet.originX,69,17);
            break;
        }
		break;		
		
		// Shows five scorecard lines from scrollOffset, skipping slots past the end of the array
		// or still null. The arrows show which directions can still scroll.
		case 28:
		g.drawImage(this.homebg,0,0,20);
		for(int i=0;i<5;i++)
		{
			g.setColor(255,0,0);
			g.drawLine(12,72+i*15,104,72+i*15);
			if(i+scrollOffset < scoreLines.length && scoreLines[i+scrollOffset] != null)
			{
				TextRenderer.draw(g,scoreLines[i+scrollOffset],64,60+i*15,20,TextRenderer.selectedStyle);
			}
		}
		if(scrollOffset > 0)
		{
			TextRenderer.draw(g,"}",64,141,20,TextRenderer.selectedStyle);
		}
		if(scrollOffset < 5)
		{
			TextRenderer.draw(g,"{",64,135,20,TextRenderer.selectedStyle);
		}
		break;		

		// Asks whether to submit online; keyPressed treats star or key -6 as yes and pound or -7
		// as no.
		case 29:
		g.drawImage(this.homebg,0,0,20);
		menu(g,submitHelpLines,midlet.originX,50,12);
		TextRenderer.draw(g,"(#)No",100,140,20,TextRenderer.selectedStyle);
		TextRenderer.draw(g,"Yes(*)",35,140,20,TextRenderer.selectedStyle);
		break;		
		
		// Mode choice between Practise and Race, highlighted by modeIndex.
		case 30:
		g.drawImage(this.homebg,0,0,20);
        g.drawImage(chooseModeImage,midlet.originX,45,17);
		select(g,practiseMenuItems,modeIndex,125);
        break;

		// Draws the current car at its animated position with its team name; tick moves it, and
		// keyPressed starts the change of car.
		case 31:
		g.drawImage(this.teambg,0,0,20);
        switch (carIndex)
        {
            case 0:
        	g.drawImage(this.carB,-230+carX,105+carY,20);
            TextRenderer.draw(g,"Dare Devil Racing",midlet.originX,142,20,TextRenderer.normalStyle);
            break;
            case 1:
        	g.drawImage(this.carG,-230+carX,105+carY,20);
            TextRenderer.draw(g,"Rock Star Racing",midlet.originX,142,20,TextRenderer.normalStyle);
            break;
            case 2:
        	g.drawImage(this.carR,-230+carX,105+carY,20);
            TextRenderer.draw(g,"Sumo Racing",midlet.originX,142,20,TextRenderer.normalStyle);
            break;
            case 3:
        	g.drawImage(this.carYellow,-230+carX,105+carY,20);
            TextRenderer.draw(g," Speed Demon Racing",midlet.originX,142,20,TextRenderer.normalStyle);
            break;
        }
        break;	
		
		// Country picker: a letter strip across the top, the countries for that letter below, then
		// the press prompt.
		case 60:
		g.setColor(0xE9,0xE9,0xE9);
		g.fillRect(0,0,240,320);
		TextRenderer.draw(g,"your country",64,5,20,0,TextRenderer.plainStyle);
		TextRenderer.draw(g,"{",5,17,20,0,TextRenderer.plainStyle);
		TextRenderer.draw(g,"}",124,17,20,0,TextRenderer.plainStyle);
		// letter strip shows 11 letters, scrolling once the selection passes the last one
		for(int i=0;i<11;i++)
		{
			if(letterIndex < 11)
			{
				if(i == letterIndex)
				{
					TextRenderer.draw(g,alphabet[i],13+i*10,17,20,0,TextRenderer.highlightStyle);
				}
				else
				{
					TextRenderer.draw(g,alphabet[i],13+i*10,17,20,0,TextRenderer.plainStyle);
				}
			}
			else
			{
				// Past the first 11 letters, the strip shows letters letterIndex-10 to letterIndex
				// with the selection in the last slot. Example: letterIndex 15 shows the letters
				// at indices 5 to 15.
				if(i == 10 )
				{
					TextRenderer.draw(g,alphabet[i+(letterIndex-10)],13+i*10,17,20,0,TextRenderer.highlightStyle);
				}
				else
				{
					TextRenderer.draw(g,alphabet[i+(letterIndex-10)],13+i*10,17,20,0,TextRenderer.plainStyle);
				}
			}
		}
		// Up to five countries are listed directly; the selected one is drawn in plainStyle and
		// the others in highlightStyle.
		if(countries[letterIndex].length <= 5)
		{
			for(int i=0;i<countries[letterIndex].length;i++)
			{
				if(i == countryIndex)
				{
					TextRenderer.draw(g,countries[letterIndex][i],64,37+i*10,20,0,TextRenderer.plainStyle);
				}
				else
				{
					TextRenderer.draw(g,countries[letterIndex][i],64,37+i*10,20,0,TextRenderer.highlightStyle);
				}
			}
		}
		else
		{
		    // Longer lists show five at a time. Once countryIndex reaches 5, the window ends at
		    // the selection and shows entries countryIndex-4 to countryIndex, with up and down
		    // arrows.
		    for(int i=0;i<5;i++)
		    {
			    if(countryIndex < 5)
			    {
				    if(i == countryIndex)
				    {
					    TextRenderer.draw(g,countries[letterIndex][i],64,37+i*10,20,0,TextRenderer.plainStyle);
				    }
				    else
				    {
					    TextRenderer.draw(g,countries[letterIndex][i],64,37+i*10,20,0,TextRenderer.highlightStyle);
				    }
			    }
			    else
			    {
				    if(i == 4 )
				    {
					    TextRenderer.draw(g,countries[letterIndex][i+(countryIndex-4)],64,37+i*10,20,0,TextRenderer.plainStyle);
				    }
				    else
				    {
					    TextRenderer.draw(g,countries[letterIndex][i+(countryIndex-4)],64,37+i*10,20,0,TextRenderer.highlightStyle);
				    }
			    }
		    }
 			TextRenderer.draw(g,"{",64,30,20,TextRenderer.normalStyle);
			TextRenderer.draw(g,"}",64,85,20,TextRenderer.normalStyle);
		}
		g.drawImage(pressImage,64,114,17);
		break;		
		
		// Resumes the race: frees the menu images and requests collection before the driving
		// canvas reloads its images and car sprites. It then clears the quitting and paused flags,
		// sets controller state 1 and shows the driving canvas.
		case 61:
		releaseImages();
		System.gc();
		midlet.drivingCanvas.loadImages();
		midlet.drivingCanvas.createCarSprites();
		midlet.drivingCanvas.quitting = false;
	    midlet.drivingCanvas.paused = false;
		midlet.controller.state = 1;
	    midlet.display.setCurrent(midlet.drivingCanvas);
		break;
		
		// Starts a new race the same way, calling initRace instead of recreating the sprites.
		case 62:
		releaseImages();
		System.gc();
		midlet.drivingCanvas.loadImages();
		midlet.drivingCanvas.initRace();
		midlet.controller.state = 1;
		midlet.drivingCanvas.quitting = false;
	    midlet.display.setCurrent(midlet.drivingCanvas);
		break;

		default:
	    break;
		}
	}
	
	/**
	 * Maps the key to a game action and updates the current screen's selection; fire and 5 confirm
	 * through selectAction. Up and down wrap on the main and pause menus but stop at the ends
	 * elsewhere. Any exception from a handler is discarded, keeping the changes made before it.
	 */
	public final void keyPressed(int key) 
	{
		try
		{
			switch(getGameAction(key))
			{
				case LEFT:
				case KEY_NUM4:
					// On car selection a move is accepted only while the car is parked at 240.
					// Bumping carX to 250 lets tick slide it out and then pick the next car
					// (carDir 1) or the previous one (carDir 2).
					if(screen==31 && carX == 240 )
					{
						carX = carX + 10;
						carDir = 2;
					}
					else if(screen == 60)
					{
					    // Letters wrap, so left from index 0 goes to 25; the country choice
					    // restarts at the top of the new list.
					    letterIndex = (letterIndex > 0)?letterIndex -1:letterIndex + 25;
						countryIndex=0;
					}
					break;
					
				case RIGHT:
				case KEY_NUM6:
					if(screen==31 && carX == 240)
					{
						carX = carX + 10;
						carDir = 1;
					}
					else if(screen == 60)
					{
					    letterIndex = (letterIndex < 25)?letterIndex + 1:0;
						countryIndex=0;
					}
					break;
					
				case DOWN:
				case KEY_NUM8:
					if(screen == 2) 
					{
						// Wraps from the last item back to the first.
						menuCounter = (menuCounter < mainMenuItems.length - 1)?menuCounter + 1:0;
					}
					else if(screen == 3)
					{
						menuCounter = (menuCounter < pauseMenuItems.length - 1)?menuCounter + 1:0;
					}
					else if(screen == 30 && modeIndex == 0)
					{
						modeIndex++;
					}
					else if(screen == 25 && menuCounter == 0)
					{
						menuCounter++;
					}
					else if(screen == 28)
					{
						if(scrollOffset<5)
						{
							scrollOffset++;
						}
					}
					else
					{
						if(screen == 60)
						{
					        // Country selection wraps from the end of the list back to 0.
					        countryIndex = (countryIndex < countries[letterIndex].length - 1)?countryIndex + 1:0;
						}
					}
					break;
					
				case UP:
				case KEY_NUM2:
					if(screen == 2)
					{
						// At 0 this adds length-1 and wraps to the last item, which is index 6 on
						// the main menu.
						menuCounter = (menuCounter > 0)?menuCounter - 1:menuCounter + (mainMenuItems.length - 1);
					}
					else if(screen == 3)
					{
						menuCounter = (menuCounter > 0)?menuCounter - 1:menuCounter + (pauseMenuItems.length - 1);
					}
					else if(screen == 30 && modeIndex == 1)
					{
						modeIndex--;
					}
					else if(screen == 25 && menuCounter == 1)
					{
						menuCounter--;
					}
					else if(screen == 28)
					{
						if(scrollOffset>0)
						{
							scrollOffset--;
						}
					}
					else
					{
						if(screen == 60)
						{
							countryIndex = (countryIndex > 0)?countryIndex - 1:countryIndex + (countries[letterIndex].length - 1);
						}
					}
					break;
				case FIRE: 
				case KEY_NUM5:
				selectAction();
				break;
				default:
				// Keys that are not game actions: on screen 14, key -6 or star starts the
				// scorecard fetch and -7 or pound goes back.
				if(key == -6 && screen == 14 || key == KEY_STAR && screen == 14)
				{
					// the fetch waits on the network, so it runs in its own thread
					new Thread()
					{
						public void run()
						{
							fetchHighScores();
						}
					}.start();
				}
				else if(key == -7 && screen == 14 || key == KEY_POUND && screen == 14)
				{
					screen = 2;
				}
				else if(key == -6 && screen == 29 || key == KEY_STAR && screen == 29)
				{
					// On screen 29, yes opens the submit form marked for online sending.
					midlet.submitForm.sendOnline = true;
			    	midlet.display.setCurrent(midlet.submitForm);
				}
				else if(key == -7 && screen == 29 || key == KEY_POUND && screen == 29)
				{
					// No: if the score beats none of the five top scores, just return to the menu;
					// otherwise the form and records are saved locally first.
					if(midlet.scoreRecords.topScores[0] >= midlet.drivingCanvas.score && midlet.scoreRecords.topScores[1] >= midlet.drivingCanvas.score && midlet.scoreRecords.topScores[2] >= midlet.drivingCanvas.score && midlet.scoreRecords.topScores[3] >= midlet.drivingCanvas.score && midlet.scoreRecords.topScores[4] >= midlet.drivingCanvas.score)
					{
						screen = 2;
					}
					else
					{
						midlet.submitForm.save();
						midlet.scoreRecords.save();
						screen = 2;
					}
				}
				else if(key == -6 || key == KEY_STAR)
				{
					// On other screens, -6 or star acts like fire.
					selectAction();
				}
				break;
			}
		}
		catch(Exception e){}
	}

	// percent-encodes a value for use in a URL query string
	static String encode(String value) throws UnsupportedEncodingException
	{
		// Works on the UTF-8 bytes: letters, digits and - _ . ~ are copied, and every other byte
		// becomes % plus two uppercase hex digits from its high and low nibble. Example: a space
		// (0x20) becomes %20, and é (bytes C3 A9) becomes %C3%A9. String.valueOf turns null into
		// the text null.
		byte[] bytes = String.valueOf(value).getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for(int i=0;i<bytes.length;i++)
		{
			// Masking with 0xFF makes bytes above 127 positive so their nibbles index the hex
			// table.
			int ch = bytes[i] & 0xFF;
			if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '~')
			{
				out.append((char) ch);
			}
			else
			{
				out.append('%');
				out.append("0123456789ABCDEF".charAt(ch >> 4));
				out.append("0123456789ABCDEF".charAt(ch & 0xF));
			}
		}
		return out.toString();
	}

	/**
	 * Runs on the thread started from screen 14. It requests the scorecard with the game id and
	 * the encoded player name and email, then reads the body byte by byte into responseText,
	 * taking each byte as one char, and parses it. On a failure the main menu screen is set. The
	 * stream and connection are closed in every case.
	 */
	private void fetchHighScores()
	{
		HttpConnection hc = null;
		InputStream stream = null;
		try
		{
			responseText = "";
			hc = (HttpConnection) Connector.open("http://www.tidepoolgames.example/backend/globalhighscore1.asp?game="+midlet.gameId+"&name="+encode(midlet.submitForm.playerName)+"&email="+encode(midlet.submitForm.email));
			stream = hc.openInputStream();
			long l = hc.getLength();
			hc.getResponseCode();
			int r;
			while ((r = stream.read()) != -1) 
			{
				responseText = responseText + (char) r;
			}
			parseHighScores();
		}
		catch(Exception e){  e.printStackTrace();screen=2; }
		finally
		{
			try
			{
				if(stream != null) stream.close();
				if(hc != null) hc.close();
			}
			catch(IOException e){}
		}
	}
	
	// response holds the entries separated by "~~", with the entry count after '{'
	private void parseHighScores()
	{
		try
		{
	        // The number after the first '{' up to the end of the text sets how many entries are
	        // stored.
	        scoreCount = Integer.parseInt(responseText.substring(responseText.indexOf('{') + 1,responseText.length()));
			scoreLines = new String[scoreCount];
			int found=0;
			// Each pass stores the text before the next ~~ in scoreLines[found] and drops it along
			// with the separator. found stops at scoreCount-1, and reaching it shows screen 28.
			// Example: "A~~B~~C~~{3" stores A at 0, B at 1 (screen 28 is set here) and C at 2.
			while(responseText.indexOf("~~") != -1)
			{
	       		scoreLines[found] = responseText.substring(0,responseText.indexOf("~~"));
	       		responseText = responseText.substring(responseText.indexOf("~~")+2);
		        if(found < scoreCount - 1)
		        {
		        	found += 1;
		        }
		        if(found == scoreCount - 1)
		        {
		        	screen = 28;
		        	midlet.display.setCurrent(this);
		        }
			}
		}
	    catch(Exception e){ e.printStackTrace(); }
	}
	
/**
 * Confirms the current screen's choice, mostly by setting the next screen id; paint carries out
 * the move on the next repaint.
 */
private void selectAction() 
{
	switch(screen)
	{
    	// Leaving the intro stops and closes the music; errors are ignored and the player is
    	// dropped either way.
    	case 1:
        try 
        {
         introPlayer.stop();
         introPlayer.close();
        } 
        catch (Exception e) {}
        introPlayer = null;
		screen=2;
		break;
    	case 2:
		// The main menu index plus 10 gives the screen, so 0 (Start) is 10 and 6 (Exit) is 16.
		// Start resets menuCounter for the menus that follow.
		screen=menuCounter+10;
		if(screen==10)
		{
		menuCounter=0;
		}
		break;
		case 3:
		// The pause menu index plus 20 gives 20 Continue, 21 New Game, 22 Main menu and 23 Exit.
		screen=menuCounter+20;
		break;
		case 11:
		screen=2;
		break;
		case 13:
		screen=2;
		break;
		case 15:
		screen=2;
		break;
		case 24:
		screen=25;
		menuCounter=0;
		break;
		case 25:
		// Submit Score goes to the online question (29); Play again goes to mode choice (30).
		if(menuCounter == 0)
		{
			screen = 29;
		}
		else
		{
			screen = 30;
			menuCounter=0;
		}
		break;
		case 26:
		screen=2;
		break;
		case 28:
		screen=2;
		break;
		case 30:
		// Entering car selection starts the slide-in from the left with the first car.
		screen=31;
		carIndex = 0;
		carX=0;
		carY=0;
		wobbleCounter=0;
		break;
		case 31:
		// Only a parked car can be chosen; screen 62 then starts the race.
		if(carX == 240)
		{
			screen = 62;
		}
		break;
		case 60:
		// Saves the chosen country, stores name, email and country joined with :: as the record,
		// then frees the country lists.
		midlet.submitForm.country = countries[letterIndex][countryIndex];
        midlet.submitForm.save();
        midlet.scoreRecords.record = midlet.submitForm.playerName + "::" + midlet.submitForm.email + "::" + midlet.submitForm.country+ "::";
        midlet.scoreRecords.save();
		countries = null;
		// When sending online, the score goes out as an HTTP GET with the encoded fields, after
		// spaces in the name become underscores. Only the response code is requested, and any
		// error is ignored. The main menu follows either way.
		if(midlet.submitForm.sendOnline)
		{
				try
				{
					HttpConnection hc = (HttpConnection)Connector.open("http://www.tidepoolgames.example/backend/scoresubmission.asp?game="+midlet.gameId+"&name="+encode(midlet.submitForm.playerName.replace(' ','_'))+"&score="+midlet.submitForm.score+"&series="+midlet.series+"&email="+encode(midlet.submitForm.email)+"&country="+encode(midlet.submitForm.country));
					hc.getResponseCode();
					hc.close();
				}
				catch(Exception e){ }
		    	screen = 2;
				break;
		}
		else
		{
			screen=2;
			break;
		}
		default:
		break;
	}
}

	public final void tick() 
	{
		// On screen 31 the car moves 10 pixels per tick: 24 ticks take it from 0 to 240, where it
		// stays with carY flipping between 0 and 1 every third tick. After a key bumps it to 250,
		// it runs on to 480, then resets to 0 and steps carIndex through 0 to 3 with wrap-around.
		if(screen==31)
		{
			if(carX>=0&&carX<240)
			{
				carX = carX + 10;
			}
			else if(carX>240&&carX<480)
			{
				carX = carX + 10;
				if(carX == 480)
				{
					carX = 0;
					carY = 0;
				    wobbleCounter=0;
				    if(carDir == 1)
				    {
					    if(carIndex < 3)
					    {
					        carIndex+=1;
					    }
					    else
					    {
					        carIndex=0;
					    }
					}
					else if(carDir == 2)
					{
					    if(carIndex > 0)
					    {
					        carIndex-=1;
					    }
					    else
					    {
					        carIndex=3;
					    }
					}
			    }
			}
			else if(carX == 240)
			{
				wobbleCounter++;
				if(wobbleCounter==3)
				{
				if(carY == 0)
				{
					carY += 1;
				}
				else
				{
					carY -= 1;
				}
				wobbleCounter=0;
				}
			}
		}
		// While the intro is shown, start is requested on every tick; errors, including a null
		// player, are ignored.
		if (screen == 1) 
        {
            try 
            {
              introPlayer.start();
            } 
            catch (Exception e) {}
		}
		// The repaint lets paint act on any screen change made since the last call.
		repaint();
	}
}
