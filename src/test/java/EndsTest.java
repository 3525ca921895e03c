/*
 * Drives the one running game through its end states: game over, name entry, the hall of fame,
 * saving, continue, pause, the four codes, retry and the ending. Input goes in as key presses,
 * soft commands and reflective field writes and calls. Each result is checked against screen
 * states, static fields and the stored records. Every test shares the single App started once and
 * its static GameCanvas state, so each test first resets what it depends on, such as the hall
 * scores, a new game or a loaded level. Screens are compared by number: 113 main menu, 112 a level
 * in play, 117 name entry, 116 the hall list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Game over, name entry, the hall of fame, saves, continue, pause, codes, retry and the ending. */
public class EndsTest
{
    /**
     * Starts App under the headless host at most once per JVM; other classes reuse the same
     * running game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Loses the last energy on level 0's hazard tile. */
    static void dieOnTheHazard() throws Exception {
        // With energy at 1, the first drain from the hazard at x 344 empties it; moveTo only waits
        // two ticks, so callers still wait for the screen that follows.
        GameCanvas.energy = 1;
        Game.moveTo(344);
    }

    /**
     * Zeroing every row lets any positive score beat the lowest row, while a score of 0 only ties
     * it.
     */
    static void resetHall() {
        for (int i = 0; i < GameCanvas.hallSize; i++) {
            GameCanvas.hallScores[i] = 0;
        }
    }

    @Test
    public void gameOverAsksForANameOnlyForAScoreThatBeatsTheHall() throws Exception {
        resetHall();
        Game.newGame();
        Game.load(0);
        // Starting the level writes ss_save, which game over must remove.
        assertTrue(Game.exists("ss_save"));
        Game.moveTo(704);
        // Taking the key at x 704 adds one point shifted by the difficulty, so 1 at difficulty 0
        // and 4 at difficulty 2; that beats the zeroed hall.
        assertEquals(1 << GameCanvas.difficulty, GameCanvas.score);
        dieOnTheHazard();
        Game.waitFor(() -> (int) Game.get("attackKind") == 12, 3000);
        Game.screen(117);
        // Game over deletes the saved game and leaves no level active, so it cannot be continued.
        assertFalse(Game.exists("ss_save"));
        assertFalse(GameCanvas.levelActive);
        // Forward confirms the name and moves on to the hall list.
        Game.command(">");
        Game.screen(116);
        // a score of 0 does not beat the lowest row
        Game.newGame();
        // Without the key the score stays 0, so the game goes straight to the hall list, 116, with
        // no name entry.
        Game.load(0);
        dieOnTheHazard();
        Game.screen(116);
        assertFalse(Game.exists("ss_save"));
    }

    @Test
    public void nameEntryTypesFromTheGridAndPhoneStyleDigits() throws Exception {
        resetHall();
        // Sets up name entry directly: an empty name, a score of 7 and nextScreen 117.
        GameCanvas.nameLength = 0;
        GameCanvas.score = 7;
        GameCanvas.nextScreen = 117;
        Game.screen(117);
        // the grid: RIGHT, DOWN and FIRE give J; LEFT, UP and FIRE give A
        Game.action(Game.RIGHT);
        Game.action(Game.DOWN);
        // From cell 0, RIGHT adds 1 and DOWN adds 8, giving 9.
        assertEquals(9, (int) Game.get("cursorPos"));
        Game.action(Game.FIRE);
        Game.action(Game.LEFT);
        Game.action(Game.UP);
        Game.action(Game.FIRE);
        // 2 twice within a second gives B; 3 gives D; "<" deletes the D
        Game.digits("223");
        Game.command("<");
        // the last cell deletes the B
        for (int i = 0; i < 8; i++) {
            Game.action(Game.DOWN);
        }
        Game.action(Game.FIRE);
        // Only J and A remain; glyph codes put A at 10, so J, nine cells after A, is 19.
        assertEquals(2, GameCanvas.nameLength);
        final byte[] typed = Arrays.copyOf(GameCanvas.nameBuffer, 2);
        assertArrayEquals(new byte[] {19, 10}, typed);
        // a name stops at 64 px: ten 6 px glyphs fit, the eleventh does not
        for (int i = 0; i < 10; i++) {
            // The expression alternates keys '2' and '4', so no key repeats and each press starts
            // a new letter.
            Game.key('2' + i % 2 * 2);
        }
        // Two letters were already there, so only eight of the ten presses are taken: ten 6 px
        // glyphs use 60 px, and an eleventh would need 66.
        assertEquals(10, GameCanvas.nameLength);
        // Confirming stores the name and score of 7 in row 0, the top of a zeroed hall.
        Game.command(">");
        Game.screen(116);
        assertEquals(10, GameCanvas.hallNameLengths[0]);
        assertEquals(7, GameCanvas.hallScores[0]);
        assertArrayEquals(Arrays.copyOf(GameCanvas.nameBuffer, 10), Arrays.copyOf(GameCanvas.hallNames[0], 10));
    }

