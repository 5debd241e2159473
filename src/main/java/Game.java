import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game
  extends FullCanvas
  implements Runnable
{
  public static final Font font = Font.getFont(0, 0, 8);
  public static int fontHeight = 13;
  public static int APP_mCapacity = 50;
  public static boolean APP_tog;
  public static boolean APP_mIsShowVideoAd;
  public static int state;
  public static int subState;
  public static int frameCount;
  public static Random rng = new Random(System.currentTimeMillis());
  public static int menuIndex;
  public static String message;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int mapId;
  public static int pendingEvent = -1;
  public static boolean eventActive;
  public static int playerX;
  public static int playerY;
  public static int playerDir;
  public static boolean redrawBackground = true;
  public static long lastTime;
  public static boolean soundOn = true;
  public static boolean visible = false;
  public static int cursorX;
  public static int cursorY;
  public static String[] placeNames;
  public static byte[] placeFlags;
  public static byte[] placeLinks;
  public static byte placeCount;
  public static byte currentPlace;
  public static byte characterCount;
  public static byte currentCharacter;
  public static String[] characterNames;
  public static String[] itemNames;
  public static String[] itemDescriptions;
  public static byte[][] itemData;
  public static byte[][] characterData;
  public static byte[][] skillData;
  public static byte[] skillLevels;
  public static String[] skillNames;
  public static String[] skillDescriptions;
  public static String[] martialArtNames;
  public static String[] martialArtDescriptions;
  public static String[] secretBookNames;
  public static byte[] martialArtLevels;
  public static byte[] secretBookFlags;
  public static String[] titleNames;
  public static byte[] titleFlags;
  public static String[] menuTitles = { "主角", "人物", "技能", "武艺", "物品", "装备", "秘籍", "称号" };
  public static int[] menuValues;
  public static int menuCursor;
  public static int menuTop;
  public static int listCursor;
  public static int listTop;
  public static int listSize;
  public static int pageIndex;
  public static String[] shopNames;
  public static byte[] shopItems;
  public static int[] shopPrices;
  public static byte[] inventory;
  public static String[] questNames;
  public static String[] questTexts;
  public static byte inventoryLimit = 10;
  public static byte[] partyMembers;
  public static byte partySize;
  public static byte leaderIndex;
  public static byte targetIndex;
  public static String[] dialogLines;
  public static byte[] dialogSpeakers;
  public static int dialogIndex;
  public static byte[][] eventData;
  public static String[][] eventTexts;
  public static byte[] eventFlags;
  public static int[] eventValues;
  public static byte[] switches;
  public static boolean battleActive;
  public static int battleTurn;
  public static int battlePhase;
  public static int battleTimer;
  public static String[] enemyNames;
  public static String[] battleMessages;
  public static byte[] enemyIds;
  public static byte[][] enemyStats;
  public static byte[] enemyHp;
  public static byte[] enemyStates;
  public static byte[][][] mapLayers;
  public static byte[][][] mapObjects;
  public static int[] textColors = { 14483456, 47872, 255, 16776960, 16711680, 9927505, 0 };
  public static int mapWidth;
  public static int mapHeight;
  public static String mapName;
  public static byte[] npcX;
  public static byte[] npcY;
  public static byte[] npcDir;
  public static byte[] npcType;
  public static byte npcCount;
  public static byte npcIndex;
  public static boolean npcMoving = false;
  public static int moveX;
  public static int moveY;
  public static int moveStep;
  public static int animFrame;
  public static int animTimer;
  public static byte effectType;
  public static byte[] effectX;
  public static byte[] effectY;
  public static byte[] effectFrames;
  public static byte[] effectKinds;
  public static byte[] effectTimers;
  public static byte[][] effectData;
  public static int[] effectColors;
  public static byte[] unitStates;
  public static int[] unitHp;
  public static int[] unitMp;
  public static int[] unitExp;
  public static byte[][] unitSkills;
  public static byte[][] unitEquipment;
  public static int unitCount;
  public static boolean autoBattle = false;
  public static int attack;
  public static int defense;
  public static int damage;
  public static int money;
  public static String GAME_mTag;
  public static byte popupTimer = 0;
  public static byte volume = 100;
  public static byte[] taskStates;
  public static byte[] taskTargets;
  public static byte[] taskRewards;
  public static byte[] taskProgress;
  public static byte[] taskFlags;
  public static byte GAME_mGameVectorSize;
  public static byte taskIndex;
  public static byte[] storeStock;
  public static byte[] storeFlags;
  public static byte storeIndex;
  public static int tradePrice;
  public static int tradeCount;
  public static int tradeTotal;
  public static byte tradeMode;
  public static boolean tradeConfirmed;
  public static byte weather;
  public static byte[] weatherFrames;
  public static String[] helpTexts;
  public static SpriteSheet uiSprites;
  public static SpriteSheet mapSprites;
  public static SpriteSheet npcSprites;
  public static SpriteSheet effectSprites;
  public static SpriteSheet portraitSprites;
  public static SpriteSheet enemySprites;
  public static SpriteSheet iconSprites;
  public static SpriteSheet badgeSprites;
  public static Image splashImage;
  public static Image logoImage;
  public static byte[] curvePoints = {
    -91, -68, -91, -68, -93, 122, -97, 92, -110, 91, -117, 90, 108, 90, 102, 91, 
    79, 96, 70, 100, 49, 113, 42, 118, 31, -115, 25, -107, 12, 19, 18, 21, 
    23, 23, 24, 26, 24, 23 };
  public static byte[] curveFlags;
  public static byte curveIndex;
  public static byte[] animSequence;
  public static byte[] animDelays;
  public static byte animIndex;
  public static byte animLength;
  public static int shakeX;
  public static int shakeY;
  public static int shakeTimer;
  public static int[] fadeColors;
  public static byte fadeStep;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int[] clipRect;
  public static Graphics MODEL_mPaint;
  public static int[] keyStates;
  public static byte[] slotIcons;
  public static String[] slotTexts;
  public static Vector messageQueue = new Vector(5, 1);
  public static byte queueState;
  public static int selectedSlot;
  public static int slotCount;
  public static int listOffsetX;
  public static int listOffsetY;
  public static int rowHeight;
  public static int columnWidth;
  public static int scrollOffset = 0;
  public static String inputText;
  public static int inputCursor;
  public static final int[] slotBaseX = { 10, 52 };
  public static final int[] slotY = { 9, 153 };
  public static byte activeSlot;
  public static byte[] slotItems = { -1, -1 };
  public static String[] slotLabels = new String[2];
  public static int[][] slotLabelWidths = new int[2][];
  public static int dragX;
  public static int dragY;
  public static int dragStartX;
  public static int dragStartY;
  public static int dragTime;
  public static byte cursorState;
  public static byte cursorBlink;
  public static int scrollSpeed;
  public static int scrollTarget;
  public static int scrollMax;
  public static Image backBuffer;
  public static byte[] leftBannerData;
  public static byte[] rightBannerData;
  public static short[] fadeTable;
  public static short[] fadeLevels = new short[5];
  public static short[] fadeDefaults = { -1197, -957, -718, -479, -256 };
  public static int pathStart;
  public static int pathEnd;
  public static byte pathLength;
  public static byte pathStep;
  // offsets of the eight neighbouring cells in a grid 16 cells wide
  public static int[] neighborOffsets = { -17, -16, -15, -1, 1, 15, 16, 17 };
  public static Vector openList;
  public static Vector closedList;
  public static byte[] pathCosts;
  public static byte[] pathParents;
  public static byte[] pathNodes;
  public static boolean[] visitedCells;
  public static byte[] routeX;
  public static byte[] routeY;
  public static byte routeLength;
  public static byte routeIndex;
  public static String pauseMessage = "";
  // height of the title bar of a window
  public static final int TITLE_HEIGHT = fontHeight + 8;
  public static final int TITLE_AREA_HEIGHT = 8 + TITLE_HEIGHT;
  public static int[] gradientColors = 
  
  { 12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 
    13537162, 14922155, 15448242, 13873028, 15255973, 15716780, 
    10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 
    9218507, 11848680, 11848680, 13882323, 16777215, 16777215 };
  public static byte highlightIndex = -1;
  public static boolean highlightOn = false;
  public static boolean[] unlockedFlags;
  public static byte[] unlockOrder;
  public static boolean saveExists;
  public static String saveName;
  public static int[] saveData;
  public static byte saveSlot;
  public static int recordScore;
  public static int recordTime;
  public static int recordLevel;
  public static int recordGold;
  public static int recordDays;
  public static int recordCount = 0;
  public static byte[] chapterFrames = { 1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8 };
  public static byte[] chapterTargets = { 4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1 };
  public static int tickCounter = 0;
  public static int tickLimit = 0;
  private static byte[] buffer;
  private static int bufferPos;
  public static final int[] flipTransforms = { 0, 16384, 8192, 0xB4, 16474, 270, 90, 8282 };
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static int srcX;
  private static int srcY;
  private static int destX;
  private static int destY;
  private static int drawWidth;
  private static int drawHeight;
  public static boolean fastForward = false;
  public static int[] keyMasks = { 4096, 64, 1024, 2048, 128, 1024, 4096 };
  public static int keyTimer = 0;
  
  public Game()
  {
    // The back buffer is 256 wide, but paint clips to the 176×208 screen, so only its left part is
    // ever shown.
    backBuffer = Image.createImage(256, 208);
    new Thread(this).start();
  }
  
  public void hideNotify()
  {
    visible = false;
    // Losing visibility turns on the pause screen, which stays until isKeyDown(16384) reports true
    // in paint.
    APP_tog = true;
  }
  
  public static int random(int paramInt)
  {
    if (paramInt <= 0) {
      return 0;
    }
    // A bound of zero or less returns 0 instead of dividing by zero. Otherwise the remainder keeps
    // the result below the bound.
    return Math.abs(rng.nextInt()) % paramInt;
  }
  
  public static boolean chance(int paramInt)
  {
    // The chance is in percent. Any value of 100 or more is always true, because random(100) stays
    // below 100.
    return random(100) < paramInt;
  }
  
  public void paint(Graphics g)
  {
    if (MODEL_mPaint == null)
    {
      // The back-buffer Graphics is created on the first paint and kept, so every later drawing
      // into MODEL_mPaint shares this font.
      MODEL_mPaint = backBuffer.getGraphics();
      MODEL_mPaint.setFont(font);
    }
    g.setFont(font);
    updateKeyState();
    g.setClip(0, 0, 176, 208);
    g.clipRect(0, 0, 176, 208);
    if (APP_tog)
    {
      fillScreen(0, g);
      g.setColor(16777215);
      drawText("暂停(*)", 88, 104, 3, g);
      if (isKeyDown(16384)) {
        APP_tog = false;
      }
      int[] width = wrapText(pauseMessage, 176);
      g.setColor(16777215);
      drawTextLines(pauseMessage, 0, 0, width, 0, -1, g);
      // Returning here skips paintState and leaves frameCount unchanged, so frame-driven timing
      // stops while paused.
      return;
    }
    try
    {
      paintState(g);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    frameCount++;
  }
  
  public static void drawBuffer(Graphics g)
  {
    g.drawImage(backBuffer, 0, 0, 20);
  }
  
  public static void drawPanel(Graphics g)
  {
    drawMainMenu(g);
    drawPlacePanel(-1, 7, 58, g);
    g.setColor(9927505);
    for (int i = 0; i < 2; i++)
    {
      // The top rule sits at y 56 and the bottom one at 151. n is -1 for the top and +1 for the
      // bottom, so the corner pixels and the 15-pixel side lines point up from the top rule and
      // down from the bottom one.
      int m = i == 0 ? 56 : 151;
      int n = (i << 1) - 1;
      int y = 168;
      g.drawLine(6, m, y, m);
      g.drawLine(7, m + n, 7, m + n);
      g.drawLine(y - 1, m + n, y - 1, m + n);
      int a;
      g.drawLine(6, m, 6, m + (a = n * 15));
      g.drawLine(y, m, y, m + a);
    }
    for (int i = 0; i < 2; i++)
    {
      // A negative slot item means the slot is empty and nothing is drawn.
      if (slotItems[i] >= 0)
      {
        drawItemIcon(slotItems[i], i == 0 ? 146 : 30, slotY[i] - 1, 17, g);
        g.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM, so the name is centred under the icon, 47 pixels below its
        // top.
        drawText(itemNames[slotItems[i]], i == 0 ? 146 : 30, slotY[i] + 47 - 1, 33, g);
      }
    }
  }
  
  public static void drawCenteredBox(int w, int h, Graphics g)
  {
    // An even height is made odd first. For 152×184 the box becomes 152×183 at (12, 12), the
    // offset drawSkillList translates by.
    if (h % 2 == 0) {
      h--;
    }
    int b = (176 - w) / 2;
    int m = (208 - h) / 2;
    drawFrame(b, m, w, h, g);
  }
  
  public static void drawFrame(int s, int x, int y, int i, Graphics h)
  {
    // The arguments are x, y, width, height in that order despite their names. The translate is
    // undone at the end, so the caller's origin is kept.
    h.translate(s, x);
    h.setColor(16774627);
    h.fillRect(0, 0, y, i);
    h.setColor(15654314);
    // Stripes run on every second row from 3 up to the height minus 4, inside the double outline.
    for (int b = 3; b < i - 3; b += 2) {
      h.drawLine(1, b, y - 1, b);
    }
    h.setColor(9927505);
    h.drawRect(0, 0, y - 1, i - 1);
    h.drawRect(1, 1, y - 3, i - 3);
    h.translate(-s, -x);
  }
  
  public static void drawInsetPanel(int x, int y, int s, int i, Graphics h)
  {
    h.setColor(15517346);
    // Fills every second row starting one below the top, leaving the rows in between in the
    // background colour.
    for (int z = y + 1; z < y + i; z += 2) {
      h.drawLine(x, z, x + s - 1, z);
    }
    h.setColor(9266231);
    h.drawRect(x, y, s - 1, i - 1);
    h.drawRect(x + 2, y + 2, s - 5, i - 5);
    int k = x + 6; int m = x + s - 7;
    int misc = y + 6;
    
    int d = -1; int s1 = 1;
    // Draws seven segments of length 0 to 6 that alternate between vertical and horizontal and
    // change sign every two steps. The left copy moves k right and the right copy mirrors it by
    // moving m left. misc only advances in the second call, so both copies share each row.
    while (++d < 7)
    {
      s1 = s1 == 0 ? 1 : 0;
      int r = d % 4 < 2 ? d : -d;
      h.drawLine(k, misc, k += (s1 != 0 ? r : 0), misc + (s1 != 0 ? 0 : r));
      h.drawLine(m, misc, m -= (s1 != 0 ? r : 0), misc += (s1 != 0 ? 0 : r));
    }
    h.setColor(16114384);
    h.drawLine(x + 10, y + 2, x + s - 11, y + 2);
  }
  
  public static void drawGauge(int x, int y, int i, Graphics g)
  {
    // Gauges always use a 120-pixel scale.
    drawBar(x, y, i, 120, g);
  }
  
  public static void drawBar(int x, int y, int value, int max, Graphics g)
  {
    // Only the upper end is clamped. The outer frame is max + 3 wide, so a full bar spans x + 2 to
    // x + 1 + max.
    if (value > max) {
      value = max;
    }
    g.setColor(3025477);
    g.drawRect(x + 1, y, 1 + max, 8);
    g.drawRect(x, y + 1, 3 + max, 6);
    g.setColor(7460851);
    g.drawLine(x + 2, y + 2, x + 1 + value, y + 2);
    g.setColor(1873619);
    g.drawLine(x + 2, y + 3, x + 1 + value, y + 3);
    g.drawLine(x + 2, y + 4, x + 1 + value, y + 4);
    g.setColor(1598858);
    g.drawLine(x + 2, y + 5, x + 1 + value, y + 5);
    g.drawLine(x + 2, y + 6, x + 1 + value, y + 6);
  }
  
  public static void drawCenteredText(String text, int width, int height, Graphics g)
  {
    // Subtraction binds tighter than the shift, so this is (176 - width) / 2 and (208 - height) /
    // 2, which centres the window on the 176×208 screen.
    drawTitledWindow(text, 176 - width >> 1, 208 - height >> 1, width, height, g);
  }
  
  public static void drawTitledWindow(String text, int x, int y, int width, int height, Graphics g)
  {
    drawFrame(x, y, width, height, g);
    g.translate(x, y);
    drawInsetPanel(4, 4, width - 8, TITLE_HEIGHT, g);
    g.setColor(9266231);
    // Anchor 33 centres the title horizontally with its bottom one pixel above the end of the
    // title bar.
    drawText(text, width / 2, TITLE_HEIGHT - 1, 33, g);
    g.translate(-x, -y);
  }
  
  public static void loadBackgrounds()
    throws IOException
  {
    // Draws into the back-buffer Graphics, which stays null until the first paint call. This must
    // not run before the canvas has been painted once.
    drawImage(Image.createImage(leftBannerData, 0, leftBannerData.length), 0, 0, 20, MODEL_mPaint);
    drawImage(Image.createImage(rightBannerData, 0, rightBannerData.length), 126, 0, 20, MODEL_mPaint);
  }
  
  public static void drawMainMenu(Graphics g)
  {
    drawGridBackground(g);
    uiSprites.drawFrame(22, 0, 5, 5, 20, g);
    uiSprites.drawFrameFlipped(22, 0, 170, 5, 2, false, 24, g);
    uiSprites.drawFrameFlipped(22, 0, 5, 202, 1, false, 36, g);
    uiSprites.drawFrameFlipped(22, 0, 170, 202, 3, false, 40, g);
  }
  
  public static void drawGridBackground(Graphics g)
  {
    int x = 0; int y = 0;
    // Tiles the screen in 25×22 steps, wrapping to a new row once x reaches the 176-pixel width,
    // until a row starts at or below 208.
    while (y < 208)
    {
      uiSprites.drawFrame(23, 0, x, y, 20, g);
      x += 25;
      if (x >= 176)
      {
        x = 0;
        y += 22;
      }
    }
    // The edge strips are drawn every 16 pixels along all four sides, after the tiles so they lie
    // on top.
    for (int i = 0; i < 176; i += 16)
    {
      uiSprites.drawFrame(9, 0, i, 0, 20, g);
      uiSprites.drawFrameFlipped(9, 0, i, 207, 3, false, 36, g);
    }
    for (int i = 0; i < 208; i += 16)
    {
      uiSprites.drawFrameFlipped(9, 0, 0, i, 6, false, 20, g);
      uiSprites.drawFrameFlipped(9, 0, 171, i, 5, false, 20, g);
    }
  }
  
  public static void drawGrid(int x, int y, int s, int w, int i, Graphics g)
  {
    // w rows and i columns of cell size s need w + 1 horizontal and i + 1 vertical lines.
    int h = x + s * i; int b = y;
    for (int I = 0; I <= w; I++)
    {
      g.drawLine(x, b, h, b);
      b += s;
    }
    int t = x; int z = y + s * w;
    for (int v = 0; v <= i; v++)
    {
      g.drawLine(t, y, t, z);
      t += s;
    }
  }
  
  public static void drawSkillList(Graphics g)
  {
    // The frame is rebuilt in the back buffer only when flagged. Otherwise the buffered copy is
    // reused and only the rows are drawn over it.
    if (redrawBackground)
    {
      drawMainMenu(MODEL_mPaint);
      drawCenteredBox(152, 184, MODEL_mPaint);
    }
    drawBuffer(g);
    int x = 12; int y = 12;
    g.translate(x, y);
    for (int i = 0; i < 4; i++)
    {
      drawInsetPanel(4, 4 + 44 * i, 144, 43, g);
      // Each of the four rows uses three consecutive slotTexts entries. An empty first entry
      // leaves that row without icon and text.
      if (slotTexts[i * 3].length() > 0)
      {
        // Only the low seven bits of the icon byte select the frame, so the top bit can carry
        // another meaning.
        iconSprites.drawFrame(slotIcons[i] & 0x7F, 0, 25, 44 + 44 * i, 33, g);
        g.setColor(0);
        drawText(slotTexts[(i * 3)], 46, 23 + 44 * i, 36, g);
        drawText(slotTexts[(i * 3 + 1)], 136, 23 + 44 * i, 40, g);
        drawText(slotTexts[(i * 3 + 2)], 46, 42 + 44 * i, 36, g);
      }
      if (i == selectedSlot)
      {
        g.setColor(16711680);
        g.drawRect(5, 5 + 44 * i, 141, 40);
      }
    }
    g.translate(-x, -y);
  }
  
  public static void drawSlotFrame(int x, int y, int width, Graphics g)
  {
    g.setColor(16771584);
    // The two offset outlines leave the outermost corner pixels unset, which gives the square
    // rounded corners.
    g.drawRect(x, y + 1, width - 1, width - 3);
    g.drawRect(x + 1, y, width - 3, width - 1);
    g.setColor(9927505);
    g.drawRect(x + 1, y + 1, width - 3, width - 3);
  }
  
  public static void drawBadge(int sprite, int x, int y, Graphics g)
  {
    badgeSprites.drawFrame(sprite, 0, x, y, 20, g);
  }
  
  public static void drawGold(Graphics g)
  {
    uiSprites.drawFrame(28, 0, 134, 37, 40, g);
    g.setColor(8213543);
    // money is stored in tenths, so 1234 is shown as 123.
    drawText("" + money / 10, 135, 37, 68, g);
  }
  
  public static void drawNumberPair(int valueX10, int x, int y, boolean rightToLeft, Graphics g)
  {
    String left = "" + valueX10 / 10;
    // valueX10 carries one decimal digit. For 1234, the left part is "123" and the right part is
    // "400" (the 4 times 100).
    String right = "" + valueX10 % 10 * 100;
    int lwidth = font.stringWidth(left);
    int rwidth = font.stringWidth(right);
    // Moves the start left by the width of both numbers plus the icons and gaps, so the pair ends
    // near the given x instead of starting there.
    if (rightToLeft) {
      x = x - (lwidth + rwidth + 15 + 13 + 4);
    }
    g.setColor(0);
    uiSprites.drawFrame(28, 0, x, y, 36, g);
    x += 16;
    drawText(left, x, y + 2, 68, g);
    uiSprites.drawFrame(50, 0, x += (lwidth + 2), y, 36, g);
    x += 13;
    drawText(right, x, y + 2, 68, g);
  }
  
  public static void drawItemIcon(int type, int x, int y, int anchor, Graphics g)
  {
    // The icon frame is the low seven bits of the item's first data byte.
    iconSprites.drawFrame(itemData[type][0] & 0x7F, 0, x, y, anchor, g);
  }
  
  public static void drawEquipRow(int category, int index, int y, boolean active, Graphics g)
  {
    int code = categoryOf(category);
    byte rel = toRelativeIndex(code, category);
    drawSlotItem(code, rel, index, y, active, g);
  }
}
