/*
 * Plays the real game under MicroEmulator through GameHarness: each test reaches a new game from
 * the first start, drives the player with arrow keys along shortest corridor paths, stuns rivals
 * through their fields when they would get in the way, and checks score, lives, tiles and record
 * stores. Tiles read as the harness does: 10 an untaken flag, 12 a taken one, 9, 13 and 21 items,
 * 22 the ball, and 11 what a taken item or ball leaves. Points are checked with worth, so anything
 * picked up on the way counts too.
 */
package com.raldania.ronaldinho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The jobs of playing, each from the game's start. */
public class PlayJobsTest extends GameHarness {
    @Test
    public void newGameStartsLevelOneFromTheFirstMap() throws Exception {
        toMainMenu(SOFT_RIGHT);
        // With no saved game, SELECT on the first entry goes straight to the help on screen 14,
        // and '5' starts play.
        keys(SELECT);
        assertEquals(14, screen());
        keys('5');
        waitFor("the game runs", () -> running());
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(4, num("rivalCount"));
        frame();
        checkWallsOf(1);
        byte[] tiles = tiles();
        // An item or the ball may already be taken on the start tile, so those counts begin from
        // the taken fields.
        int flags = 0, items = num("itemsTaken"), balls = (Boolean) get(canvas, "ballTaken") ? 1 : 0;
        for (int i = 0; i < tiles.length; i++) {
            flags += tiles[i] == 10 || tiles[i] == 12 ? 1 : 0;
            items += (tiles[i] == 9 || tiles[i] == 13 || tiles[i] == 21) ? 1 : 0;
            balls += tiles[i] == 22 ? 1 : 0;
        }
        assertEquals(2, flags);
        assertEquals(num("itemCount"), items);
        check("0-3 items", items <= 3);
        assertEquals(1, balls);
        for (short flag : (short[]) get(canvas, "flagOrder")) check("a flag", tiles[flag] == 10 || tiles[flag] == 12);
        // Every rival starts on column 10, row 8, and the player on column 1, row 1; with 32-pixel
        // tiles their centres are 336,272 and 48,48, as checked after a catch.
        for (Object rival : rivals()) assertEquals(10 + 8 * columns(), tileOf(rival));
        assertEquals(1 + columns(), playerTile());
    }

