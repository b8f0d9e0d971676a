/*
 * Runs a top-down race on a map of 90-pixel cells whose id is 100 times the row plus the column,
 * such as 403 for row 4, column 3. Each update tick steers, accelerates, runs the clock, moves the
 * car and camera after pixel tests against obstacle and track images, checks gates in checkZone
 * and respawns through setStage; paint then draws that state. tileIDs is a 4 by 4 window of cell
 * ids whose index 9 holds the car's top-left point, at offsetX, offsetY inside that cell.
 * loadImages plus initRace or setupCar must run before paint or update, and unloadImages drops
 * those images again.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * As a Canvas subclass, paint, keyPressed and keyReleased are called by the platform, while
 * initRace and update are public and not called inside this class; every update call ends in
 * repaint, including while paused.
 */
public final class RaceCanvas extends Canvas
{

    /**
     * Keeps the owner, whose menu and display fields drive the mode checks and screen changes, and
     * creates the Random used for rival colours and the speedometer jitter. No image or sprite
     * exists yet, so paint must not run before loadImages and initRace.
     */
    public RaceCanvas(FormulaFirestorm formulafirestorm)
    {
        firestorm = formulafirestorm;
        random = new Random();
    }

    /**
     * Loads the map pieces, obstacle images and panel graphics from the application resources; the
     * car images and the countdown images are loaded separately by initRace and setupCar.
     */
    final void loadImages()
    {
        // One try covers every load, so the first image that fails stops the rest silently; the
        // images after it keep their previous values, null on a first run, and Graphics.drawImage
        // throws NullPointerException for a null image when paint reaches it.
        try
        {
            // Index i reads /map1/map plus i plus .png, so trackImage[12] comes from
            // /map1/map12.png; these indices are the ones drawTile and collidesTile(int) use per
            // cell.
            for(int i = 0; i < 30; i++)
                trackImage[i] = Image.createImage((new StringBuffer()).append("/map1/map").append(i).append(".png").toString());

            // decoImage[j] comes from /map3/ plus j plus .png; indices 0, 1, 2, 5, 6 and 7 are
            // drawn under the cars and block them, while 3, 4, 8 and 9 are drawn over the cars in
            // paint.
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
            // lampOff and lampOn are the unlit and lit checkpoint markers that paint places around
            // the minimap.
            lampOff = Image.createImage("/panel/imgposition4.png");
            lampOn = Image.createImage("/panel/imgposition5.png");
            return;
        }
        catch(Exception exception) { return; }
    }

