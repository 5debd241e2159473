import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone (its J2SE device, record stores in
 * memory), as the phone itself would, and drives it with key presses. Tests that call the game's
 * methods directly first hold its loop on the pause screen, so that paint runs none of the game.
 */
public class Phone
{
    private static boolean started;

    public static synchronized Game start() throws Exception
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] { "--usesystemclassloader", "--quiet", "hotdog" });
        }
        waitFor(15);
        return hotdog.game;
    }

    /** Waits until the game state is the given one, or fails after five seconds. */
    public static void waitFor(int state) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (Game.cardTimer != state && System.currentTimeMillis() < end)
            Thread.sleep(10);
        if (Game.cardTimer != state)
            throw new AssertionError("state " + Game.cardTimer + ", not " + state);
    }

    /** Presses and releases a key, and lets two frames go by. */
    public static void press(int keyCode) throws Exception
    {
        hotdog.game.keyPressed(keyCode);
        hotdog.game.keyReleased(keyCode);
        frames(2);
    }

    public static void frames(int count) throws Exception
    {
        int end = Game.frameCount + count;
        while (Game.frameCount < end)
            Thread.sleep(5);
    }

    /** Holds the game loop on the pause screen. */
    public static void hold() throws Exception
    {
        Game.APP_tog = true;
        Thread.sleep(3 * Game.baseScore);
    }
}
