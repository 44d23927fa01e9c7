/*
 * Each test runs the real game under MicroEmulator with memory record stores, as GameHarness
 * starts it, so it begins at the logo and must pass the language and sound questions before any
 * menu. Keys go to the canvas one at a time, and results are read back from its fields, its texts
 * array and the game's record stores. Only the language test restarts with file record stores, so
 * that the saved choice outlives the MIDlet.
 */
package com.raldania.ronaldinho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the menus, each from the game's start. */
public class MenuJobsTest extends GameHarness {
    @Test
    public void firstStartShowsTheLogoForThreeSecondsThenTheLanguageChoiceThenTheSoundQuestion() throws Exception {
        // Timed from just after start, which already waited for the game loop, so the 2500 ms
        // bound leaves slack under three seconds.
        long started = System.currentTimeMillis();
        assertEquals(6, screen());
        waitFor("the logo ends", () -> screen() == 2);
        frame();
        check("logo shown about 3 s", System.currentTimeMillis() - started > 2500);
        assertEquals(1, subScreen());
        // Soft right must not leave the language choice: the sub screen stays 1.
        keys(SOFT_RIGHT);
        assertEquals("no back", 1, subScreen());
        // Right then select picks the other language: text 1 becomes "Play" and the Idioma store
        // holds "1#".
        keys(RIGHT, SELECT);
        assertEquals(2, subScreen());
        assertEquals("Play", text(1));
        assertEquals("1#", record("Idioma"));
    }

    @Test
    public void yesToSoundShowsTheBackgroundThenTheMenuWithMusic() throws Exception {
        toSoundQuestion();
        long answered = System.currentTimeMillis();
        // Yes shows sub screen 15 first; the time runs from before the answer, so the menu comes
        // about three seconds later.
        keys(SELECT);
        assertEquals(15, subScreen());
        waitScreen(2, 3);
        check("background shown about 3 s", System.currentTimeMillis() - answered > 2500);
        assertEquals(1, num("soundOn"));
        // Polled, since isPlaying turns true only once the player reports STARTED.
        waitFor("the main music plays", () -> playing("mainMusicId"));
    }

    @Test
    public void noToSoundKeepsTheMenuSilent() throws Exception {
        toMainMenu(SOFT_RIGHT);
        assertEquals(2, num("soundOn"));
        keys(RIGHT, LEFT);
        assertFalse(playing("mainMusicId"));
    }

    @Test
    public void mainMenuRunsThroughItsFiveLabelledEntries() throws Exception {
        toMainMenu(SOFT_RIGHT);
        // Entries run 1 to 5, each labelled with the text of the same index; a fifth RIGHT wraps
        // to 1, and LEFT from 1 wraps to 5.
        for (int entry = 1; entry <= 5; entry++) {
            assertEquals(entry, num("mainIndex"));
            assertEquals(text(entry), get(canvas, "menuLabel"));
            keys(RIGHT);
        }
        assertEquals(1, num("mainIndex"));
        keys(LEFT);
        assertEquals(5, num("mainIndex"));
        assertEquals("Salir", get(canvas, "menuLabel"));
    }

    @Test
    public void instructionsAreWrappedScrolledAndLeft() throws Exception {
        toMainMenu(SOFT_RIGHT);
        keys(RIGHT, RIGHT, SELECT);
        assertEquals(8, subScreen());
        Object view = get(canvas, "renderer");
        check("wrapped in many lines", (Integer) get(view, "textLength") > (Integer) get(view, "textLines"));
        hold(DOWN);
        int scrolled = num("scrollOffset");
        check("scrolled down", scrolled > 0);
        // One more frame after the release must leave the offset unchanged: scrolling happens only
        // while the key is held.
        frame();
        assertEquals(scrolled, num("scrollOffset"));
        hold(UP);
        assertEquals(0, num("scrollOffset"));
        keys(SOFT_RIGHT);
        assertEquals(3, subScreen());
    }

    @Test
    public void aboutShowsTheSeriesNumberAndScrolls() throws Exception {
        toMainMenu(SOFT_RIGHT);
        keys(LEFT, LEFT, SELECT);
        assertEquals(9, subScreen());
        String about = (String) get(canvas, "serialText");
        // The placeholder must have been replaced by the series number, and the same string must
        // be text 25.
        check(about, about.contains("Serie: LQNS42003") && !about.contains("$SERIE$"));
        assertEquals(about, text(25));
        hold(DOWN);
        check("scrolled down", num("scrollOffset") > 0);
        keys(SOFT_RIGHT);
        assertEquals(3, subScreen());
    }

    @Test
    public void optionsToggleTheSoundAndItsMusic() throws Exception {
        toMainMenu(SELECT);
        keys(RIGHT, SELECT);
        assertEquals(7, subScreen());
        assertEquals(text(8), get(canvas, "optionLabel"));
        // The first option is labelled text 8; LEFT brings the sound entry, whose label swaps
        // between text 30 and 31 as it is toggled.
        keys(LEFT);
        assertEquals(text(30), get(canvas, "optionLabel"));
        keys(SELECT);
        assertEquals(2, num("soundOn"));
        assertEquals(text(31), get(canvas, "optionLabel"));
        waitFor("the music stops", () -> !playing("mainMusicId"));
        keys(SELECT);
        assertEquals(text(30), get(canvas, "optionLabel"));
        waitFor("the music plays again", () -> playing("mainMusicId"));
        keys(LEFT);
        assertEquals(text(7), get(canvas, "optionLabel"));
        keys(RIGHT, SOFT_RIGHT);
        assertEquals(3, subScreen());
    }

    @Test
    public void languageChoiceLoadsEnglishAndSavesItForTheNextStart() throws Exception {
        // File record stores keep what the game saves across a restart; the @After stop still ends
        // the second run.
        stopGame();
        start("file");
        toMainMenu(SOFT_RIGHT);
        keys(RIGHT, SELECT, RIGHT, SELECT);
        assertEquals(1, subScreen());
        assertEquals("ESPA\u00d1OL", get(canvas, "languageName"));
        keys(RIGHT);
        assertEquals("ENGLISH", get(canvas, "languageName"));
        keys(SELECT);
        assertEquals(7, subScreen());
        assertEquals("Play", text(1));
        assertEquals("1#", record("Idioma"));
        keys(SOFT_RIGHT);
        assertEquals("Options", get(canvas, "menuLabel"));
        stopGame();
        // On the second start the saved language skips the choice: after the logo comes sub screen
        // 2, already in English.
        start("file");
        waitFor("the logo ends", () -> screen() == 2);
        frame();
        assertEquals("straight to the sound question", 2, subScreen());
        assertEquals("Play", text(1));
    }

    @Test
    public void highScoresStartAsFiveEmptyRows() throws Exception {
        toMainMenu(SOFT_RIGHT);
        keys(RIGHT, SELECT, SELECT);
        assertEquals(10, subScreen());
        String[][] scores = (String[][]) get(canvas, "scores");
        for (String[] row : scores) {
            assertArrayEquals(new String[] {"---", "0", "0"}, new String[] {row[0], row[1], row[2]});
        }
        // Five rows of three fields, each field followed by '#'.
        assertEquals("---#0#0#---#0#0#---#0#0#---#0#0#---#0#0#", record("scores"));
        keys(SOFT_RIGHT);
        assertEquals(7, subScreen());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu(SOFT_RIGHT);
        keys(LEFT);
        // press, not keys: keys would wait for another frame, which may never come once the loop
        // has stopped.
        press(SELECT);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(false, get(canvas, "running"));
    }
}