    /**
     * Drops every image and sprite reference so the heap can be reclaimed before the menu loads
     * its own images; both exits to the menu call it. Afterwards mainCarSprite is null, so paint
     * and update would throw until loadImages reloads the map and initRace or setupCar rebuilds
     * the sprites.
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
            blueCarImg = null;
            greenCarImg = null;
            redCarImg = null;
            yellowCarImg = null;
            mapImg = null;
            s1img = null;
            s2img = null;
            s3img = null;
            s4img = null;
            infoImg = null;
            startImg = null;
            positionImg = null;
            positionImg0 = null;
            positionImg1 = null;
            positionImg2 = null;
            positionImg3 = null;
            lampOff = null;
            lampOn = null;
            enemyRivalSprite1 = null;
            enemyRivalSprite2 = null;
            enemyRivalSprite3 = null;
            mainCarSprite = null;
            return;
        }
        catch(Exception exception) { return; }
    }

    /**
     * Rebuilds the sprites without touching race state: the player's from menu.carIndex and, when
     * menu.menuSelection is 1, all three rival sprites from enemy1.colorIndex, the colour initRace
     * chose, so in that mode enemy1 must already exist. A carIndex outside 0..3 leaves
     * mainCarSprite as it was.
     */
    final void setupCar()
    {
        switch(firestorm.menu.carIndex)
        {
        case 0: // '\0'
            try
            {
                blueCarImg = Image.createImage("/blue.png");
            }
            catch(Exception exception) { }
            // Sprite splits the car image into 18 by 18 frames, one per heading, so the image
            // needs 20 frames for frameIndex 0..19; frame 5 is the heading moveCar moves along +x.
            mainCarSprite = new Sprite(blueCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 1: // '\001'
            try
            {
                greenCarImg = Image.createImage("/green.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(greenCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 2: // '\002'
            try
            {
                redCarImg = Image.createImage("/red.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(redCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 3: // '\003'
            try
            {
                yellowCarImg = Image.createImage("/yellow.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(yellowCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;
        }
        // Rivals share one colour, so all three sprites are cut from the same image; cases 0 to 2
        // return and case 3 breaks, which ends the method the same way.
        if(firestorm.menu.menuSelection == 1)
            switch(enemy1.colorIndex)
            {
            case 0: // '\0'
                try
                {
                    blueCarImg = Image.createImage("/blue.png");
                }
                catch(Exception exception) { }
                enemyRivalSprite1 = new Sprite(blueCarImg, 18, 18);
                enemyRivalSprite2 = new Sprite(blueCarImg, 18, 18);
                enemyRivalSprite3 = new Sprite(blueCarImg, 18, 18);
                return;

            case 1: // '\001'
                try
                {
                    greenCarImg = Image.createImage("/green.png");
                }
                catch(Exception exception) { }
                enemyRivalSprite1 = new Sprite(greenCarImg, 18, 18);
                enemyRivalSprite2 = new Sprite(greenCarImg, 18, 18);
                enemyRivalSprite3 = new Sprite(greenCarImg, 18, 18);
                return;

            case 2: // '\002'
                try
                {
                    redCarImg = Image.createImage("/red.png");
                }
                catch(Exception exception) { }
                enemyRivalSprite1 = new Sprite(redCarImg, 18, 18);
                enemyRivalSprite2 = new Sprite(redCarImg, 18, 18);
                enemyRivalSprite3 = new Sprite(redCarImg, 18, 18);
                return;

            case 3: // '\003'
                try
                {
                    yellowCarImg = Image.createImage("/yellow.png");
                }
                catch(Exception exception) { }
                enemyRivalSprite1 = new Sprite(yellowCarImg, 18, 18);
                enemyRivalSprite2 = new Sprite(yellowCarImg, 18, 18);
                enemyRivalSprite3 = new Sprite(yellowCarImg, 18, 18);
                break;
            }
    }

    /**
     * Resets all race state to the grid start, with checkpoint 0 and lap 0. Rivals and their
     * sprites are created only when menu.menuSelection is 1, and paint and update touch them only
     * in that mode. A failed image load here is ignored.
     */
    public final void initRace()
    {
        // s1img to s4img are the four intro images paint shows while introTimer counts to 46; they
        // are loaded per race, and unloadImages drops them again.
        try
        {
            s1img = Image.createImage("/s1.png");
            s2img = Image.createImage("/s2.png");
            s3img = Image.createImage("/s3.png");
            s4img = Image.createImage("/s4.png");
        }
        catch(Exception exception) { }
        // A new array rather than a reset of the old one, since update shifts entries in place.
        // Index 9 is 403, row 4 and column 3, covering world x 270..359 and y 360..449, which
        // holds carX 287 and carY 374; offsetX 17 and offsetY 14 are 287 minus 270 and 374 minus
        // 360.
        tileIDs = (new int[] {
            202, 203, 204, 205, 302, 303, 304, 305, 402, 403,
            404, 405, 502, 503, 504, 505
        });
        // paint shows positionImg2 until checkZone first works out the real position on the first
        // tick after the intro.
        racePosition = 2;
        lap = 0;
        // The camera is the world point at the screen's top-left, so the car is drawn at 287 minus
        // 223 and 374 minus 280, that is 64, 94; moveCar changes car and camera by the same
        // amounts, so that spot holds until setStage moves it.
        cameraX = 223;
        cameraY = 280;
        carX = 287;
        carY = 374;
        // The race clock starts at 00:00:00, and update only runs it once introDone is true.
        minutes = 0;
        seconds = 0;
        hundredths = 0;
        offsetX = 17;
        offsetY = 14;
        // Clearing finished and paused here matters: with finished set the next update would leave
        // the race at once, and with paused set update only repaints.
        finished = false;
        scrollPos = 340;
        crashed = false;
        crashTimer = 0;
        // The car starts still; update raises speedLevel by one every fourth tick up to 9, and
        // speed mirrors it for the speedometer.
        speedLevel = 0;
        speed = speedLevel;
        // Clearing the sub-pixel carry means diagonal moves start from whole pixels.
        fracX = 0;
        fracY = 0;
        deltaX = 0;
        deltaY = 0;
        frameTick = 0;
        resetTimer = 0;
        // Heading 5 faces +x and has to match the sprite frame 5 set below.
        frameIndex = 5;
        // checkpoint 0 is the grid; checkZone raises it gate by gate up to 19, and setStage(0)
        // respawns the car here.
        checkpoint = 0;
        // introTimer counts to 46 in update before steering, speed and the clock start.
        introTimer = 0;
        paused = false;
        introDone = false;
        if(firestorm.menu.menuSelection == 1)
        {
            // Fresh rivals each race; their posX and posY are world coordinates like carX, since
            // paint subtracts the camera from them.
            enemy1 = new Car(firestorm);
            enemy2 = new Car(firestorm);
            enemy3 = new Car(firestorm);
            enemy1.posX = 305;
            enemy1.posY = 347;
            enemy1.offsetX = 35;
            enemy1.offsetY = 77;
            enemy1.trackId = 303;
            enemy1.frame = 5;
            enemy1.stepIndex = 8;
            enemy2.posX = 322;
            enemy2.posY = 371;
            enemy2.offsetX = 52;
            enemy2.offsetY = 11;
            enemy2.trackId = 403;
            enemy2.stepIndex = 4;
            enemy2.frame = 5;
            enemy3.posX = 273;
            enemy3.posY = 347;
            enemy3.offsetX = 3;
            enemy3.offsetY = 77;
            enemy3.trackId = 303;
            enemy3.stepIndex = 0;
            enemy3.frame = 5;
            // The player's colour comes from menu.carIndex, and the rivals get one of the three
            // other colours.
            switch(firestorm.menu.carIndex)
            {
            case 0: // '\0'
                try
                {
                    blueCarImg = Image.createImage("/blue.png");
                }
                catch(Exception exception) { }
                mainCarSprite = new Sprite(blueCarImg, 18, 18);
                mainCarSprite.setFrame(5);
                // Java's % keeps the dividend's sign, so random.nextInt() % 3 is -2..2, Math.abs
                // gives 0..2 and the choice is 1, 2 or 3. For a blue player, 1 gives green, 2 red
                // and 3 yellow; the rivals always share one colour different from the player's,
                // and colorIndex records it for setupCar.
                switch(Math.abs(random.nextInt() % 3) + 1)
                {
                case 1: // '\001'
                    try
                    {
                        greenCarImg = Image.createImage("/green.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 1;
                    enemyRivalSprite1 = new Sprite(greenCarImg, 18, 18);
                    enemy2.colorIndex = 1;
                    enemyRivalSprite2 = new Sprite(greenCarImg, 18, 18);
                    enemy3.colorIndex = 1;
                    enemyRivalSprite3 = new Sprite(greenCarImg, 18, 18);
                    break;

                case 2: // '\002'
                    try
                    {
                        redCarImg = Image.createImage("/red.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 2;
                    enemyRivalSprite1 = new Sprite(redCarImg, 18, 18);
                    enemy2.colorIndex = 2;
                    enemyRivalSprite2 = new Sprite(redCarImg, 18, 18);
                    enemy3.colorIndex = 2;
                    enemyRivalSprite3 = new Sprite(redCarImg, 18, 18);
                    break;

                case 3: // '\003'
                    try
                    {
                        yellowCarImg = Image.createImage("/yellow.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 3;
                    enemyRivalSprite1 = new Sprite(yellowCarImg, 18, 18);
                    enemy2.colorIndex = 3;
                    enemyRivalSprite2 = new Sprite(yellowCarImg, 18, 18);
                    enemy3.colorIndex = 3;
                    enemyRivalSprite3 = new Sprite(yellowCarImg, 18, 18);
                    break;
                }
                break;

            case 1: // '\001'
                try
                {
                    greenCarImg = Image.createImage("/green.png");
                }
                catch(Exception exception) { }
                mainCarSprite = new Sprite(greenCarImg, 18, 18);
                mainCarSprite.setFrame(5);
                switch(Math.abs(random.nextInt() % 3) + 1)
                {
                case 1: // '\001'
                    try
                    {
                        blueCarImg = Image.createImage("/blue.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 0;
                    enemyRivalSprite1 = new Sprite(blueCarImg, 18, 18);
                    enemy2.colorIndex = 0;
                    enemyRivalSprite2 = new Sprite(blueCarImg, 18, 18);
                    enemy3.colorIndex = 0;
                    enemyRivalSprite3 = new Sprite(blueCarImg, 18, 18);
                    break;

                case 2: // '\002'
                    try
                    {
                        redCarImg = Image.createImage("/red.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 2;
                    enemyRivalSprite1 = new Sprite(redCarImg, 18, 18);
                    enemy2.colorIndex = 2;
                    enemyRivalSprite2 = new Sprite(redCarImg, 18, 18);
                    enemy3.colorIndex = 2;
                    enemyRivalSprite3 = new Sprite(redCarImg, 18, 18);
                    break;

                case 3: // '\003'
                    try
                    {
                        yellowCarImg = Image.createImage("/yellow.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 3;
                    enemyRivalSprite1 = new Sprite(yellowCarImg, 18, 18);
                    enemy2.colorIndex = 3;
                    enemyRivalSprite2 = new Sprite(yellowCarImg, 18, 18);
                    enemy3.colorIndex = 3;
                    enemyRivalSprite3 = new Sprite(yellowCarImg, 18, 18);
                    break;
                }
                break;

            case 2: // '\002'
                try
                {
                    redCarImg = Image.createImage("/red.png");
                }
                catch(Exception exception) { }
                mainCarSprite = new Sprite(redCarImg, 18, 18);
                mainCarSprite.setFrame(5);
                switch(Math.abs(random.nextInt() % 3) + 1)
                {
                case 1: // '\001'
                    try
                    {
                        blueCarImg = Image.createImage("/blue.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 0;
                    enemyRivalSprite1 = new Sprite(blueCarImg, 18, 18);
                    enemy2.colorIndex = 0;
                    enemyRivalSprite2 = new Sprite(blueCarImg, 18, 18);
                    enemy3.colorIndex = 0;
                    enemyRivalSprite3 = new Sprite(blueCarImg, 18, 18);
                    break;

                case 2: // '\002'
                    try
                    {
                        greenCarImg = Image.createImage("/green.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 1;
                    enemyRivalSprite1 = new Sprite(greenCarImg, 18, 18);
                    enemy2.colorIndex = 1;
                    enemyRivalSprite2 = new Sprite(greenCarImg, 18, 18);
                    enemy3.colorIndex = 1;
                    enemyRivalSprite3 = new Sprite(greenCarImg, 18, 18);
                    break;

                case 3: // '\003'
                    try
                    {
                        yellowCarImg = Image.createImage("/yellow.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 3;
                    enemyRivalSprite1 = new Sprite(yellowCarImg, 18, 18);
                    enemy2.colorIndex = 3;
                    enemyRivalSprite2 = new Sprite(yellowCarImg, 18, 18);
                    enemy3.colorIndex = 3;
                    enemyRivalSprite3 = new Sprite(yellowCarImg, 18, 18);
                    break;
                }
                break;

            case 3: // '\003'
                try
                {
                    yellowCarImg = Image.createImage("/yellow.png");
                }
                catch(Exception exception) { }
                mainCarSprite = new Sprite(yellowCarImg, 18, 18);
                mainCarSprite.setFrame(5);
                switch(Math.abs(random.nextInt() % 3) + 1)
                {
                case 1: // '\001'
                    try
                    {
                        blueCarImg = Image.createImage("/blue.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 0;
                    enemyRivalSprite1 = new Sprite(blueCarImg, 18, 18);
                    enemy2.colorIndex = 0;
                    enemyRivalSprite2 = new Sprite(blueCarImg, 18, 18);
                    enemy3.colorIndex = 0;
                    enemyRivalSprite3 = new Sprite(blueCarImg, 18, 18);
                    break;

                case 2: // '\002'
                    try
                    {
                        greenCarImg = Image.createImage("/green.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 1;
                    enemyRivalSprite1 = new Sprite(greenCarImg, 18, 18);
                    enemy2.colorIndex = 1;
                    enemyRivalSprite2 = new Sprite(greenCarImg, 18, 18);
                    enemy3.colorIndex = 1;
                    enemyRivalSprite3 = new Sprite(greenCarImg, 18, 18);
                    break;

                case 3: // '\003'
                    try
                    {
                        redCarImg = Image.createImage("/red.png");
                    }
                    catch(Exception exception) { }
                    enemy1.colorIndex = 2;
                    enemyRivalSprite1 = new Sprite(redCarImg, 18, 18);
                    enemy2.colorIndex = 2;
                    enemyRivalSprite2 = new Sprite(redCarImg, 18, 18);
                    enemy3.colorIndex = 2;
                    enemyRivalSprite3 = new Sprite(redCarImg, 18, 18);
                    break;
                }
                break;
            }
            // The player's sprite is already built at this point, so this return skips the
            // single-car block below.
            return;
        }
        // Without rivals only the player's sprite is built; enemy1 to enemy3 and their sprites
        // keep whatever they held.
        switch(firestorm.menu.carIndex)
        {
        case 0: // '\0'
            try
            {
                blueCarImg = Image.createImage("/blue.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(blueCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 1: // '\001'
            try
            {
                greenCarImg = Image.createImage("/green.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(greenCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 2: // '\002'
            try
            {
                redCarImg = Image.createImage("/red.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(redCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;

        case 3: // '\003'
            try
            {
                yellowCarImg = Image.createImage("/yellow.png");
            }
            catch(Exception exception) { }
            mainCarSprite = new Sprite(yellowCarImg, 18, 18);
            mainCarSprite.setFrame(5);
            break;
        }
    }

    /**
     * Draws the track piece of one cell, plus the obstacle some cells carry, at its world position
     * minus the camera; anchor 20 is Graphics.TOP | Graphics.LEFT. Positions are not derived from
     * the id: 303 sits at y 337 and 102 at x 220, y 151. With camera 223, 280, cell 403 lands at
     * 47, 80. Ids without a case, such as negative ids above the map, draw nothing.
     */
    private void drawTile(Graphics g, int tileId)
    {
        switch(tileId)
        {
        case 4: // '\004'
            g.drawImage(trackImage[0], 423 - cameraX, 29 - cameraY, 20);
            break;

        case 5: // '\005'
            g.drawImage(trackImage[1], 450 - cameraX, 12 - cameraY, 20);
            break;

        // Obstacle images drawn here sit under the cars; collidesTile(int, int, int) must use the
        // same coordinates, 571, 75 for decoImage[0].
        case 6: // '\006'
            g.drawImage(trackImage[2], 540 - cameraX, 25 - cameraY, 20);
            g.drawImage(decoImage[0], 571 - cameraX, 75 - cameraY, 20);
            break;

        case 100: 
            g.drawImage(trackImage[3], 29 - cameraX, 130 - cameraY, 20);
            break;

        case 101: 
            g.drawImage(trackImage[4], 90 - cameraX, 130 - cameraY, 20);
            break;

        case 102: 
            g.drawImage(trackImage[5], 220 - cameraX, 151 - cameraY, 20);
            break;

        case 103: 
            g.drawImage(trackImage[6], 270 - cameraX, 139 - cameraY, 20);
            break;

        case 104: 
            g.drawImage(trackImage[7], 360 - cameraX, 90 - cameraY, 20);
            break;

        case 105: 
            g.drawImage(trackImage[8], 450 - cameraX, 90 - cameraY, 20);
            break;

        case 106: 
            g.drawImage(trackImage[9], 540 - cameraX, 90 - cameraY, 20);
            g.drawImage(decoImage[1], 571 - cameraX, 90 - cameraY, 20);
            break;

        case 200: 
            g.drawImage(trackImage[10], 24 - cameraX, 180 - cameraY, 20);
            break;

        case 201: 
            g.drawImage(trackImage[11], 90 - cameraX, 180 - cameraY, 20);
            break;

        case 202: 
            g.drawImage(trackImage[12], 180 - cameraX, 180 - cameraY, 20);
            break;

        case 203: 
            g.drawImage(trackImage[13], 270 - cameraX, 180 - cameraY, 20);
            break;

        case 204: 
            g.drawImage(trackImage[14], 360 - cameraX, 180 - cameraY, 20);
            break;

        case 205: 
            g.drawImage(trackImage[15], 450 - cameraX, 180 - cameraY, 20);
            break;

        case 206: 
            g.drawImage(trackImage[16], 540 - cameraX, 180 - cameraY, 20);
            g.drawImage(decoImage[2], 572 - cameraX, 180 - cameraY, 20);
            break;

        case 300: 
            g.drawImage(trackImage[17], 28 - cameraX, 270 - cameraY, 20);
            break;

        case 301: 
            g.drawImage(trackImage[18], 90 - cameraX, 270 - cameraY, 20);
            break;

        case 302: 
            g.drawImage(trackImage[19], 180 - cameraX, 270 - cameraY, 20);
            break;

        // The start cell piece; the start line image startImg is drawn separately in paint at 350,
        // 337.
        case 303: 
            g.drawImage(trackImage[20], 270 - cameraX, 337 - cameraY, 20);
            break;

        case 304: 
            g.drawImage(trackImage[21], 360 - cameraX, 319 - cameraY, 20);
            break;

        case 305: 
            g.drawImage(trackImage[22], 450 - cameraX, 270 - cameraY, 20);
            break;

        case 306: 
            g.drawImage(trackImage[23], 540 - cameraX, 270 - cameraY, 20);
            break;

        case 400: 
            g.drawImage(trackImage[24], 86 - cameraX, 360 - cameraY, 20);
            break;

        case 401: 
            g.drawImage(trackImage[25], 90 - cameraX, 360 - cameraY, 20);
            break;

        case 402: 
            g.drawImage(trackImage[26], 180 - cameraX, 360 - cameraY, 20);
            g.drawImage(decoImage[5], 217 - cameraX, 396 - cameraY, 20);
            break;

        case 403: 
            g.drawImage(trackImage[27], 270 - cameraX, 360 - cameraY, 20);
            g.drawImage(decoImage[6], 270 - cameraX, 396 - cameraY, 20);
            break;

        case 404: 
            g.drawImage(trackImage[28], 360 - cameraX, 360 - cameraY, 20);
            g.drawImage(decoImage[7], 360 - cameraX, 397 - cameraY, 20);
            break;

        case 405: 
            g.drawImage(trackImage[29], 450 - cameraX, 360 - cameraY, 20);
            break;
        }
    }

    /**
     * Draws one frame from the fields update set, in layers: tiled background, track pieces with
     * under-car obstacles, start line, rivals, player, over-car scenery, panel, minimap, clock,
     * speedometer, lap count and intro images. Paused shows only a bar with PAUSE, and a finished
     * race draws nothing but the black borders.
     */
    public final void paint(Graphics g)
    {
        if(paused)
        {
            g.setColor(158, 158, 158);
            g.fillRect(5, 80, 118, 20);
            TextRenderer.draw(g, "PAUSE", firestorm.originX, 85, 20, TextRenderer.pauseStyle);
        } else
        if(!finished)
        {
            // One copy of bgImg per window cell, 16 in all, since the count follows
            // tileIDs.length.
            int i = 0;
            do
            {
                if(i >= tileIDs.length)
                    break;
                // Cell i sits at column i % 4 and row i / 4 of the window, shifted by the car's
                // place in its cell: i = 5 lands at -offsetX, 31 - offsetY. offsetX and offsetY
                // wrap at 90, the same step as the tiles, so the pattern keeps its place when the
                // window shifts.
                g.drawImage(bgImg, -90 + 90 * (i % 4) - offsetX, -59 + 90 * (i / 4) - offsetY, 20);
                i++;
            } while(true);
            // Only the 16 cells in the window are drawn; drawTile ignores ids that have no piece.
            for(int i1 = 0; i1 < tileIDs.length; i1++)
                drawTile(g, tileIDs[i1]);

            // startImg marks the line that checkZone tests for laps, at world x 346..354 for the
            // car's centre.
            g.drawImage(startImg, 350 - cameraX, 337 - cameraY, 20);
            // Rival sprites exist only in this mode, so the check keeps paint from touching them
            // in single-car play.
            if(firestorm.menu.menuSelection == 1)
            {
                // Each sprite is painted before setPosition, so it shows where the previous paint
                // placed it and the new place applies next frame; the rival contact test in update
                // also sees these last-painted positions. setFrame takes the rival's frame from
                // its Car.
                enemyRivalSprite1.setFrame(enemy1.frame);
                enemyRivalSprite1.paint(g);
                enemyRivalSprite1.setPosition(enemy1.posX - cameraX, enemy1.posY - cameraY);
                enemyRivalSprite2.setFrame(enemy2.frame);
                enemyRivalSprite2.paint(g);
                enemyRivalSprite2.setPosition(enemy2.posX - cameraX, enemy2.posY - cameraY);
                enemyRivalSprite3.setFrame(enemy3.frame);
                enemyRivalSprite3.paint(g);
                enemyRivalSprite3.setPosition(enemy3.posX - cameraX, enemy3.posY - cameraY);
            }
            // Same order for the player; its screen spot only changes when setStage changes carX
            // minus cameraX, so the one-frame lag shows only then.
            mainCarSprite.paint(g);
            mainCarSprite.setPosition(carX - cameraX, carY - cameraY);
            // These pieces are drawn after the cars, so the cars pass under them. infoImg at the
            // origin is drawn on every pass of the loop and ends on top of them.
            for(int j1 = 0; j1 < tileIDs.length; j1++)
            {
                switch(tileIDs[j1])
                {
                case 302: 
                    g.drawImage(decoImage[3], 222 - cameraX, 338 - cameraY, 20);
                    break;

                case 304: 
                    g.drawImage(decoImage[4], 383 - cameraX, 338 - cameraY, 20);
                    break;

                case 402: 
                    g.drawImage(decoImage[8], 222 - cameraX, 360 - cameraY, 20);
                    break;

                case 404: 
                    g.drawImage(decoImage[9], 383 - cameraX, 360 - cameraY, 20);
                    break;
                }
                g.drawImage(infoImg, 0, 0, 20);
            }

            // The minimap and its lamps are fixed screen images, independent of the camera.
            g.drawImage(mapImg, 52, 103, 20);
            // Lamp k, at its own fixed point, is lit once checkpoint reaches k for k from 1 to 19;
            // the lamp at 92, 152 is lit for every checkpoint except 19.
            if(checkpoint != 19)
                g.drawImage(lampOn, 92, 152, 20);
            else
                g.drawImage(lampOff, 92, 152, 20);
            if(checkpoint >= 1)
                g.drawImage(lampOn, 106, 152, 20);
            else
                g.drawImage(lampOff, 106, 152, 20);
            if(checkpoint >= 2)
                g.drawImage(lampOn, 117, 145, 20);
            else
                g.drawImage(lampOff, 117, 145, 20);
            if(checkpoint >= 3)
                g.drawImage(lampOn, 123, 132, 20);
            else
                g.drawImage(lampOff, 123, 132, 20);
            if(checkpoint >= 4)
                g.drawImage(lampOn, 123, 120, 20);
            else
                g.drawImage(lampOff, 123, 120, 20);
            if(checkpoint >= 5)
                g.drawImage(lampOn, 123, 108, 20);
            else
                g.drawImage(lampOff, 123, 108, 20);
            if(checkpoint >= 6)
                g.drawImage(lampOn, 112, 97, 20);
            else
                g.drawImage(lampOff, 112, 97, 20);
            if(checkpoint >= 7)
                g.drawImage(lampOn, 101, 103, 20);
            else
                g.drawImage(lampOff, 101, 103, 20);
            if(checkpoint >= 8)
                g.drawImage(lampOn, 100, 112, 20);
            else
                g.drawImage(lampOff, 100, 112, 20);
            if(checkpoint >= 9)
                g.drawImage(lampOn, 100, 126, 20);
            else
                g.drawImage(lampOff, 100, 126, 20);
            if(checkpoint >= 10)
                g.drawImage(lampOn, 93, 126, 20);
            else
                g.drawImage(lampOff, 93, 126, 20);
            if(checkpoint >= 11)
                g.drawImage(lampOn, 85, 126, 20);
            else
                g.drawImage(lampOff, 85, 126, 20);
            if(checkpoint >= 12)
                g.drawImage(lampOn, 81, 134, 20);
            else
                g.drawImage(lampOff, 81, 134, 20);
            if(checkpoint >= 13)
                g.drawImage(lampOn, 69, 130, 20);
            else
                g.drawImage(lampOff, 69, 130, 20);
            if(checkpoint >= 14)
                g.drawImage(lampOn, 68, 119, 20);
            else
                g.drawImage(lampOff, 68, 119, 20);
            if(checkpoint >= 15)
                g.drawImage(lampOn, 57, 113, 20);
            else
                g.drawImage(lampOff, 57, 113, 20);
            if(checkpoint >= 16)
                g.drawImage(lampOn, 46, 126, 20);
            else
                g.drawImage(lampOff, 46, 126, 20);
            if(checkpoint >= 17)
                g.drawImage(lampOn, 46, 136, 20);
            else
                g.drawImage(lampOff, 46, 136, 20);
            if(checkpoint >= 18)
                g.drawImage(lampOn, 52, 146, 20);
            else
                g.drawImage(lampOff, 52, 146, 20);
            if(checkpoint >= 19)
                g.drawImage(lampOn, 70, 152, 20);
            else
                g.drawImage(lampOff, 70, 152, 20);
            // The marker scales the world down by 7 across and 8 down: the grid start 287, 374
            // puts it at 85, 148.
            g.drawImage(positionImg, 44 + carX / 7, 102 + carY / 8, 20);
            // racePosition 0..3 picks the position image. Any other value draws none.
            if(firestorm.menu.menuSelection == 1)
                switch(racePosition)
                {
                case 0: // '\0'
                    g.drawImage(positionImg0, 46 + carX / 7, 99 + carY / 8, 20);
                    break;

                case 1: // '\001'
                    g.drawImage(positionImg1, 46 + carX / 7, 99 + carY / 8, 20);
                    break;

                case 2: // '\002'
                    g.drawImage(positionImg2, 46 + carX / 7, 99 + carY / 8, 20);
                    break;

                case 3: // '\003'
                    g.drawImage(positionImg3, 46 + carX / 7, 99 + carY / 8, 20);
                    break;
                }
            // Builds mm:ss:hh with a leading zero below 10, so 3 minutes, 5 seconds and 7
            // hundredths reads 03:05:07.
            String s;
            if(minutes < 10)
                s = (new StringBuffer()).append("0").append(minutes).toString();
            else
                s = (new StringBuffer()).append("").append(minutes).toString();
            if(seconds < 10)
                s = (new StringBuffer()).append(s).append(":0").append(seconds).toString();
            else
                s = (new StringBuffer()).append(s).append(":").append(seconds).toString();
            if(hundredths < 10)
                s = (new StringBuffer()).append(s).append(":0").append(hundredths).toString();
            else
                s = (new StringBuffer()).append(s).append(":").append(hundredths).toString();
            TextRenderer.draw(g, s, 2, 3, 0, TextRenderer.hudStyle);
            // A stopped car shows exactly 0.
            if(speed == 0)
            {
                TextRenderer.draw(g, (new StringBuffer()).append(speed).append("").toString(), 55, 3, 0, TextRenderer.hudStyle);
            } else
            {
                // A moving car shows speed times 25 plus a random 0..19, so speedLevel 9 reads 225
                // to 244 and changes each frame even at steady speed.
                int j = speed * 25 + Math.abs(random.nextInt() % 20);
                TextRenderer.draw(g, (new StringBuffer()).append(j).append("").toString(), 55, 3, 0, TextRenderer.hudStyle);
            }
            TextRenderer.draw(g, "KMH", 75, 3, 0, TextRenderer.hudStyle);
            // lap counts completed laps from 0 and is shown one-based out of 5.
            TextRenderer.draw(g, (new StringBuffer()).append(lap + 1).append("/5").toString(), 104, 3, 0, TextRenderer.hudStyle);
            // Countdown during the intro, centred on originX with anchor 17, TOP | HCENTER: s1img
            // for introTimer 0..9, s2img for 13..21, s3img for 25..33, s4img for 37..45, and
            // nothing in the gaps between.
            if(!introDone)
                if(introTimer < 10)
                    g.drawImage(s1img, firestorm.originX, 70, 17);
                else
                if(introTimer > 12 && introTimer < 22)
                    g.drawImage(s2img, firestorm.originX, 70, 17);
                else
                if(introTimer > 24 && introTimer < 34)
                    g.drawImage(s3img, firestorm.originX, 70, 17);
                else
                if(introTimer > 36 && introTimer < 46)
                    g.drawImage(s4img, firestorm.originX, 70, 17);
        }
        // Black bars cover everything below y 160 and right of x 128 on every path, paused and
        // finished included, so the game area is 128 by 160.
        g.setColor(0, 0, 0);
        g.fillRect(0, 160, 128, 50);
        g.fillRect(128, 0, 50, 208);
    }

    /**
     * Moves the car one tick along heading frame direction, 0 to 19, by speedLevel divided by
     * step. isBlockedAt returns true when the target spot overlaps an obstacle image, and then nothing
     * moves. carX, cameraX and offsetX always change by the same amount, and so do the Y fields.
     * The car keeps its screen spot and the map scrolls under it. A direction outside 0..19 leaves
     * every field unchanged.
     */
    private void moveCar(int direction, int step)
    {
        // _x and _y are the car's position before the move and feed every blocked test; _fracX and
        // _fracY only hold trial values in the diagonal cases.
        int _x = carX;
        int _y = carY;
        int _fracX = fracX;
        int _fracY = fracY;
        // Headings run clockwise in 20 steps: 0 is -y, 5 is +x, 10 is +y, 15 is -x. Each step in
        // between moves one fifth of speedLevel from one axis to the other, so heading 1 is +1/5 x
        // and -4/5 y and heading 8 is +2/5 x and +3/5 y. The two parts always add up to
        // speedLevel.
        switch(direction)
        {
        case 5: // '\005'
            // Straight moves skip the fractional carry, so the step is speedLevel / step in whole
            // pixels: 9 at step 1, 3 at step 3, and 0 when speedLevel is 1 or 2 at step 3.
            if(isBlockedAt(_x + speedLevel / step, _y))
            {
                return;
            } else
            {
                // Car, camera and in-cell offset change together, which keeps tileIDs[9] and
                // offsetX describing the car's cell until update wraps offsetX.
                carX += speedLevel / step;
                offsetX += speedLevel / step;
                cameraX += speedLevel / step;
                return;
            }

        // Heading 15 mirrors heading 5 along -x.
        case 15: // '\017'
            if(isBlockedAt(_x - speedLevel / step, _y))
            {
                return;
            } else
            {
                cameraX -= speedLevel / step;
                carX -= speedLevel / step;
                offsetX -= speedLevel / step;
                return;
            }

        // Heading 0 moves along -y; with speedLevel 9 and step 1, carY drops by 9.
        case 0: // '\0'
            if(isBlockedAt(_x, _y - speedLevel / step))
            {
                return;
            } else
            {
                carY -= speedLevel / step;
                offsetY -= speedLevel / step;
                cameraY -= speedLevel / step;
                return;
            }

        // Heading 10 moves along +y.
        case 10: // '\n'
            if(isBlockedAt(_x, _y + speedLevel / step))
            {
                return;
            } else
            {
                cameraY += speedLevel / step;
                carY += speedLevel / step;
                offsetY += speedLevel / step;
                return;
            }

        // Heading 8: +2/5 of speedLevel in x and +3/5 in y, carried in thousandths of a pixel. A
        // trial on copies first decides whether the move is blocked.
        case 8: // '\b'
            // speedLevel * 1000 / 5 is exact for any speedLevel: 9 gives 1800 per fifth, so 3600
            // in x and 5400 in y.
            _fracX = fracX + speedLevel * 1000 / 5 * 2;
            _fracY = fracY + speedLevel * 1000 / 5 * 3;
            // The trial writes the deltaX and deltaY fields, so a blocked move leaves them holding
            // trial values while fracX and fracY stay unchanged.
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            // Blocking is tested at the position after step is applied, the same one the commit
            // below uses.
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                // The commit repeats the sums on the real carry: with 600 left in fracX, 600 +
                // 3600 = 4200 gives deltaX 4 and leaves 200, so at speedLevel 9 x gains 3.6 pixels
                // per tick on average.
                fracX += speedLevel * 1000 / 5 * 2;
                fracY += speedLevel * 1000 / 5 * 3;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                // Only whole pixels leave the carry; Java division truncates toward zero, so -4200
                // gives -4 and keeps -200, and the carry stays between -999 and 999.
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                // Dividing by step after the carry drops that remainder: off the track deltaX 4
                // moves 1 pixel, and the leftover is not carried.
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 12: -2/5 x and +3/5 y, with the same trial and commit as heading 8.
        case 12: // '\f'
            _fracX = fracX - speedLevel * 1000 / 5 * 2;
            _fracY = fracY + speedLevel * 1000 / 5 * 3;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 2;
                fracY += speedLevel * 1000 / 5 * 3;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 1: +1/5 x and -4/5 y.
        case 1: // '\001'
            _fracX = fracX + speedLevel * 1000 / 5;
            _fracY = fracY - speedLevel * 1000 / 5 * 4;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5;
                fracY -= speedLevel * 1000 / 5 * 4;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 3: +3/5 x and -2/5 y.
        case 3: // '\003'
            _fracX = fracX + speedLevel * 1000 / 5 * 3;
            _fracY = fracY - speedLevel * 1000 / 5 * 2;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5 * 3;
                fracY -= speedLevel * 1000 / 5 * 2;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 13: -3/5 x and +2/5 y.
        case 13: // '\r'
            _fracX = fracX - speedLevel * 1000 / 5 * 3;
            _fracY = fracY + speedLevel * 1000 / 5 * 2;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 3;
                fracY += speedLevel * 1000 / 5 * 2;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 17: -3/5 x and -2/5 y.
        case 17: // '\021'
            _fracX = fracX - speedLevel * 1000 / 5 * 3;
            _fracY = fracY - speedLevel * 1000 / 5 * 2;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 3;
                fracY -= speedLevel * 1000 / 5 * 2;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 7: +3/5 x and +2/5 y.
        case 7: // '\007'
            _fracX = fracX + speedLevel * 1000 / 5 * 3;
            _fracY = fracY + speedLevel * 1000 / 5 * 2;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5 * 3;
                fracY += speedLevel * 1000 / 5 * 2;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 18: -2/5 x and -3/5 y.
        case 18: // '\022'
            _fracX = fracX - speedLevel * 1000 / 5 * 2;
            _fracY = fracY - speedLevel * 1000 / 5 * 3;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 2;
                fracY -= speedLevel * 1000 / 5 * 3;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 2: +2/5 x and -3/5 y.
        case 2: // '\002'
            _fracX = fracX + speedLevel * 1000 / 5 * 2;
            _fracY = fracY - speedLevel * 1000 / 5 * 3;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5 * 2;
                fracY -= speedLevel * 1000 / 5 * 3;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 4: +4/5 x and -1/5 y.
        case 4: // '\004'
            _fracX = fracX + speedLevel * 1000 / 5 * 4;
            _fracY = fracY - speedLevel * 1000 / 5;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5 * 4;
                fracY -= speedLevel * 1000 / 5;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 14: -4/5 x and +1/5 y.
        case 14: // '\016'
            _fracX = fracX - speedLevel * 1000 / 5 * 4;
            _fracY = fracY + speedLevel * 1000 / 5;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 4;
                fracY += speedLevel * 1000 / 5;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 6: +4/5 x and +1/5 y.
        case 6: // '\006'
            _fracX = fracX + speedLevel * 1000 / 5 * 4;
            _fracY = fracY + speedLevel * 1000 / 5;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5 * 4;
                fracY += speedLevel * 1000 / 5;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 16: -4/5 x and -1/5 y.
        case 16: // '\020'
            _fracX = fracX - speedLevel * 1000 / 5 * 4;
            _fracY = fracY - speedLevel * 1000 / 5;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5 * 4;
                fracY -= speedLevel * 1000 / 5;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 9: +1/5 x and +4/5 y.
        case 9: // '\t'
            _fracX = fracX + speedLevel * 1000 / 5;
            _fracY = fracY + speedLevel * 1000 / 5 * 4;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX += speedLevel * 1000 / 5;
                fracY += speedLevel * 1000 / 5 * 4;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 11: -1/5 x and +4/5 y.
        case 11: // '\013'
            _fracX = fracX - speedLevel * 1000 / 5;
            _fracY = fracY + speedLevel * 1000 / 5 * 4;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5;
                fracY += speedLevel * 1000 / 5 * 4;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // Heading 19: -1/5 x and -4/5 y, the last step before heading 0.
        case 19: // '\023'
            _fracX = fracX - speedLevel * 1000 / 5;
            _fracY = fracY - speedLevel * 1000 / 5 * 4;
            deltaX = _fracX / 1000;
            deltaY = _fracY / 1000;
            if(isBlockedAt(_x + deltaX / step, _y + deltaY / step))
            {
                return;
            } else
            {
                fracX -= speedLevel * 1000 / 5;
                fracY -= speedLevel * 1000 / 5 * 4;
                deltaX = fracX / 1000;
                deltaY = fracY / 1000;
                fracX -= deltaX * 1000;
                fracY -= deltaY * 1000;
                cameraX += deltaX / step;
                carX += deltaX / step;
                cameraY += deltaY / step;
                carY += deltaY / step;
                offsetX += deltaX / step;
                offsetY += deltaY / step;
                return;
            }

        // A heading outside 0..19 ends here; update keeps frameIndex in range by wrapping 20 to 0
        // and -1 to 19.
        default:
            break;
        }
    }

    /**
     * Steering keys only record a turn for update to apply, the star key or key code -6 leaves for
     * the menu, and the pound key or -7 toggles pause; nothing here moves the car.
     */
    public final void keyPressed(int key)
    {
        // getGameAction turns the key code into a game action; the first switch catches steering
        // and returns, and only codes it does not catch reach the second switch.
        switch(getGameAction(key))
        {
        // Up and down are swallowed, since speed rises on its own in update.
        case UP:
        case KEY_NUM2:
            return;

        case DOWN:
        case KEY_NUM8:
            return;

        case RIGHT:
        case KEY_NUM6:
            // Steering before the intro ends is ignored. keyTick 0 makes update turn on the second
            // tick after the press, then every second tick.
            if(introDone)
            {
                keyAction = 1;
                keyTick = 0;
            }
            return;

        case LEFT:
        case KEY_NUM4:
            if(introDone)
            {
                keyAction = 2;
                keyTick = 0;
            }
            return;
        }
        switch(key)
        {
        // Leaving mid race sets paused, so update stops moving the race, and it stays set until
        // the pound key clears it.
        case -6: 
        case KEY_STAR:
            exiting = true;
            paused = true;
            // Race images are dropped and a collection requested before the menu loads its own, so
            // both sets are not held at once.
            unloadImages();
            System.gc();
            firestorm.menu.loadImages();
            // The first main menu entry reads Continue Game here and goes back to Start Game when
            // a race finishes.
            firestorm.menu.mainMenuItems[0] = "Continue Game";
            firestorm.menu.cursorIndex = 0;
            firestorm.menu.screenState = 3;
            firestorm.menu.cursorIndex = 0;
            firestorm.display.setCurrent(firestorm.menu);
            return;

        case -7: 
        case KEY_POUND:
            // While paused, update only repaints and paint shows the PAUSE bar.
            paused = !paused;
            break;
        }
    }

    /**
     * Releasing either steering key stops turning at once, even if the other one is still held,
     * because keyAction has a single slot.
     */
    public final void keyReleased(int key)
    {
        switch(getGameAction(key))
        {
        case RIGHT:
        case KEY_NUM6:
            keyAction = 0;
            keyTick = 0;
            break;

        case LEFT:
        case KEY_NUM4:
            keyAction = 0;
            keyTick = 0;
            break;
        }
    }

    /**
     * Returns true when the car sprite placed at (x, y) overlaps a decoImage obstacle in cell
     * tileIDs[9]. It also tests the neighbouring cell when the car is within 15 pixels of that
     * side of its 90-pixel cell. Ids step by 1 per column and by 100 per row, so -1 and +1 are the
     * cells left and right, and -100 and +100 are the cells above and below. Between 15 and 75 on
     * an axis, only cell 9 is tested for that axis.
     */
    private boolean isBlockedAt(int x, int y)
    {
        boolean flag = false;
        // i is 0, so every test here is on tileIDs[9] and its neighbours.
        int i = 0;
        if(offsetX < 15)
        {
            if(collidesTile(tileIDs[i + 9], x, y) || collidesTile(tileIDs[i + 9] - 1, x, y))
                flag = true;
        } else
        if(offsetX > 75)
        {
            if(collidesTile(tileIDs[i + 9], x, y) || collidesTile(tileIDs[i + 9] + 1, x, y))
                flag = true;
        } else
        if(collidesTile(tileIDs[i + 9], x, y))
            flag = true;
        // The Y pass only runs when the X pass found nothing; with offsetX 40 and offsetY 80 the
        // tests cover cell 9 and the cell below, tileIDs[9] + 100. Diagonal neighbours are never
        // tested.
        if(offsetY < 15 && !flag)
        {
            if(collidesTile(tileIDs[i + 9], x, y) || collidesTile(tileIDs[i + 9] - 100, x, y))
                flag = true;
        } else
        if(offsetY > 75 && !flag)
        {
            if(collidesTile(tileIDs[i + 9], x, y) || collidesTile(tileIDs[i + 9] + 100, x, y))
                flag = true;
        } else
        if(!flag && collidesTile(tileIDs[i + 9], x, y))
            flag = true;
        return flag;
    }

    /**
     * Maps a cell id to its decoImage obstacle and that obstacle's world position. The positions
     * must stay equal to the ones drawTile uses for the same images, or what collides and what is
     * drawn disagree. Ids without an obstacle return false.
     */
    private boolean collidesTile(int tileId, int x, int y)
    {
        // i of -1 marks a cell with no obstacle; j and k are the obstacle's world position.
        int i = -1;
        int j = 0;
        int k = 0;
        switch(tileId)
        {
        case 6: // '\006'
            i = 0;
            j = 571;
            k = 75;
            break;

        case 106: 
            i = 1;
            j = 571;
            k = 90;
            break;

        case 206: 
            i = 2;
            j = 572;
            k = 180;
            break;

        case 402: 
            i = 5;
            j = 217;
            k = 396;
            break;

        case 403: 
            i = 6;
            j = 270;
            k = 396;
            break;

        case 404: 
            i = 7;
            j = 360;
            k = 397;
            break;
        }
        if(i != -1)
        {
            // The sprite is moved to the trial spot in screen coordinates, and collidesWith with
            // pixelLevel true compares opaque pixels of its current frame with the image placed at
            // the obstacle's screen position.
            mainCarSprite.setPosition(x - cameraX, y - cameraY);
            if(mainCarSprite.collidesWith(decoImage[i], j - cameraX, k - cameraY, true))
            {
                // Both branches put the sprite back at the car's real screen spot, because paint,
                // isOnTrack and the rival contact test all read the sprite's position.
                mainCarSprite.setPosition(carX - cameraX, carY - cameraY);
                return true;
            } else
            {
                mainCarSprite.setPosition(carX - cameraX, carY - cameraY);
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Uses the same neighbour choice as isBlockedAt, but tests the sprite at its current position
     * against the trackImage pieces. A true result means the car is touching a track piece. update
     * then moves it at full speed, and otherwise at a third of it with the respawn count running.
     */
    private boolean isOnTrack()
    {
        // No trial position here: collidesTile(int) tests the sprite where it stands, which is the
        // car's place before this tick's move.
        boolean flag = false;
        int i = 0;
        if(offsetX < 15)
        {
            if(collidesTile(tileIDs[i + 9]) || collidesTile(tileIDs[i + 9] - 1))
                flag = true;
        } else
        if(offsetX > 75)
        {
            if(collidesTile(tileIDs[i + 9]) || collidesTile(tileIDs[i + 9] + 1))
                flag = true;
        } else
        if(collidesTile(tileIDs[i + 9]))
            flag = true;
        if(offsetY < 15 && !flag)
        {
            if(collidesTile(tileIDs[i + 9]) || collidesTile(tileIDs[i + 9] - 100))
                flag = true;
        } else
        if(offsetY > 75 && !flag)
        {
            if(collidesTile(tileIDs[i + 9]) || collidesTile(tileIDs[i + 9] + 100))
                flag = true;
        } else
        if(!flag && collidesTile(tileIDs[i + 9]))
            flag = true;
        return flag;
    }

    /**
     * Maps a cell id to its trackImage piece and world position. These pairs copy the drawTile table
     * and must change with it. The test is pixel-level, so transparent pixels of a piece never
     * count as contact.
     */
    private boolean collidesTile(int tileId)
    {
        // i is the trackImage index and j, k its world position; i stays -1 for ids with no piece,
        // including negative ids above the map.
        int i = -1;
        int j = 0;
        int k = 0;
        switch(tileId)
        {
        case 4: // '\004'
            i = 0;
            j = 423;
            k = 29;
            break;

        case 100: 
            i = 3;
            j = 29;
            k = 130;
            break;

        case 200: 
            i = 10;
            j = 24;
            k = 180;
            break;

        case 300: 
            i = 17;
            j = 28;
            k = 270;
            break;

        case 400: 
            i = 24;
            j = 86;
            k = 360;
            break;

        case 101: 
            i = 4;
            j = 90;
            k = 130;
            break;

        case 201: 
            i = 11;
            j = 90;
            k = 180;
            break;

        case 301: 
            i = 18;
            j = 90;
            k = 270;
            break;

        case 401: 
            i = 25;
            j = 90;
            k = 360;
            break;

        case 104: 
            i = 7;
            j = 360;
            k = 90;
            break;

        case 204: 
            i = 14;
            j = 360;
            k = 180;
            break;

        case 404: 
            i = 28;
            j = 360;
            k = 360;
            break;

        case 105: 
            i = 8;
            j = 450;
            k = 90;
            break;

        case 205: 
            i = 15;
            j = 450;
            k = 180;
            break;

        case 5: // '\005'
            i = 1;
            j = 450;
            k = 12;
            break;

        case 102: 
            i = 5;
            j = 220;
            k = 151;
            break;

        case 202: 
            i = 12;
            j = 180;
            k = 180;
            break;

        case 302: 
            i = 19;
            j = 180;
            k = 270;
            break;

        case 402: 
            i = 26;
            j = 180;
            k = 360;
            break;

        case 103: 
            i = 6;
            j = 270;
            k = 139;
            break;

        case 203: 
            i = 13;
            j = 270;
            k = 180;
            break;

        case 303: 
            i = 20;
            j = 270;
            k = 337;
            break;

        case 403: 
            i = 27;
            j = 270;
            k = 360;
            break;

        case 6: // '\006'
            i = 2;
            j = 540;
            k = 25;
            break;

        case 106: 
            i = 9;
            j = 540;
            k = 90;
            break;

        case 206: 
            i = 16;
            j = 540;
            k = 180;
            break;

        case 304: 
            i = 21;
            j = 360;
            k = 319;
            break;

        case 305: 
            i = 22;
            j = 450;
            k = 270;
            break;

        case 405: 
            i = 29;
            j = 450;
            k = 360;
            break;

        case 306: 
            i = 23;
            j = 540;
            k = 270;
            break;
        }
        if(i != -1)
        {
            // The piece's world position minus the camera is its screen position, the same frame
            // of reference as the sprite's position.
            if(mainCarSprite.collidesWith(trackImage[i], j - cameraX, k - cameraY, true))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Tests the gates lying in the given cell against the car's centre, carX + 9 and carY + 9 for
     * the 18-pixel sprite, then in race mode recomputes racePosition. Gate n moves checkpoint from
     * n - 1 to n; only a checkpoint below n - 1 counts as out of order, and a higher one is left
     * alone, so driving back over old gates changes nothing. Gates that span two cells are listed
     * under both.
     */
    private void checkZone(int midTile)
    {
        // Crossing a gate out of order puts the car back at the last checkpoint reached.
        switch(midTile)
        {
        // Cell 4 holds only the gate for checkpoint 7, x 422..482 and y 87..95. A car at 440, 80
        // has its centre at 449, 89, inside it: checkpoint 6 becomes 7, checkpoint 3 respawns at
        // stage 3, and 8 or more stays.
        case 4: // '\004'
            if(carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87 && carY + 9 <= 95)
                if(checkpoint == 6)
                    checkpoint = 7;
                else
                if(checkpoint < 6)
                    setStage(checkpoint);
            break;

        // Cell 5 holds three gates tested in order, first match winning: checkpoint 5 along y
        // 81..90, checkpoint 6 as a vertical strip, and checkpoint 7.
        case 5: // '\005'
            if(carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81 && carY + 9 <= 90)
            {
                if(checkpoint == 4)
                    checkpoint = 5;
                else
                if(checkpoint < 4)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 492 && carX + 9 <= 501 && carY + 9 >= 13 && carY + 9 <= 80)
            {
                // The checkpoint 6 gate is a vertical strip at x 492..501, y 13..80.
                if(checkpoint == 5)
                    checkpoint = 6;
                else
                if(checkpoint < 5)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87 && carY + 9 <= 95)
                if(checkpoint == 6)
                    checkpoint = 7;
                else
                if(checkpoint < 6)
                    setStage(checkpoint);
            // falls through

        case 6: // '\006'
            // Cell 5 also runs this test after falling through; if the first test just made
            // checkpoint 5, the value is neither 4 nor below 4 and nothing more happens.
            if(carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81 && carY + 9 <= 90)
                if(checkpoint == 4)
                    checkpoint = 5;
                else
                if(checkpoint < 4)
                    setStage(checkpoint);
            break;

        case 101: 
            if(carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131 && carY + 9 <= 196)
                if(checkpoint == 14)
                    checkpoint = 15;
                else
                if(checkpoint < 14)
                    setStage(checkpoint);
            break;

        case 102: 
            if(carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153 && carY + 9 <= 218)
                if(checkpoint == 10)
                    checkpoint = 11;
                else
                if(checkpoint < 10)
                    setStage(checkpoint);
            break;

        // Cells 103 and 203 share the gate for checkpoint 10, whose y range 146..206 crosses their
        // border at 180.
        case 103: 
        case 203: 
            if(carX + 9 >= 329 && carX + 9 <= 337 && carY + 9 >= 146 && carY + 9 <= 206)
                if(checkpoint == 9)
                    checkpoint = 10;
                else
                if(checkpoint < 9)
                    setStage(checkpoint);
            break;

        // Cell 104 holds the gates for checkpoints 8 and 9; cells 105 and 204 each test one of
        // them too.
        case 104: 
            if(carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136 && carY + 9 <= 144)
            {
                if(checkpoint == 7)
                    checkpoint = 8;
                else
                if(checkpoint < 7)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145 && carY + 9 <= 204)
                if(checkpoint == 8)
                    checkpoint = 9;
                else
                if(checkpoint < 8)
                    setStage(checkpoint);
            break;

        // Cell 105 tests the checkpoint 4 gate, then checkpoint 8, then falls through into the
        // checkpoint 4 test again, which after an advance to 4 finds nothing to do.
        case 105: 
            if(carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167 && carY + 9 <= 176)
            {
                if(checkpoint == 3)
                    checkpoint = 4;
                else
                if(checkpoint < 3)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136 && carY + 9 <= 144)
                if(checkpoint == 7)
                    checkpoint = 8;
                else
                if(checkpoint < 7)
                    setStage(checkpoint);
            // falls through

        case 106: 
            if(carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167 && carY + 9 <= 176)
                if(checkpoint == 3)
                    checkpoint = 4;
                else
                if(checkpoint < 3)
                    setStage(checkpoint);
            break;

        case 200: 
            if(carX + 9 >= 25 && carX + 9 <= 85 && carY + 9 >= 214 && carY + 9 <= 222)
                if(checkpoint == 15)
                    checkpoint = 16;
                else
                if(checkpoint < 15)
                    setStage(checkpoint);
            break;

        case 201: 
            if(carX + 9 >= 111 && carX + 9 <= 172 && carY + 9 >= 226 && carY + 9 <= 235)
            {
                if(checkpoint == 13)
                    checkpoint = 14;
                else
                if(checkpoint < 13)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131 && carY + 9 <= 196)
                if(checkpoint == 14)
                    checkpoint = 15;
                else
                if(checkpoint < 14)
                    setStage(checkpoint);
            break;

        // Cell 202 holds three gates, for checkpoints 11, 12 and 13, tested in that order with the
        // first match winning.
        case 202: 
            if(carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153 && carY + 9 <= 218)
            {
                if(checkpoint == 10)
                    checkpoint = 11;
                else
                if(checkpoint < 10)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 199 && carX + 9 <= 258 && carY + 9 >= 242 && carY + 9 <= 251)
            {
                if(checkpoint == 11)
                    checkpoint = 12;
                else
                if(checkpoint < 11)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263 && carY + 9 <= 329)
                if(checkpoint == 12)
                    checkpoint = 13;
                else
                if(checkpoint < 12)
                    setStage(checkpoint);
            break;

        case 204: 
            if(carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145 && carY + 9 <= 204)
                if(checkpoint == 8)
                    checkpoint = 9;
                else
                if(checkpoint < 8)
                    setStage(checkpoint);
            break;

        // Cells 205 and 206 share the checkpoint 3 gate.
        case 205: 
        case 206: 
            if(carX + 9 >= 505 && carX + 9 <= 566 && carY + 9 >= 257 && carY + 9 <= 265)
                if(checkpoint == 2)
                    checkpoint = 3;
                else
                if(checkpoint < 2)
                    setStage(checkpoint);
            break;

        // Cells 300 and 301 hold the gates for checkpoints 17 and 18; cell 401 tests the 18 gate
        // too.
        case 300: 
        case 301: 
            if(carX + 9 >= 38 && carX + 9 <= 111 && carY + 9 >= 293 && carY + 9 <= 301)
            {
                if(checkpoint == 16)
                    checkpoint = 17;
                else
                if(checkpoint < 16)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314 && carY + 9 <= 382)
                if(checkpoint == 17)
                    checkpoint = 18;
                else
                if(checkpoint < 17)
                    setStage(checkpoint);
            break;

        case 302: 
            if(carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263 && carY + 9 <= 329)
            {
                if(checkpoint == 12)
                    checkpoint = 13;
                else
                if(checkpoint < 12)
                    setStage(checkpoint);
            } else
            if(carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336 && carY + 9 <= 397)
                if(checkpoint == 18)
                    checkpoint = 19;
                else
                if(checkpoint < 18)
                    setStage(checkpoint);
            break;

        case 303: 
        case 403: 
            // This is the start and finish line. Only checkpoint 19 completes a lap: checkpoint
            // returns to 0 and lap rises, and lap 5 ends the race. Crossing the line at
            // checkpoint 0, as on the grid, is ignored, which is why the reset test is checkpoint
            // > 0.
            if(carX + 9 >= 346 && carX + 9 <= 354 && carY + 9 >= 337 && carY + 9 <= 396)
                if(checkpoint == 19)
                {
                    checkpoint = 0;
                    lap++;
                    if(lap == 5)
                        finished = true;
                } else
                if(checkpoint > 0 && checkpoint < 19)
                    setStage(checkpoint);
            break;

        // Gate 1 only advances from 0 and never respawns, since a car at checkpoint 0 has skipped
        // nothing.
        case 304: 
        case 404: 
            if(carY + 9 >= 330 && carY + 9 <= 393 && carX + 9 >= 433 && carX + 9 <= 441 && checkpoint == 0)
                checkpoint = 1;
            break;

        // Gate 2 respawns only from checkpoint 0, through setStage(0) back to the grid.
        case 305: 
        case 405: 
            if(carY + 9 >= 284 && carY + 9 <= 365 && carX + 9 >= 492 && carX + 9 <= 501)
                if(checkpoint == 1)
                    checkpoint = 2;
                else
                if(checkpoint < 1)
                    setStage(checkpoint);
            break;

        case 401: 
            if(carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314 && carY + 9 <= 382)
                if(checkpoint == 17)
                    checkpoint = 18;
                else
                if(checkpoint < 17)
                    setStage(checkpoint);
            break;

        // Cell 402 tests the checkpoint 19 gate, after which only the finish line remains.
        case 402: 
            if(carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336 && carY + 9 <= 397)
                if(checkpoint == 18)
                    checkpoint = 19;
                else
                if(checkpoint < 18)
                    setStage(checkpoint);
            break;
        }
        // race position against the three rivals
        if(firestorm.menu.menuSelection == 1)
        {
            // Being ahead of a rival means a higher lap, or the same lap with a checkpoint
            // above the rival's stage. The tests are nested, so being behind enemy3 gives 3
            // whatever the other two do, and 0 needs all three passed. racePosition chooses the
            // position marker drawn in paint.
            if(lap == enemy3.lap && checkpoint > enemy3.checkpoint || lap > enemy3.lap)
            {
                if(lap == enemy2.lap && checkpoint > enemy2.checkpoint || lap > enemy2.lap)
                {
                    if(lap == enemy1.lap && checkpoint > enemy1.checkpoint || lap > enemy1.lap)
                    {
                        racePosition = 0;
                        return;
                    } else
                    {
                        racePosition = 1;
                        return;
                    }
                } else
                {
                    racePosition = 2;
                    return;
                }
            } else
            {
                racePosition = 3;
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Respawn table: for each checkpoint it sets the tile window, camera, car, in-cell offset and
     * heading, keeping tileIDs[9] as the cell of carX, carY. For checkpoint 4, tileIDs[9] is 105,
     * row 1 and column 5, so carX 515 minus 450 gives offsetX 65 and carY 175 minus 90 gives
     * offsetY 85. speedLevel, fracX, fracY, lap and the checkpoint field are left as they are, so
     * the car keeps its speed.
     */
    private void setStage(int checkpoint)
    {
        switch(checkpoint)
        {
        // Values outside 0..19 change nothing.
        default:
            break;

        // Checkpoint 0 repeats the grid start from initRace with screen spot 64, 94; every other
        // stage puts the car at 44, 94.
        case 0: 
            tileIDs = (new int[] {
                202, 203, 204, 205, 302, 303, 304, 305, 402, 403, 
                404, 405, 502, 503, 504, 505
            });
            cameraX = 223;
            cameraY = 280;
            carX = 287;
            carY = 374;
            offsetX = 17;
            offsetY = 14;
            frameIndex = 5;
            // The sprite frame is set here directly because update only calls setFrame while a
            // turn key is held.
            mainCarSprite.setFrame(5);
            break;

        case 1: 
            tileIDs = (new int[] {
                203, 204, 205, 206, 303, 304, 305, 306, 403, 404, 
                405, 406, 503, 504, 505, 506
            });
            cameraX = 362;
            cameraY = 270;
            carX = 406;
            carY = 364;
            offsetX = 46;
            offsetY = 4;
            frameIndex = 4;
            mainCarSprite.setFrame(4);
            break;

        case 2: 
            tileIDs = (new int[] {
                104, 105, 106, 107, 204, 205, 206, 207, 304, 305, 
                306, 307, 404, 405, 406, 407
            });
            cameraX = 418;
            cameraY = 228;
            carX = 462;
            carY = 322;
            offsetX = 12;
            offsetY = 52;
            frameIndex = 2;
            mainCarSprite.setFrame(2);
            break;

        case 3: 
            tileIDs = (new int[] {
                4, 5, 6, 7, 104, 105, 106, 107, 204, 205, 
                206, 207, 304, 305, 306, 307
            });
            cameraX = 467;
            cameraY = 169;
            carX = 511;
            carY = 263;
            offsetX = 61;
            offsetY = 83;
            frameIndex = 1;
            mainCarSprite.setFrame(1);
            break;

        // Rows above row 0 give negative ids: -96 is row -1, column 4, since -100 + 4 = -96.
        // Neither table has an entry for them, so those cells show only background.
        case 4: 
            tileIDs = (new int[] {
                -96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 
                106, 107, 204, 205, 206, 207
            });
            cameraX = 471;
            cameraY = 81;
            carX = 515;
            carY = 175;
            offsetX = 65;
            offsetY = 85;
            frameIndex = 0;
            mainCarSprite.setFrame(0);
            break;

        case 5: 
            tileIDs = (new int[] {
                -196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 
                6, 7, 104, 105, 106, 107
            });
            cameraX = 471;
            cameraY = -10;
            carX = 515;
            carY = 84;
            offsetX = 65;
            offsetY = 84;
            frameIndex = 17;
            mainCarSprite.setFrame(17);
            break;

        // Stages 5, 6 and 7 share one window: all three spots lie in cell 5, row 0 and column 5,
        // with offsets 65, 84 then 47, 49 then 12, 62.
        case 6: 
            tileIDs = (new int[] {
                -196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 
                6, 7, 104, 105, 106, 107
            });
            cameraX = 453;
            cameraY = -45;
            carX = 497;
            carY = 49;
            offsetX = 47;
            offsetY = 49;
            frameIndex = 14;
            mainCarSprite.setFrame(14);
            break;

        case 7: 
            tileIDs = (new int[] {
                -196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 
                6, 7, 104, 105, 106, 107
            });
            cameraX = 418;
            cameraY = -32;
            carX = 462;
            carY = 62;
            offsetX = 12;
            offsetY = 62;
            frameIndex = 11;
            mainCarSprite.setFrame(11);
            break;

        case 8: 
            tileIDs = (new int[] {
                -96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 
                106, 107, 204, 205, 206, 207
            });
            cameraX = 411;
            cameraY = 22;
            carX = 455;
            carY = 116;
            offsetX = 5;
            offsetY = 26;
            frameIndex = 13;
            mainCarSprite.setFrame(13);
            break;

        case 9: 
            tileIDs = (new int[] {
                -97, -96, -95, -94, 3, 4, 5, 6, 103, 104, 
                105, 106, 203, 204, 205, 206
            });
            cameraX = 366;
            cameraY = 67;
            carX = 410;
            carY = 161;
            offsetX = 50;
            offsetY = 71;
            frameIndex = 14;
            mainCarSprite.setFrame(14);
            break;

        case 10: 
            tileIDs = (new int[] {
                -98, -97, -96, -95, 2, 3, 4, 5, 102, 103, 
                104, 105, 202, 203, 204, 205
            });
            cameraX = 292;
            cameraY = 74;
            carX = 336;
            carY = 168;
            offsetX = 66;
            offsetY = 78;
            frameIndex = 14;
            mainCarSprite.setFrame(14);
            break;

        case 11: 
            tileIDs = (new int[] {
                1, 2, 3, 4, 101, 102, 103, 104, 201, 202, 
                203, 204, 301, 302, 303, 304
            });
            cameraX = 222;
            cameraY = 88;
            carX = 266;
            carY = 182;
            offsetX = 86;
            offsetY = 2;
            frameIndex = 13;
            mainCarSprite.setFrame(13);
            break;

        case 12: 
            tileIDs = (new int[] {
                1, 2, 3, 4, 101, 102, 103, 104, 201, 202, 
                203, 204, 301, 302, 303, 304
            });
            cameraX = 180;
            cameraY = 123;
            carX = 224;
            carY = 217;
            offsetX = 44;
            offsetY = 37;
            frameIndex = 11;
            mainCarSprite.setFrame(11);
            break;

        case 13: 
            tileIDs = (new int[] {
                101, 102, 103, 104, 201, 202, 203, 204, 301, 302, 
                303, 304, 401, 402, 403, 404
            });
            cameraX = 144;
            cameraY = 185;
            carX = 188;
            carY = 279;
            offsetX = 8;
            offsetY = 9;
            frameIndex = 16;
            mainCarSprite.setFrame(16);
            break;

        case 14: 
            tileIDs = (new int[] {
                0, 1, 2, 3, 100, 101, 102, 103, 200, 201, 
                202, 203, 300, 301, 302, 303
            });
            cameraX = 89;
            cameraY = 138;
            carX = 133;
            carY = 232;
            offsetX = 43;
            offsetY = 52;
            frameIndex = 19;
            mainCarSprite.setFrame(19);
            break;

        case 15: 
            tileIDs = (new int[] {
                -100, -99, -98, -97, 0, 1, 2, 3, 100, 101, 
                102, 103, 200, 201, 202, 203
            });
            cameraX = 58;
            cameraY = 66;
            carX = 102;
            carY = 160;
            offsetX = 12;
            offsetY = 70;
            frameIndex = 13;
            mainCarSprite.setFrame(13);
            break;

        case 16: 
            tileIDs = (new int[] {
                -1, 0, 1, 2, 99, 100, 101, 102, 199, 200, 
                201, 202, 299, 300, 301, 302
            });
            cameraX = 16;
            cameraY = 99;
            carX = 60;
            carY = 193;
            offsetX = 60;
            offsetY = 13;
            frameIndex = 10;
            mainCarSprite.setFrame(10);
            break;

        case 17: 
            tileIDs = (new int[] {
                99, 100, 101, 102, 199, 200, 201, 202, 299, 300, 
                301, 302, 399, 400, 401, 402
            });
            cameraX = 16;
            cameraY = 183;
            carX = 60;
            carY = 277;
            offsetX = 60;
            offsetY = 7;
            frameIndex = 7;
            mainCarSprite.setFrame(7);
            break;

        case 18: 
            tileIDs = (new int[] {
                100, 101, 102, 103, 200, 201, 202, 203, 300, 301, 
                302, 303, 400, 401, 402, 403
            });
            cameraX = 54;
            cameraY = 228;
            carX = 98;
            carY = 322;
            offsetX = 8;
            offsetY = 52;
            frameIndex = 6;
            mainCarSprite.setFrame(6);
            break;

        // The last respawn point before the finish, in cell 402 just ahead of the checkpoint 19
        // gate.
        case 19: 
            tileIDs = (new int[] {
                201, 202, 203, 204, 301, 302, 303, 304, 401, 402, 
                403, 404, 501, 502, 503, 504
            });
            cameraX = 138;
            cameraY = 267;
            carX = 182;
            carY = 361;
            offsetX = 2;
            offsetY = 1;
            frameIndex = 6;
            mainCarSprite.setFrame(6);
            break;
        }
    }

    /**
     * One game tick: leave for the menu when the race is finished, run the intro countdown while
     * it lasts, or else steer, accelerate, advance the clock, move, check gates, shift the tile
     * window and handle rivals. It always ends with repaint, paused or not.
     */
    public final void update()
    {
        if(!paused)
            if(finished)
            {
                // Race mode scores the time and goes to menu screen 24; other modes go to screen
                // 26.
                if(firestorm.menu.menuSelection == 1)
                {
                    // Score falls by 600 per minute, 10 per second and 1 per hundredth from 4500:
                    // 2:15:40 scores 4500 - 1200 - 150 - 40 = 3110, and any time from 7:30:00 on
                    // scores 0.
                    score = 4500 - minutes * 600 - seconds * 10 - hundredths;
                    if(score < 0)
                        score = 0;
                    firestorm.menu.screenState = 24;
                } else
                {
                    firestorm.menu.screenState = 26;
                }
                // Race images go before the menu's load, as when leaving with the star key;
                // finished stays true until initRace clears it.
                unloadImages();
                firestorm.menu.loadImages();
                // exiting false marks a race left by finishing rather than by the star key.
                exiting = false;
                firestorm.menu.cursorIndex = 0;
                firestorm.menu.mainMenuItems[0] = "Start Game";
                firestorm.menu.cursorIndex = 0;
                firestorm.display.setCurrent(firestorm.menu);
            } else
            if(!introDone)
            {
                // The intro lasts 46 ticks; steering, speed and the clock wait for it.
                introTimer++;
                if(introTimer == 46)
                    introDone = true;
                scrollPos -= 5;
                if(scrollPos == -240)
                    scrollPos = 340;
            } else
            {
                scrollPos -= 5;
                if(scrollPos == -240)
                    scrollPos = 340;
                // A held turn key changes heading every second tick, so a full circle of 20
                // headings takes 40 ticks.
                switch(keyAction)
                {
                case 1: // '\001'
                    keyTick++;
                    if(keyTick == 2)
                    {
                        frameIndex++;
                        // Headings wrap so frameIndex stays in 0..19, the range moveCar and the
                        // sprite frames cover.
                        if(frameIndex == 20)
                            frameIndex = 0;
                        mainCarSprite.setFrame(frameIndex);
                        keyTick = 0;
                    }
                    break;

                case 2: // '\002'
                    keyTick++;
                    if(keyTick == 2)
                    {
                        frameIndex--;
                        if(frameIndex == -1)
                            frameIndex = 19;
                        mainCarSprite.setFrame(frameIndex);
                        keyTick = 0;
                    }
                    break;
                }
                // speedLevel gains 1 every 4 ticks up to 9: from rest that takes 36 ticks, and
                // after a rival hit drops 9 to 6 it recovers within 12.
                if(speedLevel < 9)
                {
                    frameTick++;
                    if(frameTick == 4)
                    {
                        frameTick = 0;
                        speedLevel++;
                    }
                }
                // Each tick adds 9 hundredths, so race time follows the tick count, not the wall
                // clock: 12 ticks make 108, shown as one second and 8 hundredths.
                hundredths += 9;
                if(hundredths >= 100)
                {
                    hundredths -= 100;
                    seconds++;
                    if(seconds == 60)
                    {
                        seconds = 0;
                        minutes++;
                    }
                }
                // isOnTrack true means the car is on a track piece, so it moves with step 1 at
                // full speedLevel, and off the track with step 3. resetTimer counts the off-track
                // ticks in a row, and the 30th puts the car back at its last checkpoint.
                if(isOnTrack())
                {
                    speed = speedLevel;
                    resetTimer = 0;
                    moveCar(frameIndex, 1);
                    // checkZone gets tileIDs[9] before the window shift below, so it sees the cell
                    // held at the start of this tick.
                    checkZone(tileIDs[9]);
                } else
                {
                    speed = speedLevel;
                    moveCar(frameIndex, 3);
                    checkZone(tileIDs[9]);
                    resetTimer++;
                    if(resetTimer == 30)
                    {
                        resetTimer = 0;
                        setStage(checkpoint);
                    }
                }
                // Window shift: when the car crosses into the next column, offsetX drops by 90 and
                // every id rises by 1, so 87 plus a move of 5 gives 92, then offsetX 2 with 403
                // becoming 404. One shift per tick is enough because a move is at most 9 pixels.
                if(offsetX >= 90)
                {
                    offsetX -= 90;
                    for(int i1 = 0; i1 < tileIDs.length; i1++)
                        tileIDs[i1] = tileIDs[i1] + 1;

                } else
                if(offsetX <= 0)
                {
                    // Moving left, an offset at or below 0 gains 90 and every id drops by 1,
                    // moving the window one column to the left.
                    offsetX = 90 + offsetX;
                    for(int j1 = 0; j1 < tileIDs.length; j1++)
                        tileIDs[j1] = tileIDs[j1] - 1;

                }
                // Rows work the same way in steps of 100, since a cell id is row times 100 plus
                // column.
                if(offsetY >= 90)
                {
                    offsetY -= 90;
                    for(int k1 = 0; k1 < tileIDs.length; k1++)
                        tileIDs[k1] = tileIDs[k1] + 100;

                } else
                if(offsetY <= 0)
                {
                    offsetY = 90 + offsetY;
                    for(int l1 = 0; l1 < tileIDs.length; l1++)
                        tileIDs[l1] = tileIDs[l1] - 100;

                }
                // Rivals, contact slowdown and rival movement exist only in race mode.
                if(firestorm.menu.menuSelection == 1)
                {
                    if(!crashed)
                    {
                        // Touching any rival cuts speedLevel to two thirds, rounded down: 9
                        // becomes 6, 4 becomes 2 and 1 becomes 0. Car sprites still hold the
                        // positions set during the last paint. After a hit, 5 ticks pass before
                        // another contact counts.
                        if(mainCarSprite.collidesWith(enemyRivalSprite1, true) || mainCarSprite.collidesWith(enemyRivalSprite2, true) || mainCarSprite.collidesWith(enemyRivalSprite3, true))
                        {
                            speedLevel = speedLevel / 3 * 2;
                            speed = speedLevel;
                            crashed = true;
                            crashTimer = 0;
                        }
                    } else
                    {
                        crashTimer++;
                        if(crashTimer == 5)
                        {
                            crashed = false;
                            crashTimer = 0;
                        }
                    }
                    // Each rival advances one step per tick after the player has moved.
                    enemy1.update();
                    enemy2.update();
                    enemy3.update();
                }
            }
        // Requests a redraw on every path; paint runs later on the platform's schedule.
        repaint();
    }

    /**
     * Set when the player leaves mid race with the star key, and cleared when a finished race
     * returns to the menu.
     */
    boolean exiting;
    /**
     * While true, update does nothing but repaint and paint shows only the PAUSE bar.
     */
    boolean paused;
    /**
     * Set by checkZone when lap reaches 5; the next update then leaves for the menu.
     */
    boolean finished;
    /**
     * False during the intro countdown; steering keys and all race updates wait for it.
     */
    boolean introDone;
    /**
     * True for 5 ticks after touching a rival, during which further contact is not counted.
     */
    boolean crashed;
    /**
     * 0 to 3, set in checkZone in race mode; paint draws positionImg0 to positionImg3 from it.
     */
    int racePosition;
    /**
     * Race clock fed only by update: hundredths 0..99, seconds 0..59, minutes unbounded.
     */
    int minutes;
    int seconds;
    int hundredths;
    /**
     * Copy of speedLevel shown on the speedometer; the rival hit updates it as well.
     */
    int speed;
    /**
     * Counts ticks while crashed and clears crashed at 5.
     */
    int crashTimer;
    /**
     * Completed laps, 0 to 5; reaching 5 finishes the race.
     */
    int lap;
    /**
     * Last gate passed, 0 to 19; setStage uses it as the respawn point.
     */
    int checkpoint;
    /**
     * Consecutive ticks off the track; the 30th respawns the car.
     */
    int resetTimer;
    int scrollPos;
    /**
     * Intro ticks, 0 to 46; paint chooses the countdown image from it.
     */
    int introTimer;
    /**
     * Set only when a race-mode race finishes: 4500 minus the time, never below 0.
     */
    int score;
    /**
     * World coordinates of the screen's top-left; everything placed in the world is drawn at its
     * position minus these.
     */
    int cameraX;
    int cameraY;
    /**
     * World coordinates of the car sprite's top-left corner; checkZone tests gates at these plus
     * 9, the sprite's centre.
     */
    int carX;
    int carY;
    /**
     * Speed step 0 to 9 that moveCar turns into pixels per tick; it drops to two thirds on a rival
     * hit.
     */
    int speedLevel;
    /**
     * Sub-pixel carry of diagonal moves in thousandths of a pixel, between -999 and 999 after each
     * commit.
     */
    int fracX;
    int fracY;
    /**
     * Whole-pixel part of the last diagonal move or trial, before division by step.
     */
    int deltaX;
    int deltaY;
    /**
     * Position of carX, carY inside cell tileIDs[9]; moveCar and the window shift in update keep
     * it matched to the car, and paint offsets the background by it.
     */
    int offsetX;
    int offsetY;
    /**
     * Counts ticks to the next speedLevel step and resets at 4.
     */
    int frameTick;
    /**
     * Heading and sprite frame, 0 to 19 clockwise from -y.
     */
    int frameIndex;
    /**
     * 0 for no turn, 1 clockwise from the right key, 2 anticlockwise from the left key.
     */
    int keyAction;
    /**
     * Ticks since the last turn step; a turn happens when it reaches 2.
     */
    int keyTick;
    FormulaFirestorm firestorm;
    /**
     * Picks the rival colour in initRace and jitters the speedometer in paint.
     */
    Random random;
    Image bgImg;
    Image blueCarImg;
    Image greenCarImg;
    Image redCarImg;
    Image yellowCarImg;
    /**
     * Intro countdown images, loaded in initRace rather than loadImages.
     */
    Image s1img;
    Image s2img;
    Image s3img;
    Image s4img;
    Image infoImg;
    Image startImg;
    Image mapImg;
    /**
     * Player marker on the minimap; positionImg0 to positionImg3 are the race place markers drawn
     * beside it in race mode.
     */
    Image positionImg;
    Image positionImg0;
    Image positionImg1;
    Image positionImg2;
    Image positionImg3;
    Image lampOff;
    Image lampOn;
    /**
     * Track pieces indexed as in drawTile; collidesTile(int) tests against the same images.
     */
    Image trackImage[] = new Image[30];
    /**
     * Obstacle and scenery images; drawTile and the overlay loop in paint decide which sit under
     * and which over the cars.
     */
    Image decoImage[] = new Image[10];
    /**
     * 4 by 4 window of cell ids in row-major order, each row times 100 plus column; index 9 is the
     * car's cell. initRace and setStage replace the array and update shifts it in place.
     */
    int tileIDs[] = {
        202, 203, 204, 205, 302, 303, 304, 305, 402, 403,
        404, 405, 502, 503, 504, 505
    };
    /**
     * The player's car, 18 by 18 frames, one per heading; isOnTrack, both collidesTile methods and
     * the rival test read its position.
     */
    Sprite mainCarSprite;
    /**
     * Rival sprites, built only in race mode and all cut from one shared colour; their Car objects
     * hold position and frame.
     */
    Sprite enemyRivalSprite1;
    Sprite enemyRivalSprite2;
    Sprite enemyRivalSprite3;
    /**
     * Rival state read by paint and checkZone and advanced in update; it stays null outside race
     * mode until a race-mode initRace creates it.
     */
    Car enemy1;
    Car enemy2;
    Car enemy3;
}
