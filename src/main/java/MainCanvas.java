/*
 * Runs the game's menu side on one canvas: a logo with a progress bar, the main and pause menus,
 * help and about text, top scores, the race leaderboard, score entry, a fetched global score list,
 * car selection and a country picker. The int screenState chooses what paint draws and how
 * keyPressed and selectItem react. Some states draw nothing and only move to another state, or
 * hand the display to the driving canvas. tick animates car selection and calls repaint, so those
 * hops happen on the next paint. The class reads race time, score, car colours and the quitting
 * flag from the midlet's driving canvas. A global score fetch runs on its own thread and fills
 * scoreLines through parseScores.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States with no screen of their own (10, 20 to 23, 61, 62) are passed through inside paint. The
 * main menu maps to states 10 to 15 and the pause menu to states 20 to 23.
 */
public final class MainCanvas extends Canvas {

	/**
	 * Source of screen size, drawing origin, display, driving canvas, score records and the submit
	 * form used throughout.
	 */
	FormulaFirestorm midlet;

	/**
	 * Counts ticks while the car rests at offset 240; on every third tick carOffsetY toggles
	 * between 0 and 1, so the car bobs.
	 */
	int blinkCounter;

	/**
	 * Set by left and right keys in state 31: 1 moves to the next car and 2 to the previous one.
	 * tick reads it when the slide-out reaches 480.
	 */
	int steerDirection;
	int screenState;
	/**
	 * Grows by 5 on each paint in state 0 and is also the width of the black bar. Steps of 5 from
	 * 0 land exactly on 70, which ends the intro after 14 paints.
	 */
	int introProgress;
	/**
	 * Selected row in the main, pause and submit menus; in states 2 and 3 it is added to 10 or 20
	 * to pick the next state.
	 */
	int cursorIndex;
	/**
	 * First row of the global score list shown in state 28; keys keep it between 0 and 5, and five
	 * rows are shown from it.
	 */
	int scrollIndex;
	/**
	 * Number parsed from the text after '{' in the reply; it must lie between 1 and the count of
	 * "~~" separators, or parsing stops.
	 */
	int scoreCount;

	/**
	 * Row on the practise/race screen, kept at 0 or 1 by the up and down keys.
	 */
	int menuSelection;

	/**
	 * Car colour, 0 blue, 1 green, 2 red, 3 yellow; it picks the car images and team names in
	 * states 24, 26 and 31.
	 */
	int carIndex;
	/**
	 * Car slide position in state 31: 0 to 230 slides in, 240 is at rest and accepts keys, and 250
	 * to 470 slides out. At 480 it wraps to 0 and the car changes. The car is drawn at x = -230 +
	 * offset, so 240 puts it at x 10.
	 */
	int carOffsetX;
	/**
	 * 0 or 1, toggled while the car rests, and added to the car's y of 65.
	 */
	int carOffsetY;

	/**
	 * Entries split from the global score reply; state 28 shows five of them starting at
	 * scrollIndex.
	 */
	String[] scoreLines;
	/**
	 * Raw reply built byte by byte; parseScores consumes it, so after parsing it holds only the
	 * "{count" tail.
	 */
	private String responseText;

	/**
	 * Indexed by digit value; state 25 draws the score as four of these.
	 */
	Image[] digitImages = new Image[10];
	Image teamBackground;
	Image introImage;
	Image menuBackground;
	Image logoImage;
	Image pressImage;
	Image carBlueImage;
	Image carGreenImage;
	Image carRedImage;
	Image carYellowImage;
	Image chooseModeImage;
	Image rankCarBlueImage;
	Image rankCarGreenImage;
	Image rankCarRedImage;
	Image rankCarYellowImage;
	Image scoreImage;

	/**
	 * Row order matters: selectItem turns row i into state i + 10, so Instructions is 11 and Exit
	 * is 15.
	 */
	String[] mainMenuItems = { "Start Game", "Instructions", "Top Score",
			"Global Scorecard", "About Kestrelsoft", "Exit" };
	/**
	 * Row i becomes state i + 20: continue 20, new game 21, main menu 22, exit 23.
	 */
	String[] pauseMenuItems = { "Continue Game", "New Game", "Main menu",
			"Exit" };
	String[] practiseMenuItems = { "Practise", "Race" };
	/**
	 * Row 0 leads to the submit help screen (29), row 1 to mode choice (30).
	 */
	String[] submitMenuItems = { "Submit Score", "Play again" };

	String[] globalHelpLines = { "Retrieval of Global", "Scorecard will",
			"depend on carrier", "networks and", "handset compatibility" };
	String[] submitHelpLines = { "Submit your score to", "compete with gamers",
			"all round the globe.", "(This feature will",
			"depend on carrier ", "networks and handset", "compatibility.)" };
	String[] aboutLines = { "Did you know that Fugu", "is a fatal delicacy?",
			"Now experience the", "same heart pounding",
			"but yet deliciously", "prepared menu of", "games @",
			"www.kestrelsoft.example.", "What r u waiting for?", "Get Hooked!" };
	String[] instructionLines = { "Use 4&6 to control", "your car.",
			"Acceleration is", "automatic and you", "need to complete",
			"3 laps in the", "shortest time to", "set a high score." };

