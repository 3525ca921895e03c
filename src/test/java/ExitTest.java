/*
 * Runs alone because exiting ends the MIDlet that the other classes share. Exit from the main
 * menu's entry 6 during a level ends the MIDlet and writes ss_save. The record is then read field
 * by field against the live score and position. Its length must be a 26-byte level-start part, 17
 * more bytes, 5 per entity, 7 per actor and 1 final byte.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** Exit ends the MIDlet, so it runs alone; left mid-level, it saves the whole state first. */
public class ExitTest
{
    @Test
    public void exitMidLevelSavesTheWholeStateAndEndsTheMidlet() throws Exception {
        Game.start();
        assertSame(App.midlet, MIDletBridge.getCurrentMIDlet());
        Game.newGame();
        Game.hold(Game.RIGHT, 1000);
        final int x = Game.x();
        final int score = GameCanvas.score;
        Game.command(">");
        // Forward keeps the level held, so exit from entry 6 saves mid-level.
        Game.menu(6);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != App.midlet, 5000);
        assertNotSame(GameCanvas.instance, Game.display().getCurrent());
        final byte[] record = Game.record("ss_save");
        // level-start part, then the position and the rest of the state
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(0, in.read());
        in.skipBytes(1 + 2 + 1 + 10 + 5);
        assertEquals(score, in.readInt());
        in.skipBytes(2 + 1);
        assertEquals(x, in.readShort());
        assertEquals(96, in.readShort());
        final int entities = ((byte[]) Game.get("entityTypes")).length;
        final int actors = ((byte[]) Game.get("entityState")).length;
        assertEquals(26 + 17 + 5 * entities + 7 * actors + 1, record.length);
    }
}
