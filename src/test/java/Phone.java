import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone (its J2SE device, record stores in
 * memory), as the phone itself would, so that the tests run the game's own code.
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
        long end = System.currentTimeMillis() + 20000;
        while (hotdog.game == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return hotdog.game;
    }
}
