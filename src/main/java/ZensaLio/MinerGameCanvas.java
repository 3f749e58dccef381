/*
 * Runs a tile-based mining puzzle on a MIDP GameCanvas. Each refresh call draws one frame through
 * draw, which switches on state (0 menu, 1 level intro and choice, 2 play, 3 help, 4 and 5 ending
 * pictures) and then overlays a bar fade and the level badge. In play, drawPlayfield first
 * advances the world with updateGame, then renders tiles, sprites and the HUD from the same
 * fields. loadLevel rebuilds the 17 by 11 tileIds and tileKinds grids from a map string. Most
 * screen changes run a countdown that closes the fade first. firstCol, firstRow and lastCol double
 * as scratch across screens.
 */
package ZensaLio;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MinerGameCanvas extends GameCanvas
{
    /**
     * Static level number to play next; it survives startGame calls, so Continue resumes from it,
     * and it reaches levelCount + 1 after the last level is won.
     */
    static int level = 1;
    /**
     * Number of the level last built by loadLevel; the level-choice screen rebuilds only when
     * level differs from it.
     */
    static int currentLevel;
    /**
     * Set to 31 by the constructor; a request for levelCount + 1 makes loadLevel show the ending
     * instead of a map.
     */
    int levelCount;
    Display display;
    ZensaLioMidlet midlet;
    /**
     * Latch for the failure message: once set, showMessage ignores further calls until loadLevel
     * clears it; drawMessage sets it as well.
     */
    static boolean messageShown = false;
    /**
     * -1 when idle; 100 when a failure starts, then counted down by updateGame through the jump,
     * fall, fade and reload.
     */
    static int messageTimer;
    static String message;
    /**
     * -1 when idle; 103 when the player reaches the open door, counted down to 0 before the next
     * level loads.
     */
    int winTimer;
    /**
     * One-shot requests: the code that reads these flags clears them when it acts on them.
     */
    boolean actionPressed;
    boolean exitPressed;
    boolean paused;
    /**
     * Countdowns for back/exit and for select: set to 17 or 19, decremented each frame, acting
     * when they reach 1.
     */
    int menuTimer;
    int selectTimer;
    /**
     * Badge slide position, 0 to 20; the level badge is overlaid while it is below 20.
     */
    int introTimer;
    /**
     * Screen selector: 0 menu, 1 level intro, 2 play, 3 help, 4 and 5 ending pictures.
     */
    int state;
    /**
     * Menu cursor: 1 New Game, 2 Continue, 3 Help.
     */
    int menuIndex;
    int spinAngle;
    /**
     * True once a frame has no key bits set, so the menu cursor moves one step per press.
     */
    boolean keyReleased;
    Image bgImage;
    Image brickImage;
    Image ironImage;
    Image lodeImage;
    Image minerImage;
    Image toolsImage;
    Image doorImage;
    Image enemyImage;
    Image introImage;
    Image newGameImage;
    Image helpImage;
    Image continueImage;
    Image logoImage;
    Image digitImage;
    Image levelImage;
    Image boxImage;
    Image endImage;
    int bgColor;
    /**
     * Number of the brick/iron and background image sets currently loaded, 0 before any; loadLevel
     * reloads images only when a level asks for a different set.
     */
    int brickSet;
    int bgSet;
    /**
     * Visible area, capped at 240 by 144 (the whole map), centred on the screen with offsetX and
     * offsetY.
     */
    int viewWidth;
    int viewHeight;
    int offsetX;
    int offsetY;
    /**
     * Player position in map pixels; a multiple of 16 means aligned to a tile, and moves come in 2
     * or 4 pixel steps.
     */
    int playerX;
    int playerY;
    int cameraX;
    int cameraY;
    /**
     * Index of the 16-px frame in the miner strip: 0 standing, 1 falling, 2 to 4 climbing, 5 to 7
     * walking.
     */
    int playerFrame;
    int walkCounter;
    int keyStates;
    /**
     * +1 right or -1 left; added to the column for the pickaxe target and turned into a sprite
     * transform when drawing.
     */
    int facing;
    /**
     * Direction of a ladder move in progress: 1 up, 2 down.
     */
    int moveDir;
    int ladderCount;
    int shovelCount;
    int pickaxeCount;
    /**
     * Blinking tool icon: position, tool (0 ladder, 1 shovel, 2 pickaxe) and a 10-tick timer.
     */
    int dropX;
    int dropY;
    int dropType;
    int dropTimer;
    /**
     * Door cell in pixels; the flying key homes in on it and the last key opens it.
     */
    int doorX;
    int doorY;
    int keysLeft;
    /**
     * Key sprite flying to the door: position, animation counter 0..7, and a nonzero flag while in
     * flight.
     */
    int flyingKeyX;
    int flyingKeyY;
    int flyingKeyFrame;
    int keyFlying;
    /**
     * Enemy slots, filled in map order. Type 1 or -1 walks right or left, type 2 hangs still, and
     * type 0 is skipped.
     */
    int enemyCount;
    int[] enemyX;
    int[] enemyY;
    int[] enemyFrame;
    int[] enemyType;
    /**
     * Fade bar width step: moves toward 17 while fadeOut is set and toward 0 otherwise; 16 or more
     * covers the view.
     */
    int fadeStep;
    boolean fadeOut;
    /**
     * Per-frame scratch used by the tile loop. firstCol and firstRow are also the help scroll
     * offset, text widths and loop indices elsewhere.
     */
    int drawX;
    int drawY;
    int firstCol;
    int lastCol;
    int firstRow;
    int lastRow;
    int animFrame;
    int spriteIndex;
    /**
     * One-pixel wobble applied to tool pickups.
     */
    int jitterX;
    int jitterY;
    /**
     * Sparkle effect at hitX, hitY: frames left and the signed diagonal offset.
     */
    int hitX;
    int hitY;
    int explosionSpread;
    int explosionTimer;
    /**
     * Flying brick debris after digging: origin cell, outward offset and frames left.
     */
    int blockX;
    int blockY;
    int blockOffset;
    int blockTimer;
    /**
     * Ladder being placed: cell position and a 7-frame grow-in counter.
     */
    int placeX;
    int placeY;
    int placeTimer;
    /**
     * Graphic per cell, indexed [x][y]. The low 7 bits pick the image (1-3 brick, 4-6 solid block,
     * 7-8 ladder, 10-11 door, 20-29 box), and bit 0x80 requests a mirrored draw.
     */
    byte[][] tileIds;
    /**
     * Behaviour per cell, indexed [x][y]. Value 1 is diggable brick, 3 is solid, 4 is ladder,
     * 8/16/24/32 are ladder, shovel, pickaxe and key pickups, and 48 is the door. Bits 0x3 block
     * walking, bits 0x7 give footing, and bit 0x1 blocks vertical moves.
     */
    byte[][] tileKinds;
    Random random;
    /**
     * Level time in ticks, 16 per displayed second; -1 until a level sets it.
     */
    int timeLeft;
    /**
     * Initial clock text, used once to measure timeWidth and as the first cached text.
     */
    String timeText;
    String cachedTime;
    int lastSecond;
    /**
     * Font metrics captured from the first Graphics passed to draw.
     */
    int fontHeight;
    Font font;
    int timeWidth;
    boolean fontReady;

    /**
     * Starts the failure sequence at most once per level. The first caller sets the text and a
     * 100-tick messageTimer for updateGame to play out. Later calls, such as the time-out check
     * repeating every frame, do nothing until loadLevel clears messageShown.
     */
    static final void showMessage(String text)
    {
        if (messageShown)
        {
            return;
        }
        messageShown = true;
        message = text;
        messageTimer = 100;
    }

    /**
     * Shows the canvas at the main menu with the fade fully closed (16), so it opens over the next
     * frames. The cursor starts on Continue once play has passed level 1. firstCol and firstRow
     * are cleared because help scrolling and drawPlayfield leave scratch values in them.
     */
    final void startGame()
    {
        firstCol = 0;
        firstRow = 0;
        state = 0;
        if (level == 1)
        {
            menuIndex = 1;
        }
        else
        {
            menuIndex = 2;
        }
        fadeStep = 16;
        actionPressed = false;
        fadeOut = false;
        display.setCurrent(this);
        midlet.showResumeCommand();
    }
    
    /**
     * Renders one frame and runs the current screen's logic in the same pass, so every timer here
     * advances once per call. The font and the width of the time label are measured only on the
     * first call, which keeps the HUD clock at a fixed x. All drawing is clipped and translated
     * into the centred view rectangle.
     */
    final void draw(Graphics g)
    {
        if (!fontReady)
        {
            font = g.getFont();
            fontHeight = font.getHeight();
            timeWidth = font.stringWidth("Время: " + timeText);
            fontReady = true;
        }
        g.setClip(offsetX, offsetY, viewWidth, viewHeight);
        g.translate(offsetX, offsetY);
        // Key bits are sampled once per frame here; drawPlayfield and updateGame read this same
        // snapshot.
        keyStates = getKeyStates();

        if (state == 0)
        {
            // On the menu the badge keeps sliding out after returning from the level screen.
            if (introTimer < 20)
            {
                ++introTimer;
            }
            g.setColor(0x200020);
            g.fillRect(0, 0, viewWidth, viewHeight + 10);
            try
            {
                // Images load lazily on first display; a load failure paints the exception over
                // the frame through showError.
                if (newGameImage == null)
                {
                    newGameImage = Image.createImage("/NGB.png");
                }
                if (continueImage == null)
                {
                    continueImage = Image.createImage("/COB.png");
                }
                if (helpImage == null)
                {
                    helpImage = Image.createImage("/HPB.png");
                }
                if (logoImage == null)
                {
                    logoImage = Image.createImage("/logo.png");
                }
            }
            catch (IOException e) { showError(e); }
            g.drawImage(logoImage, viewWidth / 2, viewHeight / 2, 3);
            // The cursor moves only on a fresh press: a move clears keyReleased, and only a frame
            // with no key bits set restores it.
            if (((keyStates & UP_PRESSED) != 0) && (keyReleased))
            {
                --menuIndex;
                keyReleased = false;
            }
            if (((keyStates & DOWN_PRESSED) != 0) && (keyReleased))
            {
                ++menuIndex;
                keyReleased = false;
            }
            if (keyStates == 0) {
                keyReleased = true;
            }
            // Wraps the cursor within 1..3: up from 1 gives 3, down from 3 gives 1.
            if (menuIndex > 3)
            {
                menuIndex = 1;
            }
            if (menuIndex < 1)
            {
                menuIndex = 3;
            }
            // Two opposite 90-degree arcs turn 10 degrees per frame around the chosen item. The
            // row (menuIndex + 2) / 6 of the height matches the button drawn at viewHeight / 6 *
            // (menuIndex + 2).
            spinAngle += 10;
            spinAngle %= 360;
            g.setColor(0xA0A000);
            g.fillArc(viewWidth / 2 - 65, (menuIndex + 2) * viewHeight / 6 - 10, 130, 20, spinAngle, 90);
            g.fillArc(viewWidth / 2 - 65, (menuIndex + 2) * viewHeight / 6 - 10, 130, 20, spinAngle + 180, 90);

            g.drawImage(newGameImage, viewWidth / 2, viewHeight / 6 * 3, 3);
            g.drawImage(continueImage, viewWidth / 2, viewHeight / 6 * 4, 3);
            g.drawImage(helpImage, viewWidth / 2, viewHeight / 6 * 5, 3);
            // Exit starts a 17 countdown and closes the fade. The timer is decremented the same
            // frame, so it reads 1 sixteen frames later, when the bars fully cover the view, and
            // the midlet is then destroyed.
            if ((exitPressed) && (menuTimer == 0))
            {
                fadeOut = true;
                exitPressed = false;
                menuTimer = 17;
            }
            if (menuTimer == 1)
            {
                try
                {
                    // If destroyApp throws MIDletStateChangeException, the exception is dropped
                    // and notifyDestroyed is not reached.
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
                catch (MIDletStateChangeException e)
                {
                }
            }
            if (menuTimer > 0)
            {
                --menuTimer;
            }
            // Action, FIRE or GAME_A starts the selection countdown; a held key cannot restart it
            // until selectTimer is back at 0.
            if (((actionPressed) || ((keyStates & (FIRE_PRESSED | GAME_A_PRESSED)) != 0)) && (selectTimer == 0))
            {
                fadeOut = true;
                actionPressed = false;
                selectTimer = 17;
            }
            // The choice is applied on the countdown's last tick. New Game sets level to 1 and
            // then shares the Continue load path. Help moves to state 3 with the scroll offset one
            // line above the first text row.
            if (selectTimer == 1)
            {
                if (menuIndex == 1)
                {
                    level = 1;
                }
                if (menuIndex == 3)
                {
                    state = 3;
                    firstCol = -fontHeight;
                    fadeOut = false;
                }
                else
                {
                    // After the ending, level is levelCount + 1, so Continue starts again at level
                    // 1 instead of replaying the ending.
                    if (level == levelCount + 1) {
                        level = 1;
                    }
                    // loadLevel moves on to state 1, or to state 4 for the ending.
                    loadLevel(level);
                }
            }
            if (selectTimer > 0)
            {
                --selectTimer;
            }
        } else if (state == 1) {
            try
            {
                if (introImage == null)
                {
                    introImage = Image.createImage("/intro.png");
                }
                if (digitImage == null)
                {
                    digitImage = Image.createImage("/DIGIT.png");
                }
                if (levelImage == null)
                {
                    levelImage = Image.createImage("/LEV.png");
                }
                if (logoImage == null)
                {
                    logoImage = Image.createImage("/logo.png");
                }
            }
            catch (IOException e) { showError(e); }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(logoImage, viewWidth / 2, viewHeight / 2, 3);

            // introTimer falls from 20 to 0 on this screen, sliding the picture from x = -190 to x
            // = 10 at 10 px per frame.
            g.drawImage(introImage, -introTimer * 10 + 10, viewHeight / 3, 20);
            if (introTimer > 0) {
                --introTimer;
            }
            // Level choice has no press debouncing: each frame a direction is held steps one
            // level, and loadLevel rebuilds it and resets introTimer to 20, restarting the slide.
            if ((keyStates & DOWN_PRESSED) != 0)
            {
                --level;
            }
            if ((keyStates & UP_PRESSED) != 0)
            {
                ++level;
            }
            // The choice cycles over 1 to levelCount - 2, which is 1 to 29 with 31 levels: down
            // from 1 lands on 29, and up past 29 returns to 1.
            if (level < 1)
            {
                level = levelCount - 2;
            }
            if ((level > levelCount - 2) && ((keyStates & UP_PRESSED) != 0))
            {
                level = 1;
            }
            // Rebuilds the map only when the chosen number differs from the one already built.
            if (currentLevel != level)
            {
                loadLevel(level);
            }
            if ((exitPressed) && (menuTimer == 0))
            {
                fadeOut = true;
                exitPressed = false;
                menuTimer = 17;
            }
            // Backing out returns to the menu with Continue selected, keeping the chosen level.
            if (menuTimer == 1)
            {
                state = 0;
                fadeOut = false;
                menuIndex = 2;
            }
            if (menuTimer > 0)
            {
                --menuTimer;
            }
            // Starting play uses a 19 countdown; state 2 begins on its last tick, with the fade
            // reopening over the playfield.
            if (((actionPressed) || ((keyStates & (FIRE_PRESSED | GAME_A_PRESSED)) != 0)) && (selectTimer == 0))
            {
                fadeOut = true;
                actionPressed = false;
                selectTimer = 19;
            }
            if (selectTimer == 1)
            {
                state = 2;
                midlet.showRestartCommand();
                midlet.showPauseCommand();
                fadeOut = false;
            }
            if (selectTimer > 0)
            {
                --selectTimer;
            }
        }
        else if (state == 2)
        {
            // drawPlayfield both updates and draws the world; while paused it only draws, and the
            // arrow keys pan the camera.
            drawPlayfield(g);
            if (paused)
            {
                // animFrame can be borrowed here because drawPlayfield does not advance it while
                // paused. Counting mod 16 and testing bit 8 shows the label for 8 frames and hides
                // it for 8. firstRow holds the label width.
                ++animFrame;
                animFrame %= 16;
                firstRow = font.stringWidth("Пауза");
                if ((animFrame & 0x8) == 0)
                {
                    g.setColor(0);
                    g.fillRect((viewWidth - firstRow) / 2 - 4, viewHeight / 2, firstRow + 8, fontHeight);
                    g.setFont(font);
                    g.setColor(0xFFFFFF);

                    g.drawString("Пауза", (viewWidth - firstRow) / 2, viewHeight / 2, 20);
                }
            }
        }
        else if (state == 3)
        {
            try
            {
                if (logoImage == null)
                {
                    logoImage = Image.createImage("/logo.png");
                }
            }
            catch (IOException e) { showError(e); }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(logoImage, viewWidth / 2, viewHeight / 2, 3);
            g.setColor(0xFFFFFF);
            // firstCol is the help scroll offset, changing one pixel per frame while UP or DOWN is
            // held. It is kept between one line above the text and the point where 17 line heights
            // end at the view bottom; for example, fontHeight 12 and viewHeight 144 give a maximum
            // of 60.
            if ((keyStates & UP_PRESSED) != 0)
            {
                --firstCol;
                keyReleased = false;
            }
            if ((keyStates & DOWN_PRESSED) != 0)
            {
                ++firstCol;
                keyReleased = false;
            }
            if (firstCol < -fontHeight)
            {
                firstCol = -fontHeight;
            }
            if (firstCol > fontHeight * 17 - viewHeight)
            {
                firstCol = fontHeight * 17 - viewHeight;
            }
            // Each line is centred by subtracting half its measured width, held in firstRow, and
            // sits at fontHeight * n - firstCol. Rows 8 and 12 are left blank.
            firstRow = font.stringWidth("Собирай и используй") / 2;

            g.drawString("Собирай и используй", viewWidth / 2 - firstRow, -firstCol, 20);
            firstRow = font.stringWidth("шахтёрские инструменты.") / 2;

            g.drawString("шахтёрские инструменты.", viewWidth / 2 - firstRow, fontHeight * 1 - firstCol, 20);
            firstRow = font.stringWidth("Кнопка (1) -") / 2;

            g.drawString("Кнопка (1) -", viewWidth / 2 - firstRow, fontHeight * 2 - firstCol, 20);
            firstRow = font.stringWidth("использовать лестницу,") / 2;

            g.drawString("использовать лестницу,", viewWidth / 2 - firstRow, fontHeight * 3 - firstCol, 20);
            firstRow = font.stringWidth("3 - лопата") / 2;

            g.drawString("3 - лопату", viewWidth / 2 - firstRow, fontHeight * 4 - firstCol, 20);
            firstRow = font.stringWidth("(копаеть вниз),") / 2;

            g.drawString("(копаеть вниз),", viewWidth / 2 - firstRow, fontHeight * 5 - firstCol, 20);
            firstRow = font.stringWidth("7 - кирка") / 2;

            g.drawString("5 - кирка", viewWidth / 2 - firstRow, fontHeight * 6 - firstCol, 20);
            firstRow = font.stringWidth("(копать перед собой).") / 2;

            g.drawString("(копать перед собой).", viewWidth / 2 - firstRow, fontHeight * 7 - firstCol, 20);
            firstRow = font.stringWidth("Главная цель:") / 2;

            g.drawString("Главная цель:", viewWidth / 2 - firstRow, fontHeight * 9 - firstCol, 20);
            firstRow = font.stringWidth("Собрать все ключи") / 2;

            g.drawString("Собрать все ключи", viewWidth / 2 - firstRow, fontHeight * 10 - firstCol, 20);
            firstRow = font.stringWidth("и добраться до двери.") / 2;

            g.drawString("и добраться до двери.", viewWidth / 2 - firstRow, fontHeight * 11 - firstCol, 20);
            firstRow = font.stringWidth("Нажми кпонку \"Пауза\"") / 2;

            g.drawString("Нажми кпонку \"Пауза\"", viewWidth / 2 - firstRow, fontHeight * 13 - firstCol, 20);
            firstRow = font.stringWidth("и затем стрелки,") / 2;

            g.drawString("и затем стрелки,", viewWidth / 2 - firstRow, fontHeight * 14 - firstCol, 20);
            firstRow = font.stringWidth("для осмотра всего уровня.") / 2;

            g.drawString("для осмотра всего уровня.", viewWidth / 2 - firstRow, fontHeight * 15 - firstCol, 20);
            // Action, FIRE, GAME_A or exit leaves help through the usual 16-frame fade, returning
            // to the menu with Help selected.
            if (((actionPressed) || ((keyStates & (FIRE_PRESSED | GAME_A_PRESSED)) != 0) || (exitPressed)) && (menuTimer == 0))
            {
                fadeOut = true;
                exitPressed = false;
                actionPressed = false;
                menuTimer = 17;
            }
            if (menuTimer == 1)
            {
                state = 0;
                fadeOut = false;
                menuIndex = 3;
            }
            if (menuTimer > 0)
            {
                --menuTimer;
            }
        }
        else if (state == 4)
        {
            // First ending picture: menuTimer counts up here. The fade starts closing after 500
            // frames, and at 529 the second picture takes over in state 5 with the fade reopening.
            try
            {
                if (endImage == null)
                {
                    endImage = Image.createImage("/fin.png");
                }
            }
            catch (IOException e) { showError(e); }
            ++menuTimer;
            if (menuTimer > 500)
            {
                fadeOut = true;
            }
            if (menuTimer > 528)
            {
                state = 5;
                // The field is cleared before the second picture loads, so it does not keep the
                // first picture while the second is read.
                endImage = null;
                try
                {
                    endImage = Image.createImage("/theend.png");
                }
                catch (IOException e) { showError(e); }
                menuTimer = 0;
                fadeOut = false;
                actionPressed = false;
            }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(endImage, viewWidth / 2, viewHeight / 2, 3);
        }
        else if (state == 4)
        {
            ++menuTimer;
            if (menuTimer > 500)
            {
                state = 5;
                menuTimer = -1;
            }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(endImage, viewWidth / 2, viewHeight / 2, 3);
        }
        else if (state == 5)
        {
            // Waits for any key, then runs a 16-frame fade back to the menu with Continue selected
            // and drops the picture.
            try
            {
                if (endImage == null)
                {
                    endImage = Image.createImage("/theend.png");
                }
            }
            catch (IOException e) { showError(e); }
            if (((actionPressed) || ((keyStates & (FIRE_PRESSED | GAME_A_PRESSED)) != 0) || (exitPressed)) && (menuTimer == 0))
            {
                fadeOut = true;
                exitPressed = false;
                actionPressed = false;
                menuTimer = 17;
            }
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(endImage, viewWidth / 2, viewHeight / 2, 3);
            if (menuTimer == 1)
            {
                state = 0;
                fadeOut = false;
                menuIndex = 2;
                endImage = null;
            }
            if (menuTimer > 0)
            {
                --menuTimer;
            }
        }
        // loadLevel's starting value of 18 counts down through 17 and 16, so a newly loaded level
        // spends its first frames fully covered.
        if (fadeOut) {
            if (fadeStep < 17) {
                ++fadeStep;
            }
        }
        else if (fadeStep > 0) {
            --fadeStep;
        }
        // Bars are drawn every 8 px, fadeStep / 2 wide and centred on each multiple of 8. For
        // example, fadeStep 8 gives 4-px bars starting 2 px left, and 16 gives 8-px bars that meet
        // and black out the view. No bars are drawn while paused.
        if ((fadeStep > 0) && (!paused))
        {
            g.setColor(0);
            for (lastCol = 0; lastCol < viewWidth; lastCol += 8) {
                g.fillRect(lastCol - fadeStep / 4, 0, fadeStep / 2, viewHeight);
            }
        }
        // Level badge: as introTimer grows from 0 to 20, the level image moves up and the digits
        // move down; both sit closest to the centre at 0.
        if (introTimer < 20)
        {
            g.setColor(0x253545);
            g.fillArc(Math.max(introTimer, 8) * viewWidth / 17, viewHeight / 2 - 6, viewWidth / 2, viewHeight / 3, 0, 360);
            g.drawImage(levelImage, viewWidth / 2 + viewWidth / 5, -introTimer * 7 + viewHeight / 2, 3);
            // Digits are 16 by 19 cells in one strip, with digit d at x = 16 * d. Level 12 draws
            // the cell at 16 and the cell at 32, placed 8 px either side of the badge centre.
            if (level > 9)
            {
                g.drawRegion(digitImage, level / 10 * 16, 0, 16, 19, 0, viewWidth / 2 + viewWidth / 5 - 8, introTimer * 7 + viewHeight / 2 + 24, 3);
                g.drawRegion(digitImage, level % 10 * 16, 0, 16, 19, 0, viewWidth / 2 + viewWidth / 5 + 8, introTimer * 7 + viewHeight / 2 + 24, 3);
            }
            else
            {
                g.drawRegion(digitImage, level * 16, 0, 16, 19, 0, viewWidth / 2 + viewWidth / 5, introTimer * 7 + viewHeight / 2 + 24, 3);
            }
        }
    }
    
    /**
     * Formats timeLeft as minutes:seconds at 16 ticks per second, rebuilding the string only when
     * the whole-second value changes; 2050 ticks gives 128 s and "2:08". Under 480 ticks (30 s) it
     * returns an empty string whenever bit 2 of timeLeft is set, so the clock blinks 4 ticks on
     * and 4 off.
     */
    public final String getTimeText()
    {
        if ((timeLeft < 480) && ((timeLeft & 0x4) != 0))
        {
            return "";
        }
        if (timeLeft / 16 != lastSecond)
        {
            lastSecond = timeLeft / 16;
            int seconds = lastSecond % 60;
            int minutes = lastSecond / 60;
            cachedTime = minutes + ":";
            // Pads seconds to two digits, so 65 seconds reads 1:05.
            if (seconds < 10) {
                cachedTime += "0";
            }
            cachedTime += seconds;
        }
        return cachedTime;
    }
    
    /**
     * One frame: draw, push the off-screen buffer with flushGraphics, then raise the time-out
     * message once timeLeft reaches 0; the -1 set by the constructor never matches. Any exception
     * from drawing is painted by showError instead of propagating. It then waits up to 35 ms; wait
     * requires holding the canvas monitor, hence the synchronized block, and interruptions are
     * ignored.
     */
    final void refresh()
    {
        try
        {
            draw(getGraphics());
            flushGraphics();
            if (timeLeft == 0) {
                showMessage("Время вышло!");
            }
        } catch (Exception e) { showError(e);
        }
        synchronized (this)
        {
            try
            {
                wait(35L);
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Paints the exception straight to the screen buffer and flushes it at once, outside the
     * normal frame.
     */
    final void showError(Exception e)
    {
        drawError(getGraphics(), e);
        flushGraphics();
    }
    
    /**
     * Shows the exception class name, followed by its message when one is present.
     */
    final void drawError(Graphics g, Exception e)
    {
        if (e.getMessage() == null)
        {
            drawMessage(g, e.getClass().getName());
        }
        else
        {
            drawMessage(g, e.getClass().getName() + ":" + e.getMessage());
        }
    }
    
    /**
     * Draws red text centred on a white view using the font captured by draw's first call. Setting
     * messageShown also blocks showMessage until the next loadLevel.
     */
    final void drawMessage(Graphics g, String text)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int textWidth = font.stringWidth(text);
        g.setColor(0xFF0000);
        g.setFont(font);
        g.drawString(text, (viewWidth - textWidth) / 2, (viewHeight - fontHeight) / 2, 20);
        messageShown = true;
    }

    /**
     * Resets per-level play state and enters state 1 with the badge fully out and the fade closed,
     * then builds the map for levelNum into the grids. For levelNum equal to levelCount + 1 it
     * switches to the ending (state 4) and leaves the grids as they were.
     */
    final void loadLevel(int levelNum)
    {
        keyFlying = 0;
        pickaxeCount = 0;
        shovelCount = 0;
        ladderCount = 0;
        keysLeft = 0;
        enemyCount = 0;
        winTimer = -1;
        messageTimer = -1;
        messageShown = false;
        fadeStep = 18;
        fadeOut = false;
        state = 1;
        actionPressed = false;
        midlet.showResumeCommand();
        introTimer = 20;

        if (levelNum == levelCount + 1)
        {
            state = 4;
            return;
        }

        // Every cell, border included, starts as kind 3 with graphic 0, an invisible solid wall.
        // The map then overwrites only columns 1 to 15 and rows 1 to 9, so this outer ring walls
        // in the play area.
        for (int y = 0; y < 11; ++y) {
            for (int x = 0; x < 17; ++x) {
                tileIds[x][y] = 0;
                tileKinds[x][y] = 3;
            }
        }

        int bgSetNum;
        int brickSetNum;
        // Level map: 9 rows of 15 tiles each
        String mapStr;
        // Each case chooses the background set, the brick set, the starting time in ticks (2050 is
        // 128 displayed seconds) and the map. Numbers without a case use the default.
        switch (levelNum)
        {
            case 1:
                bgSetNum = 1;
                brickSetNum = 1;
                timeLeft = 2050;
                mapStr = "B              B     q        B1 K  B  2  B  BBBBBBBBBBBBB        B     B        B  3  B        BBBBBBBq   D    q       BBBBBBBBBBBBBBB";
                break;
            case 2:
                bgSetNum = 3;
                brickSetNum = 3;
                timeLeft = 1900;
                mapStr = "                               K   D   1B    000000000#B q           #BBBBB         #B q   q       #BBBB BBBBB 23 #     BBBBBBBBBBBBBBB";
                break;
            case 3:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 1900;
                mapStr = "                q2            BBBBB     B  q      BBBB#BBBB       D B#          BBBB#     q   #    #    q  3 # 11 #  K  BBBBBBBBBBBBBBB";
                break;
            case 4:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 1900;
                mapStr = "          BBBBB  2 K      BBBBBBBBBB BBBBBBBB            B B  q   B  1 q   BBBBBBBBBBBBBB              #       E      #  D  #BBBB# q # ";
                break;
            case 5:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 1900;
                mapStr = "     3   2        B#B  BBB        #              #K   D        BBB  BBBB#  q           # qBTBTBTBTBTBTBTB   E     E     BBBBBBBBBBBBBBB";
                break;
            case 6:
                bgSetNum = 3;
                brickSetNum = 3;
                timeLeft = 1900;
                mapStr = "       K 1          BBBBBBBB                    Bq0 3   3      B 0BBB#0BBBt   BBB   #0BBBt   00000000BBBt E  000000D    000000000000000";
                break;
            case 7:
                bgSetNum = 1;
                brickSetNum = 1;
                timeLeft = 2900;
                mapStr = "                00             00BTBBBBB#     0013321T #   E 00000000 BB#BB 00       E #  D   #0    BBB#BBqK2#0       # BBBBBBBBBBBBBBB";
                break;
            case 8:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 900;
                mapStr = "       K       TTTTTTT0TTTTTTT   3   02  1     TTT  B       11     B 1     BB  BBBBBTTBBBT  q         q       D    TTTT BBBBBBBB       ";
                break;
            case 9:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 2100;
                mapStr = "3            q BBB#       BBBB   #      #       #BBBBBB#     BB0      #       0BB    # K  1010  BBBBBBBBB1000              1 q 1  2D   ";
                break;
            case 10:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 1700;
                mapStr = "   2 K         BBBBTBBBTBBBBB      0  eB     B00000 TBB            eB            TBB        #B  e        qD# B#   q     BBBBBBTBBBBBBBB";
                break;
            case 11:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 2700;
                mapStr = "               B#BBBB#T#    3 K#   B#T#BBBB0 #BBBTB#T#00T00 #B2B00  E 0Tq0 #BBB0000000T00 #   0D # 0qT0  00000BB# 00T0  q      #E E    ";
                break;
            case 12:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 1700;
                mapStr = "BBBBBB  BBBBBB    e    B    e         Bq             BBBBBB#q  K    B    e#BBBBBB# Bq    #     e# BBBBBB#q     #D      #BBBBBBBBBBBBBBB";
                break;
            case 13:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 2100;
                mapStr = "                  K    3      BB#BBBBBB        #            BBBBBBBBB#             e0#  00  D TT0000   B T0000000000000       1 q2   1 ";
                break;
            case 14:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 2200;
                mapStr = "################             ## 2 0      K 2#BBBB0      #BBB1q 100  E0 #B3 BBBBBBBBBBBBB#B             # BBBBBBB  D   # q2 331BBBBBBBBB";
                break;
            case 15:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 2700;
                mapStr = "BBBBBBBBBBBBBBBBB       BB   BBB 332331     B0000000000# 11B          #0000 #0       #    1#0       #   D1#0B0     #   0q#  0    K#   0";
                break;
            case 16:
                bgSetNum = 1;
                brickSetNum = 1;
                timeLeft = 1900;
                mapStr = "  1 K   D  2   B00000B00000B0#    B3B3E q  0#  Eq #00000B00#BBBBB#Be e  eB#    B#B      B#q   B#B      B## E2 #B 2q   B#BBBBBBBBBBBBB #";
                break;
            case 17:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 1700;
                mapStr = "                   BBBBBBBB#B          q  #       333    #          1 K #22BBBBB   0B00000 112B   0   eD0BBBBB  #00T0000      q#       ";
                break;
            case 18:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 3700;
                mapStr = "               BBB#BBBBBBB BB    #     eBBB q   #              #     BTBBBB K #    #0    DBBBBBBBB#0000002 q1BBBB#      BBBTBBBB# 33333";
                break;
            case 19:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 2700;
                mapStr = "      1   33     #BBBBBBBBBBBB  #              # K  2      q  #000000#B0 00  #D   B #eq   TTBBB BBBBBTT    BBBBBBBBB      BBBBBBBBB    ";
                break;
            case 20:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 1800;
                mapStr = "2  K  2B11 D   B0B0B0B0B0B0B0        B  qB    B3 3B B  B   # BBBBB B  B #BB       B #B #B#0 0111 0#00#00#0 00B000      #0              ";
                break;
            case 21:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 2100;
                mapStr = "q   2          B #BBBBBB0 1   BBBB      BBB#B     000000  # BBBBB KD3    #     BBBBB  3 #          BBBB# 11q  00000   # 0000002      # ";
                break;
            case 22:
                bgSetNum = 1;
                brickSetNum = 1;
                timeLeft = 2400;
                mapStr = "  #####0D      11   110#  13K 000  110#  BBB#   B#BB0# 2   ##0  #  0q B   ##0  #  0000   B#0  #    20 #B0#0B0#  BBB0003 # q0#          ";
                break;
            case 23:
                bgSetNum = 1;
                brickSetNum = 2;
                timeLeft = 1999;
                mapStr = "#########BBBBBB#K BD#33 e 1   BBTBBBBBBBBBTB#            E #  #BBBB 0 0 0 #   BBBB#  1 1 #q  q BBB#     #  TBBBB #     #BB   1 #BBBB B#";
                break;
            case 24:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 2700;
                mapStr = "D     Bq      K#TTTTTTT TTTTT##  q   q   q  ##TTTTTTTTTTTTT##  q   3      ##TTTTTTTTTTTTT##   q  q    q # TTTTTTTTTTTTT                ";
                break;
            case 25:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 1400;
                mapStr = "    0            q 0         ##BBB       D K## 2 #BBBBBBBBB## BBBBB#      #BBB   3#  #BBB#ee    BBBBB          BB#q#   q      BB# #  1 ";
                break;
            case 26:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 2400;
                mapStr = "          e  BB BBBBB#    K  D    2q# B#BBBTB#BBBBBBBBBBB0 0########    0 0    1    T  0 0BBBBBBBBBBBB000    1    #   3 BBBBBBBBBBBBBBB";
                break;
            case 27:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 3000;
                mapStr = "#######           eq1BBBBBBBB#00  BBB K     #D     1 BqB   #BBBTTTBBBBB   #              #     23       #    BBBBB     #              #";
                break;
            case 28:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 2000;
                mapStr = "            #    q    BTB  #   BBBBBBBBBBBBB#  2K   B  1   #  BBBBBBBBBBB #     D3       #2    BBBB     #1     #       ##   B #   #BBBB";
                break;
            case 29:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 2700;
                mapStr = "       K23BBq  #BB  B  B#BBB3 #       B#Bq   BBBBB   B#BBBBq  B  #  B#   e 1qB#BB  B#     3  #  q B# D B#   #    BBBBBB#   #        1 #";
                break;
            case 30:
                bgSetNum = 1;
                brickSetNum = 3;
                timeLeft = 1300;
                mapStr = "3   1    K  Bqq#BBBBTBBBBBBBBB#    q         #    1        D#TTTTTTTTTTTTBB#    2     B 33#BBB   BBB#BBBB#      q  #B  q#         #BBBB";
                break;
            case 31:
                bgSetNum = 3;
                brickSetNum = 1;
                timeLeft = 700;
                mapStr = "        #              #              #              #              #              #              #              #      K       #      ";
                break;
            default:
                bgSetNum = 2;
                brickSetNum = 2;
                timeLeft = 2000;
                mapStr = "                 #B   B   B   BBBBBBBBBBBB    e           E BBBB q 33K3 BBBBB0000B#BBBBBBBB      #       BBBB   # D     BBB000BBBBBBBBB";
                break;
        }

        try
        {
            // Images are swapped only when the requested set differs from the loaded one. The old
            // references are dropped before each load, so the fields never keep both the old and
            // new images.
            if ((brickSetNum == 1) && (brickSet != 1))
            {
                brickImage = null;
                ironImage = null;
                brickSet = 1;
                brickImage = Image.createImage("/brik.png");
                ironImage = Image.createImage("/iron.png");
            }
            else if ((brickSetNum == 2) && (brickSet != 2))
            {
                brickImage = null;
                ironImage = null;
                brickSet = 2;
                brickImage = Image.createImage("/briks.png");
                ironImage = Image.createImage("/irons.png");
            }
            else if ((brickSetNum == 3) && (brickSet != 3))
            {
                brickImage = null;
                ironImage = null;
                brickSet = 3;
                brickImage = Image.createImage("/brikl.png");
                ironImage = Image.createImage("/ironl.png");
            }
            if ((bgSetNum == 1) && (bgSet != 1))
            {
                bgImage = null;
                bgSet = 1;
                bgImage = Image.createImage("/bgr.png");
                bgColor = 0;
            }
            else if ((bgSetNum == 2) && (bgSet != 2))
            {
                bgImage = null;
                bgSet = 2;
                bgImage = Image.createImage("/bgs.png");
                bgColor = 0x52B5FF;
            }
            else if ((bgSetNum == 3) && (bgSet != 3))
            {
                bgImage = null;
                bgSet = 3;
                bgImage = Image.createImage("/bgn.png");
                bgColor = 31;
            }

            // Sprites shared by all levels load once and stay cached.
            if (minerImage == null)
            {
                minerImage = Image.createImage("/ce.png");
            }
            if (toolsImage == null)
            {
                toolsImage = Image.createImage("/tools.png");
            }
            if (boxImage == null)
            {
                boxImage = Image.createImage("/box.png");
            }
            if (doorImage == null)
            {
                doorImage = Image.createImage("/door.png");
            }
            if (enemyImage == null)
            {
                enemyImage = Image.createImage("/en.png");
            }
            if (lodeImage == null)
            {
                lodeImage = Image.createImage("/lode.png");
            }
        }
        catch (IOException e) { showError(e); }

        // i walks the 135-character map row by row while k covers columns 1..15 and j rows 1..9,
        // so character i lands at column i % 15 + 1, row i / 15 + 1; i = 17 is column 3, row 2.
        int i = 0;
        for (int j = 1; j < 10; ++j) {
            for (int k = 1; k < 16; ++k) {
                // Each cell starts empty; any character not matched below, such as a space, leaves
                // it empty.
                tileIds[k][j] = 0;
                tileKinds[k][j] = 0;
                // Bricks, solid blocks and ladders pick among graphics 1..3, 4..6 and 7..8, and
                // randomly add 128 for a mirrored draw. Cast to byte, those ids become negative,
                // so tests against plain ids such as 20 or 11 never match them.
                if (mapStr.charAt(i) == 'B') {
                    tileKinds[k][j] = 1;
                    tileIds[k][j] = (byte) (1 + randomInt(3) + randomInt(2) * 128);
                } else if (mapStr.charAt(i) == '0') {
                    tileKinds[k][j] = 3;
                    tileIds[k][j] = (byte) (4 + randomInt(3) + randomInt(2) * 128);
                } else if (mapStr.charAt(i) == '#') {
                    tileKinds[k][j] = 4;
                    tileIds[k][j] = (byte) (7 + randomInt(2) + randomInt(2) * 128);
                } else if (mapStr.charAt(i) == 'K') {
                    tileKinds[k][j] = 0;
                    playerX = k * 16;
                    playerY = j * 16;
                } else if (mapStr.charAt(i) == '1') {
                    tileKinds[k][j] = 8;
                } else if (mapStr.charAt(i) == '2') {
                    tileKinds[k][j] = 16;
                } else if (mapStr.charAt(i) == '3') {
                    tileKinds[k][j] = 24;
                } else if (mapStr.charAt(i) == 'q') {
                    tileKinds[k][j] = 32;
                    ++keysLeft;
                } else if (mapStr.charAt(i) == 'E') {
                    enemyX[enemyCount] = k * 16;
                    enemyY[enemyCount] = j * 16;
                    enemyType[enemyCount] = 1;
                    enemyFrame[enemyCount] = randomInt(18);
                    ++enemyCount;
                } else if (mapStr.charAt(i) == 'e') {
                    enemyX[enemyCount] = k * 16;
                    enemyY[enemyCount] = j * 16;
                    enemyType[enemyCount] = 2;
                    enemyFrame[enemyCount] = randomInt(18);
                    ++enemyCount;
                } else if (mapStr.charAt(i) == 'D') {
                    tileKinds[k][j] = 48;
                    tileIds[k][j] = 10;
                    doorX = k * 16;
                    doorY = j * 16;
                } else if (mapStr.charAt(i) == 'd') {
                    tileIds[k][j] = 11;
                    doorX = k * 16;
                    doorY = j * 16;
                } else if (mapStr.charAt(i) == 'T') {
                    tileIds[k][j] = 20;
                    tileKinds[k][j] = 3;
                }
                ++i;
            }
        }
        firstCol = 0;
        firstRow = 0;
        // On the last level an open door (graphic 11, kind 0) is cut into the top border at column
        // 9. Reaching it triggers the win path, whose level + 1 then reaches the ending.
        if (levelNum == levelCount)
        {
            tileIds[9][0] = 11;
            tileKinds[9][0] = 0;
        }
        currentLevel = levelNum;
    }
    
    /**
     * Returns a value from 0 to max - 1. nextInt() % max keeps the sign of nextInt, so negative
     * results are shifted up by max; for example, -7 % 3 = -1 becomes 2. max must be positive,
     * since 0 throws ArithmeticException.
     */
    final int randomInt(int max)
    {
        int i = random.nextInt() % max;
        if (i < 0) {
            i += max;
        }
        return i;
    }
    
    /**
     * Advances the world once unless paused, then draws the background, tiles, effects, player,
     * enemies (also moving them), message and HUD in that order, with later items over earlier
     * ones. updateGame may call loadLevel, which changes state, so drawing stops for that frame.
     */
    final void drawPlayfield(Graphics g)
    {
        if (!paused) {
            updateGame();
        }
        if (state != 2) {
            return;
        }
        // While paused the camera is free and pans 4 px per frame; otherwise it is centred on the
        // player.
        if (paused)
        {
            if ((keyStates & UP_PRESSED) != 0)
            {
                cameraY -= 4;
            }
            if ((keyStates & DOWN_PRESSED) != 0)
            {
                cameraY += 4;
            }
            if ((keyStates & LEFT_PRESSED) != 0)
            {
                cameraX -= 4;
            }
            if ((keyStates & RIGHT_PRESSED) != 0)
            {
                cameraX += 4;
            }
        }
        else
        {
            cameraX = playerX - viewWidth / 2;
            cameraY = playerY - viewHeight / 2;
        }
        // Clamping to the 240 by 144 map (15 by 9 tiles) also bounds the tile loops: lastCol is at
        // most 240 / 16 + 2 = 17 and lastRow at most 11, exactly the grid sizes. The clamp relies
        // on the constructor capping viewWidth and viewHeight.
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        if (cameraX + viewWidth > 240) {
            cameraX = 240 - viewWidth;
        }
        if (cameraY + viewHeight > 144) {
            cameraY = 144 - viewHeight;
        }
        g.setColor(bgColor);
        g.fillRect(0, 0, viewWidth, viewHeight + 10);
        // animFrame runs 0..23 and paces the key spin, tool wobble and box crumbling.
        if (!paused) {
            ++animFrame;
        }
        animFrame %= 24;
        // The background moves at half the camera speed and is centred when the camera is. With
        // viewWidth 176 the camera spans 0..64, and the image centre moves from x 120 to 88, 32 px
        // against the tiles' 64.
        g.drawImage(bgImage, viewWidth / 2 - (cameraX / 2 - (240 - viewWidth) / 2), 95 - cameraY / 2, 3);

        firstCol = cameraX / 16;
        lastCol = (cameraX + viewWidth) / 16 + 2;

        firstRow = cameraY / 16;
        lastRow = (cameraY + viewHeight) / 16 + 2;

        // Tile column c is centred at 16 * c - cameraX - 8, and rows likewise. Every sprite uses
        // the same -8 offset, so a sprite at x = 16 * c sits exactly on column c.
        drawY = -cameraY % 16 - 8;

        for (int i = firstRow; i < lastRow; ++i) {
            drawX = -cameraX % 16 - 8;
            for (int j = firstCol; j < lastCol; ++j) {
                // Graphic 0 lets the kind decide the look (pickups). For other graphics, bit 0x80
                // becomes transform 2, a mirror, through (id & 0x80) / 64.
                switch (tileIds[j][i] & 0x7F) {
                    case 0:
                        switch (tileKinds[j][i] & 0x7F) {
                            case 8:
                                spriteIndex = 0;
                                break;
                            case 16:
                                spriteIndex = 16;
                                break;
                            case 24:
                                spriteIndex = 32;
                                break;
                            case 32:
                                // Keys spin through frames 48, 64 and 80, phased by column + row
                                // so neighbouring keys are out of step.
                                switch ((j + i + animFrame / 2) % 4) {
                                    case 1:
                                        spriteIndex = 48;
                                        break;
                                    case 2:
                                        spriteIndex = 64;
                                        break;
                                    case 3:
                                        spriteIndex = 80;
                                        break;
                                    default:
                                        spriteIndex = 64;
                                }
                                break;
                            default:
                                spriteIndex = -1;
                        }
                        if (spriteIndex > -1) {
                            jitterX = 0;
                            jitterY = 0;
                            // Tool pickups (offsets 0, 16 and 32, all below 35) wobble one pixel
                            // around a four-step cycle; keys do not.
                            if (spriteIndex < 35) {
                                switch ((j + i + animFrame / 2) % 4) {
                                    case 1:
                                        jitterX = 1;
                                        break;
                                    case 2:
                                        jitterY = -1;
                                        break;
                                    case 3:
                                        jitterX = -1;
                                        break;
                                    default:
                                        jitterY = 1;
                                }
                            }
                            g.drawRegion(toolsImage, spriteIndex, 0, 16, 16, 0, drawX + jitterX, drawY + jitterY, 3);
                        }
                        break;
                    case 1:
                        g.drawRegion(brickImage, 0, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 2:
                        g.drawRegion(brickImage, 16, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 3:
                        g.drawRegion(brickImage, 32, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 4:
                        g.drawRegion(ironImage, 0, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 5:
                        g.drawRegion(ironImage, 16, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 6:
                        g.drawRegion(ironImage, 32, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 7:
                        g.drawRegion(lodeImage, 0, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 8:
                        g.drawRegion(lodeImage, 16, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    case 11:
                        if (keyFlying == 0) {
                            g.drawRegion(doorImage, 0, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                            break;
                        }
                        // falls through: open door is drawn closed while a key is still flying
                    case 10:
                        g.drawRegion(doorImage, 16, 0, 16, 16, (tileIds[j][i] & 0x80) / 64, drawX, drawY, 3);
                        break;
                    // A box crumbles once graphic 20 is raised to 21 by the player or an enemy
                    // standing on it. Every fourth unpaused frame then adds one, so 21 to 29 takes
                    // about 32 frames. Graphics 23, 24 and 26 are drawn a pixel lower to shake.
                    case 21:
                    case 22:
                    case 25:
                    case 27:
                        if (((animFrame & 3) == 0) && (!paused)) {
                            ++tileIds[j][i];
                        }
                        // falls through
                    case 20:
                        g.drawRegion(boxImage, 0, 0, 16, 16, 0, drawX, drawY, 3);
                        break;
                    case 23:
                    case 24:
                    case 26:
                        if (((animFrame & 3) == 0) && (!paused)) {
                            ++tileIds[j][i];
                        }
                        g.drawRegion(boxImage, 0, 0, 16, 16, 0, drawX, drawY + 1, 3);
                        break;
                    // At 28 the cell loses its kind, so it no longer supports anything standing on
                    // it.
                    case 28:
                        if (((animFrame & 3) == 0) && (!paused)) {
                            ++tileIds[j][i];
                        }
                        tileKinds[j][i] = 0;
                        g.drawRegion(boxImage, 16, 0, 16, 16, 0, drawX, drawY + 1, 3);
                        break;
                    // The last crumble frame is drawn once and the graphic cleared.
                    case 29:
                        tileIds[j][i] = 0;
                        g.drawRegion(boxImage, 32, 0, 16, 16, 0, drawX, drawY + 1, 3);
                        break;
                    // Other graphic numbers draw nothing.
                    default:
                        break;
                }
                drawX += 16;
            }
            drawY += 16;
        }

        // A new ladder grows in from the lodeImage strip over 7 frames, then gets a random ladder
        // graphic. Its kind was already set to 4 when it was placed, so it can be climbed during
        // the animation.
        if (placeTimer > 0)
        {
            g.drawRegion(lodeImage, 0, placeTimer, 16, 16 - placeTimer, 0, placeX - cameraX - 8, placeY - cameraY - 8 + placeTimer, 3);
            --placeTimer;
            if (placeTimer == 0) {
                tileIds[placeX / 16][placeY / 16] = (byte) (7 + randomInt(2) + randomInt(2) * 128);
            }
        }

        // During the failure fall (messageTimer 89 to 0) the miner is drawn rotated 180 degrees,
        // switching to frame 96 on four ticks. Otherwise transform 1 - facing gives 0 facing right
        // and 2, a mirror, facing left.
        if ((messageTimer > -1) && (messageTimer < 90))
        {
            if ((messageTimer == 59) || (messageTimer == 60) || (messageTimer == 56) || (messageTimer == 55)) {
                g.drawRegion(minerImage, 96, 0, 16, 16, 3, playerX - cameraX - 8, playerY - cameraY - 8, 3);
            } else {
                g.drawRegion(minerImage, playerFrame * 16, 0, 16, 16, 3, playerX - cameraX - 8, playerY - cameraY - 8, 3);
            }
        }
        else {
            g.drawRegion(minerImage, playerFrame * 16, 0, 16, 16, 1 - facing, playerX - cameraX - 8, playerY - cameraY - 8, 3);
        }
        // The tool icon is visible while dropTimer / 2 is odd, which after each decrement means
        // values 7, 6, 3 and 2, and it rises a pixel on each visible frame. Transform 1 + facing
        // gives 2 facing right and 0 facing left.
        if (dropTimer > 0) {
            --dropTimer;
        }
        if ((dropTimer / 2 & 1) != 0) {
            g.drawRegion(toolsImage, dropType * 16, 0, 16, 16, 1 + facing, dropX - cameraX - 8, dropY - cameraY - 8, 3);
            --dropY;
        }
        // The key moves 4 px per axis per frame toward the door. It was picked up on an aligned
        // cell, so both axes differ by whole tiles and land exactly on the door. The arrival test
        // runs before the move, so the key is shown on the door for one frame before a 15-frame
        // sparkle replaces it.
        if (keyFlying != 0) {
            switch (flyingKeyFrame++ / 2 % 4) {
                case 1:
                    spriteIndex = 48;
                    break;
                case 2:
                    spriteIndex = 64;
                    break;
                case 3:
                    spriteIndex = 80;
                    break;
                default:
                    spriteIndex = 64;
            }
            flyingKeyFrame %= 8;
            g.drawRegion(toolsImage, spriteIndex, 0, 16, 16, 0, flyingKeyX - cameraX - 8, flyingKeyY - cameraY - 8, 3);
            if ((flyingKeyX == doorX) && (flyingKeyY == doorY)) {
                keyFlying = 0;
                hitX = flyingKeyX;
                hitY = flyingKeyY;
                explosionTimer = 15;
                explosionSpread = 1;
            }
            if (flyingKeyX > doorX) {
                flyingKeyX -= 4;
            }
            if (flyingKeyY > doorY) {
                flyingKeyY -= 4;
            }
            if (flyingKeyX < doorX) {
                flyingKeyX += 4;
            }
            if (flyingKeyY < doorY) {
                flyingKeyY += 4;
            }
        }
        // Four copies of frame 96 with random transforms 0 to 2 spread diagonally. explosionSpread
        // starts at 1 and drops each frame, giving offsets 0, -1, -2 and so on; the sign is
        // irrelevant because all four corners are drawn.
        if (explosionTimer > 0) {
            --explosionTimer;
            --explosionSpread;
            g.drawRegion(toolsImage, 96, 0, 16, 16, randomInt(3), hitX - cameraX - 8 + explosionSpread, hitY - cameraY - 8 + explosionSpread, 3);
            g.drawRegion(toolsImage, 96, 0, 16, 16, randomInt(3), hitX - cameraX - 8 - explosionSpread, hitY - cameraY - 8 + explosionSpread, 3);
            g.drawRegion(toolsImage, 96, 0, 16, 16, randomInt(3), hitX - cameraX - 8 + explosionSpread, hitY - cameraY - 8 - explosionSpread, 3);
            g.drawRegion(toolsImage, 96, 0, 16, 16, randomInt(3), hitX - cameraX - 8 - explosionSpread, hitY - cameraY - 8 - explosionSpread, 3);
        }
        // A dug brick bursts into its four 8 by 8 quarters flying diagonally outward; blockOffset
        // starts at 2 and gains 4 per frame, giving 6, 10 and 14 over the 3 frames.
        if (blockTimer > 0) {
            --blockTimer;
            blockOffset += 4;
            g.drawRegion(brickImage, 0, 0, 8, 8, 0, blockX - cameraX - 8 - blockOffset, blockY - cameraY - 8 - blockOffset, 3);
            g.drawRegion(brickImage, 8, 0, 8, 8, 0, blockX - cameraX - 8 + blockOffset, blockY - cameraY - 8 - blockOffset, 3);
            g.drawRegion(brickImage, 0, 8, 8, 8, 0, blockX - cameraX - 8 - blockOffset, blockY - cameraY - 8 + blockOffset, 3);
            g.drawRegion(brickImage, 8, 8, 8, 8, 0, blockX - cameraX - 8 + blockOffset, blockY - cameraY - 8 + blockOffset, 3);
        }

        // firstRow is the enemy index here. While winning or paused, enemies are only drawn, so
        // they neither move nor catch the player.
        for (firstRow = 0; firstRow < enemyCount; ++firstRow) {
            if (enemyType[firstRow] != 0) {
                if ((winTimer >= 0) || (paused)) {
                    if (enemyType[firstRow] == 2) {
                        g.drawRegion(enemyImage, 16, 0, 16, 16, 6, enemyX[firstRow] - cameraX - 13, enemyY[firstRow] - cameraY - 8, 3);
                    } else {
                        g.drawRegion(enemyImage, 18, 0, 18, 16, 0, enemyX[firstRow] - cameraX - 8, enemyY[firstRow] - cameraY - 8, 3);
                    }
                } else {
                    // Contact needs the same pixel row and less than 6 px horizontal distance.
                    if ((playerY == enemyY[firstRow]) && (Math.abs(playerX - enemyX[firstRow]) < 6)) {
                        showMessage("Тебя съели!");
                    }
                    if ((enemyType[firstRow] == 1) || (enemyType[firstRow] == -1)) {
                        // A walker falls 2 px per frame when the cell under its middle (x + 8)
                        // gives no footing.
                        if ((tileKinds[(enemyX[firstRow] + 8) / 16][(enemyY[firstRow] + 16) / 16] & 0x7) == 0) {
                            enemyY[firstRow] += 2;
                            g.drawRegion(enemyImage, 18, 0, 18, 16, 6, enemyX[firstRow] - cameraX - 8, enemyY[firstRow] - cameraY - 8, 3);
                        } else {
                            // Otherwise the 18-step counter advances, and the enemy moves by its
                            // type (+1 or -1) on odd steps only, one pixel every second frame.
                            // Steps 0-8 and 9-17 select the two 18-px-wide walk images.
                            ++enemyFrame[firstRow];
                            enemyFrame[firstRow] %= 18;
                            enemyX[firstRow] += enemyType[firstRow] * (enemyFrame[firstRow] & 0x1);
                            g.drawRegion(enemyImage, enemyFrame[firstRow] / 9 * 18, 0, 18, 16, 0, enemyX[firstRow] - cameraX - 8, enemyY[firstRow] - cameraY - 8, 3);
                            // Walkers also start the crumble of a box they stand on when aligned
                            // to a column.
                            if ((enemyX[firstRow] % 16 == 0) && (tileIds[enemyX[firstRow] / 16][enemyY[firstRow] / 16 + 1] == 20)) {
                                ++tileIds[enemyX[firstRow] / 16][enemyY[firstRow] / 16 + 1];
                            }
                            // A right walker probes the column 13 px right of its position, a left
                            // walker the column 3 px right. It turns around when that cell blocks
                            // walking or the cell below it has no footing, so walkers pace their
                            // ledge instead of stepping off.
                            if (enemyType[firstRow] == 1) {
                                if (((tileKinds[(enemyX[firstRow] + 13) / 16][enemyY[firstRow] / 16] & 0x3) != 0) || ((tileKinds[(enemyX[firstRow] + 13) / 16][enemyY[firstRow] / 16 + 1] & 0x7) == 0)) {
                                    enemyType[firstRow] = -1;
                                }
                            } else if (enemyType[firstRow] == -1) {
                                if (((tileKinds[(enemyX[firstRow] + 3) / 16][enemyY[firstRow] / 16] & 0x3) != 0) || ((tileKinds[(enemyX[firstRow] + 3) / 16][enemyY[firstRow] / 16 + 1] & 0x7) == 0)) {
                                    enemyType[firstRow] = 1;
                                }
                            }
                        }
                    } else if (enemyType[firstRow] == 2) {
                        // A hanging enemy stays put until every key is collected with none still
                        // flying, or until the cell above it stops giving footing (a dug brick or
                        // crumbled box). It then becomes a left walker.
                        g.drawRegion(enemyImage, 16, 0, 16, 16, 6, enemyX[firstRow] - cameraX - 13, enemyY[firstRow] - cameraY - 8, 3);
                        if (((keysLeft < 1) && (keyFlying == 0)) || ((tileKinds[enemyX[firstRow] / 16][enemyY[firstRow] / 16 - 1] & 0x7) == 0)) {
                            enemyType[firstRow] = -1;
                        }
                    }
                }
            }
        }
        // The failure message shows while bit 3 of messageTimer is clear, 8 frames on and 8 off.
        if ((messageShown) && ((messageTimer & 0x8) == 0)) {
            firstRow = font.stringWidth(message);
            g.setFont(font);
            g.setColor(0);
            g.fillRect((viewWidth - firstRow) / 2 - 4, viewHeight / 2, firstRow + 8, fontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(message, (viewWidth - firstRow) / 2, viewHeight / 2, 20);
        }
        // Tool counts appear as rows of 5 by 2 dashes at y 0, 3 and 6; while a tool's icon is
        // visible, its row shows one fewer.
        g.setColor(0xFFFF00);
        if ((dropType == 0) && ((dropTimer / 2 & 1) != 0)) {
            firstCol = ladderCount - 1;
        } else {
            firstCol = ladderCount;
        }
        for (firstRow = 0; firstRow < firstCol; ++firstRow) {
            g.fillRect(firstRow * 6, 0, 5, 2);
        }
        g.setColor(0xFFFF);
        if ((dropType == 1) && ((dropTimer / 2 & 1) != 0)) {
            firstCol = shovelCount - 1;
        } else {
            firstCol = shovelCount;
        }
        for (firstRow = 0; firstRow < firstCol; ++firstRow) {
            g.fillRect(firstRow * 6, 3, 5, 2);
        }
        g.setColor(0xFF00FF);
        if ((dropType == 2) && ((dropTimer / 2 & 1) != 0)) {
            firstCol = pickaxeCount - 1;
        } else {
            firstCol = pickaxeCount;
        }
        for (firstRow = 0; firstRow < firstCol; ++firstRow) {
            g.fillRect(firstRow * 6, 6, 5, 2);
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // The clock is placed by the width measured once in draw, so its left edge stays fixed.
        g.drawString("Время: " + getTimeText(), viewWidth - timeWidth, 1, 20);
    }
    
    /**
     * Advances play one tick in the first matching mode: win hop and fade (winTimer >= 0), failure
     * jump and fall (messageTimer >= 0), or normal control. Normal control spends a tick of
     * timeLeft and moves the player on the 16-px grid: pickups, falling and new actions are
     * checked only when both coordinates are multiples of 16, and partial moves finish in 2-px
     * steps.
     */
    final void updateGame()
    {
        // Each tick starts from the standing frame; the branches below override it.
        playerFrame = 0;
        // Exit during play counts as giving up: the failure sequence runs and the level restarts.
        if (exitPressed)
        {
            showMessage("Отчаялся.");
            exitPressed = false;
        }
        if (introTimer < 20)
        {
            ++introTimer;
        }

        if (winTimer >= 0)
        {
            // winTimer counts down from 103. For ticks 103 to 72 the miner hops, 2 px up while bit
            // 2 is set and 2 px down otherwise (4 ticks each way, ending where he started). At 18
            // the fade closes, and at 0 the next level loads.
            if (winTimer == 0)
            {
                // Past the last level this reaches levelCount + 1, which loadLevel turns into the
                // ending.
                ++level;
                loadLevel(level);
                return;
            }
            if (winTimer == 18)
            {
                fadeOut = true;
            }
            if (winTimer >= 72) {
                if ((winTimer & 0x4) != 0) {
                    playerY -= 2;
                } else {
                    playerY += 2;
                    playerFrame = 1;
                }
            }
            --winTimer;
        }
        else if (messageTimer >= 0)
        {
            // Starting from 100, ticks above 90 lift the miner 2 px each (20 px). He then drops 4
            // px per tick until playerY reaches 151, below the 144-px map. At 18 the fade closes,
            // and at 0 the same level reloads.
            if (messageTimer == 0)
            {
                loadLevel(level);
                return;
            }
            if (messageTimer == 18)
            {
                fadeOut = true;
            }
            if (messageTimer > 90)
            {
                playerY -= 2;
            }
            else if (playerY < 151)
            {
                playerFrame = 1;
                playerY += 4;
            }
            --messageTimer;
        }
        else
        {
            // Time runs only in normal play; refresh raises the time-out message when it reaches
            // 0.
            --timeLeft;
            // Between rows the player is either falling or moving on a ladder.
            if (playerY % 16 != 0)
            {
                // (playerY + 4) & 0xFC snaps to a multiple of 4, so 4-px falls reach the next row
                // exactly: a ladder position of 34 becomes 36, then 40, 44 and 48.
                if ((tileKinds[(playerX / 16)][(playerY + 16) / 16] & 0x7) == 0)
                {
                    playerFrame = 1;
                    playerY = playerY + 4 & 0xFC;
                    return;
                }
                // Otherwise the ladder move continues 2 px in moveDir; pressing the opposite
                // direction reverses it mid-tile.
                if (moveDir == 1)
                {
                    playerY -= 2;
                    if ((keyStates & DOWN_PRESSED) != 0) {
                        moveDir = 2;
                    }
                }
                else
                {
                    playerY += 2;
                    if ((keyStates & UP_PRESSED) != 0) {
                        moveDir = 1;
                    }
                }
                // Climb frames come from playerY % 12 / 3 + 2, with 5 shown as 3: playerY 46 gives
                // 10 / 3 + 2 = 5, which becomes 3.
                playerFrame = (playerY % 12 / 3 + 2);
                if (playerFrame == 5) {
                    playerFrame = 3;
                }
            }
            else if (playerX % 16 == 0)
            {
                // Standing aligned on a box starts its crumble.
                if (tileIds[(playerX / 16)][(playerY / 16 + 1)] == 20) {
                    ++tileIds[(playerX / 16)][(playerY / 16 + 1)];
                }
                // The kind of the cell the player occupies decides pickups. (playerY + 8) / 16
                // equals playerY / 16 here because playerY is a multiple of 16.
                switch (tileKinds[(playerX / 16)][(playerY / 16)]) {
                    case 8:
                        tileKinds[(playerX / 16)][(playerY + 8) / 16] = 0;
                        ++ladderCount;
                        dropType = 0;
                        dropX = playerX;
                        dropY = playerY;
                        dropTimer = 10;
                        break;
                    case 16:
                        tileKinds[(playerX / 16)][(playerY + 8) / 16] = 0;
                        ++shovelCount;
                        dropType = 1;
                        dropX = playerX;
                        dropY = playerY;
                        dropTimer = 10;
                        break;
                    case 24:
                        tileKinds[(playerX / 16)][(playerY + 8) / 16] = 0;
                        ++pickaxeCount;
                        dropType = 2;
                        dropX = playerX;
                        dropY = playerY;
                        dropTimer = 10;
                        break;
                    case 32:
                        tileKinds[(playerX / 16)][(playerY + 8) / 16] = 0;
                        --keysLeft;
                        // Taking the last key swaps the door graphic to open; the key also flies
                        // to the door and sparkles on pickup.
                        if (keysLeft < 1) {
                            tileIds[(doorX / 16)][(doorY / 16)] = 11;
                        }
                        keyFlying = 1;
                        hitX = playerX;
                        flyingKeyX = hitX;
                        hitY = playerY;
                        flyingKeyY = hitY;
                        explosionTimer = 6;
                        explosionSpread = 1;
                        break;
                    default:
                        // Door cells (kind 48) and empty cells land here; standing on graphic 11,
                        // the open door, starts the win.
                        if (tileIds[(playerX / 16)][(playerY / 16)] == 11) {
                            winTimer = 103;
                        }
                }
                // With no footing below (kind bits 0x7 clear, which includes pickups and the door)
                // and not on a ladder, the player falls 4 px and input is ignored this tick.
                if (((tileKinds[(playerX / 16)][(playerY + 16) / 16] & 0x7) == 0) && (tileKinds[(playerX / 16)][(playerY / 16)] != 4))
                {
                    playerFrame = 1;
                    playerY += 4;
                    return;
                }
                // One action per tick, in priority order: place a ladder, shovel, pickaxe, climb,
                // descend, walk. A ladder can go only into an empty cell (kind 0).
                if (((keyStates & GAME_A_PRESSED) != 0) && (ladderCount > 0) && (tileKinds[(playerX / 16)][(playerY / 16)] == 0))
                {
                    --ladderCount;
                    tileKinds[(playerX / 16)][(playerY / 16)] = 4;
                    placeTimer = 7;
                    placeX = playerX;
                    placeY = playerY;
                } else if (((keyStates & GAME_C_PRESSED) != 0) && (shovelCount > 0) && (tileKinds[(playerX / 16)][(playerY + 16) / 16] == 1)) {
                    --shovelCount;
                    tileKinds[(playerX / 16)][(playerY + 16) / 16] = 0;
                    tileIds[(playerX / 16)][(playerY + 16) / 16] = 0;
                    dropType = 1;
                    blockX = playerX;
                    dropX = blockX;
                    blockY = playerY + 16;
                    dropY = blockY;
                    dropTimer = 10;
                    blockTimer = 3;
                    blockOffset = 2;
                } else if (((keyStates & GAME_B_PRESSED) != 0) && (pickaxeCount > 0) && (tileKinds[(playerX / 16 + facing)][(playerY / 16)] == 1)) {
                    --pickaxeCount;
                    tileKinds[(playerX / 16 + facing)][(playerY / 16)] = 0;
                    tileIds[(playerX / 16 + facing)][(playerY / 16)] = 0;
                    dropType = 2;
                    blockX = (playerX + facing * 16);
                    dropX = blockX;
                    blockY = playerY;
                    dropY = blockY;
                    dropTimer = 10;
                    blockTimer = 3;
                    blockOffset = 2;
                } else if (((keyStates & UP_PRESSED) != 0) && (tileKinds[(playerX / 16)][(playerY / 16)] == 4) && ((tileKinds[(playerX / 16)][(playerY / 16 - 1)] & 0x1) == 0)) {
                    moveDir = 1;
                    playerY -= 2;
                } else if (((keyStates & DOWN_PRESSED) != 0) && ((tileKinds[(playerX / 16)][(playerY / 16 + 1)] & 0x1) == 0)) {
                    moveDir = 2;
                    playerY += 2;
                } else if ((keyStates & RIGHT_PRESSED) != 0) {
                    facing = 1;
                    if ((tileKinds[(playerX / 16 + 1)][(playerY / 16)] & 0x3) == 0) {
                        walkCounter = 0;
                        playerFrame = 5;
                        playerX += 2;
                    }
                } else if ((keyStates & LEFT_PRESSED) != 0) {
                    facing = -1;
                    if ((tileKinds[(playerX / 16 - 1)][(playerY / 16)] & 0x3) == 0) {
                        walkCounter = 0;
                        playerFrame = 5;
                        playerX -= 2;
                    }
                }
            } else {
                // Between columns the walk continues 2 px per tick in the facing direction, which
                // LEFT or RIGHT can reverse. walkCounter cycles 0..11, and walkCounter / 3 + 5
                // gives frames 5, 6 and 7, with 6 in place of 8.
                ++walkCounter;
                walkCounter %= 12;
                if ((keyStates & LEFT_PRESSED) != 0) {
                    facing = -1;
                } else if ((keyStates & RIGHT_PRESSED) != 0) {
                    facing = 1;
                }
                if (walkCounter / 3 == 3) {
                    playerFrame = 6;
                } else {
                    playerFrame = (walkCounter / 3 + 5);
                }
                playerX += facing * 2;
            }
        }
    }
    
    /**
     * super(false) leaves ordinary key events enabled alongside getKeyStates. The view is the
     * screen capped at 240 by 144, the size of the whole map, and centred with offsetX and
     * offsetY. Screens smaller than 90 by 80 switch to full-screen mode and are measured again
     * first.
     */
    public MinerGameCanvas(ZensaLioMidlet m)
    {
        super(false);
        levelCount = 31;
        winTimer = -1;
        messageTimer = -1;
        // timeLeft starts at -1 so refresh's time-out check cannot fire before a level sets it.
        timeLeft = -1;
        introTimer = 20;
        brickSet = 0;
        bgSet = 0;
        facing = 1;
        moveDir = 1;
        // Seven enemy slots.
        enemyX = new int[7];
        enemyY = new int[7];
        enemyFrame = new int[7];
        enemyType = new int[7];
        fadeStep = 16;
        fadeOut = false;
        // Fifteen by nine map cells plus a one-cell border on every side.
        tileIds = new byte[17][11];
        tileKinds = new byte[17][11];
        random = new Random();
        timeText = "1:00";
        cachedTime = timeText;
        display = Display.getDisplay(m);
        midlet = m;
        
        viewWidth = getWidth();
        viewHeight = getHeight();
        if ((viewWidth < 90) || (viewHeight < 80))
        {
            setFullScreenMode(true);
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        if (viewWidth > 240) {
            viewWidth = 240;
        }
        if (viewHeight > 144) {
            viewHeight = 144;
        }
        offsetX = (getWidth() - viewWidth) / 2;
        offsetY = (getHeight() - viewHeight) / 2;
    }
}
