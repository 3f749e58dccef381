/*
 * Plays the game through the phone driver, with a single MIDlet started once for the class and
 * shared by every test. Test order is not fixed here, so each test first leads the game to the
 * screen it needs through menu, intro or play, rather than rely on what an earlier test left.
 */
package ZensaLio;

import static ZensaLio.Phone.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ZensaLioTest
{
    @BeforeClass
    public static void host()
    {
        start();
    }

    /**
     * Waits for the loss message, then for the same level's intro once the message is gone, so a
     * loss leads back to that level.
     */
    static void lose(String message)
    {
        waitFor(message, () -> message.equals(MinerGameCanvas.message) && MinerGameCanvas.messageShown);
        int level = MinerGameCanvas.currentLevel;
        waitFor("the level again", () -> canvas.state == 1 && MinerGameCanvas.currentLevel == level && !MinerGameCanvas.messageShown);
    }

    @Test
    public void menuMovesAndWrapsAround()
    {
        menu();
        for (int n = 0; n < 3; ++n)
        {
            // Menu items run 1 to 3 and wrap: from 3, 3 % 3 + 1 gives 1.
            int next = canvas.menuIndex % 3 + 1;
            press(DOWN);
            waitFor("Down", () -> canvas.menuIndex == next);
        }
        for (int n = 0; n < 3; ++n)
        {
            // Going up, 1 gives (1 + 1) % 3 + 1 = 3, and 2 gives 1.
            int previous = (canvas.menuIndex + 1) % 3 + 1;
            press(UP);
            waitFor("Up", () -> canvas.menuIndex == previous);
        }
    }

    @Test
    public void newGamePicksALevelAndStartsPlay()
    {
        menu();
        choose(1);
        press(FIRE);
        waitFor("level 1's intro", () -> canvas.state == 1 && MinerGameCanvas.currentLevel == 1);
        int[] keys = {DOWN, UP, UP, DOWN};
        // From level 1, Down is expected to reach 29, and Up steps forward one level.
        int[] levels = {29, 1, 2, 1};
        for (int i = 0; i < keys.length; ++i)
        {
            int level = levels[i];
            press(keys[i]);
            waitFor("level " + level, () -> MinerGameCanvas.currentLevel == level);
        }
        sleep(100);
        press(FIRE);
        waitFor("play with soft keys «Переиграть» and «Пауза»", () -> canvas.state == 2 && softKeys().equals(Arrays.asList("Переиграть", "Пауза")));
    }

    @Test
    public void minerWalksFallsAndClimbs()
    {
        play(3);
        steps(LEFT, LEFT, LEFT, UP, UP, UP);
        // Positions are in pixels with 16-pixel tiles, so this is column 10, row 5.
        assertEquals(160, canvas.playerX);
        assertEquals(80, canvas.playerY);
        steps(DOWN);
        assertEquals(96, canvas.playerY);
        steps(UP);
        assertFalse("a brick stops him", step(LEFT));
        steps(RIGHT);
        assertEquals(176, canvas.playerX);
        assertEquals(128, canvas.playerY);
    }

    @Test
    public void toolsArePickedUpAndUsed()
    {
        play(14);
        steps(RIGHT);
        assertFalse("no shovel yet", step(GAME_C));
        steps(RIGHT);
        assertEquals(1, canvas.shovelCount);
        // Digging drops him a tile and spends the shovel; by then he holds one pickaxe.
        steps(GAME_C);
        assertEquals(80, canvas.playerY);
        assertEquals(0, canvas.shovelCount);
        assertEquals(1, canvas.pickaxeCount);
        assertFalse(step(LEFT));
        step(GAME_B);
        // tileKinds is indexed [column][row], as the door check below shows; the pickaxe cleared
        // column 13, row 5.
        assertEquals(0, canvas.tileKinds[13][5]);
        assertEquals(0, canvas.pickaxeCount);
        step(GAME_A);
        assertEquals("no ladder to put", 0, canvas.tileKinds[14][5]);
    }

    @Test
    public void everyKeyOpensTheDoorToTheNextLevel()
    {
        play(1);
        steps(LEFT, LEFT, RIGHT, RIGHT, RIGHT, RIGHT);
        step(GAME_A);
        assertEquals(4, canvas.tileKinds[6][3]);
        steps(UP, RIGHT, RIGHT, RIGHT, RIGHT, GAME_C, RIGHT, RIGHT);
        step(GAME_B);
        steps(RIGHT, RIGHT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // Door tile id 10 is shut and 11 open, and the last key turns one into the other.
        assertEquals("shut while a key is left", 10, canvas.tileIds[3][8]);
        steps(LEFT);
        assertEquals(0, canvas.keysLeft);
        assertEquals(11, canvas.tileIds[3][8]);
        steps(LEFT, LEFT, LEFT, LEFT);
        // This uses go, not step, because this move ends play and opens the next level's intro, so
        // no rest follows.
        go(LEFT);
        waitFor("level 2's intro", () -> canvas.state == 1 && MinerGameCanvas.currentLevel == 2);
    }

    @Test
    public void aShutDoorIsWalkedThrough()
    {
        play(2);
        steps(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        // Still in play: a shut door does not end the level.
        assertEquals(2, canvas.state);
    }

    @Test
    public void losingStartsTheLevelAgain()
    {
        play(5);
        steps(RIGHT, RIGHT);
        lose("Тебя съели!");
        play(5);
        // Only three frames left, so time runs out almost at once.
        canvas.timeLeft = 3;
        lose("Время вышло!");
        play(5);
        soft(0);
        lose("Отчаялся.");
    }

    @Test
    public void boxesGiveWayUnderMinerAndCreature()
    {
        play(10);
        steps(RIGHT, RIGHT);
        go(RIGHT);
        waitFor("the miner to fall", () -> canvas.playerY > 16);
        // Box tile id 20 at column 8, row 4 holds the creature, and it changes once the box gives
        // way.
        waitFor("the creature's box to give way", () -> canvas.tileIds[8][4] != 20);
    }

    @Test
    public void pauseStopsPlayAndMovesTheView()
    {
        play(1);
        soft(1);
        // While paused, Right scrolls the view rather than the miner, until the view's right edge
        // reaches 240.
        assertEquals(Arrays.asList("Переиграть", "Продолж."), softKeys());
        int time = canvas.timeLeft;
        key(RIGHT, true);
        waitFor("the view to move", () -> canvas.cameraX == 240 - canvas.viewWidth);
        key(RIGHT, false);
        soft(0);
        sleep(200);
        // The left soft key pressed while paused neither restarts the level nor lets time pass.
        assertEquals(time, canvas.timeLeft);
        assertEquals(64, canvas.playerX);
        soft(1);
        frames(3);
        assertEquals(Arrays.asList("Переиграть", "Пауза"), softKeys());
        assertFalse("no restart while paused", MinerGameCanvas.messageShown);
    }

    @Test
    public void helpScrollsWithinItsTextAndGoesBack()
    {
        menu();
        choose(3);
        press(FIRE);
        waitFor("help", () -> canvas.state == 3);
        // Scrolling stops where 17 font heights of text end at the view's bottom; with fontHeight
        // 12 and viewHeight 180 that is 24. The top stop is -fontHeight.
        int last = canvas.fontHeight * 17 - canvas.viewHeight;
        key(DOWN, true);
        waitFor("the end of the text", () -> canvas.firstCol == last);
        // Holding 200 ms longer checks that scrolling does not run past the end.
        sleep(200);
        key(DOWN, false);
        assertEquals(last, canvas.firstCol);
        key(UP, true);
        waitFor("the top of the text", () -> canvas.firstCol == -canvas.fontHeight);
        sleep(200);
        key(UP, false);
        assertEquals(-canvas.fontHeight, canvas.firstCol);
        press(FIRE);
        waitFor("the main menu", () -> canvas.state == 0 && canvas.menuIndex == 3);
    }

    @Test
    public void continueGoesBackToTheLevel()
    {
        intro(7);
        soft(0);
        // Leaving an intro puts the menu's choice on item 2, and FIRE there returns to the same
        // level.
        waitFor("the main menu", () -> canvas.state == 0 && canvas.menuIndex == 2);
        sleep(100);
        press(FIRE);
        waitFor("level 7's intro", () -> canvas.state == 1 && MinerGameCanvas.currentLevel == 7);
    }

    @Test
    public void finishingTheLastLevelShowsTheEnding()
    {
        play(31);
        steps(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        steps(UP, UP, UP, UP, UP, UP, UP, UP);
        go(UP);
        // State 4 comes first and then 5, from which FIRE goes to the menu.
        waitFor("the ending", () -> canvas.state == 4);
        waitFor("the end", () -> canvas.state == 5);
        press(FIRE);
        waitFor("the main menu", () -> canvas.state == 0);
    }

    @Test
    public void hostPauseStopsTheLoopAndStartResumesIt() throws Exception
    {
        menu();
        // After the host's pause, the spin angle stays the same across 200 ms, and startApp sets
        // it moving again.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        sleep(200);
        int angle = canvas.spinAngle;
        sleep(200);
        assertEquals(angle, canvas.spinAngle);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the loop to go on", () -> canvas.spinAngle != angle);
    }

    @Test
    public void everyLevelNeedsTheKeysItsMapHolds()
    {
        for (int level = 1; level <= 31; ++level)
        {
            intro(level);
            int keys = 0;
            for (byte[] column : canvas.tileKinds)
            {
                for (byte kind : column)
                {
                    keys += kind == 32 ? 1 : 0;
                }
            }
            assertEquals("level " + level, keys, canvas.keysLeft);
            // Level 31 shows an open tile 11 at column 9, row 0; every other level starts with a
            // shut door (10) at doorX, doorY, given in pixels.
            assertTrue("level " + level, level == 31 ? canvas.tileIds[9][0] == 11 : canvas.tileIds[canvas.doorX / 16][canvas.doorY / 16] == 10);
        }
    }

    @Test
    public void timeShowsMinutesAndSecondsAndBlinksAtTheEnd()
    {
        menu();
        // timeLeft counts frames: 2050 reads 2:08 (128 s), which fits 16 frames a second. 472
        // reads 0:29, while 476, in that same second, is blank as the time blinks.
        canvas.timeLeft = 2050;
        assertEquals("2:08", canvas.getTimeText());
        canvas.timeLeft = 476;
        assertEquals("", canvas.getTimeText());
        canvas.timeLeft = 472;
        assertEquals("0:29", canvas.getTimeText());
    }
}
