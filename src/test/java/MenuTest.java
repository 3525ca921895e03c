/*
 * Tests start-up and the menu screens by driving the running game through the Game helper (waiting
 * for a screen, sending key actions and soft-key commands) and then checking GameCanvas static
 * fields. All tests share one started game. Each test therefore begins from, or returns to, screen
 * 113 with the ">" command.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up and the menu screens. */
public class MenuTest
{
    /**
     * Runs once for the class, so every test sees the same static GameCanvas state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void startUpRunsEveryLoadPhaseThenOpensTheMenuWithTheTitleTune() throws Exception {
        Game.screen(113);
        assertEquals(13, GameCanvas.introFrames);
        assertEquals(128, GameCanvas.logoImage.getWidth());
        assertNotNull(GameCanvas.menuArt);
        assertTrue(GameCanvas.partStarts.length >= 196);
        assertTrue(GameCanvas.animCount >= 95);
        assertEquals(0, (int) Game.<Integer>get("playingClipId"));
    }

    @Test
    public void mainMenuCyclesBothWaysAndSkipsContinueWhenNothingCanBeContinued() throws Exception {
        Game.screen(113);
        assertEquals(0, GameCanvas.lastMenuSel);
        // The menu opens on item 1 with item 0 remembered as the last choice.
        assertEquals(1, GameCanvas.menuSel);
        Game.action(Game.LEFT);
        // LEFT from 1 wraps to 6. Six RIGHT steps then pass through 1 to 5 back to 6, never
        // landing on 0, and one more RIGHT wraps to 1.
        assertEquals(6, GameCanvas.menuSel);
        for (int i = 0; i < 6; i++) {
            Game.action(Game.RIGHT);
        }
        assertEquals(6, GameCanvas.menuSel);
        Game.action(Game.RIGHT);
        assertEquals(1, GameCanvas.menuSel);
    }

    @Test
    public void optionsChangedAreSavedAndReadBackButUnchangedSaveNothing() throws Exception {
        // Removing the record first lets the unchanged pass prove that leaving the options writes
        // nothing.
        Game.call("deleteRecord", "ss_opt");
        Game.menu(3);
        Game.screen(115);
        Game.command(">");
        Game.screen(113);
        assertFalse(Game.exists("ss_opt"));

        Game.menu(3);
        Game.screen(115);
        final int difficulty = GameCanvas.difficultyOption;
        Game.action(Game.FIRE);
        // FIRE steps difficulty modulo 3, so 2 becomes 0.
        assertEquals((difficulty + 1) % 3, GameCanvas.difficultyOption);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        assertFalse(GameCanvas.soundOn);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        assertFalse(GameCanvas.vibrationOn);
        Game.command(">");
        Game.screen(113);
        // The record holds sound, then vibration as booleans, then difficulty as a byte, read in
        // that order.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("ss_opt")));
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(GameCanvas.difficultyOption, in.readByte());

        // The next start's load phase 10 reads the record back.
        GameCanvas.soundOn = true;
        GameCanvas.vibrationOn = true;
        GameCanvas.difficultyOption = difficulty;
        Game.call("loadPhase", 10);
        assertFalse(GameCanvas.soundOn);
        assertFalse(GameCanvas.vibrationOn);
        assertEquals((difficulty + 1) % 3, GameCanvas.difficultyOption);
        // Sound and vibration are turned back on for the other tests sharing this state.
        GameCanvas.soundOn = true;
        GameCanvas.vibrationOn = true;
    }

    @Test
    public void helpScrollsToTheEndAndBack() throws Exception {
        Game.menu(4);
        Game.screen(118);
        assertTrue(GameCanvas.textLineCount > 9);
        // Scroll positions run from 0 to textLineCount minus 9, so 12 lines give positions 0 to 3.
        assertEquals(GameCanvas.textLineCount - 9, GameCanvas.menuCount);
        Game.holdUntil(Game.DOWN, () -> GameCanvas.menuSel == GameCanvas.menuCount, 10000);
        Game.holdUntil(Game.UP, () -> GameCanvas.menuSel == 0, 10000);
        Game.command(">");
        Game.screen(113);
    }

    @Test
    public void aboutOpensWithTheBackCommandAndListsItsSevenLines() throws Exception {
        Game.screen(113);
        // RIGHT skips item 0, so this loop reaches 5.
        while (GameCanvas.menuSel != 5) {
            Game.action(Game.RIGHT);
        }
        Game.command("<");
        Game.screen(114);
        assertEquals(7, GameCanvas.menuCount);
        // FIRE on the about screen leaves it open.
        Game.action(Game.FIRE);
        assertEquals(114, GameCanvas.screenState);
        Game.command(">");
        Game.screen(113);
    }

    @Test
    public void hallOfFameWithoutARecordShowsTheDefaultName() throws Exception {
        Game.menu(2);
        Game.screen(116);
        final byte[] name = new byte[30];
        // copyText fills the buffer with text 43 and returns its length. Every hall entry must
        // equal that name, with a score of 0.
        final int length = (Byte) Game.call("copyText", 43, name);
        for (int i = 0; i < GameCanvas.hallSize; i++) {
            assertEquals(length, GameCanvas.hallNameLengths[i]);
            assertArrayEquals(name, GameCanvas.hallNames[i]);
            assertEquals(0, GameCanvas.hallScores[i]);
        }
        Game.command(">");
        Game.screen(113);
    }
}