    @Test
    public void ronaldinhoRunsUntilAWallStopsHimAndTheViewScrolls() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        byte[] map = tiles();
        int wall = 2;
        while (walkable(map[columns() + wall])) wall++;
        // All rivals share a start tile, so the first one's place serves as home for each.
        int[] home = {(Integer) get(rivals()[0], "x"), (Integer) get(rivals()[0], "y")};
        // One press is enough: he runs until the wall stops him, shown as screen 11.
        keys(RIGHT);
        waitFor("a wall stops him", () -> screen() == 11);
        assertEquals(columns() + wall - 1, playerTile());
        assertEquals(48, mapY());
        check("the view scrolled", num("viewX") < 0);
        boolean wandered = false;
        for (Object rival : rivals()) wandered |= (Integer) get(rival, "x") != home[0] || (Integer) get(rival, "y") != home[1];
        check("the rivals wander", wandered);
    }

    @Test
    public void collectingScoresFlagsItemsTheBallAndOneExtraLife() throws Exception {
        toMainMenu(SELECT);
        cleanGame(true);
        calmRivals(true);
        set(canvas, "score", 3950);
        int item = find(9, 13, 21);
        // Indexed by tile number minus 9: tile 9 gives 300, 13 gives 100 and 21 gives 200, the
        // values worth uses.
        int points = new int[] {300, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 200}[tiles()[item] - 9];
        byte[] before = tiles().clone();
        reach(item);
        waitFor("the item is taken", () -> tiles()[item] == 11);
        frame();
        assertEquals(points, num("popupPoints"));
        check("a rising number", (Boolean) get(view(), "popupShown") && num("popupY") - num("popupMinY") <= 40);
        assertEquals(3950 + worth(before, tiles()), num("score"));
        // For example, an item of 100 takes the score from 3950 to 4050 and the lives from 3 to 4.
        assertEquals("an extra life at 4000", 4, num("lives"));
        int flag = ((short[]) get(canvas, "flagOrder"))[0];
        int score = num("score");
        before = tiles().clone();
        reach(flag);
        waitFor("the flag is taken", () -> tiles()[flag] == 12);
        frame();
        waitFor("the flag sound", () -> playing("flagSoundId"));
        assertEquals(score + worth(before, tiles()), num("score"));
        // The flag raises the score further, yet lives stay at 4: the extra life is given once.
        assertEquals("one extra life only", 4, num("lives"));
        int ball = find(22);
        reach(ball);
        waitFor("the ball is taken", () -> (Boolean) get(canvas, "ballTaken"));
        assertEquals(11, tiles()[ball]);
    }

    @Test
    public void aKickCapturesARivalThatStaysStunnedForAWhile() throws Exception {
        toMainMenu(SOFT_RIGHT);
        cleanGame(false);
        int score = 0;
        byte[] before = null;
        long end = System.currentTimeMillis() + 180000;
        while (num("captures") == 0) {
            check("a capture in 3 minutes", System.currentTimeMillis() < end);
            int toward = rivalInLine();
            if (!running()) { // caught before a rival came in line: a new game, with the ball elsewhere
                waitFor("the game goes on", () -> running());
                saveAndQuit();
                cleanGame(false);
            } else if (!(Boolean) get(canvas, "ballTaken")) {
                fetchBall();
            } else if (toward != 0) {
                // Score and tiles are kept before each kick, so the last kick, the one that
                // captures, sets the baseline.
                score = num("score");
                before = tiles().clone();
                // The arrow turns him toward the rival, then '5' kicks; the wait ends once the
                // screen leaves 13.
                press(toward);
                keys('5');
                waitFor("the kick ends", () -> screen() != 13);
            }
            Thread.sleep(5);
        }
        Object hit = null;
        // Kinds 4 and 5 are those nearestRival skips as unable to catch; the last rival with
        // either is taken as hit.
        for (Object rival : rivals()) if ((Integer) get(rival, "kind") >= 4) hit = rival;
        check("a rival is captured", hit != null);
        assertEquals(score + 100 + worth(before, tiles()), num("score"));
        assertEquals(100, num("bonusPoints"));
        check("a rising number", (Boolean) get(view(), "bonusShown"));
        Object rival = hit;
        // Every other rival is stunned for good, so none can end the run while this one is
        // watched.
        calmRivals(true, rival);
        // Kind 5 passes to 4 when the stun begins; the stun must last 6000 ms within a 100 ms
        // margin.
        waitFor("the rival is stunned", () -> (Integer) get(rival, "kind") != 5);
        assertEquals(4, get(rival, "kind"));
        long stunned = (Long) get(rival, "endTime") - (Long) get(rival, "stunAt");
        check("stunned for 6 s", stunned >= 6000 && stunned < 6100);
        int x = (Integer) get(rival, "x"), y = (Integer) get(rival, "y");
        for (int i = 0; i < 5; i++) frame();
        assertArrayEquals("still while stunned", new int[] {x, y}, new int[] {(Integer) get(rival, "x"), (Integer) get(rival, "y")});
        waitFor("the rival wakes", () -> (Integer) get(rival, "kind") == 2);
    }

    /**
     * The arrow toward a rival in a clear corridor line with him, within the ball's reach,
     * that he can turn to now; or 0.
     */
    int rivalInLine() throws Exception {
        // Directions are indexed 0 right, 1 up, 2 down, 3 left, so dir + facing == 3 means the
        // reverse of his facing.
        int facing = num("facing");
        for (int dir = 0; dir < 4; dir++) {
            int dx = new int[] {1, 0, 0, -1}[dir], dy = new int[] {0, -1, 1, 0}[dir];
            // A turn counts as possible when stopped on screen 11, or when it keeps or reverses
            // the facing.
            boolean turnable = screen() == 11 || dir == facing || dir + facing == 3;
            for (Object rival : rivals()) {
                // ahead projects the rival's offset onto the direction; aside takes the other
                // axis, its sign irrelevant as only its size is tested. A rival 96 pixels right on
                // the same row gives ahead 96, aside 0 for direction 0.
                int ahead = ((Integer) get(rival, "x") - mapX()) * dx + ((Integer) get(rival, "y") - mapY()) * dy;
                int aside = ((Integer) get(rival, "x") - mapX()) * dy + ((Integer) get(rival, "y") - mapY()) * dx;
                // Only a rival still hittable, 35 to 129 pixels ahead and under 10 aside, counts.
                boolean clear = turnable && (Integer) get(rival, "kind") < 4 && ahead > 34 && ahead < 130 && Math.abs(aside) < 10;
                for (int d = 0; clear && d < ahead; d += 16) {
                    clear = walkable(tiles()[(mapX() + d * dx) / 32 + (mapY() + d * dy) / 32 * columns()]);
                }
                if (clear) return new int[] {RIGHT, UP, DOWN, LEFT}[dir];
            }
        }
        return 0;
    }

    /** Takes the ball while the rivals are calm, then wakes them. */
    void fetchBall() throws Exception {
        calmRivals(true);
        reach(find(22));
        waitFor("the ball is taken", () -> (Boolean) get(canvas, "ballTaken"));
        calmRivals(false);
    }

    /**
     * Runs at the nearest rival until he is caught.
     * @return Whether a rival was seen chasing him.
     */
    boolean getCaught() throws Exception {
        int lastTile = -1;
        boolean chased = false;
        while (screen() != 10) {
            if (running() && playerTile() != lastTile) {
                lastTile = playerTile();
                byte[] map = tiles();
                // Re-aimed only when his tile changes, along a path that ignores flags and items
                // so he heads straight for the rival.
                press(arrow(lastTile, firstStep(map, lastTile, tileOf(nearestRival()), new boolean[map.length])));
            }
            for (Object rival : rivals()) chased |= (Integer) get(rival, "kind") == 1;
            Thread.sleep(5);
        }
        return chased;
    }

    @Test
    public void caughtCostsALifeAndPutsEveryoneBack() throws Exception {
        toMainMenu(SOFT_RIGHT);
        cleanGame(false);
        // Kept so the ball's return to its tile after the catch can be checked.
        int ball = find(22);
        fetchBall();
        check("a rival chases him", getCaught());
        // The life is taken only when play resumes: 3 on the message screen 5, 2 afterwards.
        assertEquals(3, num("lives"));
        waitScreen(5, -1);
        assertEquals(text(23), "\u00a1Te han pillado!");
        waitFor("the game goes on", () -> running());
        assertEquals(2, num("lives"));
        // Within 12 pixels, summed over both axes, of the start centres.
        check("back at the start", Math.abs(mapX() - 48) + Math.abs(mapY() - 48) <= 12);
        for (Object rival : rivals()) {
            check("rivals back home", Math.abs((Integer) get(rival, "x") - 336) + Math.abs((Integer) get(rival, "y") - 272) <= 12);
        }
        assertEquals(22, tiles()[ball]);
        assertEquals(false, get(canvas, "ballTaken"));
    }

    @Test
    public void takingTheFlagsInOrderClearsTheLevelWithItsBonus() throws Exception {
        toMainMenu(SELECT);
        cleanGame(false);
        calmRivals(true);
        byte[] before = tiles().clone();
        short[] order = (short[]) get(canvas, "flagOrder");
        // Reaching the flags in flagOrder's sequence must leave inOrder true.
        for (short flag : order) reach(flag);
        waitScreen(3, -1);
        long shown = System.currentTimeMillis();
        assertEquals(true, get(canvas, "inOrder"));
        assertEquals(2, num("flagsTaken"));
        // A new game starts at 0, so the score is the pickups plus a bonus of 1000; two flags
        // alone at 500 each give 2000.
        assertEquals(worth(before, tiles()) + 1000, num("score"));
        waitFor("the level-clear music", () -> playing("transitionMusicId"));
        waitFor("the next level", () -> running());
        check("results for 5 s", System.currentTimeMillis() - shown > 4500);
        assertEquals(2, num("level"));
        checkWallsOf(2);
        int flags = 0;
        for (byte tile : tiles()) flags += tile == 10 ? 1 : 0;
        assertEquals(3, flags);
    }

    @Test
    public void zeroTogglesTheMinimapWithTheRivals() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        // The first '0' sets mode 0, drawing each rival's minimap cursor in red; the second sets
        // mode 1 and the red is gone.
        keys('0');
        assertEquals(0, num("miniMapMode"));
        int[] shown = cursorColours();
        for (int colour : shown) assertEquals(0xff0000, colour & 0xffffff);
        keys('0');
        assertEquals(1, num("miniMapMode"));
        for (int colour : cursorColours()) check("no minimap", (colour & 0xffffff) != 0xff0000);
    }

    /** Paints the game and reads the colours at the minimap cursors of the rivals. */
    int[] cursorColours() throws Exception {
        // The canvas paints into a mutable 208 by 208 image so its pixels can be read back.
        Image image = Image.createImage(208, 208);
        Object[] rivals = rivals();
        int[] x = new int[rivals.length], y = new int[rivals.length];
        for (int i = 0; i < rivals.length; i++) {
            // One 3-pixel cell per 32-pixel tile from 12,138: a rival at 336,272 has its cell at
            // 42,162, and the pixel one in from that corner is read.
            x[i] = 12 + (Integer) get(rivals[i], "x") / 32 * 3;
            y[i] = 138 + (Integer) get(rivals[i], "y") / 32 * 3;
        }
        call(canvas, "paint", image.getGraphics());
        int[] colours = new int[rivals.length];
        for (int i = 0; i < rivals.length; i++) image.getRGB(colours, i, 1, x[i] + 1, y[i] + 1, 1, 1);
        return colours;
    }

    @Test
    public void inGameMenuResumesTogglesSoundAndShowsInstructions() throws Exception {
        toMainMenu(SELECT);
        newGame();
        keys(SOFT_RIGHT);
        assertEquals(7, screen());
        // The second entry turns sound off, from the yes given at the start to 2, without leaving
        // the menu.
        keys(DOWN, SELECT);
        assertEquals(2, num("soundOn"));
        assertEquals(7, screen());
        keys(DOWN, SELECT);
        waitScreen(2, 8);
        keys(SOFT_RIGHT);
        assertEquals(7, screen());
        keys(UP, UP, SELECT);
        assertEquals(1, screen());
        keys(SOFT_LEFT);
        assertEquals(7, screen());
    }

    @Test
    public void aSavedGameComesBackWithEveryField() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        keys(RIGHT);
        waitFor("a wall stops him", () -> screen() == 11);
        // The single UP is expected to land on the save-and-quit entry, as the record check after
        // SELECT confirms.
        keys(SOFT_LEFT, UP);
        String[] fields = {"level", "lives", "score", "playerX", "playerY", "viewX", "viewY", "flagCount", "flagsTaken",
            "orderIndex", "inOrder", "ballTaken", "rivalCount", "stepSize", "rivalSpeed", "stunDuration", "miniMapMode", "ballIndex"};
        Object[] kept = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) kept[i] = get(canvas, fields[i]);
        byte[] map = tiles().clone();
        short[] order = ((short[]) get(canvas, "flagOrder")).clone();
        short[] places = ((short[]) get(canvas, "tileIndices")).clone();
        int[] rivalsAt = new int[8];
        for (int i = 0; i < 4; i++) {
            rivalsAt[2 * i] = (Integer) get(rivals()[i], "x");
            rivalsAt[2 * i + 1] = (Integer) get(rivals()[i], "y");
        }
        keys(SELECT);
        waitScreen(2, 3);
        // Every saved field is then scrambled, so the resumed values can only come from the
        // record.
        check("saved", record("Game") != null);
        set(canvas, "level", 7);
        set(canvas, "score", 1);
        set(canvas, "lives", 1);
        set(canvas, "playerX", 0);
        set(canvas, "ballIndex", 0);
        set(view(), "tileMap", new byte[map.length]);
        set(canvas, "flagOrder", null);
        for (Object rival : rivals()) set(rival, "x", 0);
        keys(SELECT);
        // With a saved game the first entry opens the popup on sub screen 6; SELECT on its first
        // entry, not the one newGame moves to, continues the saved game.
        assertEquals(6, subScreen());
        keys(SELECT);
        waitFor("the game goes on", () -> running());
        for (int i = 0; i < fields.length; i++) assertEquals(fields[i], kept[i], get(canvas, fields[i]));
        assertArrayEquals(map, tiles());
        assertArrayEquals(order, (short[]) get(canvas, "flagOrder"));
        assertArrayEquals(places, (short[]) get(canvas, "tileIndices"));
        for (int i = 0; i < 4; i++) {
            int moved = Math.abs(rivalsAt[2 * i] - (Integer) get(rivals()[i], "x")) + Math.abs(rivalsAt[2 * i + 1] - (Integer) get(rivals()[i], "y"));
            check("rival " + i + " back where it was, but for a step", moved <= 6);
        }
        saveAndQuit();
        set(canvas, "extraLifeGiven", true);
        set(canvas, "captures", 3);
        set(canvas, "difficulty", 1);
        // Fields outside the saved list were set non-zero; the second popup entry asks on sub
        // screen 11, and soft left confirms a new game that must reset them and delete the saved
        // record.
        keys(SELECT, DOWN, SELECT);
        assertEquals(11, subScreen());
        keys(SOFT_LEFT);
        assertEquals(14, screen());
        keys('5');
        waitFor("a new game", () -> running());
        assertEquals(0, num("score"));
        assertEquals(0, num("captures"));
        assertEquals(false, get(canvas, "extraLifeGiven"));
        assertEquals(0, num("difficulty"));
        assertNull(record("Game"));
    }

    @Test
    public void gameOverTakesANameForTheHighScores() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        for (int life = 3; life > 0; life--) {
            // Each catch costs one of the three lives; between catches the wait lets the caught
            // and message screens pass.
            getCaught();
            waitFor("the game goes on", () -> screen() != 10 && screen() != 5);
        }
        waitScreen(4, -1);
        long over = System.currentTimeMillis();
        waitScreen(8, -1);
        check("game over for 3 s", System.currentTimeMillis() - over > 2500);
        assertNull(record("Game"));
        // Score and level are read before the name is entered; the key sequence is expected to
        // spell the name in row[0].
        String[] row = {"B*A", "" + num("score"), "" + num("level")};
        keys(DOWN, RIGHT, UP, UP, SELECT);
        waitScreen(2, 10);
        String[] first = ((String[][]) get(canvas, "scores"))[0];
        assertArrayEquals(row, new String[] {first[0], first[1], first[2]});
        assertEquals(row[0] + "#" + row[1] + "#" + row[2] + "#---#0#0#---#0#0#---#0#0#---#0#0#", record("scores"));
        keys(SOFT_RIGHT);
        assertEquals(3, subScreen());
    }
}
