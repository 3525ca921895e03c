/*
 * Plays the levels through the one running game: walking, jumping and riding, pickups and items,
 * enemies, hazards, mines, keys and exits, and the boss. It also checks the rules for walls,
 * landing, damage and score. The small helpers read the entity and projectile arrays by
 * reflection. moveTo and setPlayerX place the player so each check starts from a known spot. All
 * classes share a single App and its static state, so most tests open a new game and load their
 * level themselves.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Playing the levels. */
public class LevelTest
{
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    static byte[] types() throws Exception {
        return Game.get("entityTypes");
    }

    static short[] xs() throws Exception {
        return Game.get("entityX");
    }

    static short[] ys() throws Exception {
        return Game.get("entityY");
    }

    static byte[] states() throws Exception {
        return Game.get("entityState");
    }

    static short[] health() throws Exception {
        return Game.get("entityHealth");
    }

    /**
     * Returns the first projectile slot holding that kind, or -1 if none does; shot only asks
     * whether one exists.
     */
    static int indexOf(final int kind) throws Exception {
        final byte[] kinds = Game.get("projectileKinds");
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    static boolean shot(final int kind) throws Exception {
        return indexOf(kind) >= 0;
    }

    @Test
    public void newGameShowsTheLevelTitleThenPlaysLevelZeroAndSavesItsStart() throws Exception {
        // With no chapter reached, new game starts level 0 directly instead of showing a chapter
        // list.
        Arrays.fill(GameCanvas.chaptersReached, (byte) 0);
        // Forward first if a level is in play, so the main menu is showing.
        if (GameCanvas.screenState == 112) {
            Game.command(">");
        }
        Game.call("deleteRecord", "ss_save");
        // Sets the byte just before text 55 to 9; by the time the level loads (pending action
        // 1003) it reads 1, so starting a new game rewrites it.
        GameCanvas.textBytes[GameCanvas.textStarts[55] - 1] = 9;
        Game.menu(1);
        Game.waitFor(() -> GameCanvas.pendingAction == 1003, 5000);
        assertEquals(1, GameCanvas.textBytes[GameCanvas.textStarts[55] - 1]);
        Game.screen(112);
        Game.tick(2);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(100, GameCanvas.energy);
        assertEquals(0, GameCanvas.score);
        assertEquals(1, GameCanvas.keysLeft);
        // Two ticks after the start, no HUD redraw is left pending.
        assertFalse(GameCanvas.hudDirty);
        // The save written at level start is 26 bytes and begins with a 0.
        final byte[] save = Game.record("ss_save");
        assertEquals(26, save.length);
        assertEquals(0, save[0]);
    }

    @Test
    public void reachedChaptersAreOfferedAtNewGame() throws Exception {
        Arrays.fill(GameCanvas.chaptersReached, (byte) 0);
        Game.newGame();
        Game.load(5);
        // Loading level 5 marks chapter 1 as reached for the current difficulty.
        assertEquals(1, GameCanvas.chaptersReached[GameCanvas.difficulty]);
        Game.command(">");
        Game.menu(1);
        // With one chapter reached, new game opens the two-row list 119; DOWN and FIRE pick the
        // second row, which is level 5.
        Game.screen(119);
        assertEquals(2, GameCanvas.menuCount);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        Game.screen(112);
        assertEquals(5, GameCanvas.levelIndex);
        Game.load(10);
        Game.command(">");
        Game.menu(1);
        // Reaching level 10 adds a third row, in list 120.
        Game.screen(120);
        assertEquals(3, GameCanvas.menuCount);
        Game.action(Game.DOWN);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        Game.screen(112);
        assertEquals(10, GameCanvas.levelIndex);
    }

    @Test
    public void thePlayerWalksDucksJumpsFallsAndRidesThePlatform() throws Exception {
        Game.newGame();
        Game.load(0);
        final int camera = Game.get("cameraX");
        // Walking right stops at x 183 against the wall at 192, and the camera follows by more
        // than 100 px.
        Game.holdUntil(Game.RIGHT, () -> Game.x() == 183, 8000);
        assertTrue((int) Game.get("cameraX") > camera + 100);
        Game.action(Game.DOWN);
        // DOWN ducks (state 1); UP stands again (state 0).
        assertEquals(1, GameCanvas.playerState);
        Game.action(Game.UP);
        assertEquals(0, GameCanvas.playerState);
        // 2 jumps straight up and lands where it started
        final int start = Game.x();
        // Key 2 jumps: y rises above 96, the ground, and x is unchanged on landing.
        Game.key('2');
        assertTrue(Game.y() < 96);
        Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        assertEquals(start, Game.x());
        // 3 jumps right, onto the wall
        Game.holdKey('3', 600);
        Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        // The jump lands on top of the wall at y 64, past its left edge at x 192.
        assertEquals(64, Game.y());
        assertTrue(Game.x() > 192);
        // walking off the wall falls and lands on the ground
        Game.press(Game.code(Game.RIGHT));
        // Walking off the wall enters state 3, falling, and the fall lands on the ground at y 96.
        Game.waitFor(() -> GameCanvas.playerState == 3, 3000);
        Game.release(Game.code(Game.RIGHT));
        Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        assertEquals(96, Game.y());
        // 1 jumps left, UP jumps forward while moving
        int x = Game.x();
        Game.holdKey('1', 300);
        Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        assertTrue(Game.x() < x);
        x = Game.x();
        Game.press(Game.code(Game.RIGHT));
        Thread.sleep(200);
        Game.hold(Game.UP, 300);
        Game.release(Game.code(Game.RIGHT));
        Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        assertTrue(Game.x() > x + 20);
        // the platform (entity 0) carries the player
        Game.moveTo(424);
        // Jumps at x 424 are retried up to 20 times, since the moving platform may not be
        // overhead; platformEntity becomes 0 once the player stands on entity 0.
        for (int i = 0; i < 20 && GameCanvas.platformEntity != 0; i++) {
            Game.holdKey('2', 500);
            Game.waitFor(() -> GameCanvas.playerState == 0, 3000);
        }
        assertEquals(0, GameCanvas.platformEntity);
        assertEquals(64, Game.y());
        // Six ticks later the player's offset from the platform is unchanged, so the platform
        // carried the player.
        final int offset = Game.x() - xs()[0];
        Game.tick(6);
        assertEquals(offset, Game.x() - xs()[0]);
    }

    /** Walks level 0 from the start over the seven pickups and the second type-1 pickup. */
    static void takePickups(final int energy) throws Exception {
        Game.newGame();
        Game.load(0);
        // Energy is set before the walk so that the energy pickup's effect can be measured.
        GameCanvas.energy = energy;
        Game.holdUntil(Game.RIGHT, () -> Game.x() == 183, 8000);
    }

    @Test
    public void pickupsFillTheirSlotsAndEnergyAndSevenSwitchesItems() throws Exception {
        // Starting at 50 energy, the walk ends at 100; the counts reach [1, 30, 10, 5, 100] and
        // every item is ready.
        takePickups(50);
        assertEquals("[1, 30, 10, 5, 100]", Arrays.toString(GameCanvas.itemCounts));
        assertEquals("[true, true, true, true, true]", Arrays.toString(GameCanvas.itemReady));
        assertEquals(100, GameCanvas.energy);
        // the second type-1 pickup (entity 9) finds slot 1 full and stays
        assertEquals(1, types()[9]);
        // the last pickup to unlock an item (type 7) selected it
        assertEquals(2, GameCanvas.selectedItem);
        // Key 7 and the back command both step to the next item, wrapping from 4 to 0.
        Game.key('7');
        assertEquals(3, GameCanvas.selectedItem);
        Game.command("<");
        assertEquals(4, GameCanvas.selectedItem);
        Game.key('7');
        assertEquals(0, GameCanvas.selectedItem);
        Game.tick(2);
        assertFalse(GameCanvas.hudDirty);
    }

    @Test
    public void eachItemAttacksItsOwnWayAndEnemiesDieForScore() throws Exception {
        takePickups(100);
        Game.moveTo(440);
        // The projectile kind each of items 0 to 3 leaves behind.
        final int[] kinds = {1, 1, 2, 3};
        for (int item = 0; item < 4; item++) {
            GameCanvas.selectedItem = item;
            // A cooldown of 0 lets FIRE attack at once, and a positive cooldown shows that the
            // attack happened.
            Game.set("itemCooldown", 0);
            Game.holdUntil(Game.FIRE, () -> (int) Game.get("itemCooldown") > 0, 3000);
            Game.tick(3);
            assertTrue("item " + item, shot(kinds[item]));
            if (item == 2) {
                // a kind-10 shot at the same x but 40 px higher never meets the kind-2 shot
                synchronized (GameCanvas.instance) {
                    final int k = indexOf(2);
                    final short[] px = Game.get("projectileX"), py = Game.get("projectileY");
                    // Spawned under the lock so both shots exist in the same frame; a tick later
                    // both are still flying.
                    Game.call("spawnProjectile", 10, (int) px[k], py[k] - 40, 0, false);
                }
                Game.tick(1);
                assertTrue(shot(2) && shot(10));
            }
        }
        // Each ranged attack spent one unit: 30 to 29, 10 to 9, 5 to 4.
        assertEquals(29, GameCanvas.itemCounts[1]);
        assertEquals(9, GameCanvas.itemCounts[2]);
        assertEquals(4, GameCanvas.itemCounts[3]);
        // item 4 thrusts while FIRE is held, spending a unit a tick
        GameCanvas.selectedItem = 4;
        Game.press(Game.code(Game.FIRE));
        // While FIRE is held, the count drops below 97 and thrustStep is positive; releasing FIRE
        // brings thrustStep back to 0.
        Game.waitFor(() -> GameCanvas.itemCounts[4] < 97, 3000);
        assertTrue((int) Game.get("thrustStep") > 0);
        Game.release(Game.code(Game.FIRE));
        Game.waitFor(() -> (int) Game.get("thrustStep") == 0, 3000);
        // melee against the walker (entity 1) in front
        GameCanvas.selectedItem = 0;
        Game.moveTo(520);
        Game.set("facingLeft", false);
        // The walker is placed 14 px in front of the player with 10 health.
        xs()[1] = (short) (Game.x() + 14);
        health()[1] = 10;
        Game.set("itemCooldown", 0);
        final int score = GameCanvas.score;
        Game.holdUntil(Game.FIRE, () -> health()[1] < 10, 3000);
        // One melee hit takes 5, from 10 to 5, with attack kind 17.
        assertEquals(5, health()[1]);
        assertEquals(17, (int) Game.get("attackKind"));
        Game.tick(8);
        // After eight ticks the walker is put back in reach; the second hit kills it (state 3) for
        // 10 points shifted by the difficulty.
        xs()[1] = (short) (Game.x() + 14);
        Game.holdUntil(Game.FIRE, () -> states()[1] == 3, 3000);
        assertEquals(score + (10 << GameCanvas.difficulty), GameCanvas.score);
        // The dead walker's type is cleared to 0 some time later.
        Game.waitFor(() -> types()[1] == 0, 6000);
    }

    @Test
    public void hazardsAndTheWalkerDrainEnergy() throws Exception {
        Game.newGame();
        Game.load(0);
        // Seventeen ticks on the hazard at x 344 cost energy.
        Game.moveTo(344);
        Game.tick(17);
        assertTrue(GameCanvas.energy < 100);
        // the walker (entity 1) patrols its band, then notices, chases and hits the player
        Game.moveTo(420);
        final int energy = GameCanvas.energy;
        int min = 999, max = 0;
        // Over 80 ticks the walker stays within x 536 to 600 and covers at least 40 px of that
        // band.
        for (int i = 0; i < 80; i++) {
            Game.tick(1);
            min = Math.min(min, xs()[1]);
            max = Math.max(max, xs()[1]);
        }
        assertTrue(min >= 536 && max <= 600 && max - min >= 40);
        // At x 500 the player is noticed; the walker closes to within 22 px and energy falls.
        Game.moveTo(500);
        Game.waitFor(() -> GameCanvas.energy < energy, 8000);
        assertTrue(Math.abs(xs()[1] - Game.x()) <= 22);
    }

    @Test
    public void minesBlowUnderThePlayerAndUnderAnEnemy() throws Exception {
        Game.newGame();
        Game.load(0);
        // mine 22 is entity 10
        Game.moveTo(650);
        // Walking right from x 650 sets off the mine: its type clears to 0 and energy drops by 30.
        Game.holdUntil(Game.RIGHT, () -> types()[10] == 0, 3000);
        assertEquals(100 - 30, GameCanvas.energy);
        // on level 1 the walker (entity 0) chases the player over mine 23 (entity 5) and dies
        Game.load(1);
        Game.moveTo(100);
        Game.waitFor(() -> types()[5] == 0, 8000);
        // The walker dies (state 3) and scores 10 shifted by the difficulty, the same as a kill by
        // the player.
        assertEquals(3, states()[0]);
        assertEquals(10 << GameCanvas.difficulty, GameCanvas.score);
    }

    @Test
    public void theBatDropsItsLoadAndTheShootersRiseFireAndGrab() throws Exception {
        Game.newGame();
        Game.load(1);
        GameCanvas.godMode = true;
        // the bat (entity 1) flies in and drops entity 2 as a type-53 enemy, then fires
        Game.moveTo(400);
        Game.waitFor(() -> states()[1] == 1, 3000);
        Game.waitFor(() -> types()[2] == 53, 3000);
        assertTrue(xs()[1] < 472);
        assertEquals(xs()[1], xs()[2]);
        Game.waitFor(() -> shot(10), 3000);
        // shooter 58 (entity 3) rises 32 px over its home and fires
        Game.moveTo(560);
        // Shooter 58 reaches y 64 and then fires a kind-8 shot.
        Game.waitFor(() -> ys()[3] == 64, 5000);
        Game.waitFor(() -> shot(8), 8000);
        // shooter 59 (entity 4) comes down from the top to the same height
        Game.moveTo(700);
        Game.waitFor(() -> ys()[4] == 64, 8000);
        // a player on the ledge at their height, out of their sight, is grabbed
        GameCanvas.godMode = false;
        // With god mode off, the player at x 656 and y 68 loses energy.
        final int energy = GameCanvas.energy;
        Game.call("setPlayerX", 656);
        Game.call("setPlayerY", 68);
        Game.waitFor(() -> GameCanvas.energy < energy, 8000);
        GameCanvas.godMode = true;
    }

    @Test
    public void theExitNeedsEveryKeyThenLoadsTheNextLevel() throws Exception {
        Game.newGame();
        Game.load(0);
        GameCanvas.godMode = true;
        // At the exit, x 736, with the key not yet taken, showExitLocked is set and the level
        // stays at 0.
        Game.moveTo(736);
        assertTrue((Boolean) Game.get("showExitLocked"));
        assertEquals(0, GameCanvas.levelIndex);
        // Taking the key at x 704 leaves no keys, so the exit then loads level 1.
        Game.moveTo(704);
        assertEquals(0, GameCanvas.keysLeft);
        Game.moveTo(736);
        Game.waitFor(() -> GameCanvas.levelIndex == 1, 5000);
        Game.screen(112);
        GameCanvas.godMode = false;
    }

    @Test
    public void theBossWakesAtItsMarkerMovesFiresGrabsAndItsDeathEndsTheGame() throws Exception {
        Game.newGame();
        Game.load(14);
        // At x 100, twenty ticks leave the boss at its start x of 400; it moves only once the
        // player reaches x 200.
        Game.moveTo(100);
        Game.tick(20);
        assertEquals(400, xs()[0]);
        Game.moveTo(200);
        Game.waitFor(() -> xs()[0] != 400, 3000);
        Game.waitFor(() -> shot(12), 8000);
        final boolean[] seen = new boolean[3];
        final int energy = GameCanvas.energy;
        // Waits until waypoints 0 and 1 have both been visited and the player has lost energy,
        // keeping the player at x 200 or more throughout.
        Game.waitFor(() -> {
            seen[GameCanvas.waypointIndex] = true;
            if (Game.x() < 200) {
                Game.call("setPlayerX", 200);
            }
            return seen[0] && seen[1] && GameCanvas.energy < energy;
        }, 30000);
        // God mode and 5 health let the shots finish the boss; the loop faces it and fires each
        // pass.
        GameCanvas.godMode = true;
        health()[0] = 5;
        Game.waitFor(() -> {
            if (Game.x() < 200) {
                Game.call("setPlayerX", 200);
            }
            Game.set("facingLeft", xs()[0] < Game.x());
            Game.action(Game.FIRE);
            return health()[0] <= 0;
        }, 30000);
        Game.screen(121);
        GameCanvas.godMode = false;
    }

    /** The player, falling, is put at x, y and moved 10 px down. */
    static void fall(final int x, final int y) throws Exception {
        // Sets state 3, falling, before the move; the checks below expect landing to set it back
        // to 0.
        GameCanvas.playerState = 3;
        Game.call("setPlayerX", x);
        Game.call("setPlayerY", y);
        Game.call("movePlayerY", 10);
    }

    @Test
    public void wallsStopAndLandingFindsTheSurface() throws Exception {
        Game.newGame();
        Game.load(0);
        // The lock keeps frames from moving the player between these direct calls.
        synchronized (GameCanvas.instance) {
            // walls: the wall at x 192 stops a walk right at 183, from either side of the probe
            Game.call("setPlayerX", 180);
            Game.call("movePlayerX", 3);
            assertEquals(183, Game.x());
            Game.call("movePlayerX", 3);
            assertEquals(183, Game.x());
            // from the right, the wall's right edge at 224 stops a walk left at 232
            Game.call("setPlayerX", 234);
            Game.call("movePlayerX", -3);
            assertEquals(232, Game.x());
            // landing: a fall through the ground's top lands on it, through a ledge's top 4 px down
            fall(100, 90);
            assertEquals(96, Game.y());
            assertEquals(0, GameCanvas.playerState);
            fall(280, 60);
            assertEquals(68, Game.y());
            assertEquals(0, GameCanvas.playerState);
            // a fall that crosses no surface keeps falling
            fall(280, 20);
            assertEquals(30, Game.y());
            assertEquals(3, GameCanvas.playerState);
            // Puts the player back, standing on the ground, for the frames that follow.
            Game.call("setPlayerX", 100);
            Game.call("setPlayerY", 96);
            GameCanvas.playerState = 0;
        }
    }

    @Test
    public void damageScoreAndPickupRules() throws Exception {
        Game.newGame();
        Game.load(0);
        synchronized (GameCanvas.instance) {
            final int difficulty = GameCanvas.difficulty;
            // difficulty 0 takes two thirds of hits of 15 or more
            GameCanvas.difficulty = 0;
            GameCanvas.energy = 100;
            Game.call("drainEnergy", 30);
            assertEquals(80, GameCanvas.energy);
            Game.call("drainEnergy", 14);
            assertEquals(66, GameCanvas.energy);
            // At difficulty 1 the full 30 is taken: 66 to 36.
            GameCanvas.difficulty = 1;
            Game.call("drainEnergy", 30);
            assertEquals(36, GameCanvas.energy);
            // score doubles per difficulty step
            for (int d = 0; d < 3; d++) {
                GameCanvas.difficulty = d;
                final int score = GameCanvas.score;
                Game.call("addScore", 10);
                assertEquals(score + (10 << d), GameCanvas.score);
            }
            GameCanvas.difficulty = difficulty;
            // pickups: entity 2 is a type-1 pickup at the player's feet after this move
            Game.call("setPlayerX", 64);
            GameCanvas.itemCounts[1] = 30;
            GameCanvas.itemReady[1] = true;
            Game.call("pickUpItem", 2, 1, 30, true);
            assertEquals(1, types()[2]);
            // a full slot not yet unlocked still takes an unlocking pickup, and selects it
            GameCanvas.itemReady[1] = false;
            Game.call("pickUpItem", 2, 1, 30, true);
            assertEquals(0, types()[2]);
            assertTrue(GameCanvas.itemReady[1]);
            assertEquals(1, GameCanvas.selectedItem);
            assertEquals(30, GameCanvas.itemCounts[1]);
            // a slot below its maximum is filled up to it
            types()[2] = 1;
            GameCanvas.itemCounts[1] = 20;
            Game.call("pickUpItem", 2, 1, 30, true);
            assertEquals(30, GameCanvas.itemCounts[1]);
        }
    }

    @Test
    public void everyLevelFromTwoToThirteenIsFinishedByItsKeyAndExit() throws Exception {
        Game.newGame();
        GameCanvas.godMode = true;
        // On each level from 2 to 13 the key is at x 256 and the exit at x 336; god mode keeps the
        // player from dying on the way.
        for (int level = 2; level <= 13; level++) {
            Game.load(level);
            assertEquals(1, GameCanvas.keysLeft);
            Game.moveTo(256);
            assertEquals(0, GameCanvas.keysLeft);
            Game.moveTo(336);
            final int next = level + 1;
            // Waits for the level index to advance and the screen to settle before loading the
            // next level.
            Game.waitFor(() -> GameCanvas.levelIndex == next, 5000);
            Game.screen(112);
        }
        GameCanvas.godMode = false;
    }
}
