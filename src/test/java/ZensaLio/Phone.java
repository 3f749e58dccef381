package ZensaLio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the game in MicroEmulator's headless host: one MIDlet a JVM, keys as the phone sends them. */
final class Phone
{
    static ZensaLioMidlet midlet;
    static MinerGameCanvas canvas;

    static synchronized void start()
    {
        // Only the first call launches the host, because the emulator holds one MIDlet per JVM.
        if (midlet != null)
        {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "ZensaLio.ZensaLioMidlet"}));
        // A daemon thread, so the JVM can exit when the tests end even though the host never
        // returns.
        host.setDaemon(true);
        host.start();
        // The bridge reports no MIDlet, or another one, until the host has created ours.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof ZensaLioMidlet);
        midlet = (ZensaLioMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The menu counts as shown only once the font is ready and the state is 0.
        waitFor("the main menu", () -> canvas.fontReady && canvas.state == 0);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Gives up after 60 s. It polls every 1 ms, and fail ends the test with an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            sleep(1);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Unchecked, so that callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int gameAction, boolean down)
    {
        if (down)
        {
            // The canvas maps the game action to the key code the device sends.
            display().keyPressed(canvas.getKeyCode(gameAction));
        }
        else
        {
            display().keyReleased(canvas.getKeyCode(gameAction));
        }
    }

    /** A short press after a pause of a few frames with no key held, as the menu needs. */
    static void press(int gameAction)
    {
        // The wait comes first, so the menu has seen no key held for a few frames.
        sleep(150);
        key(gameAction, true);
        key(gameAction, false);
    }

    /** The canvas's commands, left soft key (priority 99) first. */
    static List<Command> commands()
    {
        try
        {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            // Copied so that sorting leaves the canvas's own vector in its order. List.sort is
            // stable, so equal priorities keep the order they were added in.
            List<Command> list = new ArrayList<Command>((Vector<Command>) m.invoke(canvas));
            // Descending priority: 99 first. Index 0 is then exit, restart or back, and index 1 is
            // pause or resume.
            list.sort((a, b) -> b.getPriority() - a.getPriority());
            return list;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static List<String> softKeys()
    {
        List<String> labels = new ArrayList<String>();
        for (Command c : commands())
        {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /** Presses a soft key as the host does: through the MIDlet's command listener. */
    static void soft(int index)
    {
        // Goes through the display, so the MIDlet's listener runs exactly as it does for a real
        // key.
        display().commandAction(commands().get(index), canvas);
    }

    /** Waits until the frame clock (timeLeft, in play) has moved on by n frames. */
    static void frames(int n)
    {
        int t = canvas.timeLeft;
        // timeLeft drops once a frame during play. Where the clock stands still, this waits until
        // the 60 s timeout.
        waitFor(n + " frames", () -> canvas.timeLeft <= t - n);
    }

    /** Waits until the miner stands still on a tile for a whole frame. */
    static void rest()
    {
        while (true)
        {
            int x = canvas.playerX;
            int y = canvas.playerY;
            frames(2);
            // Tiles are 16 pixels. The miner counts as resting only when he is tile-aligned and
            // unmoved across two frames.
            if (x % 16 == 0 && y % 16 == 0 && x == canvas.playerX && y == canvas.playerY)
            {
                return;
            }
        }
    }

    /** Holds a key from rest until the miner moves or four frames pass. */
    static void go(int gameAction)
    {
        rest();
        int x = canvas.playerX;
        int y = canvas.playerY;
        int t = canvas.timeLeft;
        key(gameAction, true);
        // The four-frame limit lets a blocked move return instead of timing out.
        waitFor("a move", () -> canvas.playerX != x || canvas.playerY != y || canvas.timeLeft <= t - 4);
        key(gameAction, false);
    }

    /** go, then rest; true if the miner moved. */
    static boolean step(int gameAction)
    {
        int x = canvas.playerX;
        int y = canvas.playerY;
        go(gameAction);
        rest();
        return canvas.playerX != x || canvas.playerY != y;
    }

    static void steps(int... gameActions)
    {
        for (int a : gameActions)
        {
            assertTrue("a step blocked", step(a));
        }
    }

    /** Moves the menu's choice down until it stands on the given item. */
    static void choose(int menuIndex)
    {
        while (canvas.menuIndex != menuIndex)
        {
            int i = canvas.menuIndex;
            press(Canvas.DOWN);
            // Each press must register before the next, or a press could land during the menu's
            // move.
            waitFor("the menu to move", () -> canvas.menuIndex != i);
        }
    }

    /** From any screen back to the main menu. */
    static void menu()
    {
        if (canvas.state == 2)
        {
            toIntro();
        }
        if (canvas.state == 1)
        {
            soft(0);
        }
        else if (canvas.state == 3 || canvas.state == 5)
        {
            press(Canvas.FIRE);
        }
        // Zero menu and select timers mean the menu has finished animating and takes keys again.
        waitFor("the main menu", () -> canvas.state == 0 && canvas.menuTimer == 0 && canvas.selectTimer == 0);
    }

    private static void toIntro()
    {
        // The left soft key is ignored while winTimer or a message runs, as in commandAction. Then
        // this only waits for the intro those lead to.
        if (canvas.state == 2 && canvas.winTimer < 0 && MinerGameCanvas.messageTimer < 0)
        {
            soft(0);
        }
        waitFor("a level's intro", () -> canvas.state == 1);
    }

    /** Shows a level's intro, the level chosen there as its selector does. */
    static void intro(int level)
    {
        if (canvas.state != 1)
        {
            menu();
            choose(1);
            press(Canvas.FIRE);
            toIntro();
        }
        // Sets the selector's level directly. currentLevel follows it, and selectTimer reaching 0
        // means the intro has settled.
        MinerGameCanvas.level = level;
        waitFor("level " + level, () -> MinerGameCanvas.currentLevel == level && canvas.selectTimer == 0);
    }

    /** Starts play on a level. */
    static void play(int level)
    {
        intro(level);
        press(Canvas.FIRE);
        waitFor("play", () -> canvas.state == 2);
        // Play begins with the miner on a tile, so the first go sees him at rest.
        rest();
    }
}
