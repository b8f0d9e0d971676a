/*
 * Runs one player's race on a scrolling tile map. tick advances the countdown, steering, gear, lap
 * clock, movement, checkpoints and opponents, and paint draws the map, cars, minimap and timing
 * panel from the same fields. loadImages must fill the tile and panel images, and initRace must
 * reset the state and build the sprites, before the first unpaused paint or race tick. The car's
 * world position, the camera, the 90-pixel cell offsets and the 4x4 trackIds window move together,
 * and collision tests compare the car sprite with track and decoration images placed at world
 * position minus camera. tick and keyPressed share the object's lock, and finishing the fifth lap
 * or pressing the quit key frees the race images and hands the display back to the menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrivingCanvas extends Canvas
{
    /**
     * Keeps the game object, whose menu, controller and display fields the race reads and writes,
     * and creates the Random used for opponent colors and the speed readout jitter. No images are
     * loaded here.
     */
    public DrivingCanvas(FormulaFirestorm formulaFirestorm)
    {
        game = formulaFirestorm;
        random = new Random();
    }

    /**
     * Loads the 30 track tiles from /map1/map0.png to map29.png and the 10 decorations from
     * /map3/0.png to 9.png, in the index order that drawTrackPiece, collidesTile and collidesAt
     * expect, plus the background, start and panel images. A failed load is swallowed and ends the
     * whole try block, so every image after the failing one keeps its previous value. Car and
     * countdown images are not loaded here; initRace and createCarSprites load those.
     */
    final void loadImages()
    {
        try
        {
            for(int i = 0; i < 30; i++)
                trackImage[i] = Image.createImage((new StringBuffer()).append("/map1/map").append(i).append(".png").toString());
    
            for(int j = 0; j < 10; j++)
                decoImage[j] = Image.createImage((new StringBuffer()).append("/map3/").append(j).append(".png").toString());
    
            bgImg = Image.createImage("/bg.png");
            mapImg = Image.createImage("/panel/sMap.png");
            infoImg = Image.createImage("/panel/pbg.png");
            startImg = Image.createImage("/start.png");
            positionImg = Image.createImage("/panel/imgposition.png");
            positionImg0 = Image.createImage("/panel/imgposition0.png");
            positionImg1 = Image.createImage("/panel/imgposition1.png");
            positionImg2 = Image.createImage("/panel/imgposition2.png");
            positionImg3 = Image.createImage("/panel/imgposition3.png");
            // speedOff and speedOn are the unlit and lit checkpoint lights that paint places
            // around the minimap.
            speedOff = Image.createImage("/panel/imgposition4.png");
            speedOn = Image.createImage("/panel/imgposition5.png");
        }
        catch(Exception ex) { }
    }

    /**
     * Drops every image and sprite reference so the memory can be reclaimed before the menu loads
     * its own images. Afterwards paint must stay on the paused path, and tick must not run a live
     * race, until loadImages, initRace or createCarSprites rebuild what they use, because both
     * dereference carSprite and the image arrays.
     */
    private void unloadImages()
    {
        try
        {
            for(int i = 0; i < 30; i++)
                trackImage[i] = null;
    
            for(int j = 0; j < 10; j++)
                decoImage[j] = null;
    
            bgImg = null;
            blueImg = null;
            greenImg = null;
            redImg = null;
            yellowImg = null;
            mapImg = null;
            cdImg1 = null;
            cdImg2 = null;
            cdImg3 = null;
            cdImg4 = null;
            infoImg = null;
            startImg = null;
    
            speedOff = null;
            speedOn = null;
            positionImg = null;
            positionImg0 = null;
            positionImg1 = null;
            positionImg2 = null;
            positionImg3 = null;
            car2Sprite = null;
            car3Sprite = null;
            car4Sprite = null;
            carSprite = null;
        }
        catch(Exception ex) { }
    }

    /**
     * Rebuilds the player's sprite from the menu's carIndex, and in menu mode 1 one sprite per
     * opponent, all three from the color in car2.colorIndex, so car2 must already exist. Unlike
     * initRace it keeps positions, colors and race state and draws no new color. A carIndex or
     * colorIndex outside 0 to 3 leaves the matching sprites as they were.
     */
    final void createCarSprites()
    {
        switch(game.menu.carIndex)
        {
            case 0:
                try { blueImg = Image.createImage("/blue.png"); }
                catch(Exception ex) { }
                // The image is cut into 18x18 frames; frame 5 is the one whose moveCar heading
                // points straight right, the starting heading.
                carSprite = new Sprite(blueImg, 18, 18);
                carSprite.setFrame(5);
                break;

            case 1:
                try { greenImg = Image.createImage("/green.png"); }
                catch(Exception ex) { }
                carSprite = new Sprite(greenImg, 18, 18);
                carSprite.setFrame(5);
                break;

            case 2:
                try { redImg = Image.createImage("/red.png"); }
                catch(Exception ex) { }
                carSprite = new Sprite(redImg, 18, 18);
                carSprite.setFrame(5);
                break;

            case 3:
                try { yellowImg = Image.createImage("/yellow.png"); }
                catch(Exception ex) { }
                carSprite = new Sprite(yellowImg, 18, 18);
                carSprite.setFrame(5);
                break;

            default: break;
        }

        // One image serves all three opponents, but each gets its own Sprite so paint can give it
        // its own frame and position.
        if(game.menu.menuSelection == 1)
        {
            switch(car2.colorIndex)
            {
                case 0:
                    try { blueImg = Image.createImage("/blue.png"); }
                    catch(Exception ex) { }
                    car2Sprite = new Sprite(blueImg, 18, 18);
                    car3Sprite = new Sprite(blueImg, 18, 18);
                    car4Sprite = new Sprite(blueImg, 18, 18);
                    break;

                case 1:
                    try { greenImg = Image.createImage("/green.png"); }
                    catch(Exception ex) { }
                    car2Sprite = new Sprite(greenImg, 18, 18);
                    car3Sprite = new Sprite(greenImg, 18, 18);
                    car4Sprite = new Sprite(greenImg, 18, 18);
                    break;

                case 2:
                    try { redImg = Image.createImage("/red.png"); }
                    catch(Exception ex) { }
                    car2Sprite = new Sprite(redImg, 18, 18);
                    car3Sprite = new Sprite(redImg, 18, 18);
                    car4Sprite = new Sprite(redImg, 18, 18);
                    break;

                case 3:
                    try { yellowImg = Image.createImage("/yellow.png"); }
                    catch(Exception ex) { }
                    car2Sprite = new Sprite(yellowImg, 18, 18);
                    car3Sprite = new Sprite(yellowImg, 18, 18);
                    car4Sprite = new Sprite(yellowImg, 18, 18);
                    break;

                default: break;
            }

        }
    }

    /**
     * Resets every race field to the start grid, loads the four countdown images and builds the
     * sprites. The start values agree with each other: carX 287 and carY 374 lie in column 3 and
     * row 4 of 90-pixel cells, so trackIds[9] is 403, offsetX is 287 - 270 = 17 and offsetY is 374
     * - 360 = 14, while carX - cameraX = 64 and carY - cameraY = 94 place the sprite on screen.
     */
    public final void initRace() {
		try {
			cdImg1 = Image.createImage("/s1.png");
			cdImg2 = Image.createImage("/s2.png");
			cdImg3 = Image.createImage("/s3.png");
			cdImg4 = Image.createImage("/s4.png");
		} catch (Exception ex) {
		}
		// Same window that setTrack(0) builds: four rows of four cell ids, with 403 at index 9.
		trackIds = (new int[] { 202, 203, 204, 205, 302, 303, 304, 305, 402,
				403, 404, 405, 502, 503, 504, 505 });
		// checkCheckpoint recomputes racePosition on every race tick in menu mode 1, so 2 only
		// holds until the car first moves.
		racePosition = 2;
		lap = 0;
		cameraX = 223;
		cameraY = 280;
		carX = 287;
		carY = 374;
		minutes = 0;
		seconds = 0;
		centiseconds = 0;
		offsetX = 17;
		offsetY = 14;
		finished = false;
		// tick walks bgScroll down by 5 from 340 to -240 and then sets it back to 340.
		bgScroll = 340;
		raceStarted = false;
		hitTimer = 0;
		gear = 0;
		// speed copies gear, so both start at 0 and the readout shows 0 until the gear rises.
		speed = gear;
		subPixelX = 0;
		subPixelY = 0;
		tempX = 0;
		tempY = 0;
		gearTicks = 0;
		stuckTicks = 0;
		keyDirection = 0;
		// steerFrame and the sprite frame must match; 5 makes moveCar head straight right.
		steerFrame = 5;
		checkpoint = 0;
		countdownFrame = 0;
		paused = false;
		hitFlash = false;
		// Menu mode 1 adds three opponents. Each Car's offsetX and offsetY are its position inside
		// a 90-pixel cell and trackId its cell: car2 at 305, 347 gives 305 - 270 = 35, 347 - 270 =
		// 77 and cell 303, and car3 at 322, 371 gives 52, 11 and cell 403.
		if (game.menu.menuSelection == 1) {
			car2 = new Car(game);
			car3 = new Car(game);
			car4 = new Car(game);
			car2.posX = 305;
			car2.posY = 347;
			car2.offsetX = 35;
			car2.offsetY = 77;
			car2.trackId = 303;
			car2.frame = 5;
			car2.stepIndex = 8;
			car3.posX = 322;
			car3.posY = 371;
			car3.offsetX = 52;
			car3.offsetY = 11;
			car3.trackId = 403;
			car3.stepIndex = 4;
			car3.frame = 5;
			car4.posX = 273;
			car4.posY = 347;
			car4.offsetX = 3;
			car4.offsetY = 77;
			car4.trackId = 303;
			car4.stepIndex = 0;
			car4.frame = 5;
			int i = 0;
			switch (game.menu.carIndex) {
			case 0: // '\0'
				try {
					blueImg = Image.createImage("/blue.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(blueImg, 18, 18);
				carSprite.setFrame(5);
				// nextInt() % 3 lies in -2 to 2, so Math.abs(...) + 1 is 1, 2 or 3. The inner
				// cases map that draw to the three colors other than the player's, here green, red
				// and yellow for a blue player, and all three opponents get the same one.
				i = Math.abs(random.nextInt() % 3) + 1;
				switch (i) {
				case 1: // '\001'
					try {
						greenImg = Image.createImage("/green.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 1;
					car2Sprite = new Sprite(greenImg, 18, 18);
					car3.colorIndex = 1;
					car3Sprite = new Sprite(greenImg, 18, 18);
					car4.colorIndex = 1;
					car4Sprite = new Sprite(greenImg, 18, 18);
					break;

				case 2: // '\002'
					try {
						redImg = Image.createImage("/red.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 2;
					car2Sprite = new Sprite(redImg, 18, 18);
					car3.colorIndex = 2;
					car3Sprite = new Sprite(redImg, 18, 18);
					car4.colorIndex = 2;
					car4Sprite = new Sprite(redImg, 18, 18);
					break;

				case 3: // '\003'
					try {
						yellowImg = Image.createImage("/yellow.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 3;
					car2Sprite = new Sprite(yellowImg, 18, 18);
					car3.colorIndex = 3;
					car3Sprite = new Sprite(yellowImg, 18, 18);
					car4.colorIndex = 3;
					car4Sprite = new Sprite(yellowImg, 18, 18);
					break;

				default:
					break;
				}
				break;

			case 1: // '\001'
				try {
					greenImg = Image.createImage("/green.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(greenImg, 18, 18);
				carSprite.setFrame(5);
				// For a green player the draw maps 1 to blue, 2 to red and 3 to yellow; colorIndex
				// uses the numbering 0 blue, 1 green, 2 red, 3 yellow that createCarSprites reads
				// back.
				i = Math.abs(random.nextInt() % 3) + 1;
				switch (i) {
				case 1: // '\001'
					try {
						blueImg = Image.createImage("/blue.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 0;
					car2Sprite = new Sprite(blueImg, 18, 18);
					car3.colorIndex = 0;
					car3Sprite = new Sprite(blueImg, 18, 18);
					car4.colorIndex = 0;
					car4Sprite = new Sprite(blueImg, 18, 18);
					break;

				case 2: // '\002'
					try {
						redImg = Image.createImage("/red.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 2;
					car2Sprite = new Sprite(redImg, 18, 18);
					car3.colorIndex = 2;
					car3Sprite = new Sprite(redImg, 18, 18);
					car4.colorIndex = 2;
					car4Sprite = new Sprite(redImg, 18, 18);
					break;

				case 3: // '\003'
					try {
						yellowImg = Image.createImage("/yellow.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 3;
					car2Sprite = new Sprite(yellowImg, 18, 18);
					car3.colorIndex = 3;
					car3Sprite = new Sprite(yellowImg, 18, 18);
					car4.colorIndex = 3;
					car4Sprite = new Sprite(yellowImg, 18, 18);
					break;

				default:
					break;
				}
				break;

			case 2: // '\002'
				try {
					redImg = Image.createImage("/red.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(redImg, 18, 18);
				carSprite.setFrame(5);
				// For a red player the draw maps 1 to blue, 2 to green and 3 to yellow.
				i = Math.abs(random.nextInt() % 3) + 1;
				switch (i) {
				case 1: // '\001'
					try {
						blueImg = Image.createImage("/blue.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 0;
					car2Sprite = new Sprite(blueImg, 18, 18);
					car3.colorIndex = 0;
					car3Sprite = new Sprite(blueImg, 18, 18);
					car4.colorIndex = 0;
					car4Sprite = new Sprite(blueImg, 18, 18);
					break;

				case 2: // '\002'
					try {
						greenImg = Image.createImage("/green.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 1;
					car2Sprite = new Sprite(greenImg, 18, 18);
					car3.colorIndex = 1;
					car3Sprite = new Sprite(greenImg, 18, 18);
					car4.colorIndex = 1;
					car4Sprite = new Sprite(greenImg, 18, 18);
					break;

				case 3: // '\003'
					try {
						yellowImg = Image.createImage("/yellow.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 3;
					car2Sprite = new Sprite(yellowImg, 18, 18);
					car3.colorIndex = 3;
					car3Sprite = new Sprite(yellowImg, 18, 18);
					car4.colorIndex = 3;
					car4Sprite = new Sprite(yellowImg, 18, 18);
					break;

				default:
					break;
				}
				break;

			case 3: // '\003'
				try {
					yellowImg = Image.createImage("/yellow.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(yellowImg, 18, 18);
				carSprite.setFrame(5);
				// For a yellow player the draw maps 1 to blue, 2 to green and 3 to red.
				i = Math.abs(random.nextInt() % 3) + 1;
				switch (i) {
				case 1: // '\001'
					try {
						blueImg = Image.createImage("/blue.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 0;
					car2Sprite = new Sprite(blueImg, 18, 18);
					car3.colorIndex = 0;
					car3Sprite = new Sprite(blueImg, 18, 18);
					car4.colorIndex = 0;
					car4Sprite = new Sprite(blueImg, 18, 18);
					break;

				case 2: // '\002'
					try {
						greenImg = Image.createImage("/green.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 1;
					car2Sprite = new Sprite(greenImg, 18, 18);
					car3.colorIndex = 1;
					car3Sprite = new Sprite(greenImg, 18, 18);
					car4.colorIndex = 1;
					car4Sprite = new Sprite(greenImg, 18, 18);
					break;

				case 3: // '\003'
					try {
						redImg = Image.createImage("/red.png");
					} catch (Exception ex) {
					}
					car2.colorIndex = 2;
					car2Sprite = new Sprite(redImg, 18, 18);
					car3.colorIndex = 2;
					car3Sprite = new Sprite(redImg, 18, 18);
					car4.colorIndex = 2;
					car4Sprite = new Sprite(redImg, 18, 18);
					break;

				default:
					break;
				}
				break;

			// An unknown carIndex returns before any sprite is built, so carSprite keeps whatever
			// it held.
			default:
				return;
			}
		} else {
			// Without opponents only the player's sprite is built; paint and tick touch car2 to
			// car4 and their sprites only in menu mode 1.
			switch (game.menu.carIndex) {
			case 0: // '\0'
				try {
					blueImg = Image.createImage("/blue.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(blueImg, 18, 18);
				carSprite.setFrame(5);
				break;

			case 1: // '\001'
				try {
					greenImg = Image.createImage("/green.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(greenImg, 18, 18);
				carSprite.setFrame(5);
				break;

			case 2: // '\002'
				try {
					redImg = Image.createImage("/red.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(redImg, 18, 18);
				carSprite.setFrame(5);
				break;

			case 3: // '\003'
				try {
					yellowImg = Image.createImage("/yellow.png");
				} catch (Exception ex) {
				}
				carSprite = new Sprite(yellowImg, 18, 18);
				carSprite.setFrame(5);
				break;

			default:
				return;
			}
		}
	}

    /**
     * Draws the tile for one map cell at its world position minus the camera, anchored top-left
     * (0x14 is Graphics.TOP | Graphics.LEFT). Cells 6, 106, 206, 402, 403 and 404 also draw the
     * decoration that collidesAt tests against, at the same spot. Ids with no case, such as the
     * negative ids above row 0 or the row 5 ids, draw nothing, so the 16-cell window may run past
     * the map's edges. Positions here must stay equal to those in collidesTile and collidesAt, or
     * the car would collide with places other than where the tiles appear.
     */
    private void drawTrackPiece(Graphics g, int trackId) {
		int id = trackId;
		switch (id) {
		case 4: // '\004'
			g.drawImage(trackImage[0], 423 - cameraX, 29 - cameraY, 0x14);
			break;

		case 6: // '\006'
			g.drawImage(trackImage[2], 540 - cameraX, 25 - cameraY, 0x14);
			g.drawImage(decoImage[0], 571 - cameraX, 75 - cameraY, 0x14);
			break;

		case 5: // '\005'
			g.drawImage(trackImage[1], 450 - cameraX, 12 - cameraY, 0x14);
			break;

		case 106:
			g.drawImage(trackImage[9], 540 - cameraX, 90 - cameraY, 0x14);
			g.drawImage(decoImage[1], 571 - cameraX, 90 - cameraY, 0x14);
			break;

		case 105:
			g.drawImage(trackImage[8], 450 - cameraX, 90 - cameraY, 0x14);
			break;

		case 202:
			g.drawImage(trackImage[12], 180 - cameraX, 180 - cameraY, 0x14);
			break;

		case 203:
			g.drawImage(trackImage[13], 270 - cameraX, 180 - cameraY, 0x14);
			break;

		case 103:
			g.drawImage(trackImage[6], 270 - cameraX, 139 - cameraY, 0x14);
			break;

		case 204:
			g.drawImage(trackImage[14], 360 - cameraX, 180 - cameraY, 0x14);
			break;

		case 205:
			g.drawImage(trackImage[15], 450 - cameraX, 180 - cameraY, 0x14);
			break;

		case 206:
			g.drawImage(trackImage[16], 540 - cameraX, 180 - cameraY, 0x14);
			g.drawImage(decoImage[2], 572 - cameraX, 180 - cameraY, 0x14);
			break;

		case 302:
			g.drawImage(trackImage[19], 180 - cameraX, 270 - cameraY, 0x14);
			break;

		case 303:
			g.drawImage(trackImage[20], 270 - cameraX, 337 - cameraY, 0x14);
			break;

		case 304:
			g.drawImage(trackImage[21], 360 - cameraX, 319 - cameraY, 0x14);
			break;

		case 305:
			g.drawImage(trackImage[22], 450 - cameraX, 270 - cameraY, 0x14);
			break;

		case 306:
			g.drawImage(trackImage[23], 540 - cameraX, 270 - cameraY, 0x14);
			break;

		case 401:
			g.drawImage(trackImage[25], 90 - cameraX, 360 - cameraY, 0x14);
			break;

		case 403:
			g.drawImage(trackImage[27], 270 - cameraX, 360 - cameraY, 0x14);
			g.drawImage(decoImage[6], 270 - cameraX, 396 - cameraY, 0x14);
			break;

		case 404:
			g.drawImage(trackImage[28], 360 - cameraX, 360 - cameraY, 0x14);
			g.drawImage(decoImage[7], 360 - cameraX, 397 - cameraY, 0x14);
			break;

		case 402:
			g.drawImage(trackImage[26], 180 - cameraX, 360 - cameraY, 0x14);
			g.drawImage(decoImage[5], 217 - cameraX, 396 - cameraY, 0x14);
			break;

		case 104:
			g.drawImage(trackImage[7], 360 - cameraX, 90 - cameraY, 0x14);
			break;

		case 100:
			g.drawImage(trackImage[3], 29 - cameraX, 130 - cameraY, 0x14);
			break;

		case 101:
			g.drawImage(trackImage[4], 90 - cameraX, 130 - cameraY, 0x14);
			break;

		case 201:
			g.drawImage(trackImage[11], 90 - cameraX, 180 - cameraY, 0x14);
			break;

		case 200:
			g.drawImage(trackImage[10], 24 - cameraX, 180 - cameraY, 0x14);
			break;

		case 102:
			g.drawImage(trackImage[5], 220 - cameraX, 151 - cameraY, 0x14);
			break;

		case 301:
			g.drawImage(trackImage[18], 90 - cameraX, 270 - cameraY, 0x14);
			break;

		case 300:
			g.drawImage(trackImage[17], 28 - cameraX, 270 - cameraY, 0x14);
			break;

		case 400:
			g.drawImage(trackImage[24], 86 - cameraX, 360 - cameraY, 0x14);
			break;

		case 405:
			g.drawImage(trackImage[29], 450 - cameraX, 360 - cameraY, 0x14);
			break;
		}
		return;
	}

	/**
	 * Draws one frame in layers: background cells, track tiles, start image, opponents, player,
	 * decorations that sit above the cars, info panel, minimap with 20 checkpoint lights and
	 * position markers, then the time, speed and lap text and the countdown. A finished race draws
	 * none of this. Every path ends by painting black below y 128 and right of x 128, so race
	 * graphics only show in a 128 by 128 area.
	 */
	public final void paint(Graphics g) {
		// The PAUSE branch uses no race image or sprite, which is why keyPressed can drop them all
		// once paused is set.
		if (paused) {
			g.setColor(158, 158, 158);
			g.fillRect(5, 80, 118, 20);
			TextRenderer.draw(g, "PAUSE", game.originX, 85, 20,
					TextRenderer.pauseStyle);
		} else {
			if (!finished) {
				// The background is a 4x4 grid of bgImg cells 90 pixels apart, shifted by offsetX
				// and offsetY, so it scrolls with the car inside its cell and jumps back by 90
				// when tick wraps an offset; offsetX 17 puts the columns at -107, -17, 73 and 163.
				for (int i = 0; i < trackIds.length; i++)
					g.drawImage(bgImg, -90 + 90 * (i % 4) - offsetX, -59 + 90
							* (i / 4) - offsetY, 0x14);

				// Only the 16 cells in the window are drawn; world positions outside it never
				// reach the screen.
				for (int i = 0; i < trackIds.length; i++)
					drawTrackPiece(g, trackIds[i]);

				g.drawImage(startImg, 350 - cameraX, 337 - cameraY, 0x14);

				// The screen positions stored here, each Car's position minus the camera, are what
				// tick's sprite-to-sprite hit test compares against carSprite.
				if (game.menu.menuSelection == 1) {
					car2Sprite.setFrame(car2.frame);
					car2Sprite.paint(g);
					car2Sprite.setPosition(car2.posX - cameraX, car2.posY
							- cameraY);

					car3Sprite.setFrame(car3.frame);
					car3Sprite.paint(g);
					car3Sprite.setPosition(car3.posX - cameraX, car3.posY
							- cameraY);

					car4Sprite.setFrame(car4.frame);
					car4Sprite.paint(g);
					car4Sprite.setPosition(car4.posX - cameraX, car4.posY
							- cameraY);
				}

				// carSprite sits at carX - cameraX, carY - cameraY; moveCar changes car and camera
				// by the same amounts, so the car keeps its screen spot while driving, 64, 94 at
				// the start.
				carSprite.paint(g);
				carSprite.setPosition(carX - cameraX, carY - cameraY);

				// Second pass over the window for the decorations of cells 302, 304, 402 and 404,
				// which are drawn over the cars; collidesAt never tests these images, so they
				// never block movement.
				for (int i = 0; i < trackIds.length; i++) {
					switch (trackIds[i]) {
					case 302: // '\u012E'
						g.drawImage(decoImage[3], 222 - cameraX, 338 - cameraY,
								0x14);
						break;

					case 404: // '\u0194'
						g.drawImage(decoImage[9], 383 - cameraX, 360 - cameraY,
								0x14);
						break;

					case 402: // '\u0192'
						g.drawImage(decoImage[8], 222 - cameraX, 360 - cameraY,
								0x14);
						break;

					case 304:
						g.drawImage(decoImage[4], 383 - cameraX, 338 - cameraY,
								0x14);
						break;
					}

					// The panel is drawn at the screen origin, over the map, cars and decorations.
					g.drawImage(infoImg, 0, 0, 0x14);
				}

				g.drawImage(mapImg, 52, 23, 0x14);

				// Twenty lights trace the lap around the minimap. Light k is lit once checkpoint
				// reaches k, except the first, which is lit for every value but 19; checkpoint 5
				// lights the first six, and checkpoint 19 lights all but the first.
				if (checkpoint != 19) {
					g.drawImage(speedOn, 92, 72, 0x14);
				} else {
					g.drawImage(speedOff, 92, 72, 0x14);
				}

				if (checkpoint >= 1) {
					g.drawImage(speedOn, 106, 72, 0x14);
				} else {
					g.drawImage(speedOff, 106, 72, 0x14);
				}

				if (checkpoint >= 2) {
					g.drawImage(speedOn, 117, 65, 0x14);
				} else {
					g.drawImage(speedOff, 117, 65, 0x14);
				}

				if (checkpoint >= 3) {
					g.drawImage(speedOn, 123, 52, 0x14);
				} else {
					g.drawImage(speedOff, 123, 52, 0x14);
				}

				if (checkpoint >= 4) {
					g.drawImage(speedOn, 123, 40, 0x14);
				} else {
					g.drawImage(speedOff, 123, 40, 0x14);
				}

				if (checkpoint >= 5) {
					g.drawImage(speedOn, 123, 28, 0x14);
				} else {
					g.drawImage(speedOff, 123, 28, 0x14);
				}

				if (checkpoint >= 6) {
					g.drawImage(speedOn, 112, 17, 0x14);
				} else {
					g.drawImage(speedOff, 112, 17, 0x14);
				}

				if (checkpoint >= 7) {
					g.drawImage(speedOn, 101, 23, 0x14);
				} else {
					g.drawImage(speedOff, 101, 23, 0x14);
				}
				if (checkpoint >= 8) {
					g.drawImage(speedOn, 100, 32, 0x14);
				} else {
					g.drawImage(speedOff, 100, 32, 0x14);
				}
				if (checkpoint >= 9) {
					g.drawImage(speedOn, 100, 46, 0x14);
				} else {
					g.drawImage(speedOff, 100, 46, 0x14);
				}
				if (checkpoint >= 10) {
					g.drawImage(speedOn, 93, 46, 0x14);
				} else {
					g.drawImage(speedOff, 93, 46, 0x14);
				}
				if (checkpoint >= 11) {
					g.drawImage(speedOn, 85, 46, 0x14);
				} else {
					g.drawImage(speedOff, 85, 46, 0x14);
				}
				if (checkpoint >= 12) {
					g.drawImage(speedOn, 81, 54, 0x14);
				} else {
					g.drawImage(speedOff, 81, 54, 0x14);
				}
				if (checkpoint >= 13) {
					g.drawImage(speedOn, 69, 50, 0x14);
				} else {
					g.drawImage(speedOff, 69, 50, 0x14);
				}
				if (checkpoint >= 14) {
					g.drawImage(speedOn, 68, 39, 0x14);
				} else {
					g.drawImage(speedOff, 68, 39, 0x14);
				}
				if (checkpoint >= 15) {
					g.drawImage(speedOn, 57, 33, 0x14);
				} else {
					g.drawImage(speedOff, 57, 33, 0x14);
				}
				if (checkpoint >= 16) {
					g.drawImage(speedOn, 46, 46, 0x14);
				} else {
					g.drawImage(speedOff, 46, 46, 0x14);
				}
				if (checkpoint >= 17) {
					g.drawImage(speedOn, 46, 56, 0x14);
				} else {
					g.drawImage(speedOff, 46, 56, 0x14);
				}
				if (checkpoint >= 18) {
					g.drawImage(speedOn, 52, 66, 0x14);
				} else {
					g.drawImage(speedOff, 52, 66, 0x14);
				}
				if (checkpoint >= 19) {
					g.drawImage(speedOn, 70, 72, 0x14);
				} else {
					g.drawImage(speedOff, 70, 72, 0x14);
				}
				// The car marker scales world coordinates down by 7 across and 8 down: carX 287
				// and carY 374 give 44 + 41 = 85 and 22 + 46 = 68.
				g.drawImage(positionImg, 44 + carX / 7, 22 + carY / 8, 0x14);
				// In menu mode 1 a badge for racePosition 0 to 3 sits 2 pixels right of and 3
				// pixels above the marker; any other value draws no badge.
				if (game.menu.menuSelection == 1) {
					switch (racePosition) {
					case 0:
						g.drawImage(positionImg0, 46 + carX / 7,
								19 + carY / 8, 0x14);
						break;

					case 1:
						g.drawImage(positionImg1, 46 + carX / 7,
								19 + carY / 8, 0x14);
						break;

					case 2:
						g.drawImage(positionImg2, 46 + carX / 7,
								19 + carY / 8, 0x14);
						break;

					case 3:
						g.drawImage(positionImg3, 46 + carX / 7,
								19 + carY / 8, 0x14);
						break;
					}
				}

				// Builds mm:ss:cc with each field padded to two digits, so 3 minutes, 5 seconds
				// and 7 centiseconds give 03:05:07; minutes of 100 or more print in full.
				String time = "";

				if (minutes < 10)
					time = (new StringBuffer()).append("0").append(minutes)
							.toString();
				else
					time = (new StringBuffer()).append("").append(minutes)
							.toString();

				if (seconds < 10)
					time = (new StringBuffer()).append(time).append(":0")
							.append(seconds).toString();
				else
					time = (new StringBuffer()).append(time).append(":")
							.append(seconds).toString();

				if (centiseconds < 10)
					time = (new StringBuffer()).append(time).append(":0")
							.append(centiseconds).toString();
				else
					time = (new StringBuffer()).append(time).append(":")
							.append(centiseconds).toString();

				TextRenderer.draw(g, time, 2, 3, 0,
						TextRenderer.hudStyle);
				// At gear 0 the readout is 0. Otherwise it is speed * 25 plus a fresh random 0 to
				// 19 on every paint, so gear 9 shows 225 to 244 and flickers within that range.
				if (speed == 0) {
					TextRenderer.draw(g, (new StringBuffer()).append(speed)
							.append("").toString(), 55, 3, 0,
							TextRenderer.hudStyle);
				} else {
					int actualSpeed = speed * 25 + Math.abs(random.nextInt() % 20);
					TextRenderer.draw(g, (new StringBuffer()).append(actualSpeed).append("").toString(), 55, 3, 0,
							TextRenderer.hudStyle);
				}
				TextRenderer.draw(g, "KMH", 75, 3, 0,
						TextRenderer.hudStyle);
				// lap counts completed laps, so the first lap shows 1/5.
				TextRenderer.draw(g, (new StringBuffer()).append(lap + 1)
						.append("/5").toString(), 104, 3, 0,
						TextRenderer.hudStyle);
				// The four countdown images show during frames 0 to 9, 13 to 21, 25 to 33 and 37
				// to 45, with blank frames between. tick starts the race at frame 46, so the last
				// image stays up until then. Anchor 17 is Graphics.HCENTER | Graphics.TOP, centred
				// on game.originX.
				if (!raceStarted) {
					if (countdownFrame < 10)
						g.drawImage(cdImg1, game.originX, 70, 17);
					else if (countdownFrame > 12 && countdownFrame < 22)
						g.drawImage(cdImg2, game.originX, 70, 17);
					else if (countdownFrame > 24 && countdownFrame < 34)
						g.drawImage(cdImg3, game.originX, 70, 17);
					else if (countdownFrame > 36 && countdownFrame < 46)
						g.drawImage(cdImg4, game.originX, 70, 17);
				}
			}
		}
		g.setColor(0, 0, 0);
		g.fillRect(0, 128, 128, 50);
		g.fillRect(128, 0, 50, game.screenHeight);
		return;
	}

    /**
     * Moves the car one tick along a heading that is one of 20 directions clockwise from straight
     * up: 0 up, 5 right, 10 down, 15 left. speedScale divides the whole-pixel step, 1 on the track
     * and 3 off it. Car, camera and cell offsets change by the same amounts, so the car keeps its
     * screen spot and tick can then wrap the offsets. A blocked target cancels the whole move for
     * this tick, with no partial or sliding step, and leaves the sub-pixel remainders as they
     * were.
     */
    private void moveCar(int direction, int speedScale) {
		int newX = carX;
		int newY = carY;
		int newSubX = subPixelX;
		int newSubY = subPixelY;
		switch (direction) {
		// Straight headings skip the sub-pixel accumulators and step gear / speedScale pixels, so
		// gear 9 off the track moves 9 / 3 = 3.
		case 0: // '\0'
			if (!isBlockedAt(newX, newY - gear / speedScale)) {
				carY -= gear / speedScale;
				offsetY -= gear / speedScale;
				cameraY -= gear / speedScale;
			}
			break;

		// Slanted headings split gear into fifths kept in thousandths: unit = gear * 1000 / 5, and
		// heading 1 takes 1 unit across and 4 up, so x and y together always cover gear pixels.
		// The probe uses the same sums as the commit below, so the spot tested is where the car
		// lands.
		case 1: // '\001'
			newSubX = subPixelX + (gear * 1000 / 5);
			newSubY = subPixelY - ((gear * 1000 / 5) * 4);
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += gear * 1000 / 5;
				subPixelY -= (gear * 1000 / 5) * 4;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				// Whole pixels are taken out and the remainder, -999 to 999 with the sign of the
				// sum since Java division truncates toward zero, carries to the next tick. At gear
				// 9 the unit is 1800: x gains 1800, giving 1 pixel with 800 left, and y loses
				// 7200, giving -7 pixels with -200 left.
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				// Only the whole pixels are divided by speedScale, after the fraction has already
				// been removed, so off the track a 1 or 2 pixel step moves nothing. In the gear 9
				// example the car moves 1 / 3 = 0 across and -7 / 3 = -2, that is 2 pixels up.
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		// Heading 2 takes 2 units across and 3 up; headings 3 and 4 shift the split to 3 and 2,
		// then 4 and 1.
		case 2: // '\002'
			newSubX = subPixelX + (gear * 1000 / 5) * 2;
			newSubY = subPixelY - (gear * 1000 / 5) * 3;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 2;
				subPixelY -= (gear * 1000 / 5) * 3;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 3: // '\003'
			newSubX = subPixelX + (gear * 1000 / 5) * 3;
			newSubY = subPixelY - (gear * 1000 / 5) * 2;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 3;
				subPixelY -= (gear * 1000 / 5) * 2;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 4: // '\004'
			newSubX = subPixelX + (gear * 1000 / 5) * 4;
			newSubY = subPixelY - gear * 1000 / 5;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 4;
				subPixelY -= gear * 1000 / 5;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		// Heading 5 is straight right; headings 6 to 9 mirror 4 to 1 downwards, with the same unit
		// splits.
		case 5: // '\005'
			if (!isBlockedAt(newX + gear / speedScale, newY)) {
				carX += gear / speedScale;
				offsetX += gear / speedScale;
				cameraX += gear / speedScale;
			}
			break;

		case 6: // '\006'
			newSubX = subPixelX + (gear * 1000 / 5) * 4;
			newSubY = subPixelY + gear * 1000 / 5;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 4;
				subPixelY += gear * 1000 / 5;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 7: // '\007'
			newSubX = subPixelX + (gear * 1000 / 5) * 3;
			newSubY = subPixelY + (gear * 1000 / 5) * 2;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 3;
				subPixelY += (gear * 1000 / 5) * 2;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 8: // '\b'
			newSubX = subPixelX + (gear * 1000 / 5) * 2;
			newSubY = subPixelY + (gear * 1000 / 5) * 3;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += (gear * 1000 / 5) * 2;
				subPixelY += (gear * 1000 / 5) * 3;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 9: // '\t'
			newSubX = subPixelX + gear * 1000 / 5;
			newSubY = subPixelY + (gear * 1000 / 5) * 4;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX += gear * 1000 / 5;
				subPixelY += (gear * 1000 / 5) * 4;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		// Heading 10 is straight down; 11 to 14 go down and left, 15 is straight left, and 16 to
		// 19 go up and left, with the same unit splits in mirrored order.
		case 10: // '\n'
			if (!isBlockedAt(newX, newY + gear / speedScale)) {
				cameraY += gear / speedScale;
				carY += gear / speedScale;
				offsetY += gear / speedScale;
			}
			break;

		case 11: // '\013'
			newSubX = subPixelX - gear * 1000 / 5;
			newSubY = subPixelY + (gear * 1000 / 5) * 4;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= gear * 1000 / 5;
				subPixelY += (gear * 1000 / 5) * 4;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 12: // '\f'
			newSubX = subPixelX - (gear * 1000 / 5) * 2;
			newSubY = subPixelY + (gear * 1000 / 5) * 3;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 2;
				subPixelY += (gear * 1000 / 5) * 3;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 13: // '\r'
			newSubX = subPixelX - (gear * 1000 / 5) * 3;
			newSubY = subPixelY + (gear * 1000 / 5) * 2;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 3;
				subPixelY += (gear * 1000 / 5) * 2;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 14: // '\016'
			newSubX = subPixelX - (gear * 1000 / 5) * 4;
			newSubY = subPixelY + gear * 1000 / 5;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 4;
				subPixelY += gear * 1000 / 5;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 15: // '\017'
			if (!isBlockedAt(newX - gear / speedScale, newY)) {
				cameraX -= gear / speedScale;
				carX -= gear / speedScale;
				offsetX -= gear / speedScale;
			}
			break;

		case 16: // '\020'
			newSubX = subPixelX - (gear * 1000 / 5) * 4;
			newSubY = subPixelY - gear * 1000 / 5;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 4;
				subPixelY -= gear * 1000 / 5;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 17: // '\021'
			newSubX = subPixelX - (gear * 1000 / 5) * 3;
			newSubY = subPixelY - (gear * 1000 / 5) * 2;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 3;
				subPixelY -= (gear * 1000 / 5) * 2;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 18: // '\022'
			newSubX = subPixelX - (gear * 1000 / 5) * 2;
			newSubY = subPixelY - (gear * 1000 / 5) * 3;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= (gear * 1000 / 5) * 2;
				subPixelY -= (gear * 1000 / 5) * 3;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;

		case 19: // '\023'
			newSubX = subPixelX - gear * 1000 / 5;
			newSubY = subPixelY - (gear * 1000 / 5) * 4;
			tempX = newSubX / 1000;
			tempY = newSubY / 1000;
			if (!isBlockedAt(newX + tempX / speedScale, newY + tempY
					/ speedScale)) {
				subPixelX -= gear * 1000 / 5;
				subPixelY -= (gear * 1000 / 5) * 4;
				tempX = subPixelX / 1000;
				tempY = subPixelY / 1000;
				subPixelX -= tempX * 1000;
				subPixelY -= tempY * 1000;
				cameraX += tempX / speedScale;
				carX += tempX / speedScale;
				cameraY += tempY / speedScale;
				carY += tempY / speedScale;
				offsetX += tempX / speedScale;
				offsetY += tempY / speedScale;
			}
			break;
		}
	}

    /**
     * Steering is ignored until the countdown ends. Left sets keyDirection 2 (frame down) and
     * right sets 1 (frame up). It shares tick's lock, so '*' never frees the images mid-tick.
     */
    public final synchronized void keyPressed(int keyCode) {
		// A key with a game action is matched by that action and otherwise by its raw code, so
		// both the arrow keys and the 4 and 6 number keys steer.
		switch (getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode) {
		// Up and down do nothing; the gear rises by itself in tick.
		case UP:
		case KEY_NUM2:
			break;

		case LEFT:
		case KEY_NUM4:
			if (raceStarted) {
				keyDirection = 2;
				// Clearing keyTicks makes the first frame change come on the second race tick
				// after the press.
				keyTicks = 0;
			}
			break;

		case RIGHT:
		case KEY_NUM6:
			if (raceStarted) {
				keyDirection = 1;
				keyTicks = 0;
			}
			break;

		case DOWN:
		case KEY_NUM8:
			break;

		default:
			// Key code -6 or '*' leaves for the menu. paused is set before the images go, so any
			// repaint takes the PAUSE branch that needs none. The race fields keep their values
			// and the menu's first item becomes Continue Game; an unpaused paint needs the images
			// and sprites loaded again, as loadImages and createCarSprites do.
			if (keyCode == -6 || keyCode == KEY_STAR) {
				quitting = true;
				paused = true;
				unloadImages();
				System.gc();
				game.menu.loadImages();
				game.menu.mainMenuItems[0] = "Continue Game";
				game.menu.cursorIndex = 0;
				game.menu.screenState = 3;
				game.controller.state = 0;
				game.display.setCurrent(game.menu);
			} else if (keyCode == -7 || keyCode == KEY_POUND) {
				paused = !paused;
			}
			break;
		}
	}
	
	/**
	 * Not synchronized, unlike keyPressed and tick. Releasing either steering key stops steering
	 * whichever one is held: press left, press right, let go of left, and the car stops turning.
	 */
	public final void keyReleased(int keyCode)
    {
        switch(getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode)
        {
            case LEFT:
            case KEY_NUM4:
                keyDirection = 0;
                keyTicks = 0;
                break;

            case RIGHT:
            case KEY_NUM6:
                keyDirection = 0;
                keyTicks = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Tells whether the car placed at newX, newY would overlap a blocking decoration; track tiles
     * never block. It tests the car's cell, trackIds[9], plus the cell beside it when the current
     * offsetX is below 15 or above 75 (id minus or plus 1). Only when that finds nothing does it
     * test the cell above or below by the same rule on offsetY (id minus or plus 100). A car near
     * a corner therefore never tests the diagonal cell.
     */
    private boolean isBlockedAt(int newX, int newY) {
		boolean blocked = false;
		boolean blocked1 = false;
		if (offsetX < 15) {
			if (collidesAt(trackIds[9], newX, newY)
					|| collidesAt(trackIds[9] - 1, newX, newY))
				blocked1 = true;
		} else if (offsetX > 75) {
			if (collidesAt(trackIds[9], newX, newY)
					|| collidesAt(trackIds[9] + 1, newX, newY))
				blocked1 = true;
		} else if (collidesAt(trackIds[9], newX, newY)) {
			blocked1 = true;
		}
		// The second pass runs only when the first found nothing, so a hit in the first pass
		// decides the result alone.
		if (offsetY < 15 && !blocked1) {
			if (collidesAt(trackIds[9], newX, newY)
					|| collidesAt(trackIds[9] - 100, newX, newY))
				blocked = true;
		} else if (offsetY > 75 && !blocked1) {
			if (collidesAt(trackIds[9], newX, newY)
					|| collidesAt(trackIds[9] + 100, newX, newY))
				blocked = true;
		} else if (!blocked1 && collidesAt(trackIds[9], newX, newY)) {
			blocked = true;
		}
		return blocked1 || blocked;
	}

    /**
     * Only cells 6, 106, 206, 402, 403 and 404 carry a blocking decoration; every other id gives
     * false. For those it moves carSprite to the trial spot in screen terms, runs a pixel-level
     * test against the decoration at its world spot minus the camera, and puts the sprite back at
     * carX, carY either way, because collidesTile and tick's car-to-car test read the sprite's
     * position.
     */
    private boolean collidesAt(int trackId, int newX, int newY) {
		int index = -1;
		int decoX = 0;
		int decoY = 0;
		switch (trackId) {
		case 6: // '\006'
			index = 0;
			decoX = 571;
			decoY = 75;
			break;

		case 106:
			index = 1;
			decoX = 571;
			decoY = 90;
			break;

		case 206:
			index = 2;
			decoX = 572;
			decoY = 180;
			break;

		case 402:
			index = 5;
			decoX = 217;
			decoY = 396;
			break;

		case 403:
			index = 6;
			decoX = 270;
			decoY = 396;
			break;

		case 404:
			index = 7;
			decoX = 360;
			decoY = 397;
			break;
		}
		if (index != -1) {
			carSprite.setPosition(newX - cameraX, newY - cameraY);
			if (carSprite.collidesWith(decoImage[index], decoX - cameraX,
					decoY - cameraY, true)) {
				carSprite.setPosition(carX - cameraX, carY - cameraY);
				return true;
			} else {
				carSprite.setPosition(carX - cameraX, carY - cameraY);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same neighbour rule as isBlockedAt, but asks collidesTile whether the sprite at its current
	 * spot touches opaque pixels of a track tile. The neighbour cells matter because the 18-pixel
	 * sprite near a cell edge reaches into them. A sprite only over cells with no tile, or only
	 * over transparent pixels, counts as off the track.
	 */
	private boolean isOnTrack() {
		boolean blocked = false;
		boolean blocked1 = false;
		if (offsetX < 15) {
			if (collidesTile(trackIds[9])
					|| collidesTile(trackIds[9] - 1))
				blocked1 = true;
		} else if (offsetX > 75) {
			if (collidesTile(trackIds[9])
					|| collidesTile(trackIds[9] + 1))
				blocked1 = true;
		} else if (collidesTile(trackIds[9])) {
			blocked1 = true;
		}
		if (offsetY < 15 && !blocked1) {
			if (collidesTile(trackIds[9])
					|| collidesTile(trackIds[9] - 100))
				blocked = true;
		} else if (offsetY > 75 && !blocked1) {
			if (collidesTile(trackIds[9])
					|| collidesTile(trackIds[9] + 100))
				blocked = true;
		} else if (!blocked1 && collidesTile(trackIds[9])) {
			blocked = true;
		}
		return blocked1 || blocked;
	}

	/**
	 * Maps a cell id to its track image and world position, covering the same 30 tiles that
	 * drawTrackPiece draws at the same places, and runs a pixel-level test with the sprite where
	 * it currently stands. Ids with no tile, including every negative id, give false.
	 */
	private boolean collidesTile(int trackId) {
		int index = -1;
		int tileX = 0;
		int tileY = 0;
		switch (trackId) {
		case 4: // '\004'
			index = 0;
			tileX = 423;
			tileY = 29;
			break;

		case 5: // '\005'
			index = 1;
			tileX = 450;
			tileY = 12;
			break;

		case 6: // '\006'
			index = 2;
			tileX = 540;
			tileY = 25;
			break;

		case 106:
			index = 9;
			tileX = 540;
			tileY = 90;
			break;

		case 105:
			index = 8;
			tileX = 450;
			tileY = 90;
			break;

		case 104:
			index = 7;
			tileX = 360;
			tileY = 90;
			break;

		case 300:
			index = 17;
			tileX = 28;
			tileY = 270;
			break;

		case 201:
			index = 11;
			tileX = 90;
			tileY = 180;
			break;

		case 103:
			index = 6;
			tileX = 270;
			tileY = 139;
			break;

		case 400:
			index = 24;
			tileX = 86;
			tileY = 360;
			break;

		case 100:
			index = 3;
			tileX = 29;
			tileY = 130;
			break;

		case 200:
			index = 10;
			tileX = 24;
			tileY = 180;
			break;

		case 402:
			index = 26;
			tileX = 180;
			tileY = 360;
			break;

		case 206:
			index = 16;
			tileX = 540;
			tileY = 180;
			break;

		case 404:
			index = 28;
			tileX = 360;
			tileY = 360;
			break;

		case 101:
			index = 4;
			tileX = 90;
			tileY = 130;
			break;

		case 405:
			index = 29;
			tileX = 450;
			tileY = 360;
			break;

		case 301:
			index = 18;
			tileX = 90;
			tileY = 270;
			break;

		case 102:
			index = 5;
			tileX = 220;
			tileY = 151;
			break;

		case 203:
			index = 13;
			tileX = 270;
			tileY = 180;
			break;

		case 205:
			index = 15;
			tileX = 450;
			tileY = 180;
			break;

		case 403:
			index = 27;
			tileX = 270;
			tileY = 360;
			break;

		case 302:
			index = 19;
			tileX = 180;
			tileY = 270;
			break;

		case 303:
			index = 20;
			tileX = 270;
			tileY = 337;
			break;

		case 202:
			index = 12;
			tileX = 180;
			tileY = 180;
			break;

		case 306:
			index = 23;
			tileX = 540;
			tileY = 270;
			break;

		case 304:
			index = 21;
			tileX = 360;
			tileY = 319;
			break;

		case 401:
			index = 25;
			tileX = 90;
			tileY = 360;
			break;

		case 204:
			index = 14;
			tileX = 360;
			tileY = 180;
			break;

		case 305:
			index = 22;
			tileX = 450;
			tileY = 270;
			break;
		}
		if (index != -1) {
			if (carSprite.collidesWith(trackImage[index], tileX - cameraX,
					tileY - cameraY, true))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Advances through 20 gates, checkpoint 0 to 19, using the car's centre, carX + 9 and carY + 9
	 * for the 18-pixel sprite; each gate is a box 8 to 10 pixels deep across the road. Reaching
	 * gate n with checkpoint at n - 1 moves it to n. Reaching it with a smaller value means gates
	 * were skipped, and setTrack puts the car back at the start of the last section passed. A
	 * larger value changes nothing, so driving back over old gates is harmless. Only the cell
	 * trackIds[9] decides which gates are tested.
	 */
	private void checkCheckpoint(int trackId) {
		int currentTrack = trackId;
		switch (currentTrack) {
		// A gate near a cell border is listed under each cell that can be trackIds[9] there; this
		// box for gate 11 also appears under cell 102.
		case 202:
			if (carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153
					&& carY + 9 <= 218) {
				if (checkpoint == 10)
					checkpoint = 11;
				else if (checkpoint < 10)
					setTrack(checkpoint);
			} else if (carX + 9 >= 199 && carX + 9 <= 258 && carY + 9 >= 242
					&& carY + 9 <= 251) {
				if (checkpoint == 11)
					checkpoint = 12;
				else if (checkpoint < 11)
					setTrack(checkpoint);
			} else if (carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263
					&& carY + 9 <= 329) {
				if (checkpoint == 12)
					checkpoint = 13;
				else if (checkpoint < 12)
					setTrack(checkpoint);
			}
			break;

		// The start-finish gate. From checkpoint 19 it completes a lap and clears checkpoint; from
		// 1 to 18 it counts as a skipped section; at 0 nothing happens, so crossing the line at
		// the start of a lap changes no state.
		case 303:
		case 403:
			if (carX + 9 >= 346 && carX + 9 <= 354 && carY + 9 >= 337
					&& carY + 9 <= 396)
				if (checkpoint == 19) {
					checkpoint = 0;
					lap++;
					// The fifth completed lap sets finished, which makes the next tick leave the
					// race.
					if (lap == 5)
						finished = true;
				} else if (checkpoint > 0 && checkpoint < 19) {
					setTrack(checkpoint);
				}
			break;

		default:
			break;

		case 6: // '\006'
			if (carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81
					&& carY + 9 <= 90)
				if (checkpoint == 4)
					checkpoint = 5;
				else if (checkpoint < 4)
					setTrack(checkpoint);
			break;

		case 5: // '\005'
			if (carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81
					&& carY + 9 <= 90) {
				if (checkpoint == 4)
					checkpoint = 5;
				else if (checkpoint < 4)
					setTrack(checkpoint);
			} else if (carX + 9 >= 492 && carX + 9 <= 501 && carY + 9 >= 13
					&& carY + 9 <= 80) {
				if (checkpoint == 5)
					checkpoint = 6;
				else if (checkpoint < 5)
					setTrack(checkpoint);
			} else if (carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87
					&& carY + 9 <= 95)
				if (checkpoint == 6)
					checkpoint = 7;
				else if (checkpoint < 6)
					setTrack(checkpoint);
			break;

		case 106:
			if (carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167
					&& carY + 9 <= 176)
				if (checkpoint == 3)
					checkpoint = 4;
				else if (checkpoint < 3)
					setTrack(checkpoint);
			break;

		case 206:
			if (carX + 9 >= 505 && carX + 9 <= 566 && carY + 9 >= 257
					&& carY + 9 <= 265)
				if (checkpoint == 2)
					checkpoint = 3;
				else if (checkpoint < 2)
					setTrack(checkpoint);
			break;

		case 205:
			if (carX + 9 >= 505 && carX + 9 <= 566 && carY + 9 >= 257
					&& carY + 9 <= 265)
				if (checkpoint == 2)
					checkpoint = 3;
				else if (checkpoint < 2)
					setTrack(checkpoint);
			break;

		case 105:
			if (carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167
					&& carY + 9 <= 176) {
				if (checkpoint == 3)
					checkpoint = 4;
				else if (checkpoint < 3)
					setTrack(checkpoint);
			} else if (carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136
					&& carY + 9 <= 144) {
				if (checkpoint == 7)
					checkpoint = 8;
				else if (checkpoint < 7)
					setTrack(checkpoint);
			}
			break;

		case 104:
			if (carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136
					&& carY + 9 <= 144) {
				if (checkpoint == 7)
					checkpoint = 8;
				else if (checkpoint < 7)
					setTrack(checkpoint);
			} else if (carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145
					&& carY + 9 <= 204)
				if (checkpoint == 8)
					checkpoint = 9;
				else if (checkpoint < 8)
					setTrack(checkpoint);
			break;

		case 4: // '\004'
			if (carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87
					&& carY + 9 <= 95)
				if (checkpoint == 6)
					checkpoint = 7;
				else if (checkpoint < 6)
					setTrack(checkpoint);
			break;

		case 204:
			if (carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145
					&& carY + 9 <= 204)
				if (checkpoint == 8)
					checkpoint = 9;
				else if (checkpoint < 8)
					setTrack(checkpoint);
			break;

		case 203:
			if (carX + 9 >= 329 && carX + 9 <= 337 && carY + 9 >= 146
					&& carY + 9 <= 206)
				if (checkpoint == 9)
					checkpoint = 10;
				else if (checkpoint < 9)
					setTrack(checkpoint);
			break;

		case 103:
			if (carX + 9 >= 329 && carX + 9 <= 337 && carY + 9 >= 146
					&& carY + 9 <= 206)
				if (checkpoint == 9)
					checkpoint = 10;
				else if (checkpoint < 9)
					setTrack(checkpoint);
			break;

		case 102:
			if (carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153
					&& carY + 9 <= 218)
				if (checkpoint == 10)
					checkpoint = 11;
				else if (checkpoint < 10)
					setTrack(checkpoint);
			break;

		case 201:
			if (carX + 9 >= 111 && carX + 9 <= 172 && carY + 9 >= 226
					&& carY + 9 <= 235) {
				if (checkpoint == 13)
					checkpoint = 14;
				else if (checkpoint < 13)
					setTrack(checkpoint);
			} else if (carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131
					&& carY + 9 <= 196)
				if (checkpoint == 14)
					checkpoint = 15;
				else if (checkpoint < 14)
					setTrack(checkpoint);
			break;

		case 101:
			if (carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131
					&& carY + 9 <= 196)
				if (checkpoint == 14)
					checkpoint = 15;
				else if (checkpoint < 14)
					setTrack(checkpoint);
			break;

		case 200:
			if (carX + 9 >= 25 && carX + 9 <= 85 && carY + 9 >= 214
					&& carY + 9 <= 222)
				if (checkpoint == 15)
					checkpoint = 16;
				else if (checkpoint < 15)
					setTrack(checkpoint);
			break;

		case 302:
			if (carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263
					&& carY + 9 <= 329) {
				if (checkpoint == 12)
					checkpoint = 13;
				else if (checkpoint < 12)
					setTrack(checkpoint);
			} else if (carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336
					&& carY + 9 <= 397)
				if (checkpoint == 18)
					checkpoint = 19;
				else if (checkpoint < 18)
					setTrack(checkpoint);
			break;

		case 402:
			if (carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336
					&& carY + 9 <= 397)
				if (checkpoint == 18)
					checkpoint = 19;
				else if (checkpoint < 18)
					setTrack(checkpoint);
			break;

		case 301:
			if (carX + 9 >= 38 && carX + 9 <= 111 && carY + 9 >= 293
					&& carY + 9 <= 301) {
				if (checkpoint == 16)
					checkpoint = 17;
				else if (checkpoint < 16)
					setTrack(checkpoint);
			} else if (carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314
					&& carY + 9 <= 382)
				if (checkpoint == 17)
					checkpoint = 18;
				else if (checkpoint < 17)
					setTrack(checkpoint);
			break;

		case 401:
			if (carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314
					&& carY + 9 <= 382)
				if (checkpoint == 17)
					checkpoint = 18;
				else if (checkpoint < 17)
					setTrack(checkpoint);
			break;

		case 300:
			if (carX + 9 >= 38 && carX + 9 <= 111 && carY + 9 >= 293
					&& carY + 9 <= 301) {
				if (checkpoint == 16)
					checkpoint = 17;
				else if (checkpoint < 16)
					setTrack(checkpoint);
			} else if (carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314
					&& carY + 9 <= 382)
				if (checkpoint == 17)
					checkpoint = 18;
				else if (checkpoint < 17)
					setTrack(checkpoint);
			break;

		case 305:
			if (carY + 9 >= 284 && carY + 9 <= 365 && carX + 9 >= 492
					&& carX + 9 <= 501)
				if (checkpoint == 1)
					checkpoint = 2;
				else if (checkpoint < 1)
					setTrack(checkpoint);
			break;

		case 405:
			if (carY + 9 >= 284 && carY + 9 <= 365 && carX + 9 >= 492
					&& carX + 9 <= 501)
				if (checkpoint == 1)
					checkpoint = 2;
				else if (checkpoint < 1)
					setTrack(checkpoint);
			break;

		// Gate 1 only fires from checkpoint 0 and never resets the car, since no gate can be
		// skipped before it.
		case 304:
			if (carY + 9 >= 330 && carY + 9 <= 393 && carX + 9 >= 433
					&& carX + 9 <= 441 && checkpoint == 0)
				checkpoint = 1;
			break;

		case 404:
			if (carY + 9 >= 330 && carY + 9 <= 393 && carX + 9 >= 433
					&& carX + 9 <= 441 && checkpoint == 0)
				checkpoint = 1;
			break;
		}
		// Race position is decided by a chain of comparisons: ahead of car4, then car3, then car2.
		// racePosition 0 means ahead of all three, 1 means behind only car2, 2 means behind car3,
		// and 3 means not ahead of car4. An equal lap and checkpoint counts as behind.
		if (game.menu.menuSelection == 1)
			if (lap == car4.lap && checkpoint > car4.checkpoint
					|| lap > car4.lap) {
				if (lap == car3.lap && checkpoint > car3.checkpoint
						|| lap > car3.lap) {
					if (lap == car2.lap && checkpoint > car2.checkpoint
							|| lap > car2.lap)
						racePosition = 0;
					else
						racePosition = 1;
				} else {
					racePosition = 2;
				}
			} else {
				racePosition = 3;
			}
	}

	// puts the car back at the start of the given checkpoint section
	private void setTrack(int i) {
		int j = i;
		// Each case sets a full consistent state: a window whose index 9 is the car's cell,
		// camera, car and offsets, and a heading used as both steerFrame and the sprite frame.
		// Gear, speed and sub-pixel remainders are kept, and values outside 0 to 19 change
		// nothing. Case 3 puts carX 511, carY 263 in cell 205, row 2 and column 5, with offsets
		// 511 - 450 = 61 and 263 - 180 = 83.
		switch (j) {
		case 0: // '\0'
			trackIds = (new int[] { 202, 203, 204, 205, 302, 303, 304, 305,
					402, 403, 404, 405, 502, 503, 504, 505 });
			cameraX = 223;
			cameraY = 280;
			carX = 287;
			carY = 374;
			offsetX = 17;
			offsetY = 14;
			steerFrame = 5;
			carSprite.setFrame(5);
			break;

		case 1: // '\001'
			trackIds = (new int[] { 203, 204, 205, 206, 303, 304, 305, 306,
					403, 404, 405, 406, 503, 504, 505, 506 });
			cameraX = 338;
			cameraY = 270;
			carX = 406;
			carY = 364;
			offsetX = 46;
			offsetY = 4;
			steerFrame = 4;
			carSprite.setFrame(4);
			break;

		case 2: // '\002'
			trackIds = (new int[] { 104, 105, 106, 107, 204, 205, 206, 207,
					304, 305, 306, 307, 404, 405, 406, 407 });
			cameraX = 394;
			cameraY = 228;
			carX = 462;
			carY = 322;
			offsetX = 12;
			offsetY = 52;
			steerFrame = 2;
			carSprite.setFrame(2);
			break;

		case 3: // '\003'
			trackIds = (new int[] { 4, 5, 6, 7, 104, 105, 106, 107, 204, 205,
					206, 207, 304, 305, 306, 307 });
			cameraX = 443;
			cameraY = 169;
			carX = 511;
			carY = 263;
			offsetX = 61;
			offsetY = 83;
			steerFrame = 1;
			carSprite.setFrame(1);
			break;

		// Rows above the map use negative ids by the same rule, so -96 is row -1, column 4; these
		// cells draw nothing and never collide.
		case 4: // '\004'
			trackIds = (new int[] { -96, -95, -94, -93, 4, 5, 6, 7, 104, 105,
					106, 107, 204, 205, 206, 207 });
			cameraX = 447;
			cameraY = 81;
			carX = 515;
			carY = 175;
			offsetX = 65;
			offsetY = 85;
			steerFrame = 0;
			carSprite.setFrame(0);
			break;

		case 5: // '\005'
			trackIds = (new int[] { -196, -195, -194, -193, -96, -95, -94,
					-93, 4, 5, 6, 7, 104, 105, 106, 107 });
			cameraX = 447;
			cameraY = -10;
			carX = 515;
			carY = 84;
			offsetX = 65;
			offsetY = 84;
			steerFrame = 17;
			carSprite.setFrame(17);
			break;

		case 6: // '\006'
			trackIds = (new int[] { -196, -195, -194, -193, -96, -95, -94,
					-93, 4, 5, 6, 7, 104, 105, 106, 107 });
			cameraX = 429;
			cameraY = -45;
			carX = 497;
			carY = 49;
			offsetX = 47;
			offsetY = 49;
			steerFrame = 14;
			carSprite.setFrame(14);
			break;

		case 7: // '\007'
			trackIds = (new int[] { -196, -195, -194, -193, -96, -95, -94,
					-93, 4, 5, 6, 7, 104, 105, 106, 107 });
			cameraX = 394;
			cameraY = -32;
			carX = 462;
			carY = 62;
			offsetX = 12;
			offsetY = 62;
			steerFrame = 11;
			carSprite.setFrame(11);
			break;

		case 8: // '\b'
			trackIds = (new int[] { -96, -95, -94, -93, 4, 5, 6, 7, 104, 105,
					106, 107, 204, 205, 206, 207 });
			cameraX = 387;
			cameraY = 22;
			carX = 455;
			carY = 116;
			offsetX = 5;
			offsetY = 26;
			steerFrame = 13;
			carSprite.setFrame(13);
			break;

		case 9: // '\t'
			trackIds = (new int[] { -97, -96, -95, -94, 3, 4, 5, 6, 103, 104,
					105, 106, 203, 204, 205, 206 });
			cameraX = 342;
			cameraY = 67;
			carX = 410;
			carY = 161;
			offsetX = 50;
			offsetY = 71;
			steerFrame = 14;
			carSprite.setFrame(14);
			break;

		case 10: // '\n'
			trackIds = (new int[] { -98, -97, -96, -95, 2, 3, 4, 5, 102, 103,
					104, 105, 202, 203, 204, 205 });
			cameraX = 268;
			cameraY = 74;
			carX = 336;
			carY = 168;
			offsetX = 66;
			offsetY = 78;
			steerFrame = 14;
			carSprite.setFrame(14);
			break;

		case 11: // '\013'
			trackIds = (new int[] { 1, 2, 3, 4, 101, 102, 103, 104, 201, 202,
					203, 204, 301, 302, 303, 304 });
			cameraX = 198;
			cameraY = 88;
			carX = 266;
			carY = 182;
			offsetX = 86;
			offsetY = 2;
			steerFrame = 13;
			carSprite.setFrame(13);
			break;

		case 12: // '\f'
			trackIds = (new int[] { 1, 2, 3, 4, 101, 102, 103, 104, 201, 202,
					203, 204, 301, 302, 303, 304 });
			cameraX = 156;
			cameraY = 123;
			carX = 224;
			carY = 217;
			offsetX = 44;
			offsetY = 37;
			steerFrame = 11;
			carSprite.setFrame(11);
			break;

		case 13: // '\r'
			trackIds = (new int[] { 101, 102, 103, 104, 201, 202, 203, 204,
					301, 302, 303, 304, 401, 402, 403, 404 });
			cameraX = 120;
			cameraY = 185;
			carX = 188;
			carY = 279;
			offsetX = 8;
			offsetY = 9;
			steerFrame = 16;
			carSprite.setFrame(16);
			break;

		case 14: // '\016'
			trackIds = (new int[] { 0, 1, 2, 3, 100, 101, 102, 103, 200, 201,
					202, 203, 300, 301, 302, 303 });
			cameraX = 65;
			cameraY = 138;
			carX = 133;
			carY = 232;
			offsetX = 43;
			offsetY = 52;
			steerFrame = 19;
			carSprite.setFrame(19);
			break;

		case 15: // '\017'
			trackIds = (new int[] { -100, -99, -98, -97, 0, 1, 2, 3, 100, 101,
					102, 103, 200, 201, 202, 203 });
			cameraX = 34;
			cameraY = 66;
			carX = 102;
			carY = 160;
			offsetX = 12;
			offsetY = 70;
			steerFrame = 13;
			carSprite.setFrame(13);
			break;

		case 16: // '\020'
			trackIds = (new int[] { -1, 0, 1, 2, 99, 100, 101, 102, 199, 200,
					201, 202, 299, 300, 301, 302 });
			// Here the camera sits 8 pixels left of world x 0, and the window's column -1 ids, -1,
			// 99, 199 and 299, are empty cells.
			cameraX = -8;
			cameraY = 99;
			carX = 60;
			carY = 193;
			offsetX = 60;
			offsetY = 13;
			steerFrame = 10;
			carSprite.setFrame(10);
			break;

		case 17: // '\021'
			trackIds = (new int[] { 99, 100, 101, 102, 199, 200, 201, 202,
					299, 300, 301, 302, 399, 400, 401, 402 });
			cameraX = -8;
			cameraY = 183;
			carX = 60;
			carY = 277;
			offsetX = 60;
			offsetY = 7;
			steerFrame = 7;
			carSprite.setFrame(7);
			break;

		case 18: // '\022'
			trackIds = (new int[] { 100, 101, 102, 103, 200, 201, 202, 203,
					300, 301, 302, 303, 400, 401, 402, 403 });
			cameraX = 30;
			cameraY = 228;
			carX = 98;
			carY = 322;
			offsetX = 8;
			offsetY = 52;
			steerFrame = 6;
			carSprite.setFrame(6);
			break;

		case 19: // '\023'
			trackIds = (new int[] { 201, 202, 203, 204, 301, 302, 303, 304,
					401, 402, 403, 404, 501, 502, 503, 504 });
			cameraX = 114;
			cameraY = 267;
			carX = 182;
			carY = 361;
			offsetX = 2;
			offsetY = 1;
			steerFrame = 6;
			carSprite.setFrame(6);
			break;
		}
	}

    /**
     * One game step under the same lock as keyPressed. Paused steps only repaint. Otherwise it
     * leaves a finished race, or runs the countdown, or in a live race does steering, gear, clock,
     * movement, checkpoints, window wrap, car-to-car hits and opponent updates in that order. The
     * window wraps after the checkpoint test, so that test still uses the cell from before this
     * move.
     */
    public final synchronized void tick()
    {
        if(!paused)
        {
            // While finished is true, a tick leaves the race and hands the display to the menu.
            if(finished)
            {
                if(game.menu.menuSelection == 1)
                {
                    // Score falls from 4500 by 600 a minute, 10 a second and 1 a centisecond and
                    // stops at 0: 3:25:40 gives 4500 - 1800 - 250 - 40 = 2410, and 7:30:00 or
                    // longer gives 0.
                    score = 4500 - (minutes * 600) - (seconds * 10) - (centiseconds);
                    if(score < 0) score = 0;
                    game.menu.screenState = 24;
                }
                else
                {
                    game.menu.screenState = 26;
                }

                unloadImages();
                game.menu.loadImages();

                // Clearing quitting and resetting the first menu item to Start Game undo what the
                // quit key sets.
                quitting = false;
                game.menu.cursorIndex = 0;
                game.menu.mainMenuItems[0] = "Start Game";
                game.controller.state = 0;
                game.display.setCurrent(game.menu);
            }
            else if(!raceStarted)
            {
                // The countdown takes 46 ticks; steering, gear and clock stay frozen until it
                // ends.
                countdownFrame++;
                if(countdownFrame == 46)
                    raceStarted = true;

                bgScroll -= 5;
                // The wrap test is an exact match, so the step of 5 must divide 340 - (-240) =
                // 580; it does, 116 times.
                if(bgScroll == -240) bgScroll = 340;
            }
            else
            {
                bgScroll -= 5;
                if(bgScroll == -240) bgScroll = 340;

                switch(keyDirection)
                {
                case 1: // '\001'
                    keyTicks++;
                    // With a key held, every second race tick turns one frame, wrapping between 19
                    // and 0, so a full turn of 20 frames takes 40 ticks.
                    if(keyTicks == 2)
                    {
                        steerFrame++;

                        if(steerFrame == 20)
                            steerFrame = 0;

                        carSprite.setFrame(steerFrame);
                        keyTicks = 0;
                    }
                    break;

                case 2: // '\002'
                    keyTicks++;
                    if(keyTicks == 2)
                    {
                        steerFrame--;

                        if(steerFrame == -1)
                            steerFrame = 19;

                        carSprite.setFrame(steerFrame);
                        keyTicks = 0;
                    }
                    break;

                default:
                    break;
                }

                // Gear climbs by one every 4 ticks up to 9, so from 0 it reaches 9 after 36 race
                // ticks; only a car-to-car hit lowers it.
                if(gear < 9)
                {
                    gearTicks++;
                    if(gearTicks == 4)
                    {
                        gearTicks = 0;
                        gear++;
                    }
                }
				// The clock adds 9 centiseconds per tick and carries at 100, so centiseconds stay
				// 0 to 99: 95 + 9 gives 4 and one more second.
				centiseconds += 9;
				if (centiseconds >= 100) {
					centiseconds -= 100;
					seconds++;
					if (seconds == 60) {
						seconds = 0;
						minutes++;
					}
				}
                // isOnTrack() is true when the car sprite overlaps opaque pixels of a track tile,
                // so this branch is the on-road case and moves at full rate (speedScale 1). The
                // else branch is off-road: it moves at a third and counts stuckTicks.
                if(isOnTrack())
                {
                    speed = gear;
                    stuckTicks = 0;
                    moveCar(steerFrame, 1);
                    checkCheckpoint(trackIds[9]);
                }
                else
                {
                    speed = gear;
                    moveCar(steerFrame, 3);
                    checkCheckpoint(trackIds[9]);
                    // stuckTicks counts the off-road ticks in a row, and the 30th one puts the car
                    // back at the start of its current checkpoint section.
                    stuckTicks++;
                    if(stuckTicks == 30)
                    {
                        stuckTicks = 0;
                        setTrack(checkpoint);
                    }
                }

                // Keeps trackIds[9] on the car's cell: crossing a 90-pixel column edge shifts
                // every id by 1, and a row edge by 100. offsetX 17 moving to 92 becomes 2 and 403
                // turns into 404; offsetX -3 becomes 87 and every id drops by 1. One shift per
                // axis is enough because a tick moves at most gear pixels, and gear stays at most
                // 9.
                if(offsetX >= 90)
                {
                    offsetX -= 90;
                    for(int j = 0; j < trackIds.length; j++)
                        trackIds[j]++;

                }
                else
                if(offsetX <= 0)
                {
                    offsetX = 90 + offsetX;
                    for(int k = 0; k < trackIds.length; k++)
                        trackIds[k]--;

                }
                if(offsetY >= 90)
                {
                    offsetY -= 90;
                    for(int l = 0; l < trackIds.length; l++)
                        trackIds[l] += 100;

                }
                else
                if(offsetY <= 0)
                {
                    offsetY = 90 + offsetY;
                    for(int i1 = 0; i1 < trackIds.length; i1++)
                        trackIds[i1] -= 100;

                }

                if(game.menu.menuSelection == 1)
                {
                    // After a hit, hitFlash skips the test for 5 ticks, so one touch lowers the
                    // gear once. gear / 3 * 2 truncates first: 9 gives 6, 7 gives 4 and 1 gives 0,
                    // after which the gear climbs again.
                    if(!hitFlash)
                    {
                        if(carSprite.collidesWith(car2Sprite, true) || carSprite.collidesWith(car3Sprite, true) || carSprite.collidesWith(car4Sprite, true))
                        {
                            gear = gear / 3 * 2;
                            speed = gear;
                            hitFlash = true;
                            hitTimer = 0;
                        }
                    }
                    else
                    {
                        hitTimer++;
                        if(hitTimer == 5)
                        {
                            hitFlash = false;
                            hitTimer = 0;
                        }
                    }
                    // Opponents update after the player's move and the hit test, in the order
                    // car2, car3, car4.
                    car2.update();
                    car3.update();
                    car4.update();
                }
            }
        }

        // repaint() only asks for a paint; paint runs later and reads whatever state tick left.
        repaint();
    }

    /**
     * Set true by the quit key and false when a finished race returns to the menu.
     */
    boolean quitting;
    /**
     * While true, tick only repaints and paint shows the PAUSE bar.
     */
    boolean paused;
    boolean finished;
    /**
     * False during the 46-tick countdown; steering keys are ignored until it turns true.
     */
    boolean raceStarted;
    /**
     * True for the 5 ticks after a car-to-car hit, during which no new hit is tested.
     */
    boolean hitFlash;
	/**
	 * 0 when ahead of every opponent up to 3; picks the minimap badge.
	 */
	int racePosition;
	int minutes;
	int seconds;
	/**
	 * Race clock: centiseconds 0 to 99, seconds 0 to 59, minutes unbounded; only live race ticks
	 * advance it.
	 */
	int centiseconds;
	/**
	 * Copy of gear for the readout, which shows it times 25 plus jitter.
	 */
	int speed;
    /**
     * Counts ticks of hitFlash up to 5.
     */
    int hitTimer;
    /**
     * Completed laps, 0 to 5; reaching 5 sets finished.
     */
    int lap;
    /**
     * Last gate passed this lap, 0 to 19; 19 arms the finish line, and the value drives the
     * minimap lights.
     */
    int checkpoint;
    /**
     * Off-track ticks in a row; 30 sends the car back via setTrack.
     */
    int stuckTicks;
    /**
     * Cycles from 340 down to -240 in steps of 5 on every unpaused, unfinished tick.
     */
    int bgScroll;
    /**
     * Countdown ticks, 0 up to 46, where the race starts.
     */
    int countdownFrame;
    /**
     * Set only when a race in menu mode 1 finishes.
     */
    int score;
	/**
	 * World position of the screen's top-left corner; every map and sprite draw position is world
	 * minus camera.
	 */
	int cameraX;
	int cameraY;
    /**
     * World position of the car sprite's top-left; the car's centre is 9 pixels in each way.
     */
    int carX;
	int carY;
	/**
	 * 0 to 9; the whole pixels per tick on the track, counting x and y together.
	 */
	int gear;
	/**
	 * Carried fraction of a pixel in thousandths, -999 to 999, used only by slanted headings.
	 */
	int subPixelX;
	int subPixelY;
    /**
     * Scratch whole-pixel steps of moveCar, kept as fields between uses.
     */
    int tempX;
	int tempY;
	/**
	 * Car's position inside its 90-pixel cell; decides the neighbour cells tested near edges
	 * (below 15, above 75) and when tick shifts the window.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Counts 0 to 3 between gear rises.
	 */
	int gearTicks;
    /**
     * Heading 0 to 19 clockwise from up, read by moveCar; also the player sprite's frame.
     */
    int steerFrame;
    /**
     * Reset to 0 when either steering key is released.
     */
    int keyDirection;
    /**
     * Counts ticks between frame changes while steering, reaching 2 at most.
     */
    int keyTicks;
    FormulaFirestorm game;
    /**
     * Picks the opponents' color in initRace and the speed readout jitter in paint.
     */
    Random random;
    // BACKGROUND
	Image bgImg;
	// CARS
    Image blueImg;
    Image greenImg;
    Image redImg;
    Image yellowImg;
    // COUNTDOWN
    Image cdImg1;
    Image cdImg2;
    Image cdImg3;
    Image cdImg4;
	// RACE INFO PANEL
	Image infoImg;
    Image startImg;
	Image mapImg; 
	Image positionImg;
	Image positionImg0;
	Image positionImg1;
	Image positionImg2;
	Image positionImg3;
	Image speedOff;
	Image speedOn;
	/**
	 * Track tiles; drawTrackPiece and collidesTile map each cell id to one index here.
	 */
	Image[] trackImage = new Image[30];
	/**
	 * Decorations: indices 0, 1, 2, 5, 6 and 7 block the car, while 3, 4, 8 and 9 are drawn over
	 * the cars and never block.
	 */
	Image[] decoImage = new Image[10];
	// visible 4x4 tile grid; tile ids are row * 100 + column, index 9 is the car's tile
    int trackIds[] = { 202, 203, 204, 205, 302, 303, 304, 305, 402, 403, 404, 405, 502, 503, 504, 505 };
    /**
     * Player sprite, which the collision helpers also move to trial spots and then restore.
     */
    Sprite carSprite;
    /**
     * Opponent sprites, each set to its Car's frame and screen position in paint.
     */
    Sprite car2Sprite;
    Sprite car3Sprite;
    Sprite car4Sprite;
    /**
     * Opponent state, created only in menu mode 1; car2.colorIndex is also what createCarSprites
     * reads for all three sprites.
     */
    Car car2;
    Car car3;
    Car car4;
}
