import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletStartsAndItsLoopPaints() throws Exception
    {
        assertNotNull(Phone.start());
        int first = Game.frameCount;
        Thread.sleep(500);
        assertTrue("the run loop paints", Game.frameCount > first);
    }
}
