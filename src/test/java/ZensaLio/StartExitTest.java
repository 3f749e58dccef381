/*
 * Starts the game in the headless host once for the class, checks the main menu, then leaves
 * through the left soft key. Name order runs startShows… before thenExit…, which must come last
 * because it ends the MIDlet.
 */
package ZensaLio;

import static ZensaLio.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first and the last thing a MIDlet does, in a JVM of their own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest
{
    @BeforeClass
    public static void host()
    {
        start();
    }

    @Test
    public void startShowsTheMainMenu()
    {
        assertEquals(0, canvas.state);
        // The left soft key comes first, as commands() sorts by priority.
        assertEquals(Arrays.asList("Выйти", "Продолж."), softKeys());
    }

    @Test
    public void thenExitDestroysTheMidletAndTellsTheHost()
    {
        soft(0);
        waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(midlet.canvas);
        assertFalse(ZensaLioMidlet.started);
    }
}
