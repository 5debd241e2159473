/*
 * Tests the duel's scoring and betting rules by calling the game's methods on hand-made hands
 * while the loop is held on pause, then plays a whole duel through key presses. tile maps a suit
 * and rank to a tile id, meld builds side 0's hand with the chosen tiles marked and scores it, and
 * bets sets up a fixed round and returns computeBets' amounts. Tests that build hands then set
 * hands to null and unpause, so the running game is not left on them.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class DuelTest
{
    static int tile(int suit, int rank)
    {
        // Tile ids follow the cardCount special cards with nine ranks per suit, so tile(2, 1) is
        // cardCount + 19.
        return Game.cardCount + suit * 9 + rank;
    }

    static int meld(int... tiles) throws Exception
    {
        // Resets all the shared state calcBestMeld reads, so earlier calls leave nothing behind:
        // no effects in force and no marked tiles.
        Game.sides = new byte[] { 0, 7 };
        Game.effects = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        Game.hands = new byte[4][8];
        Game.markedCount = 0;
        // Fills side 0's hand with suit 1, which none of the meld calls use, so the unmarked slots
        // never match the chosen tiles.
        for (int k = 0; k < 8; k++)
            Game.hands[0][k] = (byte) tile(1, k);
        // Each chosen tile goes to the front of the hand, is marked with a 1 in row 2, and is
        // counted in markedCount.
        for (int k = 0; k < tiles.length; k++, Game.markedCount++)
        {
            Game.hands[0][k] = (byte) tiles[k];
            Game.hands[2][k] = 1;
        }
        Game.meldTiles = new byte[2][3];
        return Game.calcBestMeld(0);
    }

    @Test
    public void calcBestMeldScoresThePlayersChosenTiles() throws Exception
    {
        Phone.start();
        Phone.hold();
        assertEquals("three of a kind", 6 << 18, meld(tile(0, 5), tile(0, 5), tile(0, 5)));
        assertEquals("a run", 2 << 12, meld(tile(2, 1), tile(2, 2), tile(2, 3)));
        assertEquals("a pair and one", (5 << 6) + 8, meld(tile(0, 4), tile(0, 4), tile(0, 7)));
        assertEquals("no meld", 1 + 4 + 8, meld(tile(0, 0), tile(0, 3), tile(0, 7)));
        assertEquals("a value card alone", Game.cardValues[3] << 24, meld(3));
        // Fewer than three tiles, or a special card mixed in with tiles, scores -1.
        assertEquals("two tiles", -1, meld(tile(0, 5), tile(0, 5)));
        assertEquals("a special card among three", -1, meld(3, tile(0, 5), tile(0, 5)));
        Game.effects[1] = 26;                    // the other side's wild rule in force
        Game.effects[3] = 0;
        for (int k = 0; k < 8; k++)
            Game.hands[1][k] = (byte) tile(0, k);
        // A triple of rank 5 scored 6 << 18 above, so 8 << 18 is a triple at rank 7, the highest
        // tile in this hand.
        assertEquals("the wild rule ranks the highest tile", 8 << 18, Game.calcBestMeld(1));
        // Clearing hands and unpausing hands the game back in a usable state for later tests.
        Game.hands = null;
        Game.paused = false;
    }

    @Test
    public void effect29MovesTheLastTileIntoOneMarkedSlotAndTheOthersAreRefilled() throws Exception
    {
        Phone.newGame(1);
        Phone.hold();
        Game.sides = new byte[] { 0, 7 };
        Game.suits = new byte[] { 0, 0 };      // refills come from suit 0
        // With both pools empty, the only refills are suit 0 tiles, whose ids fall below tile(1,
        // 0).
        Game.tilePools = new byte[][] { {}, {} };
        Game.chips = new int[] { 100, 100 };
        Game.effects = new byte[] { -1, -1, 0, 0, -1, 29, -1, -1 };
        Game.hands = new byte[4][8];
        for (int k = 0; k < 8; k++)
            Game.hands[0][k] = Game.hands[1][k] = (byte) tile(1, k);
        Game.hands[2][1] = Game.hands[2][2] = Game.hands[2][3] = 1;   // a three-tile meld
        // With the meld marked in slots 1 to 3 and effect 29 in force, the hand shrinks from 8 to
        // 7. Slot 1 gets a refill, and slots 2 to 6 end up holding suit 1 ranks 0, 4, 5, 6 and 7.
        Game.advancePhases();
        byte[] hand = Game.hands[0];
        assertEquals(7, hand.length);
        assertTrue("two slots refilled", hand[1] < tile(1, 0));
        assertArrayEquals(new byte[] { (byte) tile(1, 0), (byte) tile(1, 4), (byte) tile(1, 5), (byte) tile(1, 6), (byte) tile(1, 7) },
            java.util.Arrays.copyOfRange(hand, 2, 7));
        Game.hands = null;
        Game.paused = false;
    }

    static int[] bets(int mine, int theirs) throws Exception
    {
        // A fixed seed makes computeBets' random part the same on every call, so results from
        // separate calls can be compared exactly.
        Game.rng = new Random(7);
        Game.sides = new byte[] { 0, 7 };
        // Side 0 is set up to win, with a far higher score and a run against empty tiles, so only
        // side 1 bets unless an effect changes that.
        Game.scores = new int[] { 5000, 10 };
        Game.meldTiles = new byte[][] { { (byte) tile(0, 1), (byte) tile(0, 2), (byte) tile(0, 3) }, { 0, 0, 0 } };
        // The first two effect slots hold each side's effect, with -1 meaning none.
        Game.effects = new byte[] { (byte) mine, (byte) theirs, 0, 0, -1, -1, -1, -1 };
        Game.chips = new int[] { 100, 100 };
        Game.betAmount = new int[2];
        Game.computeBets();
        return Game.betAmount;
    }

    @Test
    public void computeScoresBetsAndTheEffectsChangeIt() throws Exception
    {
        Phone.newGame(1);
        Phone.hold();
        int bet = bets(-1, -1)[1];
        assertTrue(bet > 0);
        assertEquals(0, bets(-1, -1)[0]);
        // Worked from a base bet of 10: effect 25 gives 15, effect 27 gives 20, and effect 24 on
        // side 1 gives 5. These use shifts, so halving an odd bet rounds down.
        assertEquals("25: half as much again", bet + (bet >> 1), bets(25, -1)[1]);
        assertEquals("27: twice", bet << 1, bets(27, -1)[1]);
        assertEquals("24 on the loser's side: half", bet >> 1, bets(-1, 24)[1]);
        int[] both = bets(-1, 28);
        assertEquals("28: the winner pays as well", bet, both[0]);
        assertEquals(bet, both[1]);
        Game.paused = false;
    }

    @Test
    public void aDuelAgainstAPersonIsPlayedToItsEnd() throws Exception
    {
        Phone.newGame(1);
        Phone.choose(2);                         // the teahouse of 江南 (its special card first)
        Phone.press(53);
        Phone.waitFor(20);
        Phone.choose(3);                         // 老张
        int health = Game.personStats[0][2];
        Phone.choose(3);                         // a duel
        Phone.waitFor(40);
        assertEquals(8, Game.hands[0].length);
        // Rounds go on while state 40, the duel, lasts; the cap of 40 stops a stuck duel from
        // looping forever.
        for (int round = 0; round < 40 && Game.gameState == 40; round++)
        {
            // Key 54 steps the cursor to slot 5, then 53 marks and 54 steps in turn, marking slots
            // 5, 6 and 7.
            while (Game.cursorIndex != 5)
                Phone.press(54);
            Phone.press(53);
            Phone.press(54);
            Phone.press(53);
            Phone.press(54);
            Phone.press(53);                     // the three highest tiles
            Phone.press(35);                     // play them
            assertEquals(1, Game.phase);
            Phone.press(53);                     // the next round, or the end
        }
        Phone.waitFor(20);
        assertTrue(Game.chips[0] <= 0 || Game.chips[1] <= 0);
        // Health falls by however far chips[0] ended below the starting health, floored at zero.
        // From 30, ending on 20 chips leaves 20 and ending on -5 leaves 0.
        assertEquals(Math.max(0, health + Math.min(0, Game.chips[0] - health)), Game.personStats[0][2]);
        // actionResult is 100 when side 0 still has chips left, and 0 otherwise.
        assertEquals(Game.chips[0] > 0 ? 100 : 0, Game.actionResult);
    }
}