    @Test
    public void theHallKeepsScoreOrderWithOlderRowsFirstAndIsReadBack() throws Exception {
        // Starts from the main menu so no level or name screen acts on the hall meanwhile.
        GameCanvas.nextScreen = 113;
        Game.screen(113);
        // Holding the canvas lock keeps the render thread from running a frame while the hall is
        // rewritten and handlePending runs.
        synchronized (GameCanvas.instance) {
            final int[] scores = {50, 40, 30, 20, 10, 5, 0};
            System.arraycopy(scores, 0, GameCanvas.hallScores, 0, 7);
            GameCanvas.score = 30;
            GameCanvas.nameBuffer[0] = 25;
            GameCanvas.nameLength = 1;
            // Pending action 1004 inserts the current score and name: the old 30 stays at row 2,
            // the new 30 goes below it at row 3, and the lowest row, 0, drops off.
            GameCanvas.pendingAction = 1004;
            Game.call("handlePending");
            // Reset by hand so that Game.screen, which waits for no pending action, can settle.
            GameCanvas.pendingAction = 0;
            assertEquals(3, GameCanvas.highlightRow);
            assertEquals("[50, 40, 30, 30, 20, 10, 5]", Arrays.toString(GameCanvas.hallScores));
            assertEquals(25, GameCanvas.hallNames[3][0]);
            assertEquals(1, GameCanvas.hallNameLengths[3]);
            // the next start's load phase 8 reads ss_hof back
            resetHall();
            // Load phase 8 rebuilds the zeroed arrays from ss_hof, bringing back the inserted row.
            Game.call("loadPhase", 8);
            assertEquals("[50, 40, 30, 30, 20, 10, 5]", Arrays.toString(GameCanvas.hallScores));
            assertEquals(25, GameCanvas.hallNames[3][0]);
        }
        Game.screen(116);
        assertEquals(-1, GameCanvas.highlightRow);
        // The record holds hallSize + 30 bytes before its first int, which is the top score, 50.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("ss_hof")));
        in.skipBytes(GameCanvas.hallSize + 30);
        assertEquals(50, in.readInt());
        // Forward leaves the hall list for the main menu.
        Game.command(">");
        Game.screen(113);
    }

    @Test
    public void forwardLeavesTheLevelAndContinueResumesIt() throws Exception {
        Game.newGame();
        Game.load(0);
        // A second of walking changes x and may change the item counts, so both are compared after
        // resuming.
        Game.hold(Game.RIGHT, 1000);
        final int x = Game.x();
        final String items = Arrays.toString(GameCanvas.itemCounts);
        // Forward mid-level opens the main menu with entry 0 selected, and FIRE on it resumes the
        // held level.
        Game.command(">");
        Game.screen(113);
        assertEquals(0, GameCanvas.menuSel);
        Game.action(Game.FIRE);
        Game.screen(112);
        assertEquals(0, GameCanvas.levelIndex);
        // Same position and same items: the level was resumed, not reloaded.
        assertEquals(x, Game.x());
        assertEquals(items, Arrays.toString(GameCanvas.itemCounts));
    }

    @Test
    public void theSavedGameIsContinuedAtTheNextStart() throws Exception {
        Game.newGame();
        Game.load(0);
        Game.hold(Game.RIGHT, 1500);
        Game.moveTo(296);
        final byte[] types;
        // Score, energy and entity types are set and copied under the lock, so saveGame writes
        // exactly these values.
        synchronized (GameCanvas.instance) {
            GameCanvas.score = 1234;
            GameCanvas.energy = 77;
            types = ((byte[]) Game.get("entityTypes")).clone();
            // what exit does mid-level
            Game.call("saveGame", false);
        }
        final String items = Arrays.toString(GameCanvas.itemCounts);
        // the next start: nothing of it in memory, no level active, the record found by load phase 9
        Game.moveTo(100);
        GameCanvas.score = 0;
        GameCanvas.energy = 100;
        Arrays.fill(GameCanvas.itemCounts, (short) 0);
        GameCanvas.nextScreen = 113;
        Game.screen(113);
        GameCanvas.levelActive = false;
        // Load phase 9 finds ss_save; entry 0 selected and FIRE then continue the saved game.
        Game.call("loadPhase", 9);
        assertEquals(0, GameCanvas.menuSel);
        Game.action(Game.FIRE);
        Game.screen(112);
        assertEquals(0, GameCanvas.levelIndex);
        // x 296, score 1234, energy 77, the item counts and the entity types all come back from
        // the record.
        assertEquals(296, Game.x());
        assertEquals(1234, GameCanvas.score);
        assertEquals(77, GameCanvas.energy);
        assertEquals(items, Arrays.toString(GameCanvas.itemCounts));
        assertArrayEquals(types, (byte[]) Game.get("entityTypes"));
    }

