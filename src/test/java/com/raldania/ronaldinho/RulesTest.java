package com.raldania.ronaldinho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.KeyQueue;

/** The rules that the jobs rest on, through the game's own classes as the running MIDlet has them. */
public class RulesTest extends GameHarness {
    static final String[] LANGUAGES = {"ES", "EN", "FR", "AL"};

    @Test
    public void keyQueueTranslatesKeysAndKeepsTheirOrderRoundItsRing() {
        KeyQueue queue = new KeyQueue();
        assertEquals(Character.MAX_VALUE, queue.next());
        queue.pressKey('5');
        queue.releaseKey(SELECT);
        queue.pressKey(1234);
        queue.pressKey('*');
        for (int key : new int[] {UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT, SOFT_RIGHT}) queue.pressKey(key);
        assertEquals('5', queue.next());
        assertEquals(0, queue.lastKind);
        assertEquals('\u0002', queue.next());
        assertEquals(1, queue.lastKind);
        assertEquals('*', queue.next());
        assertEquals("\u0005\u0006\u0003\u0004\u0002\u0000\u0001", "" + queue.next() + queue.next() + queue.next()
                + queue.next() + queue.next() + queue.next() + queue.next());
        assertFalse(queue.available);
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 40; i++) queue.pressKey('0' + i % 10);
            for (int i = 0; i < 40; i++) assertEquals((char) ('0' + i % 10), queue.next());
        }
        assertFalse(queue.available);
    }

    @Test
    public void keyQueueLosesNoKeyWhileTheGameTakesThem() throws Exception {
        KeyQueue queue = new KeyQueue();
        AtomicInteger taken = new AtomicInteger();
        AtomicBoolean stop = new AtomicBoolean();
        Thread game = new Thread(() -> {
            while (!stop.get()) if (queue.next() != Character.MAX_VALUE) taken.incrementAndGet();
        });
        game.start();
        long end = System.currentTimeMillis() + 1000;
        try {
            for (int pressed = 2; System.currentTimeMillis() < end; pressed += 2) {
                queue.pressKey('1');
                queue.pressKey('2');
                while (taken.get() < pressed) check("every key taken", System.currentTimeMillis() < end + 1000);
            }
        } finally {
            stop.set(true);
        }
    }

    @Test
    public void wrapKeepsLinesWithinTheWidthAndBreaksAtLineBreaks() throws Exception {
        Object font = get(view(), "bodyFont");
        String text = text(18);
        short[][] lines = (short[][]) call(font, "wrap", text.toCharArray(), 194);
        check("many lines", lines.length > 5);
        int next = 0;
        for (short[] line : lines) {
            check("within the width", line[2] > 0 && line[2] <= 194);
            assertEquals("lines follow each other", next, line[0]);
            check("a line ends with a word", line[1] + 1 == text.length() || " \n".indexOf(text.charAt(line[1] + 1)) >= 0);
            next = line[1] + 2;
        }
        assertEquals(text.length() + 1, next);
        short[][] two = (short[][]) call(font, "wrap", "ab\ncd".toCharArray(), 194);
        assertArrayEquals(new short[] {0, 1}, new short[] {two[0][0], two[0][1]});
        assertArrayEquals(new short[] {3, 4}, new short[] {two[1][0], two[1][1]});
    }

    @Test
    public void spriteTimelinesLoopOrHoldTheirLastFrame() throws Exception {
        Object sheet = type("unnamed.SpriteSheet").getConstructor(DataInputStream.class)
                .newInstance(call(get(view(), "assets"), "loadSpriteData", "ronaldinho.lqa"));
        assertEquals(0, call(sheet, "frameAt", 0, 0L, true));
        assertEquals(1, call(sheet, "frameAt", 0, 130L, true));
        assertEquals(0, call(sheet, "frameAt", 0, 250L, true));
        assertEquals(1, call(sheet, "frameAt", 0, 250L, false));
    }

    @Test
    public void everyImageSheetAndFontLoadsAndDraws() throws Exception {
        Object assets = get(view(), "assets");
        String[] images = {"senales.png", "logo.png", "vidas.png", "tilemenusB.png", "fondo1.png", "trans.png", "Tiles.png"};
        int[][] sizes = {{133, 15}, {208, 208}, {15, 15}, {138, 138}, {208, 208}, {32, 32}, {128, 192}};
        for (int i = 0; i < images.length; i++) {
            Image image = (Image) call(assets, "loadImage", images[i]);
            assertArrayEquals(images[i], sizes[i], new int[] {image.getWidth(), image.getHeight()});
        }
        String[] sheets = {"ronaldinho.lqa", "ronal_estatic.lqa", "Ronaldinho_pelotazo.lqa", "movimiento_maloso_y_pelotazo.lqa"};
        int[] animations = {9, 4, 4, 13};
        for (int i = 0; i < sheets.length; i++) {
            Object sheet = type("unnamed.SpriteSheet").getConstructor(DataInputStream.class)
                    .newInstance(call(assets, "loadSpriteData", sheets[i]));
            for (int animation = 0; animation < animations[i]; animation++) {
                Image image = Image.createImage(64, 64);
                image.getGraphics().fillRect(0, 0, 64, 64);
                call(sheet, "drawAnimated", image.getGraphics(), animation, 1000L, 32, 32, true);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 32, 32, 1, 1);
                check(sheets[i] + " draws animation " + animation, (pixel[0] & 0xffffff) != 0);
            }
        }
        StringBuilder all = new StringBuilder("ESPA\u00d1OL ENGLISH FRAN\u00e7OISE DEUTCH SPRACHE W\u00c4HLEN 0123456789\u00ba:x-");
        for (String language : LANGUAGES) {
            for (String s : (String[]) callStatic("unnamed.Storage", "readStrings", open("/textos_" + language + ".txt"), 37)) all.append(s.replace("$SERIE$", ""));
        }
        for (String s : (String[]) get(canvas, "letters")) all.append(s);
        Graphics g = Image.createImage(208, 208).getGraphics();
        for (String name : new String[] {"font", "headerFont", "bodyFont"}) {
            Object font = get(view(), name);
            for (char c : all.toString().replace(" ", "").replace("\n", "").toCharArray()) {
                check(name + " has " + c, (Integer) call(font, "drawText", g, new char[] {c}, 0, 0, Graphics.TOP) > 1);
            }
        }
    }

    @Test
    public void fontsReachGlyphsPast127AndGiveTheClipBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream font = new DataOutputStream(bytes);
        font.write(new byte[] {0, (byte) 130});
        font.write(new byte[129 * 6]);
        font.write(new byte[] {0, 0, 5, 5, 0, 0, 5, 1, 2, 3, 1});
        font.writeChar('A');
        font.write(new byte[] {1, (byte) 129});
        font.write((byte[]) call(get(view(), "assets"), "loadFontData", "vidas.png"));
        Object made = type("unnamed.BitmapFont").getConstructor(byte[].class).newInstance(bytes.toByteArray());
        Graphics g = Image.createImage(208, 208).getGraphics();
        g.setClip(10, 20, 100, 50);
        assertEquals("the width of glyph 129", 5, call(made, "drawText", g, "A".toCharArray(), 104, 40, Graphics.TOP | Graphics.HCENTER));
        assertArrayEquals("the clip given back", new int[] {10, 20, 100, 50}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    DataInputStream open(String resource) throws Exception {
        return (DataInputStream) callStatic("unnamed.Storage", "openResource", resource);
    }

    @Test
    public void storageReplacesReadsTextsAndKeepsRecords() throws Exception {
        assertEquals("a-b-", callStatic("unnamed.Storage", "replaceAll", "a$X$b$X$", "$X$", "-"));
        assertEquals("-ab", callStatic("unnamed.Storage", "replaceAll", "$X$ab", "$X$", "-"));
        assertEquals("ab", callStatic("unnamed.Storage", "replaceAll", "ab", "$X$", "-"));
        for (String language : LANGUAGES) {
            DataInputStream in = open("/textos_" + language + ".txt");
            String[] texts = (String[]) callStatic("unnamed.Storage", "readStrings", in, 37);
            for (String s : texts) check(language + " text", s != null && s.indexOf('\u00ac') < 0);
            check(language + " line breaks", texts[18].indexOf('\n') > 0);
            assertEquals(language + " has 37 texts", -1, in.read());
        }
        for (String value : new String[] {"first", "second"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DataOutputStream(out).writeUTF(value);
            callStatic("unnamed.Storage", "saveRecordStore", "test", out);
            assertEquals(value, record("test"));
        }
        callStatic("unnamed.Storage", "clearRecordStore", "test");
        assertNull(record("test"));
    }

    @Test
    public void mapsLoadTheirHeaderAndTilesAndCanBePlayed() throws Exception {
        for (int m = 1; m <= 10; m++) {
            DataInputStream raw = open("/mapa" + m + ".bin");
            Object map = type("unnamed.MapLoader").getConstructor(String.class).newInstance("/mapa" + m + ".bin");
            call(map, "readHeader");
            assertEquals(raw.readByte(), get(map, "width"));
            assertEquals(raw.readByte(), get(map, "height"));
            byte[] tiles = (byte[]) call(map, "readTiles");
            int cols = (Byte) get(map, "width");
            assertEquals(cols * (Byte) get(map, "height"), tiles.length);
            int floor = 0;
            for (int i = 0; i < tiles.length; i++) {
                int stored = raw.readUnsignedByte();
                assertEquals(stored == 0xFF ? 0 : stored + 1, tiles[i]);
                boolean border = i < cols || i >= tiles.length - cols || i % cols == 0 || i % cols == cols - 1;
                check("mapa" + m + " border", !border || !walkable(tiles[i]));
                floor += tiles[i] == 11 ? 1 : 0;
            }
            check("mapa" + m + " start and rivals' home", tiles[1 + cols] == 11 && tiles[10 + 8 * cols] == 11);
            check("mapa" + m + " room for the flags", floor > 20);
        }
    }

    @Test
    public void highScoresSortAndTakeOnlyScoresThatMakeTheTable() throws Exception {
        String[][] table = {{"AAA", "100", "1"}, {"BBB", "900", "3"}, {"CCC", "500", "2"}, {"DDD", "50", "1"}, {"EEE", "300", "4"}};
        set(canvas, "scores", table);
        call(canvas, "sortScores");
        String[] order = new String[5];
        for (int i = 0; i < 5; i++) order[i] = table[i][0] + table[i][1] + table[i][2];
        assertArrayEquals(new String[] {"BBB9003", "CCC5002", "EEE3004", "AAA1001", "DDD501"}, order);
        assertFalse((Boolean) callStatic("unnamed.GameCanvas", "qualifiesForScore", 49, table));
        check("a score that makes the table", (Boolean) callStatic("unnamed.GameCanvas", "qualifiesForScore", 50, table));
        call(canvas, "recordScore", "ZZZ".toCharArray(), 700, 5);
        for (int i = 0; i < 5; i++) order[i] = table[i][0] + table[i][1];
        assertArrayEquals(new String[] {"BBB900", "ZZZ700", "CCC500", "EEE300", "AAA100"}, order);
    }

    @Test
    public void levelsAfterTheTenthGoRoundTheMapsAgain() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        keys(SOFT_LEFT);
        set(canvas, "level", 19);
        call(canvas, "nextLevel");
        assertEquals(20, num("level"));
        checkWallsOf(10);
    }

    @Test
    public void aSoundPlaysAgainAfterItEnded() throws Exception {
        Object sound = get(canvas, "sound");
        int flag = num("flagSoundId");
        call(sound, "play", flag);
        check("playing", (Boolean) call(sound, "isPlaying", flag));
        waitFor("the sound ends", () -> !(Boolean) call(sound, "isPlaying", flag));
        call(sound, "play", flag);
        check("playing again", (Boolean) call(sound, "isPlaying", flag));
        call(sound, "stop", flag);
        assertFalse((Boolean) call(sound, "isPlaying", flag));
    }
}
