import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** Exit from the main menu ends the MIDlet; it runs alone, as it ends the game. */
public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        assertSame(App.midlet, MIDletBridge.getCurrentMIDlet());
        Game.menu(6);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != App.midlet, 5000);
        assertNotSame(GameCanvas.instance, Game.display().getCurrent());
        assertFalse(Game.exists("ss_save"));
    }
}
