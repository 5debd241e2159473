/*
 * Checks three things: item prices from calcPrice, ownership bits under useItem, and a
 * buy-then-sell round trip through the market's trade menu. The prices cover the city's price
 * percentage, the doubling flag, ability 6, and the floor of 1. useItem is checked against both
 * the owned bit and the ever-owned bit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest
{
    @Test
    public void calcPriceFollowsTheCitysClassAbilitySixAndNeverFallsBelowOne() throws Exception
    {
        Phone.newGame(2);
        Phone.hold();
        int base = Game.itemPrices[1];          // 药丸, tied to 京城's class
        Game.currentCity = 0;
        // Item 1's base price is scaled by city 0's percentage, so a base of 50 at 120 gives 60.
        int own = base * Game.cityPrices[0] / 100;
        assertEquals("in its own city", own, Game.calcPrice((byte) 1, false));
        // The true flag doubles the price.
        assertEquals("selling doubles", own * 2, Game.calcPrice((byte) 1, true));
        Game.currentCity = 2;
        // Outside its own city the price divides by 20 rather than 100, which is five times as
        // much: a base of 50 at 100 gives 250.
        assertEquals("five times elsewhere", base * Game.cityPrices[2] / 20, Game.calcPrice((byte) 1, false));
        int plain = Game.calcPrice((byte) 0, false);
        // Ability 6 is bit 6 of stat 10. With stat 9 at 66, which is 16 over 50, prices scale by
        // 96/80 one way and 64/80 the other, that is 80 plus or minus 16.
        Game.personStats[0][10] |= 1 << 6;         // ability 6 with stat 9 at 50 + 16
        Game.personStats[0][9] = 66;
        assertEquals(plain * 96 / 80, Game.calcPrice((byte) 0, false));
        assertEquals(plain * 2 * 64 / 80, Game.calcPrice((byte) 0, true));
        Game.cityPrices[2] = 0;
        // A zero city percentage would price the item at 0, but the floor keeps it at 1.
        assertEquals(1, Game.calcPrice((byte) 0, false));
        Game.paused = false;
    }

    @Test
    public void usingTheLastUnitClearsTheOwnedBitButNotTheEverOwnedOne() throws Exception
    {
        Phone.newGame(2);
        Phone.hold();
        int id = Game.offsetByCategory(2, 4);
        // Granting twice gives a count of 2, and useItem returns the count left, 1 and then 0.
        Game.grantItem(id, false);
        Game.grantItem(id, false);
        assertEquals(1, Game.useItem((byte) 4));
        assertTrue(Game.isBitSet(id, false));
        assertEquals(0, Game.useItem((byte) 4));
        assertFalse(Game.isBitSet(id, false));
        assertTrue(Game.isBitSet(id, true));
        Game.paused = false;
    }

    @Test
    public void buyingAtTheMarketTakesTheShopsPriceAndSellingBackReturnsLess() throws Exception
    {
        Phone.newGame(2);
        Phone.choose(1);                         // the market
        Phone.choose(6);                         // the shopkeeper
        Phone.choose(18);                        // trade
        Phone.waitFor(55);
        Phone.frames(2);
        assertArrayEquals("the stock of group 0", new byte[] { 0, 1 }, Game.activeIds);
        int price = Game.calcPrice((byte) 0, true), money = Game.money;
        Phone.press(53);
        assertEquals(money - price, Game.money);
        assertEquals(1, Game.itemCounts[0]);
        assertEquals("得到:干粮", Game.dialogText);
        Phone.press(53);
        // Key 48 switches the trade screen to selling, and the next 53 sells one unit.
        Phone.press(48);                         // 0: sell
        Phone.press(53);
        // Selling pays calcPrice with false, half of the doubled price paid to buy in the same
        // city, so the round trip loses money.
        assertEquals(money - price + Game.calcPrice((byte) 0, false), Game.money);
        assertTrue("selling back loses money", Game.money < money);
        assertEquals(0, Game.itemCounts[0]);
        Phone.press(53);
        Phone.press(-7);                         // the right soft key leaves
        Phone.waitFor(20);
    }
}
