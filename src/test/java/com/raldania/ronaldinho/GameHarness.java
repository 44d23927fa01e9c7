package com.raldania.ronaldinho;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator, headless, as the emulator runs it: its classes
 * come through MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
public abstract class GameHarness {
    /**
     * Negative codes for the arrows, select and soft keys, passed straight to keyPressed; digit
     * keys are passed as their characters, such as '5' and '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The running GameMidlet. */
    protected MIDlet midlet;

    /** Its GameCanvas. */
    protected Object canvas;

    @Before
    public void startGame() throws Exception {
        // In-memory record stores, so each test begins as a first start with nothing saved.
        start("memory");
    }

    /** Starts the MIDlet with MicroEmulator's record stores of that kind ("memory" or "file"). */
    void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "com.raldania.ronaldinho.GameMidlet"});
        // The MIDlet starts asynchronously, so it is polled for. The class name is compared rather
        // than using instanceof, because the MIDlet class loader loads its own copy of the class.
        midlet = waitFor("the MIDlet starts", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return (m != null && m.getClass().getName().equals("com.raldania.ronaldinho.GameMidlet")) ? m : null;
        });
        canvas = get(midlet, "screen");
        // waitFor treats a false "running" as not yet, so this returns once the game loop has set
        // it.
        waitFor("the game loop runs", () -> get(canvas, "running"));
    }

    @After
    public void stopGame() throws Exception {
        set(canvas, "running", false);
        // Waits until the emulator drops this MIDlet, so the next start does not find the old one.
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Polls until the condition gives a non-null, non-false value, for 30 s at most. */
    static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        // Gives up after 30 s, polling every 10 ms. An exception thrown by the condition is not
        // retried; it ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            // Only null or Boolean false keep waiting; any other value, even an Integer 0, counts
            // as done.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** Presses and releases a key, as the emulator hands it to the canvas. */
    void press(int code) throws Exception {
        // Calls the canvas directly, bypassing the emulator's input queue, so the call returns
        // before the game has acted on the key.
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
    }

    /** Presses keys one after another, each once the game has taken the one before. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            Object queue = get(canvas, "keys");
            // The game's key queue reports nothing available once it has taken the key. A frame is
            // then awaited so the key's effect is applied before the next press.
            waitFor("the key is taken", () -> !(Boolean) get(queue, "available"));
            frame();
        }
    }

    /** Waits until the game loop has finished the frame under way. */
    void frame() throws Exception {
        // frameTime changes every frame. If the loop has stopped, this times out after 30 s.
        long now = (Long) get(canvas, "frameTime");
        waitFor("a frame", () -> (Long) get(canvas, "frameTime") != now);
    }

    /** Holds a key down for a few frames. */
    void hold(int code) throws Exception {
        // Two frames between press and release, so the game sees the key held across frames, as
        // scrolling needs.
        call(canvas, "keyPressed", code);
        frame();
        frame();
        call(canvas, "keyReleased", code);
        frame();
    }

    int screen() throws Exception { return (Integer) get(canvas, "screen"); }
    int subScreen() throws Exception { return (Integer) get(canvas, "subScreen"); }
    int num(String field) throws Exception { return (Integer) get(canvas, field); }
    String text(int index) throws Exception { return ((String[]) get(canvas, "texts"))[index]; }

    void waitScreen(int screen, int subScreen) throws Exception {
        // A negative subScreen matches any subScreen of the screen.
        waitFor("screen " + screen + "/" + subScreen, () -> screen() == screen && (subScreen < 0 || subScreen() == subScreen));
    }

    /** From a first start, keeps the language (Spanish) and waits for the sound question. */
    void toSoundQuestion() throws Exception {
        // Screen 2 subScreens: 1 is the language choice, 2 the sound question, 3 the main menu.
        waitScreen(2, 1);
        keys(SELECT);
        waitScreen(2, 2);
    }

    /** From a first start, answers the language and sound questions and waits for the main menu. */
    void toMainMenu(int answer) throws Exception {
        toSoundQuestion();
        keys(answer);
        waitScreen(2, 3);
        frame();
    }

    /** Whether a sound of the game's SoundPlayer is playing. */
    boolean playing(String idField) throws Exception {
        return (Boolean) call(get(canvas, "sound"), "isPlaying", num(idField));
    }

    /** The first record of a record store, read by the game's own Storage, or null. */
    String record(String store) throws Exception {
        // Goes through the game's own Storage class, loaded by the MIDlet loader, so it sees the
        // same record stores as the game. Null when the store is absent.
        DataInputStream in = (DataInputStream) callStatic("unnamed.Storage", "loadRecordStore", store);
        return in == null ? null : in.readUTF();
    }

    // ---- playing

    /** From the main menu's first entry: play, new game if a game is saved, then 5 on the help. */
    void newGame() throws Exception {
        keys(SELECT);
        // subScreen 6 is the popup shown when a saved game exists. Entry 1 is chosen, then
        // SOFT_LEFT confirms.
        if (subScreen() == 6) {
            while (num("popupIndex") != 1) keys(DOWN);
            keys(SELECT, SOFT_LEFT);
        }
        waitScreen(14, -1);
        // Screen 14 is the help, which '5' leaves.
        keys('5');
        waitFor("the game runs", () -> running());
        frame();
    }

    /**
     * Starts new games until one has nothing taken on Ronaldinho's first tile (the game may put
     * a flag, an item or the ball there), each of them can be reached without running over another,
     * and an item is on the map if asked.
     */
    void cleanGame(boolean withItem) throws Exception {
        newGame();
        // Rerolls by saving and quitting back to the main menu, where newGame starts from again.
        // Tiles 9, 13 and 21 are items.
        while (num("flagsTaken") > 0 || num("itemsTaken") > 0 || (Boolean) get(canvas, "ballTaken") || !eachApart() || (withItem && find(9, 13, 21) < 0)) {
            saveAndQuit();
            newGame();
        }
    }

    /** Whether every flag, item and the ball has a way from his tile that runs over no other. */
    boolean eachApart() throws Exception {
        byte[] map = tiles();
        for (int target = 0; target < map.length; target++) {
            boolean[] blocked = new boolean[map.length];
            // Every collectible except the target blocks the path, so reaching the target takes
            // nothing else on the way.
            for (int i = 0; i < map.length; i++) blocked[i] = collectible(map[i]) && i != target;
            if (collectible(map[target]) && firstStep(map, playerTile(), target, blocked) < 0) return false;
        }
        return true;
    }

    /** From the game: in-game menu, save and quit, back to the main menu. */
    void saveAndQuit() throws Exception {
        keys(SOFT_LEFT);
        while (num("gameMenuIndex") != 3) keys(UP);
        keys(SELECT);
        waitScreen(2, 3);
    }

    boolean running() throws Exception {
        int screen = screen();
        // Play is under way on screens 1 and 11 (stopped at a wall) and 13 (during a kick).
        return screen == 1 || screen == 11 || screen == 13;
    }

    Object view() throws Exception { return get(canvas, "renderer"); }
    byte[] tiles() throws Exception { return (byte[]) get(view(), "tileMap"); }
    int columns() throws Exception { return (Integer) get(view(), "mapColumns"); }
    /**
     * The enemies array may hold more slots than rivalCount; only the first rivalCount are live.
     */
    Object[] rivals() throws Exception { return Arrays.copyOf((Object[]) get(canvas, "enemies"), num("rivalCount")); }

    /**
     * Tile 11 is what a taken item or the ball leaves behind, and 12 a taken flag. Both stay
     * walkable but no longer count as collectible.
     */
    static boolean walkable(int tile) { return tile == 9 || (tile >= 10 && tile <= 13) || tile == 21 || tile == 22; }
    static boolean collectible(int tile) { return walkable(tile) && tile != 11 && tile != 12; }

    /** First map tile holding one of the given tile numbers, or -1. */
    int find(int... numbers) throws Exception {
        byte[] map = tiles();
        for (int i = 0; i < map.length; i++) for (int n : numbers) if (map[i] == n) return i;
        return -1;
    }

    /** Checks that the map in play has the walls of a map file, as the game's MapLoader reads it. */
    void checkWallsOf(int number) throws Exception {
        // The resource path needs the leading slash here, unlike names given to AssetLoader.
        Object loader = type("unnamed.MapLoader").getConstructor(String.class).newInstance("/mapa" + number + ".bin");
        call(loader, "readHeader");
        byte[] map = (byte[]) call(loader, "readTiles"), tiles = tiles();
        // Only walkability is compared, because the game places flags and items on the loaded
        // walls itself.
        for (int i = 0; i < map.length; i++) check("walls of mapa" + number, walkable(tiles[i]) == walkable(map[i]));
    }

    /** Points that the map's changes from before are worth: flags and items taken. */
    static int worth(byte[] before, byte[] after) {
        int points = 0;
        for (int i = 0; i < before.length; i++) {
            // Values are indexed by the tile number before the change: 9 is worth 300, 10 (flag)
            // 500, 13 100 and 21 200; all others 0. For example, taking one 9 and one 10 gives
            // 800. A tile number above 22 would throw.
            if (before[i] != after[i]) points += new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 500, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 200, 0}[before[i]];
        }
        return points;
    }

    int mapX() throws Exception { return num("playerX") - num("viewX"); }
    int mapY() throws Exception { return num("playerY") - num("viewY"); }
    /**
     * Tiles are 32 px. Map coordinates are the player's screen position minus the view offset. The
     * start at (48, 48) gives tile 1 + columns.
     */
    int playerTile() throws Exception { return mapX() / 32 + mapY() / 32 * columns(); }
    int tileOf(Object actor) throws Exception { return (Integer) get(actor, "x") / 32 + (Integer) get(actor, "y") / 32 * columns(); }

    /** The rival nearest to Ronaldinho that can catch him. */
    Object nearestRival() throws Exception {
        Object nearest = null;
        int best = Integer.MAX_VALUE;
        for (Object rival : rivals()) {
            int kind = (Integer) get(rival, "kind");
            // Manhattan distance in pixels. Kinds 4 (stunned) and 5 (just captured) cannot catch
            // him and are skipped.
            int d = Math.abs((Integer) get(rival, "x") - mapX()) + Math.abs((Integer) get(rival, "y") - mapY());
            if (kind != 4 && kind != 5 && d < best) {
                best = d;
                nearest = rival;
            }
        }
        return nearest;
    }

    /**
     * Stuns the rivals for good, or wakes them, for the parts of a job that are not about them:
     * a stunned rival neither moves nor catches.
     */
    void calmRivals(boolean calm, Object... spared) throws Exception {
        // Set twice, a frame apart, so the values hold even if the game loop wrote over them
        // during the first frame.
        for (int again = 0; again < 2; again++) {
            for (Object rival : rivals()) {
                if (Arrays.asList(spared).contains(rival)) continue;
                set(rival, "kind", calm ? 4 : 2);
                set(rival, "endTime", calm ? Long.MAX_VALUE : 0L);
            }
            frame();
        }
    }

    /**
     * Runs Ronaldinho along a shortest path to a map tile, pressing the arrow toward the next tile
     * whenever it changes, and around the other flags and items if he can.
     */
    void reach(int target) throws Exception {
        // Fails after a minute, or as soon as play stops, for instance when he is caught.
        long end = System.currentTimeMillis() + 60000;
        int at, pressed = 0, pressedAt = -1;
        while ((at = playerTile()) != target) {
            check("reached in a minute", running() && System.currentTimeMillis() < end);
            byte[] map = tiles();
            boolean[] blocked = new boolean[map.length];
            for (int i = 0; i < map.length; i++) blocked[i] = collectible(map[i]) && i != target;
            int step = firstStep(map, at, target, blocked);
            // When no path avoids the other collectibles, any path is taken. When no path exists
            // at all, step is -1 and arrow yields UP.
            int key = arrow(at, step < 0 ? firstStep(map, at, target, new boolean[map.length]) : step);
            // One press keeps him running, so the key is pressed again only on a new tile or a new
            // direction.
            if (key != pressed || at != pressedAt) press(key);
            pressed = key;
            pressedAt = at;
            frame();
        }
    }

    int arrow(int from, int to) throws Exception {
        // A neighbour one index away is sideways; any other is a row below or above.
        return to == from + 1 ? RIGHT : to == from - 1 ? LEFT : to > from ? DOWN : UP;
    }

    /** The first step of a shortest way along the corridors from one tile to another, or -1. */
    int firstStep(byte[] map, int from, int target, boolean[] blocked) throws Exception {
        // Breadth-first search out from the target, so dist holds each tile's distance to it.
        // Neighbours are taken by index without bounds checks, so walkable tiles must not lie on
        // the map's edge.
        int cols = columns();
        int[] dist = new int[map.length];
        Arrays.fill(dist, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        dist[target] = 0;
        queue.add(target);
        while (!queue.isEmpty()) {
            int t = queue.poll();
            for (int n : new int[] {t + 1, t - 1, t + cols, t - cols}) {
                // The start tile may be entered even when blocked, since he already stands on it.
                if (dist[n] < 0 && walkable(map[n]) && (!blocked[n] || n == from)) {
                    dist[n] = dist[t] + 1;
                    queue.add(n);
                }
            }
        }
        for (int n : new int[] {from + 1, from - 1, from + cols, from - cols}) {
            // A dist of -1 (unreachable) or 0 (already there) gives -1. Otherwise the first
            // neighbour one step closer is returned.
            if (dist[from] > 0 && dist[n] == dist[from] - 1) return n;
        }
        return -1;
    }

    // ---- reflection

    static Field field(Class<?> c, String name) throws Exception {
        // Searches superclasses too, so inherited private fields are found; a subclass field
        // shadows one of the same name.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception { return field(o.getClass(), name).get(o); }
    static void set(Object o, String name, Object value) throws Exception { field(o.getClass(), name).set(o, value); }

    /**
     * Matches by name and argument count only, on the runtime class's own declared methods. Among
     * overloads with equal counts, whichever is listed first is used.
     */
    static Method method(Class<?> c, String name, int args) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        return method(o.getClass(), name, args.length).invoke(o, args);
    }

    Object callStatic(String className, String name, Object... args) throws Exception {
        return method(type(className), name, args.length).invoke(null, args);
    }

    /** A class of the game, as the MIDlet class loader has it. */
    Class<?> type(String className) throws Exception {
        // Initialises the class through the MIDlet's loader, so statics are the ones the running
        // game uses.
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    static void check(String what, boolean ok) { assertTrue(what, ok); }
}