    @Test
    public void hidingOrShowingTheCanvasPausesUntilTheBackCommand() throws Exception {
        Game.newGame();
        Game.load(0);
        // hideNotify pauses at once.
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.paused);
        // After 200 ms to settle, frameCounter and x stay fixed even with RIGHT held for 500 ms,
        // so a paused game runs no ticks.
        Thread.sleep(200);
        final int ticks = Game.ticks();
        final int x = Game.x();
        Game.hold(Game.RIGHT, 500);
        assertEquals(ticks, Game.ticks());
        assertEquals(x, Game.x());
        // While paused, forward leaves screen 112 in place; only the back command resumes.
        Game.command(">");
        assertEquals(112, GameCanvas.screenState);
        Game.command("<");
        assertFalse(GameCanvas.paused);
        Game.tick(2);
        // showNotify pauses as well, and back again resumes.
        GameCanvas.instance.showNotify();
        assertTrue(GameCanvas.paused);
        Game.command("<");
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void theFourCodesWorkAndKeepTheScoreOutOfTheHall() throws Exception {
        resetHall();
        Game.newGame();
        Game.load(0);
        // no item fires while the codes' 0s and 5s are typed
        Game.set("itemCooldown", 1000);
        // 04630 turns god mode on and sets cheatEntered.
        Game.digits("04630");
        assertTrue(GameCanvas.godMode);
        assertTrue(GameCanvas.cheatEntered);
        // 027670 fills every item slot, giving counts 1, 30, 30, 15 and 400.
        Game.digits("027670");
        assertEquals("[1, 30, 30, 15, 400]", Arrays.toString(GameCanvas.itemCounts));
        // 043250 raises energy from 40 to 100.
        GameCanvas.energy = 40;
        Game.digits("043250");
        assertEquals(100, GameCanvas.energy);
        // 0538350 moves on to level 1.
        Game.digits("0538350");
        Game.waitFor(() -> GameCanvas.levelIndex == 1, 5000);
        Game.screen(112);
        // god mode toggles off again; a code after a longer digit run still matches
        Game.digits("99904630");
        assertFalse(GameCanvas.godMode);
        // a non-digit key in between breaks a code
        Game.digits("046");
        Game.action(Game.DOWN);
        Game.digits("30");
        assertFalse(GameCanvas.godMode);
        // Because cheatEntered is set, a score of 500 against a zeroed hall still goes straight to
        // the hall list, 116, with no name entry.
        GameCanvas.score = 500;
        Game.load(0);
        dieOnTheHazard();
        Game.screen(116);
    }

    @Test
    public void losingOnTheLastLevelOffersARetryAndTheEndingLeadsToGameOver() throws Exception {
        // Losing all energy on level 14 shows the retry screen, 122, and costs one life.
        Game.newGame();
        Game.load(14);
        final int lives = GameCanvas.lives;
        GameCanvas.selectedItem = 3;
        GameCanvas.itemCounts[3] = 5;
        Game.call("drainEnergy", 100);
        Game.screen(122);
        assertEquals(lives - 1, GameCanvas.lives);
        // FIRE retries level 14 with energy 100 and selection 0, and resets the counts to [1, 0,
        // 0, 0, 0], dropping the five set in slot 3.
        Game.action(Game.FIRE);
        Game.screen(112);
        assertEquals(14, GameCanvas.levelIndex);
        assertEquals(100, GameCanvas.energy);
        assertEquals(0, GameCanvas.selectedItem);
        assertEquals("[1, 0, 0, 0, 0]", Arrays.toString(GameCanvas.itemCounts));
        // A second loss followed by forward turns the retry down and leads to the hall list or
        // name entry, whichever the score earns.
        Game.call("drainEnergy", 100);
        Game.screen(122);
        Game.command(">");
        Game.waitFor(() -> GameCanvas.screenState == 116 || GameCanvas.screenState == 117, 5000);
        // the ending: the boss (entity 0) down to its last point of health, shot from in front
        Game.newGame();
        Game.load(14);
        // God mode keeps the player alive; at x 200 the boss moves off its start x of 400.
        GameCanvas.godMode = true;
        Game.moveTo(200);
        Game.waitFor(() -> ((short[]) Game.get("entityX"))[0] != 400, 3000);
        ((short[]) Game.get("entityHealth"))[0] = 1;
        // Each pass keeps the player at x 200 or more, faces the boss and fires, until its health
        // reaches 0.
        Game.waitFor(() -> {
            Game.call("setPlayerX", Math.max(200, Game.x()));
            Game.set("facingLeft", ((short[]) Game.get("entityX"))[0] < Game.x());
            Game.action(Game.FIRE);
            return ((short[]) Game.get("entityHealth"))[0] <= 0;
        }, 20000);
        // The boss's death shows the ending, 121, with no level active.
        Game.screen(121);
        assertFalse(GameCanvas.levelActive);
        // Forward from the ending leads to game over; godMode is static and shared, so it is
        // cleared for later tests.
        Game.command(">");
        Game.waitFor(() -> GameCanvas.screenState == 116 || GameCanvas.screenState == 117, 5000);
        GameCanvas.godMode = false;
    }
}
