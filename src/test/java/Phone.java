import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone (its J2SE device, record stores in
 * memory), as the phone itself would, and drives it with key presses. Tests that call the game's
 * methods directly first hold its loop on the pause screen, so that paint runs none of the game.
 */
public class Phone
{
    private static boolean started;

    /**
     * The flag is checked under synchronization, so every test class shares one running MIDlet.
     */
    public static synchronized Game start() throws Exception
    {
        if (!started)
        {
            started = true;
            // With the system class loader, the MIDlet's Game is the same class the tests read, so
            // they share its static fields.
            Headless.main(new String[] { "--usesystemclassloader", "--quiet", "hotdog" });
            waitFor(15);
        }
        return hotdog.game;
    }

    /** Waits until the game state is the given one, or fails after five seconds or the time given. */
    public static void waitFor(int state) throws Exception
    {
        waitFor(state, 5000);
    }

    public static void waitFor(int state, int millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (Game.gameState != state && System.currentTimeMillis() < end)
            Thread.sleep(10);
        if (Game.gameState != state)
            throw new AssertionError("state " + Game.gameState + ", not " + state);
    }

    /** Presses and releases a key, and lets two frames go by. */
    public static void press(int keyCode) throws Exception
    {
        // Called on the test's thread; the two frames let the game loop act on the key.
        hotdog.game.keyPressed(keyCode);
        hotdog.game.keyReleased(keyCode);
        frames(2);
    }

    public static void frames(int count) throws Exception
    {
        // counted as changes, since the map's zoom sets the frame counter back
        for (int i = 0; i < count; i++)
        {
            int frame = Game.frameCount;
            while (Game.frameCount == frame)
                Thread.sleep(2);
        }
    }

    /** Holds the game loop on the pause screen. */
    public static void hold() throws Exception
    {
        Game.paused = true;
        // Three frame delays let the loop reach the pause screen before a test changes state.
        Thread.sleep(3 * Game.frameDelay);
    }

    /** Starts a new game at the given level as the slot screen does, and waits out its welcome. */
    public static void newGame(int level) throws Exception
    {
        start();
        hold();
        Game.gameState = 15;
        Game.loadCityData();
        Game.resetState();
        Game.loadProtagonist((byte) level);
        Game.resetTurn();
        Game.paused = false;
        waitFor(21);
        press(53);
        waitFor(20);
    }

    /** Chooses the menu option with the given id, moving to it as a player would. */
    public static void choose(int id) throws Exception
    {
        // optionIds is stored last first, so cursor 0 is the last entry. Key 4 moves on, and more
        // presses than there are options means the id is absent.
        for (int i = 0; Game.optionIds[Game.optionCount - Game.cursor - 1] != id; i++)
        {
            if (i > Game.optionCount)
                throw new AssertionError("no option " + id + " in state " + Game.gameState);
            press(52);
        }
        press(53);
    }
}
