/*
 * Checks the map in three ways: findRoute's shortest chain of links between two cities, drawPath's
 * pixels on the back buffer, and a move from home to another city that carries the home along. The
 * first two call methods directly while the loop is held on pause. The route arrays findRoute
 * works in are reset before its search.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest
{
    @Test
    public void findRouteGivesTheShortestChainOfLinksBetweenCitiesThatAreNotNeighbours() throws Exception
    {
        Phone.start();
        Phone.hold();
        // findRoute keeps the visited cities, the current route and the best route found in these
        // shared arrays, so all of them start empty.
        Game.visited = new boolean[16];
        Game.routeStack = new byte[16];
        Game.bestRoute = new byte[16];
        Game.routeDepth = Game.bestRouteLength = 0;
        Game.findRoute((byte) 2, (byte) 5);      // 塞北 to 岭南: by 京城, 中原 and 江南
        StringBuilder chain = new StringBuilder();
        for (int i = 0; i < Game.bestRouteLength; i++) {
            // Each link takes four bytes, and the first holds one city in its high four bits and
            // the other in its low four, so 0x20 reads 2>0.
            int link = Game.links[Game.bestRoute[i] * 4];
            chain.append(link >> 4 & 15).append('>').append(link & 15).append(' ');
        }
        assertEquals("2>0 0>7 7>1 1>5 ", chain.toString());
        Game.paused = false;
    }

    @Test
    public void aPathIsDrawnAlongItsSteps() throws Exception
    {
        Phone.start();
        Phone.hold();
        Game.loadMaskData();
        Game.bufferGraphics.setColor(0xffffff);
        // A white screen makes the black pixels of the path stand out.
        Game.bufferGraphics.fillRect(0, 0, 176, 208);
        Game.bufferGraphics.setColor(0);
        Game.drawPath(2);                        // from (88, 60), six points to the left
        int[] row = new int[7];
        // Reads x 82 to 88 on row 60: 82 stays white, and the six pixels from 83 to 88 must be
        // black.
        Game.backBuffer.getRGB(row, 0, 7, 82, 60, 7, 1);
        assertEquals(0xffffff, row[0] & 0xffffff);
        for (int x = 1; x < 7; x++)
            assertEquals("x " + (82 + x), 0, row[x] & 0xffffff);
        Game.paused = false;
    }

    @Test
    public void movingFromHomeToAnotherCityArrivesThereWithTheHome() throws Exception
    {
        Phone.newGame(1);                        // at home in 江南
        Phone.choose(0);
        Phone.choose(1);
        int time = Game.gameTime;
        Phone.choose(17);
        Phone.choose(0);                         // to 京城
        assertEquals(31, Game.gameState);
        // The trip costs 12 units of game time, and state 31 holds until the arrival.
        assertEquals(time + 12, Game.gameTime);
        Phone.waitFor(20);
        assertEquals(0, Game.currentCity);
        // Stat 12 becomes 0, the new city, and id 1 leaves the list for city 1's place 1 and joins
        // city 0's.
        assertEquals(0, Game.personStats[0][12]);
        assertEquals("the home moved along", 1, Game.placePeople[0][1][0]);
        assertEquals(-1, CityTest.indexOf(Game.placePeople[1][1], 1));
    }
}