	/**
	 * Letters for the country picker; the index into this array is also the first index into
	 * countryNames.
	 */
	String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
			"k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w",
			"x", "y", "z" };

	/**
	 * countryIndex is the chosen letter (0 to 25) and countryItemIndex the entry within that
	 * letter's list; changing letter resets the entry to 0.
	 */
	int countryIndex, countryItemIndex;
	/**
	 * Indexed by letter, then by entry. It is set to null after a country is chosen, and paint in
	 * state 60 reads it, so it has to be filled again before state 60 is shown.
	 */
	String[][] countryNames;

	/**
	 * The logo and intro images load in their own try, so if they fail loadImages still runs.
	 */
	public MainCanvas(FormulaFirestorm midlet) {
		try {
			this.midlet = midlet;
			logoImage = Image.createImage("/fuguLogo.png");
			introImage = Image.createImage("/intro.png");
		} catch (Exception e) {

		}
		this.loadImages();
	}

	/**
	 * One try covers every load, so the first image that fails stops the rest and leaves their
	 * fields null.
	 */
	final void loadImages() {
		try {
			for (int i = 0; i < 10; i++) {
				digitImages[i] = Image.createImage("/sbg/" + i + ".png");
			}
			menuBackground = Image.createImage("/menubg.png");
			pressImage = Image.createImage("/pess.png");
			Image.createImage("/btn2.png");
			carBlueImage = Image.createImage("/carB.png");
			carGreenImage = Image.createImage("/carG.png");
			carRedImage = Image.createImage("/carR.png");
			carYellowImage = Image.createImage("/carY.png");
			chooseModeImage = Image.createImage("/chooseMode.png");
			rankCarBlueImage = Image.createImage("/ranking/carB.png");
			rankCarGreenImage = Image.createImage("/ranking/carG.png");
			rankCarRedImage = Image.createImage("/ranking/carR.png");
			rankCarYellowImage = Image.createImage("/ranking/carY.png");
			scoreImage = Image.createImage("/score.png");
			teamBackground = Image.createImage("/teambg.png");
		} catch (Exception e) {

		}
	}

	/**
	 * Drops every menu image, including the logo and intro, which loadImages does not reload.
	 * States 61 and 62 call it before System.gc so the driving canvas can load its own images.
	 */
	private void releaseImages() {
		for (int i = 0; i < 10; i++) {
			digitImages[i] = null;
		}

		logoImage = null;
		introImage = null;
		menuBackground = null;
		pressImage = null;
		carBlueImage = null;
		carGreenImage = null;
		carRedImage = null;
		carYellowImage = null;
		chooseModeImage = null;
		rankCarBlueImage = null;
		rankCarGreenImage = null;
		rankCarRedImage = null;
		rankCarYellowImage = null;
		scoreImage = null;
		teamBackground = null;
	}

	/**
	 * Line i is drawn at startY + i * lineHeight; the instructions start at 10 with height 12, so
	 * they fall on rows 10, 22 up to 94.
	 */
	private void drawTextLines(Graphics g, String[] lines, int x, int startY, int lineHeight) {
		for (int i = 0; i < lines.length; i++) {
			TextRenderer.draw(g, lines[i], x, startY + i * lineHeight, 20, TextRenderer.selectedStyle);
		}
	}

	/**
	 * Rows are 15 px apart, each on a 10 px bar 108 wide starting at x 10. The selected row gets a
	 * lighter grey and the selected text style. With startY 10 the six main menu rows sit at 10,
	 * 25 up to 85.
	 */
	private void drawMenuItems(Graphics g, String[] items, int selectedIndex, int startY) {
		for (int i = 0; i < items.length; i++) {
			if (i == selectedIndex) {
				g.setColor(0x9a9a9a);
				g.fillRect(10, startY + i * 15, 108, 10);
				TextRenderer.draw(g, items[i], midlet.originX, startY + i * 15 + 1, 20, TextRenderer.selectedStyle);
			} else {
				g.setColor(0x565656);
				g.fillRect(10, startY + i * 15, 108, 10);
				TextRenderer.draw(g, items[i], midlet.originX, startY + i * 15 + 1, 20, TextRenderer.normalStyle);
			}
		}
	}

	/**
	 * paint changes state as well as drawing: the intro counter, the pass-through states and the
	 * display handoffs in 61 and 62 all happen here. How often repaint runs therefore sets how
	 * fast these steps occur.
	 */
	public final void paint(Graphics g) {
		switch (screenState) {
			case 0 :
				g.setColor(0xffffff);
				g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
				// The counter rises per paint, not per unit of time, so the intro's length follows
				// the repaint rate.
				introProgress += 5;
				g.drawImage(logoImage, midlet.originX, midlet.originY, 0x3);

				g.setColor(0xff0000);
				// A red bar 70 wide is drawn first; the black bar drawn over it grows with
				// introProgress.
				g.fillRect(28, 120, 70, 8);

				g.setColor(0x000000);
				g.fillRect(28, 120, introProgress, 8);

				if (introProgress == 70) {
					screenState = 1;
					introProgress = 0;
				}

				break;

			case 1 :
				g.drawImage(introImage, 0, 0, 20);
				break;

			case 2 :
				g.drawImage(menuBackground, 0, 0, 20);
				drawMenuItems(g, mainMenuItems, cursorIndex, 10);
				break;

			case 3 :
				g.drawImage(menuBackground, 0, 0, 20);
				drawMenuItems(g, pauseMenuItems, cursorIndex, 10);
				break;

			// The driving canvas quitting flag chooses between resuming the race (61) and going to
			// the mode choice (30).
			case 10 :
				if (midlet.drivingCanvas.quitting) {
					screenState = 61;
				} else {
					screenState = 30;
				}
				break;

			case 11 :
				g.drawImage(menuBackground, 0, 0, 20);
				drawTextLines(g, instructionLines, midlet.originX, 10, 12);
				break;

			case 12 :
				g.drawImage(menuBackground, 0, 0, 20);
				// Row 0 is the heading; rows 1 to 5 show topScores[0..4]. Rows are 15 px apart,
				// and a red rule is drawn 12 px below each one.
				String[] labels = { "Top5", "1", "2", "3", "4", "5" };
				String[] scores = { "Score",
						"" + midlet.scoreRecords.topScores[0],
						"" + midlet.scoreRecords.topScores[1],
						"" + midlet.scoreRecords.topScores[2],
						"" + midlet.scoreRecords.topScores[3],
						"" + midlet.scoreRecords.topScores[4], };

				for (int i = 0; i < labels.length; i++) {
					g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
					g.setColor(0xffffff);
					g.drawString(labels[i], 40, 20 + (i * 15), 0x11);
					g.drawString(scores[i], 80, 20 + (i * 15), 0x11);

					g.setColor(0xff0000);
					g.drawLine(10, 32 + (i * 15), 108, 32 + (i * 15));
				}
				break;

			case 13 :
				g.drawImage(menuBackground, 0, 0, 20);
				drawTextLines(g, globalHelpLines, midlet.originX, 20, 12);
				// The labels match keyPressed for state 13: star or soft key -6 starts the fetch,
				// pound or -7 goes back to the main menu.
				TextRenderer.draw(g, "(#)Back", 100, 100, 20, TextRenderer.selectedStyle);
				TextRenderer.draw(g, "Continue(*)", 35, 100, 20, TextRenderer.selectedStyle);
				break;

			case 14 :
				g.drawImage(menuBackground, 0, 0, 20);
				drawTextLines(g, aboutLines, midlet.originX, 10, 11);
				break;

			case 15 :
				// The midlet's destroyApp(false) runs before notifyDestroyed, so its own cleanup
				// comes first.
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
				break;

			// Continue goes through state 10, which sends the game on to 61 when the driving
			// canvas is quitting.
			case 20 :
				screenState = 10;
				break;

			case 21 :
				// Clearing quitting makes state 10 go on to the mode choice instead of resuming.
				midlet.drivingCanvas.quitting = false;
				screenState = 10;
				cursorIndex = 0;
				break;

			case 22 :
				cursorIndex = 0;
				screenState = 2;
				break;

			case 23 : // exit game!!
				screenState = 15;
				break;

			// The player's time is placed among three fixed times; layout 0 puts the player first
			// and layout 3 last. Car slots are at y 2, 34, 66 and 98, and each time is drawn 20 px
			// below its slot.
			case 24 :
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				int leaderboardLayout=0;
				int firstY=0,secondY=0,thirdY=0,fourthY=0;
                                // Worked cases: minutes 0, or minutes 1 with seconds under 43,
                                // give 0. 1:43 with centiseconds 5 gives 0, and with 6 gives 1.
                                // 1:50 gives 1 and 1:56.30 gives 1. 1:56.60 reaches the seconds ==
                                // 56 branch and gives 2. 1:56.95 and 1:57 or more give 3, as does
                                // any time of 2 minutes or more.
                                if(midlet.drivingCanvas.minutes >=2){
                                    leaderboardLayout = 3;
                                }else if(midlet.drivingCanvas.minutes == 1 && midlet.drivingCanvas.seconds >= 43){
                                    if(midlet.drivingCanvas.seconds==43){
                                        if(midlet.drivingCanvas.centiseconds > 5){
                                            leaderboardLayout = 1;
                                        }else {
                                            leaderboardLayout = 0;
                                        }
                                    }else{
                                        if(midlet.drivingCanvas.seconds < 56 ){
                                            leaderboardLayout = 1;
                                        }else if(midlet.drivingCanvas.seconds == 56 && midlet.drivingCanvas.centiseconds <= 46){
                                            if(midlet.drivingCanvas.centiseconds <= 46){
                                                leaderboardLayout = 1;
                                            }else{
                                                leaderboardLayout = 2;
                                            }
                                        }else if(midlet.drivingCanvas.seconds < 56 ){
                                            leaderboardLayout = 2;
                                        }else if(midlet.drivingCanvas.seconds == 56){
                                            if(midlet.drivingCanvas.centiseconds <= 91){
                                            leaderboardLayout = 2;
                                            }else{
                                                leaderboardLayout = 3;
                                            }
                                        }else{
                                            leaderboardLayout = 3;
                                        }
                                    }
                                }
                                if(leaderboardLayout==0){
                                    firstY=2;
                                    secondY=34;
                                    thirdY=66;
                                    fourthY=98;
                                    // Seconds and centiseconds are not zero-padded, so 1 minute 5
                                    // seconds 7 centiseconds shows "01:5:7".
                                    TextRenderer.draw(g, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 22, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:43:5", midlet.originX, 54, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:46", midlet.originX, 86, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:91", midlet.originX, 118, 20, TextRenderer.selectedStyle);
                                }else if(leaderboardLayout==1){
                                    secondY=2;
                                    firstY=34;
                                    thirdY=66;
                                    fourthY=98;
                                    TextRenderer.draw(g, "01:43:5", midlet.originX, 22, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 54, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:46 ", midlet.originX, 86, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:91", midlet.originX, 118, 20, TextRenderer.selectedStyle);
                                }else if(leaderboardLayout==2){
                                    secondY=2;
                                    thirdY=34;
                                    firstY=66;
                                    fourthY=98;
                                    TextRenderer.draw(g, "01:43:5", midlet.originX, 22, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:46 ", midlet.originX, 54, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 86, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:91", midlet.originX, 118, 20, TextRenderer.selectedStyle);
                                }else{
                                    secondY=2;
                                    thirdY=34;
                                    fourthY=66;
                                    firstY=98;
                                    TextRenderer.draw(g, "01:43:5", midlet.originX, 22, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:46 ", midlet.originX, 54, 20, TextRenderer.selectedStyle);
                                    TextRenderer.draw(g, "01:56:91", midlet.originX, 86, 20, TextRenderer.selectedStyle);
                                    // Only the last-place layout drops the leading zero when
                                    // minutes reach 10 or more.
                                    if(midlet.drivingCanvas.minutes < 10){
                                        TextRenderer.draw(g, "0"+midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 118, 20, TextRenderer.selectedStyle);
                                    }else{
                                        TextRenderer.draw(g, midlet.drivingCanvas.minutes+":"+midlet.drivingCanvas.seconds+":"+midlet.drivingCanvas.centiseconds, midlet.originX, 118, 20, TextRenderer.selectedStyle);
                                    }
                                }

                                
                                // The player's car goes in slot firstY, which the chosen layout
                                // has moved to the player's place.
                                switch (carIndex) {
                                    case 0:
                                        g.drawImage(rankCarBlueImage, midlet.originX, firstY, 0x11);
                                        break;
                                    case 1:
                                        g.drawImage(rankCarGreenImage, midlet.originX, firstY, 0x11);
                                        break;
                                    case 2:
                                        g.drawImage(rankCarRedImage, midlet.originX, firstY, 0x11);
                                        break;
                                    case 3:
                                        g.drawImage(rankCarYellowImage, midlet.originX, firstY, 0x11);
                                        break;
                                }
                                // All three rival slots use car2's colour.
                                switch(midlet.drivingCanvas.car2.colorIndex){
                                    case 0:
                                        g.drawImage(rankCarBlueImage, midlet.originX, secondY, 0x11);
                                        g.drawImage(rankCarBlueImage, midlet.originX, thirdY, 0x11);
                                        g.drawImage(rankCarBlueImage, midlet.originX, fourthY, 0x11);
                                            break;
                                    case 1:
                                        g.drawImage(rankCarGreenImage, midlet.originX, secondY, 0x11);
                                        g.drawImage(rankCarGreenImage, midlet.originX, thirdY, 0x11);
                                        g.drawImage(rankCarGreenImage, midlet.originX, fourthY, 0x11);
                                            break;
                                    case 2:
                                        g.drawImage(rankCarRedImage, midlet.originX, secondY, 0x11);
                                        g.drawImage(rankCarRedImage, midlet.originX, thirdY, 0x11);
                                        g.drawImage(rankCarRedImage, midlet.originX, fourthY, 0x11);
                                            break;
                                    case 3:
                                        g.drawImage(rankCarYellowImage, midlet.originX, secondY, 0x11);
                                        g.drawImage(rankCarYellowImage, midlet.originX, thirdY, 0x11);
                                        g.drawImage(rankCarYellowImage, midlet.originX, fourthY, 0x11);
                                        break;
                                }
                                break;
			// The score is drawn as four digit images at x 22, 43, 64 and 85, padded with leading
			// zeros; for example, 257 shows 0, 2, 5, 7. A score of 10000 or more matches no
			// branch, so no digits are drawn.
			case 25 :
				// submit score
				g.drawImage(menuBackground, 0, 0, 20);
				g.drawImage(scoreImage, midlet.originX, 10, 0x11);
				// Below 10 the score is itself the digit index.
				if (midlet.drivingCanvas.score < 10) {
					g.drawImage(digitImages[0], 22, 40, 20); // 3
					g.drawImage(digitImages[0], 43, 40, 20); // 2
					g.drawImage(digitImages[0], 64, 40, 20); // 1
					g.drawImage(digitImages[midlet.drivingCanvas.score], 85,
							40, 20); // 0
				} else if (midlet.drivingCanvas.score >= 10
						&& midlet.drivingCanvas.score < 100) {
					// Each digit is read by turning the score into a string and parsing one
					// character at a time.
					String tempScore = "" + midlet.drivingCanvas.score;
					g.drawImage(digitImages[0], 22, 40, 20);
					g.drawImage(digitImages[0], 43, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(0, 1))], 64, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(1, 2))], 85, 40, 20);
				} else if (midlet.drivingCanvas.score >= 100
						&& midlet.drivingCanvas.score < 1000) {
					String tempScore = "" + midlet.drivingCanvas.score;
					g.drawImage(digitImages[0], 22, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(0, 1))], 43, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(1, 2))], 64, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(2, 3))], 85, 40, 20);
				} else if (midlet.drivingCanvas.score >= 1000
						&& midlet.drivingCanvas.score < 10000) {
					String tempScore = "" + midlet.drivingCanvas.score;
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(0, 1))], 22, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(1, 2))], 43, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(2, 3))], 64, 40, 20);
					g.drawImage(digitImages[Integer.parseInt(tempScore
							.substring(3, 4))], 85, 40, 20);
				}

				// The two submit rows sit at y 80 and 95.
				drawMenuItems(g, submitMenuItems, cursorIndex, 80);
				break;

			case 26 :
				g.drawImage(menuBackground, 0, 0, 20);

				// Same unpadded time format as the leaderboard, with the player's car 32 px above
				// it.
				TextRenderer.draw(g, "0" + midlet.drivingCanvas.minutes + ":"
						+ midlet.drivingCanvas.seconds + ":"
						+ midlet.drivingCanvas.centiseconds, midlet.originX,
						61, 20, TextRenderer.selectedStyle);

				switch (carIndex) {
					case 0 : {
						g.drawImage(rankCarBlueImage, midlet.originX, 29, 0x11);
						break;
					}
					case 1 : {
						g
								.drawImage(rankCarGreenImage, midlet.originX,
										29, 0x11);
						break;
					}
					case 2 : {
						g.drawImage(rankCarRedImage, midlet.originX, 29, 0x11);
						break;
					}
					case 3 : {
						g.drawImage(rankCarYellowImage, midlet.originX, 29,
								0x11);
					}
				}
				break;

			// Five rows at y 20, 35 and so on, each with a red rule 12 px below. State 28 is set
			// only in parseScores, after scoreLines has been assigned.
			case 28 :
				g.drawImage(menuBackground, 0, 0, 20);
				for (int i = 0; i < 5; i++) {
					g.setColor(255, 0, 0);
					g.drawLine(12, 32 + (i * 15), 104, 32 + (i * 15));
					int line = i + scrollIndex;
					// scrollIndex can reach 5, so with a short list the later rows are simply left
					// empty.
					if (line < scoreLines.length && scoreLines[line] != null) {
						TextRenderer.draw(g, scoreLines[line], 64, 20
								+ (i * 15), 20, TextRenderer.selectedStyle);
					}
				}
				// "}" appears once the list is scrolled down and "{" while it can still scroll
				// further; up to ten entries can be reached.
				if (scrollIndex > 0) {
					TextRenderer.draw(g, "}", 64, 101, 20,
							TextRenderer.selectedStyle);
				}
				if (scrollIndex < 5) {
					TextRenderer.draw(g, "{", 64, 95, 20,
							TextRenderer.selectedStyle);
				}
				break;

			case 29 :
				g.drawImage(menuBackground, 0, 0, 20);
				// keyPressed reads star or -6 as yes, which sends the game to the submit form with
				// sendOnline set, and pound or -7 as no.
				drawTextLines(g, submitHelpLines, midlet.originX, 10, 12);
				TextRenderer.draw(g, "(#)No", 100, 100, 20, TextRenderer.selectedStyle);
				TextRenderer.draw(g, "Yes(*)", 35, 100, 20, TextRenderer.selectedStyle);
				break;

			case 30 :
				g.drawImage(menuBackground, 0, 0, 20);
				g.drawImage(chooseModeImage, midlet.originX, 5, 0x11);
				drawMenuItems(g, practiseMenuItems, menuSelection, 85);
				break;

			case 31 :
				// x = -230 + carOffsetX, so the car comes in from off-screen left (offset 0, x
				// -230), rests at x 10 and leaves to the right (offset 480, x 250).
				g.drawImage(teamBackground, 0, 0, 20);
				switch (carIndex) {
					case 0 :
						g.drawImage(carBlueImage, -230 + carOffsetX,
								65 + carOffsetY, 0x14);
						TextRenderer.draw(g, "Dare Devil Racing", midlet.originX,
								110, 20, TextRenderer.normalStyle);
						break;
					case 1 :
						g.drawImage(carGreenImage, -230 + carOffsetX,
								65 + carOffsetY, 0x14);
						TextRenderer.draw(g, "Rock Star Racing", midlet.originX,
								110, 20, TextRenderer.normalStyle);
						break;
					case 2 :
						g.drawImage(carRedImage, -230 + carOffsetX,
								65 + carOffsetY, 0x14);
						TextRenderer.draw(g, "Sumo Racing", midlet.originX, 110,
								20, TextRenderer.normalStyle);
						break;
					case 3 :
						g.drawImage(carYellowImage, -230 + carOffsetX,
								65 + carOffsetY, 0x14);
						TextRenderer.draw(g, " Speed Demon Racing",
								midlet.originX, 110, 20, TextRenderer.normalStyle);
						break;
				}
				break;

			// The letter strip shows 11 letters 10 px apart from x 13. Up to index 10 it shows a
			// to k and highlights the chosen one. Past that it scrolls so the chosen letter sits
			// in the last slot; for example, countryIndex 15 shows f to p with p highlighted.
			case 60 :
				// select country
				g.setColor(0xe9e9e9);
				g.fillRect(0, 0, 240, 320);
				TextRenderer.draw(g, "your country", 64, 5, 20, 0, TextRenderer.plainStyle);
				TextRenderer.draw(g, "{", 5, 17, 20, 0, TextRenderer.plainStyle);
				TextRenderer.draw(g, "}", 124, 17, 20, 0, TextRenderer.plainStyle);
				for (int i = 0; i < 11; i++) {
					if (countryIndex < 11) {
						if (i == countryIndex) {
							TextRenderer.draw(g, alphabet[i],
									13 + (i * 10), 17, 20, 0,
									TextRenderer.highlightStyle);
						} else {
							TextRenderer.draw(g, alphabet[i],
									13 + (i * 10), 17, 20, 0,
									TextRenderer.plainStyle);
						}
					} else {
						if (i == 10) {
							TextRenderer.draw(g,
									alphabet[i + (countryIndex - 10)],
									13 + (i * 10), 17, 20, 0,
									TextRenderer.highlightStyle);
						} else {
							TextRenderer.draw(g,
									alphabet[i + (countryIndex - 10)],
									13 + (i * 10), 17, 20, 0,
									TextRenderer.plainStyle);
						}
					}
				}
				// In this list the chosen entry uses plainStyle and the others use highlightStyle,
				// the reverse of the letter strip.
				if (countryNames[countryIndex].length <= 5) {
					for (int i = 0; i < countryNames[countryIndex].length; i++) {
						if (i == countryItemIndex) {
							TextRenderer.draw(g, countryNames[countryIndex][i],
									64, 37 + (i * 10), 20, 0,
									TextRenderer.plainStyle);
						} else {
							TextRenderer.draw(g, countryNames[countryIndex][i],
									64, 37 + (i * 10), 20, 0,
									TextRenderer.highlightStyle);
						}
					}
				} else {
					// Lists longer than five show a window of five. Once countryItemIndex reaches
					// 5 the chosen entry sits in row 4; for example, index 7 shows entries 3 to 7.
					for (int i = 0; i < 5; i++) {
						if (countryItemIndex < 5) {
							if (i == countryItemIndex) {
								TextRenderer
										.draw(g, countryNames[countryIndex][i],
												64, 37 + (i * 10), 20, 0,
												TextRenderer.plainStyle);
							} else {
								TextRenderer
										.draw(g, countryNames[countryIndex][i],
												64, 37 + (i * 10), 20, 0,
												TextRenderer.highlightStyle);
							}
						} else {
							if (i == 4) {
								TextRenderer
										.draw(
												g,
												countryNames[countryIndex][i
														+ (countryItemIndex - 4)],
												64, 37 + (i * 10), 20, 0,
												TextRenderer.plainStyle);
							} else {
								TextRenderer
										.draw(
												g,
												countryNames[countryIndex][i
														+ (countryItemIndex - 4)],
												64, 37 + (i * 10), 20, 0,
												TextRenderer.highlightStyle);
							}
						}
					}
					// The scroll marks are drawn only for lists longer than five.
					TextRenderer
							.draw(g, "{", 64, 30, 20, TextRenderer.normalStyle);
					TextRenderer
							.draw(g, "}", 64, 85, 20, TextRenderer.normalStyle);
				}
				g.drawImage(pressImage, 64, 114, 0x11);
				break;

			// Resumes the race: menu images are released and memory collected before the driving
			// canvas reloads its images and car sprites. Its quitting and paused flags are
			// cleared, then the controller state is set and the display switched.
			case 61 :
				releaseImages();
				System.gc();
				midlet.drivingCanvas.loadImages();
				midlet.drivingCanvas.createCarSprites();
				midlet.drivingCanvas.quitting = false;
				midlet.drivingCanvas.paused = false;
				midlet.controller.state = 1;
				midlet.display.setCurrent(midlet.drivingCanvas);
				break;

			// Starts a new race like state 61, except that initRace replaces createCarSprites and
			// the paused flag is left as it is.
			case 62 :
				releaseImages();
				System.gc();
				midlet.drivingCanvas.loadImages();
				midlet.drivingCanvas.initRace();
				midlet.controller.state = 1;
				midlet.drivingCanvas.quitting = false;
				midlet.display.setCurrent(midlet.drivingCanvas);
				break;

		}

	}

	/**
	 * The whole handler sits in one try, so an exception from any branch ends that key press
	 * silently.
	 */
	public final void keyPressed(int keyCode) {
		try {
			// A number key that the host gives no game action is matched by its own code.
			int action = getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode;
			switch (action) {
				case UP :
				case KEY_NUM2 : {
					// main menu
					if (screenState == 2) {
						// Up from the top row wraps to the bottom: 0 + (6 - 1) = 5 in the main
						// menu.
						cursorIndex = cursorIndex <= 0
								? cursorIndex + (mainMenuItems.length - 1)
								: cursorIndex - 1;

					}
					// pause submenu
					else if (screenState == 3) {
						cursorIndex = cursorIndex <= 0
								? cursorIndex + (pauseMenuItems.length - 1)
								: cursorIndex - 1;
					}

					else if (screenState == 30 && menuSelection == 1) {
						// The two-row mode menu does not wrap; up only moves from row 1 to row 0.
						menuSelection = --menuSelection;
					}

					else if (screenState == 25 && cursorIndex == 1) {
						cursorIndex = 0;
					}

					else if (screenState == 28) {
						if (scrollIndex > 0) {
							--scrollIndex;
						}
					}

					else if (screenState == 60) {
						// Up from the first entry wraps to the last entry of the current letter's
						// list.
						countryItemIndex = countryItemIndex <= 0
								? countryItemIndex
										+ (countryNames[countryIndex].length - 1)
								: countryItemIndex - 1;
					}

					break;
				}
				case DOWN :
				case KEY_NUM8 : {
					// main menu
					if (screenState == 2) {
						// Down from the last row wraps to 0.
						cursorIndex = cursorIndex >= mainMenuItems.length - 1
								? 0
								: cursorIndex + 1;
					}
					// pause submenu
					else if (screenState == 3) {
						cursorIndex = cursorIndex >= pauseMenuItems.length - 1
								? 0
								: cursorIndex + 1;
					}

					else if (screenState == 30 && menuSelection == 0) {
						menuSelection = ++menuSelection;
					}

					else if (screenState == 25 && cursorIndex == 0) {
						cursorIndex = 1;
					}

					else if (screenState == 28) {
						// Capped at 5, matching the arrow drawn in state 28.
						if (scrollIndex < 5) {
							++scrollIndex;
						}
					}

					else if (screenState == 60) {
						countryItemIndex = countryItemIndex >= countryNames[countryIndex].length - 1
								? 0
								: countryItemIndex + 1;
					}

					break;
				}
				case RIGHT :
				case KEY_NUM6 : {
					if (screenState == 31) {

						// Steering is taken only while the car rests at 240; moving it to 250
						// starts the slide-out branch in tick.
						if (carOffsetX == 240) {
							carOffsetX += 10;
							steerDirection = 1;
						}
					} else if (screenState == 60) {
						// Wraps z to a; the entry resets because the new letter has a different
						// list.
						countryIndex = countryIndex >= 25 ? 0 : ++countryIndex;
						countryItemIndex = 0;
					}
					break;
				}
				case LEFT :
				case KEY_NUM4 : {
					if (screenState == 31) {

						if (carOffsetX == 240) {
							carOffsetX += 10;
							steerDirection = 2;
						}
					} else if (screenState == 60) {
						// Wraps a to z, since 0 + 25 = 25.
						countryIndex = countryIndex <= 0 ? countryIndex + 25
								: countryIndex - 1;
						countryItemIndex = 0;
					}
					break;
				}
				case FIRE :
				case KEY_NUM5 : {
					selectItem();
					break;
				}
				default : {

					// Only keys without a game action reach here. -6 is handled like "*" and -7
					// like "#", matching the on-screen labels.
					if ((keyCode == -6 && screenState == 13) || (keyCode == KEY_STAR && screenState == 13))
						// The fetch waits on the network, so it runs in a thread of its own.
						new Thread() {
							public void run() {
								fetchGlobalScores();
							}
						}.start();
					else if ((keyCode == -7 && screenState == 13) || (keyCode == KEY_POUND && screenState == 13))
						screenState = 2;
					else if ((keyCode == -6 && screenState == 29) || (keyCode == KEY_STAR && screenState == 29)) {
						midlet.submitForm.sendOnline = true;
						midlet.display.setCurrent(midlet.submitForm);
					} else if ((keyCode == -7 && screenState == 29) || (keyCode == KEY_POUND && screenState == 29)) {
						// Saves only when the score beats at least one of the top five. With tops
						// 900, 800, 700, 600, 500, a score of 550 beats 500 and is saved; a score
						// of 500 is not.
						if (!(midlet.scoreRecords.topScores[0]>=(midlet.drivingCanvas.score)&&midlet.scoreRecords.topScores[1]>=(midlet.drivingCanvas.score)&&midlet.scoreRecords.topScores[2]>=(midlet.drivingCanvas.score)&&midlet.scoreRecords.topScores[3]>=(midlet.drivingCanvas.score)&&midlet.scoreRecords.topScores[4]>=(midlet.drivingCanvas.score))){
							midlet.submitForm.save();
							midlet.scoreRecords.save();
						}
						screenState = 2;
					} else if (keyCode == -6 || (keyCode == KEY_STAR)) // select
																	// item
																	// from menu
						selectItem();
					else
						break;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Builds the query from the stored name and email, percent-encoded, and turns each reply byte
	 * into one char. On any failure it falls back to the main menu.
	 */
	private void fetchGlobalScores() {
		HttpConnection c = null;
		InputStream in = null;
		try {

			// Cleared first so that parseScores sees only this reply.
			responseText = "";
			// Open the connection
			String url = "http://www.kestrelsoft.example/backend/globalhighscore1.asp?game="
					+ midlet.gameId
					+ "&name="
					+ MenuCanvas.encode(midlet.submitForm.playerName)
					+ "&email="
					+ MenuCanvas.encode(midlet.submitForm.email);
			c = (HttpConnection) Connector.open(url);
			in = c.openInputStream();
			c.getLength();
			c.getResponseCode();
			// Read into a string buffer
			int read;
			// Each byte becomes one char and is appended, so the string is rebuilt once per byte.
			while ((read = in.read()) != -1) {
				responseText = responseText + (char) read;
			}
			parseScores();
		} catch (Exception e) {
			screenState = 2;
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Expects entries each ending in "~~", followed by '{' and the count; for example, "A~~B~~{2".
	 * If there is no '{', the whole text goes to parseInt, which fails and is caught, and the
	 * state is left unchanged.
	 */
	private void parseScores() {
		try {
			scoreCount = Integer.parseInt(responseText.substring(
					responseText.indexOf('{') + 1, responseText.length()));
			// A count of zero or less, or more than the separators present, leaves the current
			// screen as it is.
			if (scoreCount <= 0 || scoreCount > countEntries(responseText)) {
				return;
			}
			scoreLines = new String[scoreCount];
			int idx = 0;
			while (responseText.indexOf("~~") != -1) {
				scoreLines[idx] = responseText.substring(0, responseText
						.indexOf("~~"));
				responseText = responseText.substring(responseText.indexOf("~~")
						+ 2);
				// idx stops at the last slot, so surplus entries overwrite it. For "A~~B~~C~~{3"
				// the list screen is chosen when idx reaches 2 after "B" is stored, and "C" then
				// fills slot 2. For "A~~{1" it is chosen once "A" is stored.
				if (idx < scoreCount - 1) {
					idx++;
				}
				if (idx == scoreCount - 1) {
					screenState = 28;
					// The display switches to the midlet's menu object once the last slot is
					// reached.
					midlet.display.setCurrent(midlet.menu);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts "~~" occurrences that do not overlap: "A~~B~~{2" gives 2, and "~~~" gives 1 because
	 * the search resumes two characters on.
	 */
	private static int countEntries(String text) {
		int count = 0;
		int pos = text.indexOf("~~");
		while (pos != -1) {
			count++;
			pos = text.indexOf("~~", pos + 2);
		}
		return count;
	}

	/**
	 * Moves between states when the select key is pressed; states not listed here ignore it.
	 */
	private void selectItem() {

		switch (screenState) {
			case 1 :
				screenState = 2;
				break;
			case 2 :
				// For example, cursor row 3 gives state 13. The cursor resets only for Start Game,
				// because state 10 passes straight on to another menu.
				screenState = cursorIndex + 10;
				if (screenState == 10)
					cursorIndex = 0;
				break;
			case 3 :
				// For example, Main menu (row 2) gives state 22, which paint then turns into state
				// 2.
				screenState = cursorIndex + 20;
				break;
			case 11 :
				screenState = 2;
				break;
			case 12 :
				screenState = 2;
				break;
			case 14 :
				screenState = 2;
				break;
			case 24 : // leaderboard to submit score & submit score to play
						// again
				screenState = 25;
				cursorIndex = 0;
				break;
			case 25 :
				// Row 0 submits through the help screen; row 1 plays again and resets the cursor
				// for the next menu.
				if (cursorIndex == 0) {
					screenState = 29;
				} else {
					screenState = 30;
					cursorIndex = 0;
				}
				break;
			case 26 :
				screenState = 2;
				break;
			case 28 :
				screenState = 2;
				break;
			case 30 :
				// Goes to car selection whichever mode row is selected, restarting the slide from
				// offset 0 with the blue car.
				screenState = 31;
				carIndex = 0;
				carOffsetX = 0;
				carOffsetY = 0;
				blinkCounter = 0;
				break;
			case 31 :
				// Select is taken only while the car is at rest; it then starts a new race through
				// state 62.
				if (carOffsetX == 240) {
					screenState = 62;
				}
				break;
			case 60 :
				// Stores the chosen country, saves the form, and writes the record as
				// "name::email::country::" before saving the score records.
				midlet.submitForm.country = countryNames[countryIndex][countryItemIndex];
				midlet.submitForm.save();
				midlet.scoreRecords.record = (midlet.submitForm.playerName
						+ "::" + midlet.submitForm.email + "::"
						+ midlet.submitForm.country + "::");
				midlet.scoreRecords.save();
				countryNames = null; // release memory

				// The request is made inside the key handler, so getResponseCode blocks it until
				// the server answers or the call fails. Spaces in name and country become
				// underscores before encoding, and any error is ignored.
				if (midlet.submitForm.sendOnline) {
					try {
						HttpConnection hc = (HttpConnection) Connector
								.open("http://www.kestrelsoft.example/backend/scoresubmission.asp"
										+ "?game="
										+ midlet.gameId
										+ "&name="
										+ MenuCanvas.encode(midlet.submitForm.playerName.replace(
												' ', '_'))
										+ "&score="
										+ midlet.submitForm.score
										+ "&series="
										+ midlet.series
										+ "&email="
										+ MenuCanvas.encode(midlet.submitForm.email)
										+ "&country="
										+ MenuCanvas.encode(midlet.submitForm.country.replace(
												' ', '_')));
						hc.getResponseCode();
						hc.close();
					} catch (Exception e) {
					}
					// Here the state is set on the midlet's menu object rather than on this
					// canvas's own field.
					midlet.menu.screenState = 2;
				} else {
					screenState = 2;
				}
		}
	}

	/**
	 * Advances the car slide in state 31, then repaints whatever state is current, which also
	 * drives paint's state changes.
	 */
	public final void tick() {
		if (screenState == 31) {

			// Slide-in: 24 ticks of 10 px take the offset from 0 to 240.
			if (carOffsetX >= 0 && carOffsetX < 240) {
				carOffsetX += 10;
			} else if (carOffsetX > 240 && carOffsetX < 480) {
				carOffsetX += 10;
				if (carOffsetX == 480) {
					carOffsetX = 0;
					carOffsetY = 0;
					blinkCounter = 0;
					if (steerDirection == 1) { // right
						if (carIndex < 3) {
							carIndex++;
						} else {
							carIndex = 0;
						}
					} else if (steerDirection == 2) { // left
						if (carIndex > 0) {
							carIndex--;
						} else {
							carIndex = 3;
						}
					}
				}
			} else if (carOffsetX == 240) {
				// Every third tick at rest flips the vertical offset between 0 and 1.
				blinkCounter++;
				if (blinkCounter == 3) {
					if (carOffsetY == 0) {
						carOffsetY = ++carOffsetY;
					} else {
						carOffsetY = --carOffsetY;
					}
					blinkCounter = 0;
				}
			}
		}
		this.repaint();
	}
}
