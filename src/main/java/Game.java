import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game
  extends FullCanvas
  implements Runnable
{
  // Small font used for menu labels.
  public static final Font smallFont = Font.getFont(0, 0, 8);
  // Height of one character in a vertical label.
  public static int lineHeight = 13;
  // pause between frames in ms
  public static int frameDelay = 50;
  public static boolean paused;
  public static boolean exiting;
  // Selected option, counted from the end of the option list.
  public static int cursor;
  public static int selectionSize;
  public static int frameCount;
  public static Random rng = new Random(System.currentTimeMillis());
  public static int pageOffset;
  public static String promptText;
  public static int gameState = 0;
  public static int sideMode = 0;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int mapId;
  public static int pendingEvent = -1;
  public static boolean dataReady;
  public static int saveSlot;
  public static int jobState;
  public static int phase;
  public static boolean redrawBackground = true;
  public static long lastTime;
  public static boolean soundOn = true;
  public static boolean visible = false;
  public static int cursorX;
  public static int cursorY;
  public static byte[] flagBytes;
  public static byte[] placeLinks;
  // Sizes of the five id categories, in order.
  public static byte characterCount;
  public static byte skillCount;
  public static byte itemCount;
  public static byte cardCount;
  // Entries 57 and 58 hold the digit and hour characters of the calendar label.
  public static String[] dateChars;
  public static String[] personNames;
  public static String[] personDescriptions;
  public static byte[][] personStats;
  public static byte[][] personCards;
  public static byte[][] personGroups;
  public static byte[] startMorale;
  public static String[] statLabels;
  public static String[] abilityNames;
  public static String[] cardNames;
  public static String[] itemNames;
  public static String[] abilityDescriptions;
  public static byte[] cardFlags;
  public static byte[] cardValues;
  public static String[] cardDescs;
  public static byte[] bufferC;
  public static String[] categoryNames = { "主角", "人物", "技能", "武艺", "物品", "装备", "秘籍", "称号" };
  public static int[] menuValues;
  public static int statusHeading;
  public static int screenPhase;
  public static int listCursor;
  public static int listTop;
  public static int listSize;
  public static int pageIndex;
  public static String[] actionNames;
  public static byte[] actionTimes;
  public static int[] itemPrices;
  public static byte[] itemBonus;
  public static String[] itemDescriptions;
  public static String[] itemGroupNames;
  public static byte entryStride = 10;
  public static byte[] itemGroupSizes;
  public static byte firstMaterial;
  public static byte firstRecipeItem;
  public static byte firstEquipment;
  public static String[] titles;
  public static byte[] recipes;
  // Scripts below this index are checked apart from the ones above it
  public static int scriptSplit;
  public static byte[][] scripts;
  public static String[][] dialogs;
  public static byte[] scriptFlags;
  public static int[] scriptTimes;
  public static byte[] scriptVars;
  public static boolean conditionResult;
  public static int currentScript;
  public static int scriptPos;
  public static int savedState;
  public static String[] cityNames;
  public static String[] placeNames;
  public static byte[] placePictures;
  public static byte[][] cityPlaces;
  public static byte[] cityData;
  public static byte[] cityPrices;
  public static byte[][][] placePeople;
  public static byte[][][] placeChances;
  public static int[] colorPalette = { 14483456, 47872, 255, 16776960, 16711680, 9927505, 0 };
  public static int mapWidth;
  public static int textColor;
  public static String mapName;
  // Options always offered on the third menu level.
  public static byte[] alwaysOptions;
  // Pairs of city and place that lead to a special action.
  public static byte[] specialPlaces;
  // Triples of target, option and minimum value.
  public static byte[] personOptions;
  // Pairs of place and extra option.
  public static byte[] placeOptions;
  public static byte actionType;
  public static byte actionParam;
  public static boolean travelling = false;
  public static int moveX;
  public static int moveY;
  public static int duelRound;
  public static int animFrame;
  public static int animTimer;
  public static byte effectType;
  public static byte[] sides;
  public static byte[] bufferQ;
  public static byte[] itemGroups;
  public static byte[] protagonistData;
  public static byte[] suits;
  public static byte[][] tilePools;
  public static int[] scores;
  /**
   * Slots 0–1 hold each side's active effect, 2–3 its phase counter, 4–5 a pending effect, and
   * 6–7 are cleared each phase.
   */
  public static byte[] effects;
  public static int[] chips;
  public static int[] betAmount;
  public static int[] unitExp;
  /**
   * Rows 0–1 are the hands. Rows 2–3 mark slots with 1 for refillPiles to replace.
   */
  public static byte[][] hands;
  public static byte[][] meldTiles;
  public static int markedCount;
  public static boolean autoBattle = false;
  public static int gameTime;
  public static int age;
  public static int lifespan;
  public static int money;
  // Calendar label built by advanceTime.
  public static String dateLabel;
  public static byte protagonist = 0;
  public static byte maxHealth = 100;
  public static byte[] ownedBits;
  public static byte[] everOwnedBits;
  public static byte[] personMorale;
  public static byte[] itemCounts;
  public static byte[] activeIds;
  public static byte GAME_mGameVectorSize;
  public static byte itemGroup;
  public static byte[] shopStock;
  public static byte[] equipped;
  public static byte currentCity;
  public static int currentPlace;
  public static int currentPerson;
  public static int currentAction;
  // Current menu level.
  public static byte menuLevel;
  public static boolean rebuildMenu;
  // Number of options in the current menu.
  public static byte optionCount;
  // Option ids of the current menu.
  public static byte[] optionIds;
  // Option labels parallel to optionIds.
  public static String[] optionLabels;
  public static SpriteSheet uiSprites;
  public static SpriteSheet mapSprites;
  public static SpriteSheet placeSprites;
  public static SpriteSheet equipSprites;
  public static SpriteSheet buttonSprites;
  public static SpriteSheet bannerSprites;
  public static SpriteSheet iconSprites;
  public static SpriteSheet badgeSprites;
  public static Image mapImage;
  public static Image logoImage;
  public static byte[] curvePoints = {
    -91, -68, -91, -68, -93, 122, -97, 92, -110, 91, -117, 90, 108, 90, 102, 91, 
    79, 96, 70, 100, 49, 113, 42, 118, 31, -115, 25, -107, 12, 19, 18, 21, 
    23, 23, 24, 26, 24, 23 };
  public static byte[] mapImageData;
  public static byte curveIndex;
  public static byte[] animFrames;
  public static byte[] animDelays;
  public static byte animIndex;
  public static byte animLength;
  public static int actionResult;
  public static int shakeY;
  public static int shakeTimer;
  public static int[] fadeColors;
  public static byte fadeStep;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int[] scriptCounters;
  public static Graphics bufferGraphics;
  public static int[] choiceLines;
  public static byte[] slotIcons;
  public static String[] slotTexts;
  public static Vector choiceEntries = new Vector(5, 1);
  public static byte choiceDefault;
  public static int cursorIndex;
  public static int cursorCount;
  public static int gridColumns;
  public static int choiceCursor;
  public static int choiceCount;
  public static int columnWidth;
  public static int dialogMode = 0;
  public static String dialogText;
  public static int dialogItem;
  public static final int[] slotBaseX = { 10, 52 };
  public static final int[] slotY = { 9, 153 };
  public static byte speaker;
  public static byte[] pendingSpeakers = { -1, -1 };
  public static String[] pendingTexts = new String[2];
  public static int[][] pendingWrap = new int[2][];
  public static int textLine;
  public static int slotB;
  public static int pendingSlot;
  public static int charIndex;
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
  public static int routeProgress;
  public static int pathEnd;
  public static byte fromCity;
  public static byte toCity;
  // offsets of the eight neighbouring cells in a grid 16 cells wide
  public static int[] neighborOffsets = { -17, -16, -15, -1, 1, 15, 16, 17 };
  public static Vector openList;
  public static Vector closedList;
  public static byte[] links;
  public static byte[] pathData;
  public static byte[] cityPositions;
  public static boolean[] visited;
  public static byte[] routeStack;
  public static byte[] bestRoute;
  public static byte routeDepth;
  public static byte bestRouteLength;
  public static String pauseMessage = "";
  // height of the title bar of a window
  public static final int TITLE_HEIGHT = lineHeight + 8;
  public static final int TITLE_AREA_HEIGHT = 8 + TITLE_HEIGHT;
  public static int[] cardColors = 
  
  { 12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 
    13537162, 14922155, 15448242, 13873028, 15255973, 15716780, 
    10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 
    9218507, 11848680, 11848680, 13882323, 16777215, 16777215 };
  public static byte codeM = -1;
  public static boolean zooming = false;
  public static boolean[] canMake;
  public static byte[] tileMarks;
  public static boolean prologue;
  public static String popupText;
  public static int[] pageLines;
  public static byte codeN;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public static int recordDays;
  public static int costRemainder = 0;
  /**
   * The scripted tile ranks used by pickTile while locked.
   */
  public static byte[] scriptedRanks = { 1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8 };
  public static byte[] chapterTargets = { 4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1 };
  public static int scriptedDraw = 0;
  public static int tickLimit = 0;
  // Resource data currently being parsed and the read position in it.
  private static byte[] readBuffer;
  private static int readPos;
  // DirectGraphics manipulation values, indexed by transform code
  public static final int[] manipulations = { 0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, 180,
    DirectGraphics.FLIP_VERTICAL | 90, 270, 90, DirectGraphics.FLIP_HORIZONTAL | 90 };
  private static int keysDown;
  private static int keysHeld;
  private static int keysJustPressed;
  private static int prevKeysDown;
  private static int lastKeyCode;
  private static int repeatCount;
  private static int pressedBuffer;
  private static int releasedBuffer;
  private static int tapKeys;
  private static int tapKeysAlt;
  public static boolean cheatAll = false;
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
    paused = true;
  }
  
  public static int random(int bound)
  {
    if (bound <= 0) {
      return 0;
    }
    // A bound of zero or less returns 0 instead of dividing by zero. Otherwise the remainder keeps
    // the result below the bound.
    return Math.abs(rng.nextInt()) % bound;
  }
  
  public static boolean chance(int percent)
  {
    // The chance is in percent. Any value of 100 or more is always true, because random(100) stays
    // below 100.
    return random(100) < percent;
  }
  
  public void paint(Graphics g)
  {
    if (bufferGraphics == null)
    {
      // The back-buffer Graphics is created on the first paint and kept, so every later drawing
      // into bufferGraphics shares this font.
      bufferGraphics = backBuffer.getGraphics();
      bufferGraphics.setFont(smallFont);
    }
    g.setFont(smallFont);
    updateKeyState();
    g.setClip(0, 0, 176, 208);
    g.clipRect(0, 0, 176, 208);
    if (paused)
    {
      fillScreen(0, g);
      g.setColor(16777215);
      drawText("暂停(*)", 88, 104, 3, g);
      if (isKeyDown(16384)) {
        paused = false;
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
  
  public static void paintState(Graphics g)
    throws IOException
  {
    switch (gameState)
    {
    case 0:
      // Everything the game needs before its first screen
      loadSettings();
      loadMainData();
      loadCityData();
      loadQuestData();
      loadMaskData();
      loadDateChars();
      loadSmallArchive();
      mapSprites = loadArchive("/map");
      placeSprites = loadArchive("/place");
      equipSprites = loadArchive("/equip");
      buttonSprites = loadArchive("/button");
      bannerSprites = loadArchive("/banner");
      iconSprites = loadArchive("/icon");
      badgeSprites = loadArchive("/badge");
      leftBannerData = loadBytes("/left.bin");
      rightBannerData = loadBytes("/right.bin");
      mapImageData = loadBytes("/mapimg.bin");
      loadSlotNames();
      cursorCount = 4;
      gameState = 15;
      break;
    case 15:
      paintSlots(g);
      break;
    case 13:
    case 19:
      // updateGame's cycleSelection divides by selectionSize, which stays 0 until the first menu is
      // built.
      selectionSize = 1;
      redrawBackground = true;
      gameState = 20;
      break;
    case 20:
      if (redrawBackground)
      {
        redrawBackground = false;
        drawBackdrop(bufferGraphics);
        loadBackgrounds();
        drawPlacePanelBody(-1, 7, 42, false, bufferGraphics);
      }
      drawBuffer(g);
      g.setColor(0);
      drawText(dateLabel, 88, 8, 17, g);
      drawGold(g);
      drawOptions(g);
      if (drawDialog(g)) {
        updateGame();
      }
      break;
    case 21:
      drawPanel(g);
      g.setColor(0);
      drawTextLines(pendingTexts[pendingSlot], slotBaseX[pendingSlot], slotY[pendingSlot], pendingWrap[pendingSlot], textLine, 3, g);
      if (isKeyDown(5243392) && (textLine += 3) >= pendingWrap[pendingSlot].length - 1) {
        gameState = 22;
      }
      break;
    case 22:
      drawBuffer(g);
      if (drawDialog(g)) {
        runScript();
      }
      break;
    case 26:
    case 55:
      paintItems(g);
      break;
    case 27:
      paintStatus(g);
      break;
    case 30:
      // The map: the route from the city left to the one reached, or only the map to look at
      if (!travelling) {
        fromCity = toCity = currentCity;
      }
      visited = new boolean[16];
      routeStack = new byte[16];
      bestRoute = new byte[16];
      routeDepth = bestRouteLength = 0;
      setSides(fromCity, toCity);
      findRoute(fromCity, toCity);
      drawMapImage();
      for (int i = 0; i < cityPositions.length / 2; i++) {
        mapSprites.drawFrame(i == toCity ? 2 : 0, i == toCity ? sideMode - 1 : 0, cityPositions[i * 2] & 0xff, cityPositions[i * 2 + 1] & 0xff, 3, bufferGraphics);
      }
      bufferGraphics.setColor(16711680);
      frameCount = 0;
      zooming = true;
      gameState = 31;
      break;
    case 31:
      if (drawZoomTransition(g))
      {
        // one link of the route a frame, then the arrival; without travel a key goes back
        if (routeProgress < bestRouteLength) {
          drawPath(bestRoute[routeProgress++]);
        } else if (travelling || isKeyDown(5243392)) {
          currentCity = toCity;
          travelling = false;
          rebuildMenu = true;
          redrawBackground = true;
          backFromAction();
        }
        drawBuffer(g);
      }
      break;
    case 39:
      // Chatting: the scripts it triggers, then the person's actions again
      gameState = 20;
      pickScript(true);
      break;
    case 40:
      paintDuel(g);
      break;
    case 43:
      // Training with the person chosen (sides[1]): nine steps of the animation, then the
      // player's stat that the other is best at rises
      if (animFrames == null)
      {
        animFrames = new byte[18];
        for (int i = 0; i < 9; i++) {
          setSpriteFrame(i);
        }
        animIndex = 0;
        animTimer = 0;
      }
      drawBuffer(g);
      uiSprites.drawFrame(animFrames[animIndex + 9], 0, 88, 88, 3, g);
      if (++animTimer >= animFrames[animIndex])
      {
        animTimer = 0;
        if (++animIndex == 9)
        {
          int stat = 3;
          for (int i = 4; i <= 8; i++) {
            if (personStats[sides[1]][i] > personStats[sides[1]][stat]) {
              stat = i;
            }
          }
          actionResult = 100;
          adjustStat(stat, stat, 60, 30, 30, 10, 10);
          animFrames = null;
          backFromAction();
        }
      }
      break;
    case 50:
      // A city's special place: the text of its pair (actionParam is the pair's index in
      // specialPlaces)
      drawBuffer(g);
      if (!drawPopup(titles[actionParam + 1], g))
      {
        rebuildMenu = true;
        gameState = 20;
      }
      break;
    case 52:
      // Saving to the slot in play on hotdog's thread
      drawBuffer(g);
      if (waitForJob(g)) {
        gameState = 20;
      }
      break;
    case 53:
      // Rest at home: a day, ten days, a month or a year, at a quarter of the usual cost
      advanceTime(new int[] { 12, 120, 360, 4320 }[actionParam], 25);
      gameState = 20;
      break;
    case 88:
      drawBuffer(g);
      if (!drawPopup(promptText, g)) {
        gameState = 22;
      }
      break;
    default:
      // An action state with nothing more to it than its time cost goes back at once
      backFromAction();
    }
  }
  
  // Back into the script that started the action, or to the city menu
  public static void backFromAction()
  {
    gameState = currentScript == -1 ? 20 : 22;
  }
  
  // The slot screen: pick a slot; a slot in use is loaded by hotdog's thread, an empty one starts
  // a new game with the protagonist picked next (phase 1).
  public static void paintSlots(Graphics g)
    throws IOException
  {
    if (phase == 1)
    {
      drawBackdrop(g);
      for (int i = 0; i < 6; i++) {
        drawSlotItem(0, i, 28 + i % 3 * 44, 40 + i / 3 * 64, i == cursorIndex, g);
      }
      g.setColor(0);
      drawText(personNames[cursorIndex], 88, 176, 17, g);
      moveCursorGrid();
      if (isKeyDown(5243392))
      {
        byte level = (byte) cursorIndex;
        loadCityData();
        resetState();
        loadProtagonist(level);
        resetTurn();
        phase = 0;
      }
      return;
    }
    drawSlotList(g);
    redrawBackground = false;
    if (phase == 2)
    {
      // loading on hotdog's thread
      if (waitForJob(g))
      {
        phase = 0;
        if (dataReady)
        {
          resetTurn();
          gameState = 19;
        }
      }
      return;
    }
    cycleCursor();
    if (isKeyDown(5243392))
    {
      saveSlot = cursorIndex;
      if (slotTexts[saveSlot * 3].length() > 0)
      {
        resetState();
        phase = 2;
      }
      else
      {
        phase = 1;
        gridColumns = 3;
        cursorCount = 6;
        cursorIndex = 0;
      }
    }
  }
  
  // The tile duel between sides[0] and sides[1] (0 is the player, who always sits in slot 0).
  // Each round the player marks one or three tiles with 5 and plays them with # or the left soft
  // key; the other side answers with its best meld, the higher score wins the bet out of the
  // other side's chips, and a key goes on to the next round until one side has no chips left.
  public static void paintDuel(Graphics g)
  {
    if (hands == null)
    {
      suits = new byte[2];
      tilePools = new byte[2][];
      effects = new byte[8];
      fillBytes(effects, 0, -1, (byte) -1);
      hands = new byte[4][8];
      fillBytes(hands[2], 0, -1, (byte) 1);
      fillBytes(hands[3], 0, -1, (byte) 1);
      meldTiles = new byte[2][3];
      scores = new int[2];
      betAmount = new int[2];
      chips = new int[2];
      chips[0] = chips[1] = startChips();
      scriptedDraw = 0;
      duelRound = 0;
      pickSuits();
      refillPiles();
      cursorIndex = 0;
      cursorCount = hands[0].length;
      phase = 0;
    }
    drawBackdrop(g);
    for (int p = 0; p < 2; p++)
    {
      int y = p == 0 ? 150 : 10;
      boolean shown = p == 0 && sides[0] == 0 || phase == 1;
      for (int k = 0; k < hands[p].length; k++) {
        drawSlotItem(3, shown ? hands[p][k] : -1, 8 + k * 20, y - (hands[p + 2][k] == 1 && phase == 0 ? 8 : 0), p == 0 && k == cursorIndex && sides[0] == 0, g);
      }
      drawGauge(4, p == 0 ? 136 : 62, chips[p], g);
      g.setColor(0);
      drawText(personNames[sides[p]] + " " + chips[p], 130, p == 0 ? 134 : 60, 20, g);
      if (phase == 1)
      {
        drawText("" + scores[p] + (betAmount[p] > 0 ? " -" + betAmount[p] : ""), 88, p == 0 ? 112 : 78, 17, g);
      }
    }
    if (phase == 0)
    {
      if (sides[0] == 0)
      {
        cycleCursor();
        if (isKeyDown(5243392))
        {
          markedCount += (hands[2][cursorIndex] ^= 1) == 1 ? 1 : -1;
        }
        if (!isKeyDown(131072 | 32768) || (scores[0] = calcBestMeld(0)) < 0) {
          return;
        }
      }
      else
      {
        scores[0] = calcBestMeld(0);
      }
      scores[1] = calcBestMeld(1);
      computeBets();
      for (int p = 0; p < 2; p++) {
        chips[p] -= betAmount[p];
      }
      phase = 1;
    }
    else if (isKeyDown(5243392))
    {
      if (chips[0] > 0 && chips[1] > 0)
      {
        advancePhases();
        return;
      }
      // The outcome: the player's health goes down by the chips lost, and actionResult tells
      // scripts whether the player won (100)
      if (sides[0] == 0)
      {
        addStat(2, chips[0] - startChips());
        actionResult = chips[0] > 0 ? 100 : 0;
      }
      hands = null;
      backFromAction();
    }
  }
  
  // Both sides of a duel start with the weaker side's health
  public static int startChips()
  {
    return Math.min(getStatValue(sides[0], 2), getStatValue(sides[1], 2));
  }
  
  // The status screen (action 4 at home): the eight headings as cards. 主角 shows the protagonist,
  // 物品 the items (state 26), the others the entries of their category the player owns, and 5 on
  // an entry its description. 5 or fire chooses, * or the right soft key goes back.
  public static void paintStatus(Graphics g)
  {
    boolean back = isKeyDown(65536 | 16384);
    drawBackdrop(g);
    if (screenPhase == 0)
    {
      gridColumns = 4;
      cursorCount = 8;
      cursorIndex %= 8;
      for (int i = 0; i < 8; i++) {
        drawSlotItem(10, i, 12 + i % 4 * 40, 40 + i / 4 * 64, i == cursorIndex, g);
      }
      moveCursorGrid();
      if (back)
      {
        gameState = 20;
      }
      else if (isKeyDown(5243392))
      {
        statusHeading = cursorIndex;
        screenPhase = cursorIndex == 0 ? 1 : 2;
        cursorIndex = 0;
        if (statusHeading == 4)
        {
          screenPhase = 0;
          itemGroup = 0;
          gameState = 26;
        }
      }
      return;
    }
    if (screenPhase == 1)
    {
      drawTitledWindow(personNames[0], 8, 8, 160, 192, g);
      drawGold(g);
      g.setColor(0);
      for (int j = 1; j <= 8; j++)
      {
        drawText(statLabels[j] + getPlayerStat(j), 14, 38 + j * 16, 20, g);
        drawGauge(44, 52 + j * 16 - 12, getPlayerStat(j) * (j >= 3 ? 30 : 1), g);
      }
      drawText(statLabels[12] + age + " " + dateLabel, 14, 184, 20, g);
    }
    else
    {
      int[] ids = ownedIds(statusHeading);
      cursorCount = ids.length;
      drawTitledWindow(categoryNames[statusHeading], 8, 8, 160, 192, g);
      for (int i = 0; i < ids.length && i < 12; i++) {
        drawEntry(ids[i], 16 + i % 4 * 38, 36 + i / 4 * 54, i == cursorIndex, g);
      }
      if (screenPhase == 3)
      {
        if (!drawPopup(getName(ids[cursorIndex]) + ":" + getDescription(categoryOf(ids[cursorIndex]), toRelativeIndex(categoryOf(ids[cursorIndex]), ids[cursorIndex])), g)) {
          screenPhase = 2;
        }
        return;
      }
      moveCursorGrid();
      if (isKeyDown(5243392) && ids.length > 0) {
        screenPhase = 3;
      }
    }
    if (back)
    {
      screenPhase = 0;
      cursorIndex = statusHeading;
    }
  }
  
  // The ids the player owns under a status heading: people, the 8 abilities, the skill levels,
  // the equipped items, the special cards and the name pairs
  public static int[] ownedIds(int heading)
  {
    int[] ids = new int[32];
    int n = 0;
    if (heading == 5)
    {
      for (int i = 0; i < equipped.length; i++) {
        if (equipped[i] >= 0) {
          ids[n++] = offsetByCategory(2, equipped[i]);
        }
      }
    }
    else
    {
      int from = heading == 1 ? 1 : heading == 2 ? characterCount : heading == 3 ? characterCount + 8 : heading == 6 ? offsetByCategory(3, 0) : offsetByCategory(4, 0);
      int to = heading == 1 ? characterCount : heading == 2 ? characterCount + 8 : heading == 3 ? characterCount + skillCount : heading == 6 ? offsetByCategory(4, 0) : offsetByCategory(4, 12);
      for (int id = from; id < to && n < ids.length; id++) {
        if (isBitSet(id, false)) {
          ids[n++] = id;
        }
      }
    }
    int[] owned = new int[n];
    System.arraycopy(ids, 0, owned, 0, n);
    return owned;
  }
  
  // The items of one group (itemGroup, # for the next): in state 26 those owned, to use (a unit
  // of food restores its bonus in health, equipment goes on) or, in group 2, the ones that can be
  // made (canMake) from group 1's materials; in state 55 the shop, with its stock (shopStock) to
  // buy and, after 0, the player's items to sell. A price the player can't pay shows in red and
  // nothing is bought. * or the right soft key goes back.
  public static void paintItems(Graphics g)
  {
    boolean making = gameState == 26 && itemGroup == 2;
    activeIds = making ? getRecipeItems() : filterGroup(itemGroup, gameState == 55 && screenPhase == 0 ? shopStock : itemCounts);
    cursorCount = activeIds.length;
    gridColumns = 4;
    if (cursorIndex >= cursorCount) {
      cursorIndex = 0;
    }
    drawBackdrop(g);
    drawTitledWindow(itemGroupNames[itemGroup] + (gameState == 55 ? screenPhase == 0 ? "(买)" : "(卖)" : ""), 8, 8, 160, 192, g);
    drawGold(g);
    for (int i = 0; i < activeIds.length && i < 12; i++)
    {
      byte rel = activeIds[i];
      int x = 16 + i % 4 * 38;
      int y = 40 + i / 4 * 54;
      drawSlotItem(2, rel, x, y, i == cursorIndex, g);
      int price = gameState == 55 ? calcPrice(rel, screenPhase == 0) : 0;
      g.setColor(0);
      drawText((price > money && screenPhase == 0 ? "$\u0004" : "") + (gameState == 55 ? price / 10 : itemCounts[rel]), x + 16, y + 36, 17, g);
      if (making && !canMake[i]) {
        drawText("$\u0004x", x + 16, y + 24, 17, g);
      }
    }
    if (gameState == 55 && activeIds.length > 0) {
      drawNumberPair(calcPrice(activeIds[cursorIndex], screenPhase == 0), 164, 188, true, g);
    }
    if (!drawDialog(g)) {
      return;
    }
    moveCursorGrid();
    if (isKeyDown(32768 | 131072))
    {
      itemGroup = (byte) ((itemGroup + 1) % itemGroupSizes.length);
      cursorIndex = 0;
    }
    if (gameState == 55 && isKeyDown(16)) {
      screenPhase ^= 1;
    }
    if (isKeyDown(65536 | 16384))
    {
      screenPhase = 0;
      cursorIndex = 4;
      if (gameState == 26) {
        gameState = 27;
      } else {
        backFromAction();
      }
      return;
    }
    if (!isKeyDown(5243392) || activeIds.length == 0) {
      return;
    }
    byte rel = activeIds[cursorIndex];
    int id = offsetByCategory(2, rel);
    if (gameState == 55)
    {
      int price = calcPrice(rel, screenPhase == 0);
      if (screenPhase == 1)
      {
        money += price;
        loseItem(id);
      }
      else if (price <= money)
      {
        money -= price;
        gainItem(id);
      }
    }
    else if (making)
    {
      if (canMake[cursorIndex])
      {
        for (int k = 0; k < entryStride; k++) {
          for (int n = recipes[cursorIndex * entryStride + k]; n > 0; n--) {
            useItem((byte) (firstMaterial + k));
          }
        }
        gainItem(id);
      }
    }
    else if (itemGroup == 0)
    {
      useItem(rel);
      addStat(2, itemBonus[rel]);
    }
    else if (itemGroup >= 3)
    {
      equipped[itemGroup < 7 ? 0 : itemGroup - 6] = rel;
    }
  }
  
  // Starts hotdog's thread on the first call (it loads in state 15 and saves otherwise) and shows
  // the wait; true once the job has set jobState to 120. jobState is 0 when no job runs and -1
  // while one does.
  public static boolean waitForJob(Graphics g)
  {
    if (jobState == 0)
    {
      jobState = -1;
      new Thread(hotdog.instance).start();
    }
    drawCenteredWindow("请稍候", 80, 30, g);
    if (jobState != 120) {
      return false;
    }
    jobState = 0;
    return true;
  }
  
  public static byte[] loadBytes(String name)
    throws IOException
  {
    loadResource(name);
    byte[] data = readBytes(null, -1);
    readBuffer = null;
    return data;
  }
  
  public static void drawBuffer(Graphics g)
  {
    g.drawImage(backBuffer, 0, 0, 20);
  }
  
  public static void drawPanel(Graphics g)
  {
    drawBackdrop(g);
    drawPlacePanel(-1, 7, 58, g);
    g.setColor(9927505);
    for (int i = 0; i < 2; i++)
    {
      // The top rule sits at y 56 and the bottom one at 151. direction is -1 for the top and +1
      // for the bottom, so the corner pixels and the 15-pixel side lines point up from the top rule
      // and down from the bottom one.
      int ruleY = i == 0 ? 56 : 151;
      int direction = (i << 1) - 1;
      int right = 168;
      g.drawLine(6, ruleY, right, ruleY);
      g.drawLine(7, ruleY + direction, 7, ruleY + direction);
      g.drawLine(right - 1, ruleY + direction, right - 1, ruleY + direction);
      int side;
      g.drawLine(6, ruleY, 6, ruleY + (side = direction * 15));
      g.drawLine(right, ruleY, right, ruleY + side);
    }
    for (int i = 0; i < 2; i++)
    {
      // A negative slot item means the slot is empty and nothing is drawn.
      if (pendingSpeakers[i] >= 0)
      {
        drawPersonIcon(pendingSpeakers[i], i == 0 ? 146 : 30, slotY[i] - 1, 17, g);
        g.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM, so the name is centred under the icon, 47 pixels below its
        // top.
        drawText(personNames[pendingSpeakers[i]], i == 0 ? 146 : 30, slotY[i] + 47 - 1, 33, g);
      }
    }
  }
  
  public static void drawCenteredBox(int width, int height, Graphics g)
  {
    // An even height is made odd first. For 152×184 the box becomes 152×183 at (12, 12), the
    // offset drawSlotList translates by.
    if (height % 2 == 0) {
      height--;
    }
    int x = (176 - width) / 2;
    int y = (208 - height) / 2;
    drawFrame(x, y, width, height, g);
  }
  
  public static void drawFrame(int x, int y, int width, int height, Graphics g)
  {
    // The translate is undone at the end, so the caller's origin is kept.
    g.translate(x, y);
    g.setColor(16774627);
    g.fillRect(0, 0, width, height);
    g.setColor(15654314);
    // Stripes run on every second row from 3 up to the height minus 4, inside the double outline.
    for (int b = 3; b < height - 3; b += 2) {
      g.drawLine(1, b, width - 1, b);
    }
    g.setColor(9927505);
    g.drawRect(0, 0, width - 1, height - 1);
    g.drawRect(1, 1, width - 3, height - 3);
    g.translate(-x, -y);
  }
  
  public static void drawInsetPanel(int x, int y, int width, int height, Graphics g)
  {
    g.setColor(15517346);
    // Fills every second row starting one below the top, leaving the rows in between in the
    // background colour.
    for (int z = y + 1; z < y + height; z += 2) {
      g.drawLine(x, z, x + width - 1, z);
    }
    g.setColor(9266231);
    g.drawRect(x, y, width - 1, height - 1);
    g.drawRect(x + 2, y + 2, width - 5, height - 5);
    int k = x + 6; int m = x + width - 7;
    int misc = y + 6;
    
    int d = -1; int s1 = 1;
    // Draws seven segments of length 0 to 6 that alternate between vertical and horizontal and
    // change sign every two steps. The left copy moves k right and the right copy mirrors it by
    // moving m left. misc only advances in the second call, so both copies share each row.
    while (++d < 7)
    {
      s1 = s1 == 0 ? 1 : 0;
      int r = d % 4 < 2 ? d : -d;
      g.drawLine(k, misc, k += (s1 != 0 ? r : 0), misc + (s1 != 0 ? 0 : r));
      g.drawLine(m, misc, m -= (s1 != 0 ? r : 0), misc += (s1 != 0 ? 0 : r));
    }
    g.setColor(16114384);
    g.drawLine(x + 10, y + 2, x + width - 11, y + 2);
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
  
  public static void drawCenteredWindow(String text, int width, int height, Graphics g)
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
    drawImage(Image.createImage(leftBannerData, 0, leftBannerData.length), 0, 0, 20, bufferGraphics);
    drawImage(Image.createImage(rightBannerData, 0, rightBannerData.length), 126, 0, 20, bufferGraphics);
  }
  
  public static void drawBackdrop(Graphics g)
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
  
  public static void drawGrid(int x, int y, int cell, int rows, int columns, Graphics g)
  {
    // rows and columns of the given cell size need rows + 1 horizontal and columns + 1 vertical
    // lines.
    int right = x + cell * columns; int lineY = y;
    for (int row = 0; row <= rows; row++)
    {
      g.drawLine(x, lineY, right, lineY);
      lineY += cell;
    }
    int lineX = x; int bottom = y + cell * rows;
    for (int column = 0; column <= columns; column++)
    {
      g.drawLine(lineX, y, lineX, bottom);
      lineX += cell;
    }
  }
  
  public static void drawSlotList(Graphics g)
  {
    // The frame is rebuilt in the back buffer only when flagged. Otherwise the buffered copy is
    // reused and only the rows are drawn over it.
    if (redrawBackground)
    {
      drawBackdrop(bufferGraphics);
      drawCenteredBox(152, 184, bufferGraphics);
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
      if (i == cursorIndex)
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
    int lwidth = smallFont.stringWidth(left);
    int rwidth = smallFont.stringWidth(right);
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
  
  public static void drawPersonIcon(int person, int x, int y, int anchor, Graphics g)
  {
    // The icon frame is the low seven bits of the person's first stat byte.
    iconSprites.drawFrame(personStats[person][0] & 0x7F, 0, x, y, anchor, g);
  }
  
  public static void drawEntry(int id, int x, int y, boolean active, Graphics g)
  {
    int code = categoryOf(id);
    byte rel = toRelativeIndex(code, id);
    drawSlotItem(code, rel, x, y, active, g);
  }
  
    private static final int CARD_W = 32;
    private static final int CARD_H = 48;


    /**
     * Each palette index owns three consecutive cardColors entries: fill, frame line, inner fill.
     * The 24 entries give indices 0 to 7. The darker lines fall one pixel outside the card on the
     * right and bottom as a drop shadow.
     */
    public static void drawCardBackground(int colorIndex, int screenX, int screenY, Graphics g) {
        g.setColor(cardColors[colorIndex * 3]);
        g.fillRect(screenX + 1, screenY + 1, CARD_W - 2, CARD_H - 2);
        g.setColor(12097640);
        g.drawLine(screenX + 2, screenY + CARD_H, (screenX + CARD_W) - 1, screenY + CARD_H);
        g.drawLine(screenX + CARD_W, screenY + 2, screenX + CARD_W, (screenY + CARD_H) - 1);
        g.drawLine((screenX + CARD_W) - 1, (screenY + CARD_H) - 1, (screenX + CARD_W) - 1, (screenY + CARD_H) - 1);
    }

    public static void drawCardWithFrame(int colorIndex, int screenX, int screenY, Graphics g) {
        drawCardBackground(colorIndex, screenX, screenY, g);
        // Frame coordinates are card-relative. The translate must be undone before returning
        // because callers keep drawing on the same Graphics.
        g.translate(screenX, screenY);
        g.setColor(cardColors[colorIndex * 3 + 1]);
        g.drawLine(4, 6, 27, 6);
        g.drawLine(4, 40, 28, 40);
        g.drawLine(3, 7, 3, 39);
        g.drawLine(28, 7, 28, 39);
        g.setColor(cardColors[colorIndex * 3 + 2]);
        g.fillRect(5, 9, 22, 30);
        g.fillRect(6, 8, 20, 32);
        g.translate(-screenX, -screenY);
    }

    public static void drawSlotItem(int kind, int itemIndex, int screenX, int screenY, boolean selected, Graphics g) {
        // A negative itemIndex marks a slot that shows only its card colour. -1 maps to 0 and -2
        // maps to 1, so the colour band is still chosen, but no sprite is drawn.
        int safeIndex = itemIndex < 0 ? -itemIndex - 1 : itemIndex;
        switch (kind) {
            case 0:
                drawCardWithFrame(safeIndex < 6 ? 0 : 1, screenX, screenY, g);
                if (itemIndex >= 0) {
                    drawPersonIcon(itemIndex, screenX + 16, screenY + 39, 33, g);
                }
                break;
            case 1:
                drawCardWithFrame(safeIndex < 8 ? 2 : 3, screenX, screenY, g);
                if (itemIndex >= 0) {
                    int section;
                    if (itemIndex < 8) {
                        buttonSprites.drawFrame(itemIndex, 0, screenX + 16, screenY + 24, 3, g);
                    } else {
                        // Items from 8 upward come in groups of three. Groups 0 and 1 use frames
                        // 28 and 29, and later groups start again at frame 0. The overlay frame is
                        // 5 plus the position in the group, for example itemIndex 14 gives group
                        // 2, frame 0 and overlay 5.
                        section = (itemIndex - 8) / 3;
                        equipSprites.drawFrame(section < 2 ? 28 + section : section - 2, 0, screenX + 16, screenY + 24, 3, g);
                        equipSprites.drawFrame(5 + (itemIndex - 8) % 3, 0, screenX + 4, screenY + 4, 20, g);
                    }
                }
                break;
            case 2:
                drawCardWithFrame(safeIndex < firstEquipment ? 4 : 5, screenX, screenY, g);
                if (itemIndex >= 0) {
                    badgeSprites.drawFrame(itemIndex, 0, screenX + 16, screenY + 24, 3, g);
                }
                break;
            case 3:
                if (itemIndex < cardCount) {
                    drawCardWithFrame(itemIndex < 22 ? 6 : 7, screenX, screenY, g);
                    if (itemIndex >= 0) {
                        bannerSprites.drawFrame(itemIndex, 0, screenX + 16, screenY + 24, 3, g);
                    }
                } else {
                    drawCardWithFrame(5, screenX, screenY, g);
                    if (itemIndex >= 0) {
                        int section;
                        // Indices from cardCount upward come in groups of nine. With cardCount 30,
                        // itemIndex 40 gives section 10, so main frame 1 and overlay frame 6.
                        equipSprites.drawFrame((section = itemIndex - cardCount) / 9, 0, screenX + 16, screenY + 24, 3, g);
                        equipSprites.drawFrame(5 + section % 9, 0, screenX + 4, screenY + 4, 20, g);
                    }
                }
                break;
            case 4:
                drawCardWithFrame(7, screenX, screenY, g);
                // Non-positive entries are negated frames of buttonSprites, positive ones frames of uiSprites
                byte[] feastEffects = new byte[]{56, 54, -6, 55, 0, -7, 53, -3, 52, -5, -4, 57};
                // safeIndex must stay within 0 to 11 to index this table.
                if (feastEffects[safeIndex] <= 0) {
                    buttonSprites.drawFrame(-feastEffects[safeIndex], 0, screenX + 16, screenY + 24, 3, g);
                } else {
                    uiSprites.drawFrame(feastEffects[safeIndex], 0, screenX + 16, screenY + 24, 3, g);
                }
                break;
            case 10:
                // Here itemIndex is the palette and category index, so it must stay within 0 to 7.
                drawCardBackground(itemIndex, screenX, screenY, g);
                g.setColor(cardColors[itemIndex * 3 + 2]);
                g.translate(screenX, screenY);
                g.drawLine(3, 3, 28, 3);
                g.drawLine(3, 44, 28, 44);
                g.drawLine(2, 4, 2, 43);
                g.drawLine(29, 4, 29, 43);
                g.translate(-screenX, -screenY);
                g.setColor(0);
                // The first character is anchored by its bottom at the card centre and the second
                // by its top one pixel below, so the two-character name stacks around the middle.
                drawText(categoryNames[itemIndex].substring(0, 1), screenX + 16, screenY + 24, 33, g);
                drawText(categoryNames[itemIndex].substring(1, 2), screenX + 16, (screenY + 24) + 1, 17, g);
                break;
            case 11:
                drawCardWithFrame(6, screenX, screenY, g);
                equipSprites.drawFrame(30, 0, screenX + 16, screenY + 24, 3, g);
                break;
            case 42:
                // For this kind, itemIndex is used directly as the palette index.
                drawCardWithFrame(itemIndex, screenX, screenY, g);
                uiSprites.drawFrame(42, 0, screenX + 16, screenY + 24, 3, g);
                break;
        }
        if (selected) {
            g.setColor(16750848);
            g.drawRect(screenX - 2, screenY, CARD_W + 3, CARD_H - 1);
            g.drawRect(screenX - 1, screenY - 1, CARD_W + 1, CARD_H + 1);
            g.drawRect(screenX, screenY - 2, CARD_W - 1, CARD_H + 3);
            g.setColor(16711680);
            g.drawRect(screenX - 1, screenY, CARD_W + 1, CARD_H - 1);
            g.drawRect(screenX, screenY - 1, CARD_W - 1, CARD_H + 1);
        }
        // The outline is drawn last so it stays on top of the selection highlight.
        g.setColor(8612174);
        g.drawLine(screenX, screenY + 1, screenX, (screenY + CARD_H) - 2);
        g.drawLine((screenX + CARD_W) - 1, screenY + 1, (screenX + CARD_W) - 1, (screenY + CARD_H) - 2);
        g.drawLine(screenX + 1, screenY, (screenX + CARD_W) - 2, screenY);
        g.drawLine(screenX + 1, (screenY + CARD_H) - 1, (screenX + CARD_W) - 2, (screenY + CARD_H) - 1);
    }

    public static void drawPlacePanel(int mapIndex, int screenX, int screenY, Graphics g) {
        drawPlacePanelBody(mapIndex, screenX, screenY, true, g);
    }

    public static void drawPlacePanelBody(int mapIndex, int screenX, int screenY, boolean hasBadge, Graphics g) {
        g.setColor(12097640);
        // Post-increment draws the border at the given corner, then shifts the picture one pixel
        // inside it.
        g.drawRect(screenX++, screenY++, 160, 90);
        if (mapIndex == -1) {
            if (menuLevel <= 0) {
                // Only the low four bits of the first byte of the city's five-byte record hold
                // the picture index.
                mapIndex = cityData[currentCity * 5] & 15;
            } else {
                mapIndex = placePictures[currentPlace];
                if (currentCity == 14 && currentPlace == 1) {
                    mapIndex = 6;
                }
            }
        }
        placeSprites.drawFrame(mapIndex, 0, screenX, screenY, 20, g);
        if (gameState < 37) {
            // Vertical label, one character per line
            String labelText = menuLevel < 1 ? cityNames[currentCity] : placeNames[currentPlace];
            int labelW = smallFont.charWidth(cityNames[currentCity].charAt(0)) + 6;
            int labelH = lineHeight * labelText.length() + 8;
            int labelX = screenX + (158 - labelW);
            screenY += 4;
            // The start is moved up one line for two characters and one and a half lines
            // otherwise, so two- and three-character labels sit centred in the frame.
            int labelY = screenY + labelH / 2 - (labelText.length() == 2 ? lineHeight : (lineHeight * 3) / 2);
            drawRoundedFrame(labelX, screenY, labelW, labelH, g);
            g.setColor(8213543);
            for (int i = 0; i < labelText.length(); i++) {
                g.drawChar(labelText.charAt(i), labelX + labelW / 2, labelY, 17);
                labelY += lineHeight;
            }
        }
    }

    /**
     * Two rectangles offset by two pixels each way leave the corners cut, which gives the rounded
     * look. Width below 8 or height below 9 gives negative sizes.
     */
    public static void drawRoundedFrame(int screenX, int screenY, int width, int height, Graphics g) {
        g.setColor(0);
        g.drawRect(screenX + 2, screenY, width - 5, height - 1);
        g.drawRect(screenX, screenY + 2, width - 1, height - 5);
        g.setColor(11176038);
        g.drawRect(screenX + 3, screenY + 1, width - 7, height - 3);
        g.drawRect(screenX + 1, screenY + 3, width - 3, height - 7);
        g.setColor(15654331);
        g.fillRect(screenX + 4, screenY + 2, width - 8, height - 4);
        g.drawRect(screenX + 3, screenY + 3, width - 7, height - 7);
        g.drawRect(screenX + 2, screenY + 4, width - 5, height - 9);
    }
  
	// Grows the screen from the centre; returns true once the zoom is over
	public static boolean drawZoomTransition(Graphics g) {
		if (frameCount <= 15 && zooming) {
			fillScreen(0xffffff, g);
			// Frame 8 gives an 88 by 104 window at 44, 52 on the 176 by 208 screen.
			int ww = 176 * frameCount / 16;
			int hh = 208 * frameCount / 16;
			int x = (176 - ww) / 2;
			int y = (208 - hh) / 2;
			g.setClip(x, y, ww, hh);
			drawBuffer(g);
			g.setClip(0, 0, 176, 208);
			g.setColor(0x8D6437);
			g.drawRect(x, y, ww - 1, hh - 1);
			if (frameCount == 15) {
				zooming = false;
				frameDelay = 50;
				return true;
			}
			return false;
		}
		return true;
	}

	public static void setSides(byte from, byte to) {
		fromCity = from;
		toCity = to;
		// City 14 at either end selects mode 2.
		sideMode = (from != 14 && to != 14) ? 1 : 2;
		routeProgress = 0;
	}

	// Each path entry is 4 bytes: x, y, then a length nibble and step direction bits
	public static void drawPath(int path) {
		int d = path * 4;
		int ax = pathData[d++] & 0xff;
		int ay = pathData[d++] & 0xff;
		int alen = (pathData[d] >> 4) & 0x0f;
		int achars = (pathData[d++] << 8) | (pathData[d] & 0xff);
		for (int i = 0; i <= alen; i++) {
			bufferGraphics.drawLine(ax, ay, ax, ay);
			// Each step takes two bits: bit 0 picks +1 or -1, bit 1 picks x over y. alen + 1
			// points are drawn.
			int c = (achars & 0x01) * 2 - 1;
			int d_ = achars >> 1;
			if (0 == (d_ & 0x01)) {
				ay += c;
			} else {
				ax += c;
			}
			achars = d_ >> 1;
		}
	}

	// Depth-first search keeping the shortest chain of links from one city to another
	public static void findRoute(byte from, byte to) {
		if (from == to) {
			// bestRouteLength 0 means nothing found yet; on a tie the first route found stays.
			if (bestRouteLength == 0 || routeDepth < bestRouteLength) {
				System.arraycopy(routeStack, 0, bestRoute, 0,
						(bestRouteLength = routeDepth));
			}
		} else {
			// Marked only along the current path and cleared on return, so other routes may still
			// pass this side.
			visited[from] = true;
			for (int i = 0; i < links.length; i += 4) {
				// Link entries are 4 bytes: source in the high nibble of the first byte, target in
				// the low nibble.
				if (((links[i] >> 4) & 0x0f) == from
						&& !visited[links[i] & 0x0f]) {
					routeStack[routeDepth++] = (byte) (i >> 2);
					findRoute((byte) (links[i] & 0x0f), to);
					routeDepth--;
				}
			}
			visited[from] = false;
		}
	}

	/**
	 * Operator codes: 1 <, 2 ==, 3 <=, 4 >, 5 !=, 6 >=; any other code is false.
	 */
	public static boolean compare(int operator, int a, int b) {
		switch (operator) {
		case 2:
			return (a == b);
		case 5:
			return (a != b);
		case 1:
			return (a < b);
		case 3:
			return (a <= b);
		case 4:
			return (a > b);
		case 6:
			return (a >= b);
		}
		return false;
	}

	public static int pickScript(boolean afterSplit) {
		// true checks [scriptSplit, length), false checks [0, scriptSplit).
		return triggerScript(
				afterSplit ? scriptSplit : 0,
				afterSplit ? scripts.length : scriptSplit);
	}

	// Starts the first script in [start, end) whose conditions all hold
	public static int triggerScript(int start, int end) {
		// 12 * 30 * 12 = 4320 game ticks make one year, so this compares the age with the
		// lifespan; once past it, stat 2 is forced to -1.
		if (age * 12 * 30 * 12 > lifespan) {
			personStats[0][2] = -1;
		}
		byte target = 0;
		boolean result = false;
		for (int k = start; k < end; k++) {
			if ((scriptFlags[k] & 0x04) == 0) {
				byte[] script = scripts[k];
				byte len = script[0];
				int pos = 1;
				int len2 = 0;
				while (true) {
					// Conditions fill bytes 1..script[0], so running past them means every
					// condition held.
					if (pos > len) {
						startScript(k);
						return k;
					}
					int code = script[pos] & 0xf0;
					boolean found = true;
					switch (code) {
					case 0x00:
					case 0x10:
						found = (script[pos] & 0x1f) == currentPlace;
						break;
					case 0x20:
						found = (script[pos] & 0x0f) == protagonist;
						break;
					case 0x30:
						found = (script[pos] & 0x0f) == currentCity;
						break;
					case 0x40: {
						int z = (script[pos] & 0x0f);
						int b = scriptFlags[script[++pos] & 0xff] & 0x03;
						// z 0: never started; z 3: stopped early; z 1: started and ran to its end.
						// Other z values never match.
						found = (z == 0 && (b & 0x01) == 0)
								|| (z == 3 && (b & 0x02) == 2)
								|| (z == 1 && (b & 0x03) == 1);
						break;
					}
					case 0x50:
						pos++;
						found = isBitSet(script[pos] & 0xff, false);
						break;
					case 0x60:
						found = (script[pos] & 0x0f) != protagonist;
						break;
					case 0x70:
						found = currentAction == (script[++pos] & 0xff);
						break;
					case 0x80: {
						int operator = script[pos] & 0x0f;
						pos++;
						byte a = personMorale[resolveId(script[pos])];
						pos++;
						found = compare(operator, a, script[pos] & 0xff);
						break;
					}
					case 0x90: {
						if ((script[pos] & 0x08) == 0) {
							int op = script[pos + 1] & 0xff;
							if (op == 2) {
								// Stat 2 is compared signed so the -1 set above can be tested;
								// other stats compare unsigned.
								int operator = script[pos++] & 0x07;
								byte a = personStats[0][op];
								pos++;
								found = compare(operator, a, script[pos] & 0xff);
								break;
							}
							int operator = script[pos++] & 0x07;
							int a = personStats[0][op] & 0xff;
							pos++;
							found = compare(operator, a, script[pos] & 0xff);
							break;
						}
						if ((script[pos + 1] & 0x0f) == 0x0f) {
							int operator = script[pos++] & 0x07;
							int a = money;
							// Builds a 20-bit amount: bytes 0x3F 0x12 0x34 give 0x30000 | 0x1234 =
							// 0x31234.
							int b = ((script[pos] & 0xf0) << 12);
							pos++;
							int mid = script[pos] << 8;
							pos++;
							found = compare(operator, a, b | ((mid | script[pos] & 0xff) & 0xffff));
							break;
						}
						int operator = script[pos++] & 0x07;
						int a = scriptCounters[script[pos] & 0xff];
						pos++;
						int b = (script[pos] << 8);
						pos++;
						found = compare(operator, a, (b | script[pos] & 0xff) & 0xffff);
						break;
					}
					case 0xa0: {
						int a = timePart((script[pos] & 0x0f) >> 2);
						int tag = script[pos] & 0x03;
						pos++;
						byte b = script[pos];
						if (tag == 0) {
							found = a == b;
						} else if (tag == 1) {
							// b = 0x72 tests a % 7 == 2; a zero high nibble throws
							// ArithmeticException.
							found = a % ((b >> 4) & 0x0f) == (b & 0x0f);
						} else if (tag == 2) {
							found = a > b;
						} else {
							found = a < b;
						}
						break;
					}
					case 0xb0:
						// The next n conditions are joined by "or"
						len2 = (script[pos] & 0x0f) + 1;
						found = false;
						result = false;
						break;
					case 0xc0:
					case 0xd0: {
						// Low nibble of the opcode plus the next byte give a 12-bit tick count;
						// scriptTimes -1 means that script has never started.
						int b = (script[pos] << 8 | script[++pos] & 0xff) & 0x0fff;
						int ii = scriptTimes[script[++pos] & 0xff];
						found = ii != -1 && (code == 0xc0 ? b + ii < gameTime : b + ii > gameTime);
						break;
					}
					case 0xe0: {
						if ((script[pos] & 0xff) == 0xe0) {
							boolean present;
							if (menuLevel == 1) {
								pos++;
								present = indexOfByte(optionIds, target = resolveId(script[pos])) != -1;
							} else {
								present = false;
							}
							found = present;
							if (present) {
								scriptVars[0] = target;
							}
							break;
						}
						pos++;
						byte id = resolveId(script[pos]);
						if (found = (menuLevel == 2 && currentPerson == id)) {
							scriptVars[0] = (byte) currentPerson;
						}
						break;
					}
					case 0xf0:
						found = scriptVars[script[pos] & 0x0f] == currentCity;
						break;
					default:
						break;
					}
					pos++;
					// The 0xb0 marker uses up one count itself, hence the +1 above; a zero nibble
					// closes the group at once with result false, so the script is rejected.
					if (len2 > 0) {
						result = result || found;
						if (--len2 == 0) {
							if (!result) {
								break;
							}
						}
					} else if (!found) {
						break;
					}
				}
			}
		}
		currentScript = -1;
		return -1;
	}

	public static void startScript(int script) {
		currentScript = script;
		scriptPos = scripts[script][0] + 2;
		// Flag bits: 0x01 has started, 0x02 stopped early, 0x04 disabled. Scripts below the split
		// also get 0x04, so they run once until a 0x70 command clears it.
		scriptFlags[script] |= (script < scriptSplit) ? 5 : 1;
		scriptTimes[currentScript] = gameTime;
		savedState = gameState;
		clearPending();
		gameState = 22;
	}

	// Values with the high bit set refer to a script variable
	public static byte resolveId(byte data) {
		// The player's own id always maps to slot 0.
		return ((data & 0x80) == 0) ? (data == protagonist ? (byte) 0 : data)
				: scriptVars[data & 0x7f];
	}

	public static String readScriptText(boolean ownScript) {
		int script = currentScript;
		if (!ownScript) {
			script = scripts[currentScript][++scriptPos] & 0xff;
		}
		String string = dialogs[script][scripts[currentScript][++scriptPos] & 0xff];
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			int type = (ch >> 8) & 0xff;
			int c = ch & 0xff;
			if (type > 0 && type < 4) {
				String name;
				if (type == 1) {
					name = personNames[resolveId((byte) c)];
				} else if (type == 2) {
					name = (c & 0x80) == 0 ? itemNames[c]
							: getName(scriptVars[c & 0x7f]);
				} else {
					name = cardNames[c];
				}
				string = string.substring(0, i) + "$" + (char) (type - 1)
						+ name + "$" + (char) 5 +
						string.substring(i + 1);
				// Skips the 4 marker chars and the name (the loop adds the last 1), so inserted
				// names are never rescanned.
				i += 3 + name.length();
			}
		}
		return string;
	}

	public static void runScript() {
		byte[] script = scripts[currentScript];
		scriptLoop:
		while (scriptPos < script.length) {
			// A command that must wait leaves by break commandDone, which steps past it and
			// returns; runScript resumes there on the next call. Commands that continue run at
			// once.
			commandDone: {
				switch (script[scriptPos] & 0xf0) {
				case 0x00:
					if ((script[scriptPos] & 0xf8) == 0) {
						conditionResult = chance(script[++scriptPos] & 0xff);
					} else {
						conditionResult = compare(script[scriptPos++] & 0x07,
								personMorale[scriptVars[0]], script[scriptPos] & 0xff);
					}
					scriptPos++;
					continue;
				case 0x10:
					startAction((byte) ((script[scriptPos++] & 0x0f | script[scriptPos] >> 3 & 0x10) & 0xff),
							(byte) (script[scriptPos] & 0x7f), (byte) 0, speaker);
					break commandDone;
				case 0x20: {
					int type = script[scriptPos] & 0x0f;
					if (type == 3) {
						gameState = 88;
						promptText = readScriptText(true);
						break commandDone;
					}
					// Low two bits: 0 always, 1 only if conditionResult, 2 only if not; 3 always
					// skips. A skip steps over the operand byte when there is one.
					if ((type & 0x03) != 0 && ((type & 0x03) != 1 || !conditionResult)
							&& ((type & 0x03) != 2 || conditionResult)) {
						scriptPos += type >> 2 == 0 ? 1 : 2;
						continue;
					}
					// Upper bits 0 end the script with scriptPos 0, so flag 0x02 stays set;
					// otherwise the next byte is a jump offset from the body start.
					if (type >> 2 == 0) {
						scriptFlags[currentScript] |= 0x02;
						scriptPos = 0;
						break scriptLoop;
					}
					scriptPos = scripts[currentScript][0] + 2
							+ (script[++scriptPos] & 0xff);
					continue;
				}
				case 0x30:
					addStat(script[scriptPos++] & 0x0f,
							script[scriptPos++]);
					continue;
				case 0x40: {
					int type = script[scriptPos++] & 0x0f;
					if (type == 0) {
						startAction((byte) 3, (byte) 0, (byte) 0, resolveId(script[scriptPos]));
						break commandDone;
					}
					if (type == 1) {
						personMorale[resolveId(script[scriptPos++])] = -1;
						continue;
					}
					if (type == 2) {
						int tag = (script[scriptPos] >> 4) & 0x0f;
						int mobId = 0;
						// Rejects slot 0, the player, the partner and characters marked -1.
						while (mobId == 0 || mobId == protagonist || mobId == currentPerson
								|| personMorale[mobId] < 0) {
							if (tag == 15) {
								mobId = random(personNames.length);
								continue;
							}
							byte[] adjs = personGroups[tag];
							mobId = adjs[random(adjs.length)];
						}
						scriptVars[script[scriptPos++] & 0x0f] = (byte) mobId;
						continue;
					}
					if (type == 3) {
						break;
					}
					int tag = (script[scriptPos] >> 4) & 0x0f;
					int itemId;
					if (tag != 15) {
						int offset = 0;
						// itemGroups holds groups back to back, each a count byte then that many
						// ids: {2,a,b,3,c,d,e} with tag 1 gives offset 3 and picks among c, d, e.
						while (tag-- > 0) {
							offset += itemGroups[offset] + 1;
						}
						itemId = itemGroups[offset + 1 + random(itemGroups[offset])];
					} else {
						itemId = random(itemNames.length);
					}
					scriptVars[script[scriptPos++] & 0x0f] = (byte) offsetByCategory(2, itemId);
					continue;
				}
				case 0x50:
					// 0x50 and 0x40 type 3 reach the item code below by plain break.
					break;
				case 0x60: {
					clearPending();
					byte previous = currentCity;
					currentCity = (byte) (script[++scriptPos] >> 4 & 0x0f);
					if (currentCity == 15) {
						currentCity = personStats[0][12];
						currentPlace = 0;
						menuLevel = 2;
					} else {
						int index = script[scriptPos] & 0x0f;
						if (index == 15) {
							menuLevel = 0;
						} else {
							menuLevel = 1;
							currentPlace = (byte) (cityPlaces[currentCity][index] & 0x7f);
						}
					}
					addMinutes(1);
					// currentCity is put back to the old value; fromCity and toCity carry the move
					// into travel mode 30.
					if (previous != currentCity) {
						fromCity = previous;
						toCity = currentCity;
						currentCity = previous;
						gameState = 30;
						travelling = true;
					}
					rebuildMenu = true;
					break commandDone;
				}
				case 0x70: {
					int target = script[scriptPos + 1] & 0xff;
					int kind = script[scriptPos++] & 0x0f;
					if (kind == 2) {
						scriptFlags[target] &= ~1;
					} else if (kind == 1) {
						scriptFlags[target] |= 4;
					} else {
						scriptFlags[target] &= ~4;
					}
					scriptPos++;
					continue;
				}
				case 0x80:
					conditionResult = compare(script[scriptPos++] & 0x0f, actionResult,
							script[scriptPos++] & 0xff);
					continue;
				case 0x90: {
					int flag = script[scriptPos] & 0x0f;
					String text = readScriptText(0 == (flag & 0x01));
					if (flag < 2) {
						showChoices(text, true);
						break commandDone;
					}
					showPrompt((byte) -1, text);
					break commandDone;
				}
				case 0xa0:
					if ((script[scriptPos] & 0x0f) == 0) {
						startAction((byte) 3, (byte) 0,
								resolveId(script[++scriptPos]), resolveId(script[++scriptPos]));
						break commandDone;
					}
					conditionResult = compare(script[scriptPos++] & 0x07,
							personStats[0][script[scriptPos++] & 0xff], script[scriptPos++] & 0xff);
					continue;
				case 0xb0:
					if ((script[scriptPos++] & 0x0f) == 0) {
						// The first byte is not masked, so the 24-bit amount is signed: 0xFF 0xFF
						// 0x9C gives -100 and the notice shows 10. Zero takes the second text.
						int amount = script[scriptPos++] << 16
								| (script[scriptPos++] & 0xff) << 8
								| script[scriptPos] & 0xff;
						money += amount;
						showDialog("\u91d1\u94b1"
								+ (amount > 0 ? "\u52a0" : "\u51cf")
								+ Math.abs(amount / 10)
								+ "\u4e24", -1);
						break commandDone;
					}
					adjustMorale(resolveId(script[scriptPos++]), script[scriptPos++]);
					continue;
				case 0xc0: {
					// Nibble 15 gives 105, capped at 100.
					int min = Math.min(100, (script[scriptPos] & 0x0f) * 7);
					int row = (script[++scriptPos] >> 4) & 0x0f;
					int col = script[scriptPos++] & 0x0f;
					placePeople[row][col] = prependByte(placePeople[row][col],
							resolveId(script[scriptPos++]), false);
					placeChances[row][col] = prependByte(placeChances[row][col],
							(byte) min, false);
					continue;
				}
				case 0xd0:
					advanceTime((script[scriptPos] & 0x0f) << 16
							| script[++scriptPos] << 8 & 0xff00
							| script[++scriptPos] & 0xff, 0);
					break commandDone;
				case 0xe0:
					if ((script[scriptPos++] & 0x0f) == 0) {
						// The high bit of a spot entry is a flag; 0x60 masks it off when reading
						// the spot.
						cityPlaces[script[scriptPos] >> 4 & 0x0f][script[scriptPos] & 0x0f] &= 0x7f;
					} else {
						cityPlaces[script[scriptPos] >> 4 & 0x0f][script[scriptPos] & 0x0f] |= 0x80;
					}
					scriptPos++;
					continue;
				case 0xf0: {
					int flag = script[scriptPos] & 0x0f;
					showPrompt(resolveId(script[++scriptPos]), readScriptText(flag == 0));
					break commandDone;
				}
				default:
					break commandDone;
				}
				// Item commands: check, add or remove
				int item = script[scriptPos + 1] & 0xff;
				if ((script[scriptPos] & 0x08) != 0) {
					item = scriptVars[item];
				}
				// Kind 2 checks, 0 adds, 1 and 3 remove; only the check goes on without waiting.
				int kind = script[scriptPos++] & 0x03;
				if (kind == 2) {
					conditionResult = isBitSet(item, false);
					scriptPos++;
					continue;
				}
				if (kind == 0) {
					gainItem(item);
				} else {
					loseItem(item);
				}
			}
			scriptPos++;
			return;
		}

		// Only a script that runs off its end loses the stopped-early flag.
		if (scriptPos >= script.length) {
			scriptFlags[currentScript] &= ~0x02;
		}
		if (currentScript == 0) {
			markTile(0);
		}
		int finished = currentScript;
		currentScript = -1;
		gameState = savedState;
		// Keeps looking for a ready script after this one, within the same half.
		triggerScript(finished + 1, finished < scriptSplit ? scriptSplit
				: scripts.length);
	}

	public static int timePart(int kind) {
		if (kind == 0) {
			// 12 ticks per second unit, 30 of those per 360, 12 of those per 4320: gameTime 5000
			// gives 1, 1, 26, 8.
			return gameTime / 4320;
		} else if (kind == 1) {
			return (gameTime / 360) % 12;
		} else if (kind == 2) {
			return (gameTime / 12) % 30;
		} else {
			return gameTime % 12;
		}
	}

	public static void drawMapImage() {
		// Decoded once and kept for later calls.
		if (mapImage == null) {
			mapImage = Image.createImage(mapImageData, 0, mapImageData.length);
		}
		// Anchor 20 is TOP | LEFT.
		drawImage(mapImage, 0, 0, 20, bufferGraphics);
		mapSprites.loadSpan(0, 7, 0);
		mapSprites.loadSpan(2, 7, 1);
	}
  
	public static void resetState() {
		addMinutes(-gameTime);
		menuLevel = 0;
		currentPerson = 0;
		currentPlace = 0;
		currentAction = 0;
		currentScript = -1;
		cursorIndex = 0;
		cursor = 0;
		// The hand starts as an empty array, not null, so prependByte always has an array.
		personCards[0] = new byte[0];
		codeN = 0;
		// On the first call the buffers are allocated, sized from personNames, scripts and
		// itemNames, which must already be loaded. Later calls only refill them.
		if (ownedBits == null) {
			ownedBits = new byte[32];
			personMorale = new byte[personNames.length];
			scriptFlags = new byte[scripts.length];
			scriptTimes = new int[scripts.length];
			scriptVars = new byte[16];
			equipped = new byte[3];
			itemCounts = new byte[itemNames.length];
			shopStock = new byte[itemNames.length];
			cityPrices = new byte[8];
			tileMarks = new byte[8];
			optionIds = new byte[10];
			optionLabels = new String[10];
		} else {
			fillBytes(ownedBits, 0, -1, (byte) 0);
			fillBytes(personMorale, 0, -1, (byte) 1);
			fillBytes(scriptFlags, 0, -1, (byte) 0);
			fillBytes(itemCounts, 0, -1, (byte) 0);
			fillBytes(tileMarks, 0, -1, (byte) 0);
		}
		fillBytes(scriptVars, 0, -1, (byte) -1);
		scriptCounters = new int[4];
		scriptVars[14] = 0;
		fillBytes(equipped, 0, -1, (byte) -1);
		for (int i = scriptTimes.length - 1; i >= 0; i--) {
			scriptTimes[i] = -1;
		}
		for (int i = 0; i < shopStock.length; i++) {
			// Entries whose itemPrices value is above 500 start at 0; the rest start at 1.
			shopStock[i] = (byte) (itemPrices[i] > 500 ? 0 : 1);
		}
		codeM = -1;
	}

	public static void resetTurn() {
		cursorIndex = 0;
		cursor = 0;
		rebuildMenu = true;
		personNames[0] = personNames[protagonist];
		travelling = false;
		costRemainder = 0;
		optionCount = 0;
		// Java % keeps the sign, so a negative sum lowers the total. With maxHealth 100, random 20
		// and stat 11 at 40, the sum is 50 + 20 - 10 = 60; 60 % 60 is 0, so the result is 259200.
		lifespan = 360 * 60 * 12 + (maxHealth / 2 + random(maxHealth)
				- personStats[0][11] / 4)
				% 60 * 12 * 30;
	}

	public static void loadProtagonist(byte level) throws IOException {
		protagonist = level;

		readBuffer = protagonistData;
		readPos = level * 14;
		readBytes(personStats[0], personStats[0].length);
		// A city byte of 15 means the home city is chosen at random from 0..7 and the protagonist
		// is put in that city's placePeople.
		if (personStats[0][12] == 15) {
			personStats[0][12] = (byte) random(8);
			byte i = personStats[0][12];
			placePeople[i][1] = prependByte(placePeople[i][1], protagonist,
					true);
			placeChances[i][1] = prependByte(placeChances[i][1], (byte) 100, true);
		}
		personStats[0][0] = level == 0 ? (byte) 0 : personStats[level][0];
		currentCity = personStats[0][12];
		gainItem(offsetByCategory(3, readUnsignedByte()));
		gainItem(offsetByCategory(3, readUnsignedByte()));
		readPos = 85 + level;
		age = readByte();
		if (protagonist == 0) {
			gameState = 13;
			loadDateChars();
		} else {
			personNames[0] = personNames[level];
			gameState = 19;
		}
		readBuffer = null;
		for (int j = 3; j <= 8; j++) {
			int k = personStats[0][j] / 30;
			for (int l = 1; l <= k; l++) {
				grantItem(offsetByCategory(1, (8 + (j - 3) * 3) + l - 1),
						false);
			}
		}
		prologue = level == 0;
		// Each city gets a randomized price factor derived from field 3 of its 5-byte cityData row.
		for (int i1 = 0; i1 < cityPrices.length; i1++) {
			cityPrices[i1] = (byte) (cityData[5 * i1 + 3] * 3 / 4 + random(cityData[5
					* i1 + 3] / 2));
		}
		// startMorale is read as triples of (protagonist, npc index, value).
		for (int j1 = 0; j1 < startMorale.length; j1 += 3) {
			if (startMorale[j1] == level) {
				personMorale[startMorale[j1 + 1]] = startMorale[j1 + 2];
			}
		}
		// maxHealth is also the cap for stat 2 in addStat.
		maxHealth = personStats[0][2];
		money = 500;
	}

	// The table at 93 in protagonistData; entries 57 and 58 hold the calendar characters. The start
	// loads it too, since every protagonist's calendar label needs it and loadProtagonist reads it
	// only for protagonist 0.
	public static void loadDateChars() {
		readBuffer = protagonistData;
		readPos = 93;
		byte b = readByte();
		flagBytes = readBytes(null, b * 7);
		dateChars = new String[b];
		for (int i = 0; i < b; i++) {
			dateChars[i] = readString();
		}
		readBuffer = null;
	}

	public static int getPlayerStat(int idx) {
		return getStatValue(0, idx);
	}

	public static int getStatValue(int person, int stat) {
		// Stats are stored as unsigned bytes. Index 1 is kept doubled, 3..8 are kept in units of
		// 30, and 9 is offset by 50. A raw 95 at index 4 reads as 3.
		int value = personStats[person][stat] & 0xff;
		if (stat == 1) {
			value /= 2;
		} else if (stat >= 3 && stat <= 8) {
			value /= 30;
		} else if (stat == 9) {
			value -= 50;
		}
		return value;
	}

	public static boolean hasAbility(int person, int ability) {
		if (cheatAll && person == 0)return true;
		return 0 != (personStats[person][10] & 0x1 << ability);
	}

	public static void addStat(int statIdx, int delta) {
		// The cap is 200 plus bonus for stat 1, maxHealth for stat 2, and 100 for the rest, with a
		// bonus for stat 4 only from gameState 20. Values are clamped to 0..cap before storing.
		int cap = 100;
		if (statIdx != 1) {
			if (statIdx != 2) {
				if (statIdx == 4 && equipped[1] != -1 && gameState >= 20) {
					cap += itemBonus[equipped[1]];
				}
			} else {
				cap = maxHealth;
			}
		} else {
			cap = 200;
			if (equipped[0] != -1) {
				cap += itemBonus[equipped[0]];
			}
		}
		int value = (personStats[0][statIdx] & 0xff) + delta;
		if (value > cap) {
			value = cap;
		}
		if (value < 0) {
			value = 0;
		}
		if (statIdx >= 3 && statIdx <= 8) {
			// Every 30 points grants the next of three offsets starting at 8 + (statIdx-3)*3, so
			// 65 grants two. Grants are never taken back when the stat drops.
			int levels = value / 30;
			for (int level = 1; level <= levels; level++) {
				grantItem(offsetByCategory(1, (8 + (statIdx - 3) * 3) + level - 1),
						false);
			}

		}
		personStats[0][statIdx] = (byte) value;
	}

	public static byte findGroupIndex(byte idx) {
		byte group = -1;
		do {
			// itemGroupSizes holds group sizes, and sizes are subtracted until idx goes negative.
			// With sizes {3,4} and idx 5, 5-3=2 and 2-4=-2, so the result is group 1.
			idx -= itemGroupSizes[++group];
		} while (idx >= 0);
		return group;
	}

	public static byte[] getRecipeItems() {
		byte count = itemGroupSizes[2];
		byte[] ids = new byte[count];
		if (canMake == null) {
			canMake = new boolean[count];
		}
		for (int recipe = 0; recipe < count; recipe++) {
			int pos = recipe * entryStride;
			canMake[recipe] = true;
			for (int material = 0; material < entryStride; material++) {
				// Every entry is checked against the same itemCounts window starting at
				// firstMaterial. canMake is allocated once at the itemGroupSizes[2] size.
				if (itemCounts[firstMaterial + material] < recipes[pos++]) {
					canMake[recipe] = false;
					break;
				}
			}
			ids[recipe] = (byte) (firstRecipeItem + recipe);
		}
		return ids;
	}

	public static byte[] filterGroup(byte groupIdx, byte[] countArr) {
		byte first = 0;
		// first is the first index of the group, the sum of all earlier group sizes. It is a byte,
		// so that sum must stay below 128.
		for (int group = 0; group < groupIdx; group++) {
			first += itemGroupSizes[group];
		}
		int end = first + itemGroupSizes[groupIdx];
		int count = 0;
		byte idx = first;
		// This counts first so the result array can be sized exactly; the second loop fills it
		// with absolute indices into countArr.
		while (idx < end) {
			if (countArr[idx++] > 0) {
				count++;
			}
		}
		byte ids[] = new byte[count];
		int n = 0;
		for (byte id = first; id < end; id++) {
			if (countArr[id] > 0) {
				ids[n++] = id;
			}
		}
		return ids;
	}

	public static byte useItem(byte relIdx) {
		// The owned bit in ownedBits is cleared only when the count reaches zero. everOwnedBits
		// keeps the bit set.
		if (--itemCounts[relIdx] <= 0) {
			int j = offsetByCategory(2, relIdx);
			ownedBits[j / 8] &= ~(1 << j % 8);
			if (gameState == 55 || gameState == 26) {
				activeIds = filterGroup(itemGroup, itemCounts);
			}
		}
		return itemCounts[relIdx];
	}

	public static int calcPrice(byte relIdx, boolean selling) {
		boolean tied = false;
		boolean ownCity = false;
		for (int city = 0; city < 8; city++) {
			if (cityData[5 * city + 4] == relIdx) {
				tied = true;
				ownCity = city == currentCity;
				if (ownCity) {
					break;
				}
			}
		}
		// An item tied to another city divides by 20 instead of 100, giving five times the price.
		// The result is never below 1. With itemPrices 50 and cityPrices 100, the price is 50 for
		// the own city and 250 for another.
		int price = (itemPrices[relIdx] * cityPrices[currentCity])
				/ (tied && !ownCity ? 20 : 100);
		if (selling) {
			// When selling, the base is doubled. Ability 6 then scales it by (80 - |stat 9|)/80
			// here and by (80 + |stat 9|)/80 when buying.
			price = hasAbility(0, 6) ? ((price = price << 1) * (80 - Math.abs(getPlayerStat(9)))) / 80
					: price << 1;
		} else {
			price = hasAbility(0, 6) ? (price * (80 + Math.abs(getPlayerStat(9)))) / 80
					: price;
		}
		if (price <= 0) {
			price = 1;
		}
		return price;
	}

	// item management
	public static boolean isBitSet(int idx, boolean persistentState) {
		byte[] b = persistentState ? everOwnedBits : ownedBits;
		// Bit idx%8 of byte idx/8, low bit first: idx 10 tests mask 0x04 of byte 1.
		return ((b[idx / 8] & (1 << idx % 8)) != 0);
	}

	public static void gainItem(int absIdx) {
		grantItem(absIdx, true);
	}

	public static void grantItem(int absIdx, boolean notify) {
		// ownedBits is 32 bytes, 256 bits, so larger indices are ignored.
		if (absIdx > 255) {
			return;
		}
		ownedBits[absIdx / 8] |= 1 << absIdx % 8;
		everOwnedBits[absIdx / 8] |= 1 << absIdx % 8;
		int cat = categoryOf(absIdx);
		if (cat == 1) {
			// The first 8 category-1 entries after characterCount are ability bits in
			// personStats[0][10], read by hasAbility.
			if (absIdx - characterCount < 8) {
				personStats[0][10] |= 1 << absIdx - characterCount;
			}
		} else if (cat == 2) {
			itemCounts[toRelativeIndex(cat, absIdx)]++;
		} else if (cat == 3) {
			personCards[0] = prependByte(personCards[0],
					toRelativeIndex(cat, absIdx), false);
		}
		// The notice appears only when notify is set and gameState is at least 20 and not 43.
		if (gameState >= 20 && gameState != 43 && notify) {
			showDialog("得到:" + getName(absIdx), absIdx);
		}

	}

	public static void loseItem(int absIdx) {
		// The notice is shown before the loss. A category-2 item loses one unit and its bit is
		// cleared only at zero.
		showDialog("失去:" + getName(absIdx), absIdx);
		if (2 == categoryOf(absIdx)) {
			useItem(toRelativeIndex(2, absIdx));
		} else {
			ownedBits[absIdx / 8] &= ~(1 << absIdx % 8);
		}
	}

	public static void adjustMorale(int npcIndex, int amount) {
		int morale = personMorale[npcIndex] + amount;
		if (morale < 0) {
			morale = 0;
		}
		if (morale > 100) {
			morale = 100;
		}
		personMorale[npcIndex] = (byte) morale;
		int total = 0;
		int counted = characterCount;
		for (int k = 0; k < characterCount; k++) {
			if (personMorale[k] >= 0) {
				total += personMorale[k];
			} else {
				counted--;
			}
		}
		// last slot holds the average of the non-negative entries
		personMorale[personMorale.length - 1] = (byte) (total / counted);
	}

	public static void adjustStat(int statIdx, int targetIdx, int winGain,
			int lossGain, int diffDivisor, int winOffset, int lossOffset) {
		int diff = ((personStats[0][statIdx] & 0xff) - (personStats[sides[1]][targetIdx] & 0xff))
				/ diffDivisor;
		addStat(
				statIdx,
				(random(personStats[0][11]) <= 50 ? 1 : 2)
						* ((actionResult == 100 ? winGain : lossGain) / (diff
								+ (actionResult == 100 ? winOffset : lossOffset))));
	}

	public static void setSpriteFrame(int frameIdx) {
		byte frameId = 37;
		int delay;
		if (frameIdx < 6) {
			// random(3) is always drawn here
			if ((frameIdx == 0 || frameIdx == 2) & random(3) < 2) {
				frameId = 40;
				delay = 25;
				delay -= actionParam / 9;
				animFrames[frameIdx + 9] = frameId;
				animFrames[frameIdx] = (byte) delay;
				return;
			}
			frameId = 38;
			delay = 18;
		} else {
			if (frameIdx == 7 && random(3) == 0) {
				frameId = 41;
				delay = 30;
			} else {
				frameId = (byte) (random(2) != 0 ? 39 : 37);
				delay = 25;
			}
		}
		// animFrames[frameIdx] holds the timing and animFrames[frameIdx+9] holds the frame id.
		// With actionParam 45, a timing of 18 becomes 13.
		delay -= actionParam / 9;
		animFrames[frameIdx + 9] = frameId;
		animFrames[frameIdx] = (byte) delay;
	}

	// action dispatcher
	public static void startAction(byte type, byte param, byte actor, byte target) {
		actionType = type;
		actionParam = param;
		if (sides == null) {
			sides = new byte[2];
		}
		sides[0] = actor;
		sides[1] = target;
		if (actionType == 23) {
			gameState = 30;
			travelling = true;
			fromCity = currentCity;
			// The destination toggles between cities 3 and 14.
			toCity = (byte) (currentCity == 14 ? 3 : 14);
			addMinutes(actionTimes[actionType]);
		} else if (actionType >= 3) {
			gameState = 37 + actionType;
			addMinutes(actionTimes[actionType]);
		}
	}

	// pending state helpers
	public static void clearPending() {
		pendingSpeakers[0] = pendingSpeakers[1] = -1;
		pendingSlot = -1;
		pendingTexts[0] = pendingTexts[1] = null;
	}

	public static void showPrompt(byte speakerId, String text) {
		if (speakerId < -1) {
			// Values below -1 are indirect: the low 7 bits index scriptVars, so -126 reads
			// scriptVars[2].
			speakerId = scriptVars[speakerId & 0x7F];
		}
		if (speakerId != 0) {
			speaker = speakerId;
		}
		// Positive speakers use slot 0. Zero or negative ones use slot 1.
		pendingSlot = (speakerId <= 0) ? 1 : 0;
		pendingSpeakers[pendingSlot] = speakerId;
		pendingTexts[pendingSlot] = text;
		pendingWrap[pendingSlot] = wrapText(text, 110);
		slotB = 0;
		textLine = 0;
		charIndex = 0;
		gameState = 21;
		phase = 2;
	}

	public static void showDialog(String text, int entityIdx) {
		dialogItem = entityIdx;
		dialogText = text;
		dialogMode = 1;
	}

	public static void showChoices(String entries, boolean randomize) {
		int i1;
		for (int j1 = 0; j1 < entries.length(); j1 = i1 + 1) {
			if ((i1 = entries.indexOf('|', j1)) == -1) {
				i1 = entries.length();
			}
			choiceEntries.addElement(entries.substring(j1, i1));
		}
		choiceDefault = 0;
		// A single entry is a bare question and gets a two-way 是/否 answer, so it is never
		// shuffled. The entries are appended to choiceEntries, which must be empty on entry; it is
		// cleared only when a choice is confirmed.
		if (choiceEntries.size() == 1) {
			choiceEntries.addElement("是");
			choiceEntries.addElement("否");
		} else if (randomize) {
			int j = choiceEntries.size() - 1;
			int moves = random(j);
			choiceDefault = (byte) moves;
			// Each pass moves the last choice to the top, so the first listed choice ends up at
			// row moves, which is recorded in choiceDefault. With [Q,a,b,c] and moves 2 the list
			// becomes [Q,b,c,a], and a sits at row 2.
			while (moves-- > 0) {
				Object obj = choiceEntries.elementAt(j);
				choiceEntries.removeElementAt(j);
				choiceEntries.insertElementAt(obj, 1);
			}

		}
		choiceLines = wrapText((String) choiceEntries.elementAt(0), 153);
		choiceCount = (byte) (choiceEntries.size() - 1);
		choiceCursor = 0;
		dialogMode = 2;
	}

	public static void markTile(int tileIdx) {
		tileMarks[tileIdx / 8] |= 1 << tileIdx % 8;
		codeN = 0;
	}

	public static boolean isLocked(int tileIdx) {
		// Tiles can be locked only in the prologue, and marking a tile unlocks it.
		return prologue && (tileMarks[tileIdx / 8] & 1 << tileIdx % 8) == 0;
	}

	// returns false once the last page has been confirmed
	public static boolean drawPopup(String text, Graphics graphics) {
		// Text is compared by reference, so a different String with the same content restarts at
		// page 0.
		if (popupText != text) {
			popupWidth = 166;
			popupHeight = lineHeight * 3 + 6;
			popupX = (176 - popupWidth) / 2;
			popupY = (208 - popupHeight) / 2;
			popupText = text;
			pageLines = wrapText(popupText, popupWidth - 8);
			pageOffset = 0;
		}
		drawCenteredBox(popupWidth, popupHeight, graphics);
		graphics.setColor(0);
		drawTextLines(popupText, popupX + 3, popupY + 3, pageLines,
				pageOffset, 3, graphics);
		// Each confirm advances one page of three lines.
		if (isKeyTapped(7542282) && (pageOffset += 3) >= pageLines.length - 1) {
			popupText = null;
			pageLines = null;
			return false;
		}
		return true;
	}

	// returns true when no dialog was open
	public static boolean drawDialog(Graphics graphics) {
		boolean idle = dialogMode == 0;
		switch (dialogMode) {
		case 1: {
			boolean hasIcon = dialogItem != -1;
			int width = smallFont.stringWidth(dialogText) + 20;
			int height = lineHeight + 12 + (hasIcon ? 48 : 0);
			drawCenteredBox(width, height, graphics);
			int left = (176 - width) / 2;
			int top = (208 - height) / 2;
			graphics.translate(left, top);
			if (hasIcon) {
				drawEntry(dialogItem, (width - CARD_W) / 2, 3, false, graphics);
			}
			graphics.setColor(8213543);
			drawText(dialogText, width / 2, height - 5, 33, graphics);
			graphics.translate(-left, -top);
			if (isKeyTapped(7542282)) {
				dialogMode = 0;
				dialogText = null;
			}
			break;
		}
		case 2: {
			int width = 158;
			cycleChoice();
			// The last wrapText entry is not drawn as a line, hence length - 1.
			int height = (choiceLines.length - 1 + choiceCount) * lineHeight
					+ 4 + 4 + 2 + 2;
			drawCenteredBox(width, height, graphics);
			int left = (176 - width) / 2;
			int top = (208 - height) / 2;
			graphics.setColor(8213543);
			int textX = left + 4;
			int textY = top + 4;
			drawTextLines((String) choiceEntries.elementAt(0), textX, textY,
					choiceLines, 0, choiceLines.length - 1, graphics);
			int rowY = textY + ((choiceLines.length - 1) * lineHeight + 4);
			for (int i = 1; i < choiceEntries.size(); i++) {
				if (i == choiceCursor + 1) {
					graphics.setColor(1118549);
					graphics.fillRect(textX, rowY, width - 8, lineHeight);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				drawText((String) choiceEntries.elementAt(i), textX, rowY, 20,
						graphics);
				rowY += lineHeight;
			}
			if (isKeyTapped(5374464)) {
				dialogMode = 0;
				conditionResult = choiceDefault == choiceCursor;
				// The picked row is mapped back to its index before shuffling. With 3 choices
				// shuffled by 2 and the cursor on row 0, (0 - 2 + 3) % 3 = 1.
				choiceDefault = (byte) ((choiceCursor - choiceDefault + choiceCount) % choiceCount);
				choiceEntries.removeAllElements();
			}
			break;
		}
		default:
			break;
		}
		return idle;
	}
  
    public static void updateGame() {
        cycleSelection();
        // The selected option is counted from the end: cursor optionCount - 1 selects option 0.
        int selected = optionCount - cursor - 1;
        // A back step from level 0 leaves the level at -1. The next update resets it to 0 and
        // rebuilds the menu.
        if (menuLevel < 0) {
            menuLevel = 0;
            rebuildMenu = true;
        }
        // Finished menu levels fall back to an earlier level
        if (menuLevel == 4 || menuLevel == 3 && currentAction != 17 && currentAction != 16) {
            menuLevel = 2;
            if (currentAction != 2 && currentPlace != 0) {
                menuLevel = 1;
                currentPerson = -1;
            }
            currentAction = -1;
            rebuildMenu = true;
        }
        if (optionCount != 0) {
            // Option 25 is the only option while personStats[0][2] is 0. If the flag became nonzero
            // while it is shown, the menu is only rebuilt.
            if (optionIds[selected] == 25 && menuLevel == 0 && personStats[0][2] != 0) {
                rebuildMenu = true;
            } else if (isKeyDown(5243392)) {
                rebuildMenu = true;
                if (optionIds[selected] == 25 && menuLevel == 0) {
                    rebuildMenu = false;
                    currentAction = 25;
                    pickScript(true);
                    currentAction = -1;
                } else {
                    // With the flag at 0, any press returns to level 0 and clears every pending
                    // choice.
                    if (personStats[0][2] == 0) {
                        menuLevel = 0;
                        currentPlace = -1;
                        currentPerson = -1;
                        currentAction = -1;
                    } else if (optionIds[selected] == -127) {
                        // Back option: clear the current level's choice and step up
                        clearPending();
                        if (menuLevel > 0) {
                            if (menuLevel == 1) {
                                currentPlace = -1;
                            } else if (menuLevel == 2) {
                                currentPerson = -1;
                            } else if (menuLevel == 3) {
                                currentAction = -1;
                            }
                        } else {
                            gameState = 30;
                            travelling = false;
                            rebuildMenu = false;
                            redrawBackground = true;
                        }
                        // From level 0 this gives -1. That case is handled at the top of the next
                        // update.
                        menuLevel--;
                    } else if (menuLevel == 0) {
                        menuLevel++;
                        currentPlace = optionIds[selected];
                        addMinutes(1);
                        byte slot = 0;
                        while (slot < specialPlaces.length) {
                            if (currentCity == specialPlaces[slot]) {
                                if (currentPlace == specialPlaces[slot + 1]) {
                                    gameState = 50;
                                    // actionParam gets the index of the pair's first byte, so it
                                    // is always even. specialPlaces must have an even length.
                                    actionParam = slot;
                                    rebuildMenu = false;
                                    break;
                                }
                            }
                            slot += 2;
                        }
                    } else if (menuLevel == 1) {
                        if (optionIds[selected] >= 0) {
                            menuLevel++;
                            currentPerson = scriptVars[0] = optionIds[selected];
                            // Choosing the home destination is stored as currentPerson 0. That
                            // makes level 2 offer the home action set.
                            if (currentPerson == protagonist) {
                                currentPerson = 0;
                            }
                        } else {
                            // A negative id encodes an action as -id - 1; for example, -3 starts
                            // action 2.
                            startAction((byte) (-optionIds[selected] - 1), (byte) 0, (byte) 0, (byte) 0);
                            rebuildMenu = false;
                        }
                    } else if (menuLevel == 2) {
                        menuLevel++;
                        currentAction = optionIds[selected];
                        if (currentAction == 2) {
                            gameState = 39;
                            rebuildMenu = false;
                        } else if (currentAction == 4) {
                            gameState = 27;
                            rebuildMenu = false;
                        } else if (currentAction != 16 && currentAction != 17) {
                            if (currentAction != 0 && currentAction != 2 && currentAction != 5) {
                                // Integer division shrinks the morale gain as personMorale rises:
                                // 0–29 gives 6, 30–59 gives 3, 60–89 gives 2, 90–179 gives 1, and
                                // 180 or more gives 0.
                                adjustMorale(currentPerson, 6 / (personMorale[currentPerson] / 30 + 1));
                            }
                            pickScript(true);
                            if (currentScript == -1) {
                                startAction((byte) currentAction, (byte) 0, (byte) 0, (byte) currentPerson);
                            }
                            rebuildMenu = false;
                        }
                    } else if (menuLevel == 3) {
                        menuLevel++;
                        if (currentAction == 17) {
                            fromCity = currentCity;
                            // Moving to another city takes the first entry off the old city's row
                            // 1. The home entry, with meta 100, goes on the front of the new
                            // city's row.
                            placePeople[currentCity][1] = dropFirstByte(placePeople[currentCity][1], true);
                            placeChances[currentCity][1] = dropFirstByte(placeChances[currentCity][1], true);
                            toCity = personStats[0][12] = optionIds[selected];
                            placePeople[toCity][1] = prependByte(placePeople[toCity][1], protagonist, true);
                            placeChances[toCity][1] = prependByte(placeChances[toCity][1], (byte) 100, true);
                            gameState = 30;
                            travelling = true;
                            addMinutes(actionTimes[17]);
                        } else if (currentAction == 16) {
                            actionParam = optionIds[selected];
                            gameState = 53;
                        }
                        rebuildMenu = false;
                    }
                }
                drawPlacePanelBody(-1, 7, 42, false, bufferGraphics);
            }
        }
        if (rebuildMenu) {
            buildOptions();
            selectionSize = optionCount;
            // Each rebuilt menu starts on its first option.
            cursor = selectionSize - 1;
            if (personStats[0][2] != 0) {
                pickScript(false);
            }
            rebuildMenu = false;
        }
    }

    private static void addOption(byte id, String text) {
        optionIds[optionCount] = id;
        optionLabels[optionCount++] = text;
    }

    public static void drawTitle(String text, int x, int y, Graphics graphics) {
        uiSprites.drawFrame(7, 0, x, y, 3, graphics);
        y -= 26; // 居中开始竖画
        // The characters spread over 52 pixels centred on the given y. With 4 characters and
        // lineHeight 13, the step is 39 / 3 = 13.
        int step = (52 - lineHeight) / (text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            graphics.setColor(13153171);
            // Anchor 17 is TOP | HCENTER. The lighter copy, one pixel to the right, is drawn first
            // so the darker one overlaps it.
            graphics.drawChar(ch, x + 2, y, 17);
            graphics.setColor(9927505);
            graphics.drawChar(ch, x + 1, y, 17);
            y += step;
        }
    }

    public static void drawOptions(Graphics graphics) {
        int selected = optionCount - cursor - 1;
        int spacing = optionCount > 8 ? 17 : 19;
        // Options run right to left, with option 0 at x = 155. With 3 options and spacing 19, the
        // x values are 155, 136 and 117.
        int x = 155 - optionCount * spacing;
        int idx = optionCount - 1;
        // The selected option is drawn raised
        while (idx >= 0) {
            x += spacing;
            int y = selected == idx ? 165 : 170;
            drawTitle(optionLabels[idx], x, y, graphics);
            idx--;
        }
    }

    public static void buildOptions() {
        optionCount = 0;
        if (menuLevel == 0) {
            if (personStats[0][2] == 0) {
                // No back option is added on this path.
                addOption((byte) 25, actionNames[25]);
                return;
            }
            for (int i = 0; i < cityPlaces[currentCity].length; i++) {
                byte item;
                // Entries with the high bit set are not offered as places.
                if (((item = cityPlaces[currentCity][i]) & 0x80) == 0) {
                    addOption(item, placeNames[item]);
                }
            }
        } else if (menuLevel == 1) {
            int idx = cityPlaces[currentCity].length - 1;
            while (cityPlaces[currentCity][idx] != currentPlace) {
                if (--idx < 0) {
                    break;
                }
            }
            if (idx >= 0) {
                // At most seven destinations are listed
                for (int j = 0; j < placePeople[currentCity][idx].length && optionCount < 7; j++) {
                    byte item;
                    if ((item = placePeople[currentCity][idx][j]) >= 0) {
                        // The home destination is offered only at place 0.
                        if (item == protagonist) {
                            if (currentPlace == 0) {
                                addOption(item, "自宅");
                            }
                        } else if (chance(placeChances[currentCity][idx][j])) {
                            if (personMorale[item] >= 0) {
                                addOption(item, personNames[item]);
                            }
                        }
                    } else {
                        addOption(item, actionNames[-item - 1]);
                    }
                }
            }
        } else if (menuLevel == 2) {
            if (currentPerson != 0 && currentPerson != protagonist) {
                for (int i = 0; i < alwaysOptions.length; i++) {
                    addOption(alwaysOptions[i], actionNames[alwaysOptions[i]]);
                }
                for (int i = 0; i < placeOptions.length; i += 2) {
                    if (currentPlace == placeOptions[i]) {
                        addOption(placeOptions[i + 1], actionNames[placeOptions[i + 1]]);
                    }
                }
                for (int i = 0; i < personOptions.length; i += 3) {
                    if (personOptions[i] == currentPerson && personMorale[currentPerson] >= personOptions[i + 2]) {
                        addOption(personOptions[i + 1], actionNames[personOptions[i + 1]]);
                    }
                }
                if (hasAbility(0, 0)) {
                    addOption((byte) 5, actionNames[5]);
                }
            } else {
                addOption((byte) 4, actionNames[4]);
                if (hasAbility(0, 5)) {
                    addOption((byte) 11, actionNames[11]);
                }
                addOption((byte) 15, actionNames[15]);
                addOption((byte) 16, actionNames[16]);
                addOption((byte) 17, actionNames[17]);
            }
        } else if (menuLevel == 3) {
            if (currentAction == 17) {
                for (byte item = 0; item < 8; item++) {
                    addOption(item, cityNames[item]);
                }
            } else if (currentAction == 16) {
                addOption((byte) 0, "一天");
                addOption((byte) 1, "十天");
                addOption((byte) 2, "一月");
                addOption((byte) 3, "一年");
            }
        }
        // The back option is left out at level 0 in city 14.
        if ((menuLevel != 0 || currentCity != 14) && menuLevel != -1) {
            // Back option
            addOption((byte) -127, actionNames[0]);
        }
    }

    public static void addMinutes(int minutes) {
        advanceTime(minutes, 100);
    }

    public static void advanceTime(int minutes, int weight) {
        int oldYears = gameTime / 4320;
        int oldMonths = gameTime / 360;
        gameTime += minutes;
        int newYears = gameTime / 4320;
        int newMonths = gameTime / 360;
        age += newYears - oldYears;
        // Once age reaches 50, each month (360 ticks) crossed costs stat 1 by age / 30 + 1 and
        // raises stats 3–8 by (age + 40) / 55. At 50 that is -2 and +1; at 70 it is -3 and +2.
        if (age >= 50) {
            addStat(1, -(age / 30 + 1) * (newMonths - oldMonths));
            for (int stat = 3; stat <= 8; stat++) {
                addStat(stat, (age + 40) / 55 * (newMonths - oldMonths));
            }
        }
        // costRemainder keeps the remainder below 100 between calls, and each whole hundred drains
        // one tenth of money. With weight 100, one minute costs 2 tenths. With weight 25, every
        // second minute costs 1.
        costRemainder += (minutes << 1) * weight;
        int hundreds = costRemainder / 100;
        costRemainder -= hundreds * 100;
        money -= hundreds;
        // Money stops at 0. The overdraft costs stat 2 at least 1: -5 gives -2, and -1 gives -1.
        if (money < 0) {
            if (personStats[0][2] >= 0) {
                addStat(2, Math.min(-1, money / 2));
            }
            money = 0;
        }
        int month = timePart(1);
        dateLabel = (month == 0 ? "正" : "" + dateChars[57].charAt(month)) + "月";
        int day = timePart(2);
        // The tens character is entry 12 + day / 10, except on days 19 and 29, which use entries 1
        // and 2. The units character is entry day % 10.
        dateLabel = dateLabel + dateChars[57].charAt(day != 19 && day != 29 ? 12 + day / 10 : (day - 9) / 10) + dateChars[57].charAt(day % 10);
        int hour = timePart(3);
        dateLabel = dateLabel + dateChars[58].charAt(hour);
        dateLabel = dateLabel + "时";
    }

    public static void pickSuits() {
        int total = 0;
        for (byte slot = 0; slot < 2; slot++) {
            int pick;
            if (sides[slot] == 0) {
                pick = 2;
                if (equipped[0] >= 0) {
                    pick = findGroupIndex(equipped[0]) - 3;
                }
            } else {
                pick = random(4);
                int maxScore = maxByteInRange(personStats[sides[slot]], 5, 4);
                if (maxScore >= 30) {
                    // Keeps rerolling until the picked suit's entry at index pick + 5 is at least
                    // 30.
                    while (personStats[sides[slot]][pick + 5] < 30) {
                        pick = random(4);
                    }
                }
            }
            suits[slot] = (byte) pick;
            // Selects the tiles with bit 4 or the suit bit set; pick 2 gives mask 0x14.
            int mask = 0x10 | 1 << suits[slot];
            tilePools[slot] = new byte[0];
            byte[] pool = personCards[sides[slot]];
            // Walking the pool from the end while prepending keeps the tiles in pool order.
            for (int k = pool.length - 1; k >= 0; k--) {
                if ((cardFlags[pool[k]] & mask) != 0) {
                    tilePools[slot] = prependByte(tilePools[slot], pool[k], false);
                }
            }
        }
    }

    public static void advancePhases() {
        for (int p = 0; p < 2; p++) {
            if (effects[p + 4] != -1) {
                if (effects[p + 4] == 29 && effects[p] != 29) {
                    // Effect 29 shrinks the opponent's hand by one. The first marked slot takes
                    // the last tile and its mark; the other marked slots stay marked for refill.
                    // Row 3 - p keeps its length, so it realigns when the hand regrows.
                    byte[] next = new byte[hands[1 - p].length - 1];
                    boolean moved = false;
                    for (int k = 0; k < next.length; k++) {
                        if (hands[3 - p][k] == 1 && !moved) {
                            moved = true;
                            next[k] = hands[1 - p][next.length];
                            hands[3 - p][k] = hands[3 - p][next.length];
                        } else {
                            next[k] = hands[1 - p][k];
                        }
                    }
                    hands[1 - p] = next;
                    if (sides[1 - p] == 0) {
                        cursorCount = next.length;
                        if (cursorIndex >= cursorCount) {
                            cursorIndex = cursorCount - 1;
                        }
                    }
                }
                effects[p] = effects[p + 4];
                effects[p + 2] = 0;
                effects[p + 4] = -1;
            } else if (++effects[p + 2] >= (effects[p] != 22 && effects[p] != 27 ? 5 : 3)) {
                if (effects[p] == 29) {
                    // When 29 expires, the opponent's hand regains one slot holding 0.
                    byte[] next = new byte[hands[1 - p].length + 1];
                    System.arraycopy(hands[1 - p], 0, next, 0, next.length - 1);
                    hands[1 - p] = next;
                    if (sides[1 - p] == 0) {
                        cursorCount = next.length;
                    }
                }
                effects[p] = -1;
            }
            // Slots 6 and 7 are cleared on every phase.
            effects[7] = -1;
            effects[6] = -1;
            if (hasAbility(sides[p], 7)) {
                // Integer growth of 5%: 80 becomes 84, and totals below 20 do not grow.
                chips[p] += chips[p] * 5 / 100;
                byte cap = sides[p] == 0 ? maxHealth : personStats[sides[p]][2];
                if (chips[p] > cap) {
                    chips[p] = cap;
                }
            }
        }
        phase = 0;
        refillPiles();
        duelRound++;
    }

    public static void computeBets() {
        // On a tie, the previous bet amounts are kept.
        if (scores[0] == scores[1]) {
            return;
        }
        betAmount[1] = 0;
        betAmount[0] = 0;
        int leader = scores[0] > scores[1] ? 0 : 1;
        // Example with the leader's stat 1 at 20 and the other's at 10: (90 - 200 + 4100) / 150 =
        // 26.
        int base = (9 * getStatValue(sides[leader], 1) / 2 - 40 * getStatValue(sides[1 - leader], 1) / 2 + 4100) / 150;
        if (base < 1) {
            base = 1;
        }
        if (meldTiles[leader].length == 1) {
            base += base * cardValues[meldTiles[leader][0]] / 10;
        }
        int bet = (base * 9 + random(base * 2)) / 10;
        byte kind = effects[leader];
        if (kind != -1 && effects[leader + 2] != -1) {
            if (kind == 25) {
                effects[leader + 6] = 0;
                bet += bet >> 1;
            } else if (kind == 27) {
                effects[leader + 6] = 0;
                bet <<= 1;
            }
        }
        byte otherKind = effects[1 - leader];
        if (otherKind != -1 && effects[1 - leader + 2] != -1) {
            // Effect 22, or 23 against a single-tile meld, cancels the bet.
            if (otherKind != 22 && (otherKind != 23 || meldTiles[leader].length != 1)) {
                if (otherKind == 24) {
                    effects[-leader + 7] = 12;
                    bet >>= 1;
                } else if (otherKind == 28) {
                    // Effect 28 makes the leader pay too, capped at the leader's chips.
                    betAmount[leader] = bet;
                    if (chips[leader] - bet < 0) {
                        betAmount[leader] = chips[leader];
                    }
                    effects[-leader + 7] = 12;
                }
            } else {
                effects[-leader + 7] = 12;
                bet = 0;
            }
        }
        betAmount[1 - leader] = bet;
        if (chips[1 - leader] - bet < 0) {
            betAmount[1 - leader] = chips[1 - leader];
        }
        // While locked, the bet is fixed at 10.
        if (isLocked(0)) {
            betAmount[1 - leader] = 10;
        }
    }

    public static byte pickTile(int player, boolean forced) {
        if (player == 0) {
            if (isLocked(0)) {
                // Scripted draws take the next scriptedRanks entry as rank 1–9. Each call moves
                // scriptedDraw forward one entry.
                return (byte) (scriptedRanks[scriptedDraw++] - 1 + 9 * suits[0] + cardCount);
            }
        }
        int bits = getStatValue(sides[player], 4) << 1;
        if (!forced && chance(bits) && tilePools[player].length > 0) {
            return tilePools[player][random(tilePools[player].length)];
        }
        int level = getStatValue(sides[player], 5 + suits[player]);
        int low = 30 - level * 3;
        int high = 60 - level * 3;
        int roll = random(90);
        // The tile value is cardCount + suit * 9 + rank. Rank bands are 0–2, 3–5 and 6–8. At level
        // 5, rolls below 15 give the low band, and rolls below 45 give the middle band.
        return (byte) ((roll < low ? 0 : roll < high ? 1 : 2) * 3 + random(3) + suits[player] * 9 + cardCount);
    }

    public static void refillPiles() {
        for (int p = 0; p < 2; p++) {
            for (int k = hands[p].length - 1; k >= 0; k--) {
                if (hands[p + 2][k] == 1) {
                    hands[p][k] = pickTile(p, false);
                    hands[p + 2][k] = 0;
                }
            }
            sortBytes(hands[p]);
            // For a computer player whose third-from-last tile is below cardCount after the sort,
            // the last three tiles are redrawn without the preferred pool.
            if (sides[p] != 0 && hands[p][hands[p].length - 3] < cardCount) {
                for (int k = hands[p].length - 3; k <= hands[p].length - 1; k++) {
                    hands[p][k] = pickTile(p, true);
                }
            }
        }
        markedCount = 0;
    }

    public static void markMeld(int slot, int first, int second, int third) {
        meldTiles[slot][0] = hands[slot][first];
        hands[slot + 2][first] = 1;
        // With second at -1 only one tile is recorded. Entries 1 and 2 of meldTiles keep their old
        // values.
        if (second != -1) {
            meldTiles[slot][1] = hands[slot][second];
            hands[slot + 2][second] = 1;
            meldTiles[slot][2] = hands[slot][third];
            hands[slot + 2][third] = 1;
        }
    }
  
   // Scores the best meld of the given hand slot and stores the chosen tiles in meldTiles.
   public static int calcBestMeld(int slot) {
      byte[] hand = hands[slot];
      // When sides[slot] is 0, only the tiles flagged 1 in hands[2] are scored, and exactly
      // one or three must be flagged.
      if(sides[slot] == 0) {
         if(markedCount == 1 || markedCount == 3) {
            byte[] mt = meldTiles[0] = new byte[markedCount];
            int j = 0;
            byte lone = -1;
            for(int k = 0; k < hand.length; k++) {
               // The tile is stored before the comparison, so every flagged tile lands in mt, and
               // lone keeps the last unsuited one.
               if(hands[2][k] == 1 && (mt[j++] = hand[k]) < cardCount) {
                  lone = hand[k];
               }
            }

            if(markedCount == 1) {
               if(lone == -1) {
                  return -1;
               }
               if((cardFlags[lone] & 16) == 0) {
                  return cardValues[lone] << 24;
               }
               effects[4] = lone;
               return 0;
            }

            if(lone != -1) {
               return -1;
            }
            if(effects[0] == 26 && effects[2] != -1) {
               return (mt[0] - cardCount) % 9 + 1 << 18;
            }
            if(mt[0] == mt[1] && mt[1] == mt[2]) {
               return (mt[0] - cardCount) % 9 + 1 << 18;
            }
            if(mt[0] + 1 == mt[1] && mt[1] + 1 == mt[2]) {
               return (mt[0] - cardCount) % 9 + 1 << 12;
            }
            int i;
            if(mt[0] == mt[1]) {
               i = 2;
            }
            else {
               if(mt[1] != mt[2]) {
                  return (mt[0] - cardCount) % 9 + (mt[1] - cardCount) % 9 + (mt[2] - cardCount) % 9 + 3;
               }
               i = 0;
            }

            return ((mt[1] - cardCount) % 9 + 1 << 6) + (mt[i] - cardCount) % 9 + 1;
         }
         return -1;
      }
      if(effects[slot] == 26 && effects[slot + 2] != -1) {
         meldTiles[slot] = new byte[3];
         for(int i = 0; i < hand.length; i++) {
            if(hand[i] >= cardCount) {
               markMeld(slot, i, i + 1, hand.length - 1);
               return (hand[hand.length - 1] - cardCount) % 9 + 1 << 18;
            }
         }

      }
      // An unsuited lowest tile is played alone, and hands[slot + 2] marks which hand position
      // was used.
      if(hand[0] < cardCount) {
         byte lone = hand[0];
         meldTiles[slot] = new byte[]{lone};
         hands[slot + 2][0] = 1;
         if((cardFlags[lone] & 16) == 0) {
            return cardValues[lone] << 24;
         }
         if(effects[slot] == -1) {
            effects[slot + 4] = lone;
            return 0;
         }
         int i = 0;
         while(true) {
            i++;
            if(hand[i] >= cardCount) {
               break;
            }
            if(i == hand.length - 1 || (cardFlags[hand[i]] & 16) == 0) {
               meldTiles[slot][0] = hand[i];
               hands[slot + 2][i] = 1;
               hands[slot + 2][0] = 0;
               return cardValues[hand[i]] << 24;
            }
         }
      }
      byte[] mt = meldTiles[slot] = new byte[3];
      for(int i = hand.length - 3; i >= 0; i--) {
         if(hand[i] >= cardCount && hand[i] == hand[i + 1] && hand[i] == hand[i + 2]) {
            markMeld(slot, i, i + 1, i + 2);
            return (hand[i] - cardCount) % 9 + 1 << 18;
         }
      }

      for(int i = hand.length - 3; i >= 0; i--) {
         if(hand[i] >= cardCount && hand[i] + 1 == hand[i + 1] && hand[i + 1] + 1 == hand[i + 2]) {
            markMeld(slot, i, i + 1, i + 2);
            return (hand[i] - cardCount) % 9 + 1 << 12;
         }
      }

      // Matches a, a+1, a+1, a+2 and takes positions i, i+1, i+3, so the duplicate is skipped and
      // a run is still formed.
      for(int i = hand.length - 4; i >= 0; i--) {
         if(hand[i] >= cardCount && hand[i] + 1 == hand[i + 1] && hand[i + 1] == hand[i + 2] && hand[i + 2] + 1 == hand[i + 3]) {
            markMeld(slot, i, i + 1, i + 3);
            return (hand[i] - cardCount) % 9 + 1 << 12;
         }
      }

      for(int i = hand.length - 2; i >= 0; i--) {
         if(hand[i] >= cardCount && hand[i] == hand[i + 1]) {
            int j;
            // A pair at the very top takes the tile below it as third; otherwise the highest tile
            // is added. j is the position of that third tile among the picked ones.
            if(i == hand.length - 2) {
               markMeld(slot, i - 1, i, i + 1);
               j = 0;
            }
            else {
               markMeld(slot, i, i + 1, hand.length - 1);
               j = 2;
            }

            return ((hand[i] - cardCount) % 9 + 1 << 6) + (meldTiles[slot][j] - cardCount) % 9 + 1;
         }
      }

      int j = hand.length - 3;
      markMeld(slot, j++, j++, j);
      // With no meld found, the score is the sum of the top three ranks, at most 9 + 9 + 9 = 27.
      // That is always below the smallest pair score, (1 << 6) + 1 = 65.
      return (mt[0] - cardCount) % 9 + (mt[1] - cardCount) % 9 + (mt[2] - cardCount) % 9 + 3;
   }

   /**
    * Ids form five consecutive ranges sized characterCount, skillCount, itemCount, cardCount, and
    * the rest. offsetByCategory and toRelativeIndex convert between global and range-relative ids.
    * With characterCount 10 and skillCount 26, category 2 value 3 is id 39.
    */
   public static int categoryOf(int id) {
      if(id < characterCount) {
         return 0;
      }
      int rest;
      if((rest = id - characterCount) < skillCount) {
         return 1;
      }
      int sub;
      if((sub = rest - skillCount) < itemCount) {
         return 2;
      }
      int part;
      if((part = sub - itemCount) < cardCount) {
         return 3;
      }
      return 4;
   }

   public static int offsetByCategory(int category, int value) {
      if(category > 0) {
         value += characterCount;
      }
      if(category > 1) {
         value += skillCount;
      }
      if(category > 2) {
         value += itemCount;
      }
      if(category > 3) {
         value += cardCount;
      }
      return value;
   }

   public static byte toRelativeIndex(int category, int value) {
      if(category > 0) {
         value -= characterCount;
      }
      if(category > 1) {
         value -= skillCount;
      }
      if(category > 2) {
         value -= itemCount;
      }
      if(category > 3) {
         value -= cardCount;
      }
      return (byte)value;
   }

   public static String getDescription(int type, int id) {
      switch(type) {

          case 0:
          return personDescriptions[id] == "" ? personNames[id] : personDescriptions[id];
          case 1:
          if(id < 8) {
              return abilityDescriptions[id];
          }
          return statLabels[(id - 8) / 3 + 3] + "\u7b49\u7ea7" + dateChars[57].charAt((id - 8) % 3);
          case 2:
          return itemDescriptions[id];
          case 3:
          return cardDescs[id];
          case 4:
          return titles[id * 2 + 1];
          default:
          if(id < characterCount) {
              return personNames[id];
          }
          int rest;
          if((rest = id - characterCount) < skillCount) {
              if(rest < 8) {
                  return abilityNames[rest];
              }
              rest -= 8;
              return statLabels[rest / 3 + 3] + "\u7b49\u7ea7" + dateChars[57].charAt(rest % 3);
          }
          int sub;
          if((sub = rest - skillCount) < itemCount) {
              return itemNames[sub];
          }
          return cardNames[sub - itemCount];
      }
   }

   public static String getName(int id) {
      if(id < characterCount) {
         return personNames[id];
      }
      int rest;
      // Of the 26 ids in category 1, the first 8 have their own labels. The other 18 form groups
      // of three: id 14 becomes rest 6, giving statLabels[5] and character 0 of dateChars[57].
      if((rest = id - characterCount) < skillCount) {
         if(rest < 8) {
            return abilityNames[rest];
         }
         rest -= 8;
         return statLabels[rest / 3 + 3] + dateChars[57].charAt(rest % 3);
      }
      int sub;
      if((sub = rest - skillCount) < itemCount) {
         return itemNames[sub];
      }
      int part;
      if((part = sub - itemCount) < cardCount) {
         return cardNames[part];
      }
      // titles holds 12 pairs with the name at the even index and the text at the odd one.
      // getDescription type 4 reads the odd entry.
      return titles[(part - cardCount) * 2];
   }

   // Reads a string prefixed by its length in characters.
   public static String readString() {
      return readChars(readBuffer[readPos++] & 0xff);
   }

   // Reads count big-endian UTF-16 characters.
   public static String readChars(int count) {
      char[] chars = new char[count];
      for(int i = 0; i < count; i++) {
         // The high byte sign-extends, but the char cast keeps only the low 16 bits, so the value
         // is still correct.
         chars[i] = (char)(readBuffer[readPos++] << 8 | readBuffer[readPos++] & 0xff);
      }

      return new String(chars);
   }

   public static byte readByte() {
      return readBuffer[readPos++];
   }

   public static int readUnsignedByte() {
      return readBuffer[readPos++] & 0xff;
   }

   public static int readUnsignedShort() {
      return (readBuffer[readPos++] & 0xff) << 8 | readBuffer[readPos++] & 0xff;
   }

   public static int readInt() {
      return (readBuffer[readPos++] & 0xff) << 24 | (readBuffer[readPos++] & 0xff) << 16 | (readBuffer[readPos++] & 0xff) << 8 | readBuffer[readPos++] & 0xff;
   }

   // A length of -1 reads the rest of the buffer.
   public static byte[] readBytes(byte[] out, int length) {
      if(length == -1) {
         length = readBuffer.length - readPos;
      }
      if(out == null) {
         out = new byte[length];
      }
      System.arraycopy(readBuffer, readPos, out, 0, length);
      readPos += length;
      return out;
   }

   public static void loadResource(String name) throws IOException {
      // The first two bytes give the data length as unsigned, so at most 65535 bytes. readFully
      // throws EOFException on shorter data.
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(name));
      readBuffer = null;
      try {
         readBuffer = new byte[stream.readShort() & 0xffff];
         stream.readFully(readBuffer);
      } finally {
         stream.close();
      }
      readPos = 0;
   }

   public static boolean openRecordStore(String name) {
      try {
         // false means the store is not created. A missing store raises
         // RecordStoreNotFoundException, a RecordStoreException, and so yields false.
         RecordStore store = RecordStore.openRecordStore(name, false);
         readBuffer = store.getRecord(1);
         store.closeRecordStore();
         readPos = 0;
         return true;
      }
      catch(RecordStoreException ex) {
         return false;
      }
   }

   public static void loadQuestData() throws IOException {
      // Loads only once. Every entry's dialog count comes before any entry data.
      if(scripts == null) {
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/quest.bin"));
         stream.skip(2L);

         int count = stream.readUnsignedByte();
         scriptSplit = stream.readUnsignedByte();
         scripts = new byte[count][];
         dialogs = new String[count][];
         for(int i = 0; i < count; i++) {
            dialogs[i] = new String[stream.readUnsignedByte()];
         }

         for(int i = 0; i < count; i++) {
            int len1 = stream.readUnsignedByte();
            byte[] first = new byte[len1];
            stream.readFully(first);

            int len2 = stream.readUnsignedByte();
            byte[] second = new byte[len2];
            stream.readFully(second);

            // Both blocks are stored length-prefixed one after the other.
            scripts[i] = new byte[2 + first.length + second.length];
            scripts[i][0] = (byte)len1;
            System.arraycopy(first, 0, scripts[i], 1, len1);
            scripts[i][len1 + 1] = (byte)len2;
            System.arraycopy(second, 0, scripts[i], len1 + 2, len2);

            for(int j = 0; j < dialogs[i].length; j++) {
               char[] chars = new char[stream.readUnsignedByte()];
               for(int k = 0; k < chars.length; k++) {
                  chars[k] = stream.readChar();
               }
               dialogs[i][j] = new String(chars);
            }
         }
         stream.close();

         readBuffer = null;
      }
   }

   public static void loadMainData() throws IOException {
      // Loads only once. The reads must follow the file order exactly, including the ones done
      // inside loadPeople and loadActions.
      if(actionNames == null) {
         loadResource("/x.bin");
         itemGroupSizes = new byte[9];
         itemGroupNames = new String[9];
         itemCount = 0;
         for(int i = 0; i < 9; i++) {
            itemGroupSizes[i] = (byte)readUnsignedByte();
            itemGroupNames[i] = readChars(2);
            itemCount += itemGroupSizes[i];
         }

         itemNames = new String[itemCount];
         itemPrices = new int[itemCount];
         itemBonus = new byte[itemCount];
         itemDescriptions = new String[itemCount];
         for(int i = 0; i < itemCount; i++) {
            itemPrices[i] = readUnsignedShort();
            itemNames[i] = readString();
            itemBonus[i] = (byte)readUnsignedByte();
            itemDescriptions[i] = readString();
         }

         // These are running totals of the first one, two and three counts. Counts 4, 5, 6 give 4,
         // 9, 15.
         firstMaterial = itemGroupSizes[0];
         firstRecipeItem = (byte)(firstMaterial + itemGroupSizes[1]);
         firstEquipment = (byte)(itemGroupSizes[0] + itemGroupSizes[1] + itemGroupSizes[2]);

         loadPeople();
         cardCount = readByte();

         cardNames = new String[cardCount];
         cardDescs = new String[cardCount];
         cardFlags = new byte[cardCount];
         cardValues = new byte[cardCount];
         bufferC = new byte[cardCount];
         for(int i = 0; i < cardCount; i++) {
            int packed = readUnsignedByte();
            // Bits 3 to 7 become the flags tested with 16 in calcBestMeld, and bits 0 to 2 plus 1
            // give 1 to 8. For example, 154 gives flags 19 and value 3.
            cardFlags[i] = (byte)(packed >> 3 & 31);
            cardValues[i] = (byte)((packed & 7) + 1);

            int packed2 = readUnsignedByte();
            bufferC[i] = (byte)(packed2 & 31);
            // The top three bits give the name length, 0 to 7 characters.
            cardNames[i] = readChars(packed2 >> 5 & 7);
            cardDescs[i] = readString();
         }

         titles = new String[24];
         int i = 0;
         while(i < titles.length) {
            titles[i++] = readChars(4);
            titles[i++] = readString();
         }

         statLabels = new String[13];
         for(int j = 0; j < 13; j++) {
            statLabels[j] = readChars(2);
         }

         // Each personOptions record is 3 bytes, and each placeOptions record is 2.
         personOptions = readBytes(null, readUnsignedByte() * 3);
         placeOptions = readBytes(null, readUnsignedByte() << 1);
         alwaysOptions = readBytes(null, readUnsignedByte());
         specialPlaces = readBytes(null, readUnsignedByte());
         personGroups = new byte[readUnsignedByte()][];
         for(int j = 0; j < personGroups.length; j++) {
            personGroups[j] = readBytes(null, readUnsignedByte());
         }

         startMorale = readBytes(null, readUnsignedByte() * 3);

         // Fixed at 26, which matches 8 single labels plus 6 groups of three in getName.
         skillCount = 26;
         abilityNames = new String[8];
         abilityDescriptions = new String[8];
         for(int j = 0; j < 8; j++) {
            abilityNames[j] = readChars(2);
            abilityDescriptions[j] = readString();
         }

         itemGroups = readBytes(null, readUnsignedShort());
         protagonistData = readBytes(null, readUnsignedShort());

         loadActions();

         recipes = readBytes(null, readUnsignedShort());
         bufferQ = readBytes(null, readUnsignedShort());
         readBuffer = null;
      }
   }

   public static void loadActions() throws IOException {
      int count = readUnsignedByte();
      actionNames = new String[count];
      actionTimes = new byte[count];

      for(int i = 0; i < count; i++) {
         actionTimes[i] = readByte();
         actionNames[i] = readChars(2);
      }
   }

   public static void loadCityData() throws IOException {
      if(cityNames != null) {
         // Old tables are dropped before reloading so their memory can be reclaimed while the new
         // ones are read.
         cityNames = null;
         cityData = null;
         cityPlaces = null;
         placePeople = null;
         placeChances = null;
      }

      loadResource("/city.bin");

      readCityHeaders();

      readCityGrids();

      readBuffer = null;
   }

   public static void readCityHeaders() throws IOException {
      int count = readUnsignedByte();
      cityNames = new String[count];
      cityData = new byte[count * 5];
      cityPlaces = new byte[count][];
      placePeople = new byte[count][][];
      placeChances = new byte[count][][];

      int k = 0;
      for(int i = 0; i < count; i++) {
         cityNames[i] = readChars(2);
         // Five bytes per city; city i starts at cityData[i * 5].
         cityData[k++] = readByte();
         cityData[k++] = readByte();
         cityData[k++] = readByte();
         cityData[k++] = readByte();
         cityData[k++] = readByte();
      }

      int count2 = readUnsignedByte();
      placeNames = new String[count2];
      placePictures = new byte[count2];
      for(int i = 0; i < count2; i++) {
         // High nibble: name length, low nibble: attribute.
         byte tag = readByte();
         // Masking with 15 removes the sign bits of a negative tag byte, so the length is 0 to 15.
         placeNames[i] = readChars(tag >> 4 & 15);
         placePictures[i] = (byte)(tag & 15);
      }

   }

   /**
    * Four passes in file order: the cell count per city, then one byte per cell, then each cell's
    * entry count, then pairs of entries. The first byte of each pair goes to placePeople and the
    * second to placeChances.
    */
   public static void readCityGrids() throws IOException {
      int length = cityNames.length;
      int row = 0;
      for(int i = 0; i < length; i++) {
         int cells;
         cityPlaces[row] = new byte[cells = readUnsignedByte()];
         placePeople[row] = new byte[cells][];
         placeChances[row++] = new byte[cells][];
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < cityPlaces[i].length; j++) {
            cityPlaces[i][j] = (byte)readUnsignedByte();
         }
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < cityPlaces[i].length; j++) {
            int cells;
            placePeople[i][j] = new byte[cells = readUnsignedByte()];
            placeChances[i][j] = new byte[cells];
         }
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < cityPlaces[i].length; j++) {
            for(int k = 0; k < placePeople[i][j].length; k++) {
               placePeople[i][j][k] = (byte)readUnsignedByte();
               placeChances[i][j][k] = (byte)readUnsignedByte();
            }
         }
      }

   }
  
    public static void loadPeople() throws IOException {
        int count = readUnsignedByte();
        characterCount = (byte)readUnsignedByte();
		personNames  = new String[count];
        personDescriptions = new String[count];
        personStats = new byte[count][11];
        // Entry 0 gets 13 bytes instead of 11. This whole array is what saveGame writes and
        // loadGame reads back, so its length fixes the size of that part of the save.
        personStats[0] = new byte[13];
        personCards = new byte[count][];
        for(int person = 0; person < count; person++) {
            // The low 4 bits give the personCards length (0 to 15), bits 4 to 6 give the name
            // length, and bit 7 is ORed into personStats[person][0].
            int header = readUnsignedByte();
            personNames[person] = readChars(7 & header >> 4);
			// The value is doubled and then cast to byte, so source values above 63 turn negative.
			personStats[person][1] = (byte)(readUnsignedByte() * 2);
            int healthAndSkills = readUnsignedByte();
            // The high nibble gives 100 to 130 in steps of 2; for example, 0xA5 gives 100 + 10*2 =
            // 120. Each 2-bit field below gives 0, 30, 60 or 90; for 0xA5 both come out as 30.
            personStats[person][2] = (byte)(100 + ((healthAndSkills >> 4) & 0xf)*2);
            personStats[person][3] = (byte)(((healthAndSkills >> 2) & 3)*30);
            personStats[person][4] = (byte)(((healthAndSkills)      & 3)*30);
            int skills = readUnsignedByte();
            personStats[person][5] = (byte)(((skills >> 6) & 3)*30);
            personStats[person][6] = (byte)(((skills >> 4) & 3)*30);
            personStats[person][7] = (byte)(((skills >> 2)  & 3)*30);
            personStats[person][8] = (byte)(((skills)       & 3)*30);
            personStats[person][9] = (byte)readUnsignedByte();
            personStats[person][10] = (byte)readUnsignedByte();
            personCards[person] = new byte[header & 0xf];
            for(int k = 0; k < personCards[person].length; k++)
                personCards[person][k] = readByte();

            personDescriptions[person] = readString();
			// The first characterCount entries store their own index and the rest store byte 10.
			// Bit 7 from header makes the stored byte negative.
			personStats[person][0] = (byte)((person<characterCount ? person : personStats[person][10])|(header & 0x80));

        }

    }

    public static void loadMaskData() throws IOException {
        if(pathData == null) {
            loadResource("/mask.bin");
            pathData = readBytes(null, readUnsignedByte() * 4);
            cityPositions = readBytes(null, 30);
            links = readBytes(null, -1);
			readBuffer = null;
        }
    }

    public static void loadSmallArchive() throws IOException {
        if(uiSprites == null)
            uiSprites = loadArchive("/small");
    }

    public static SpriteSheet loadArchive(String name) throws IOException {
		loadResource(name + ".cng");
        // The sheet is built from readBuffer, so the resource must be loaded first. Clearing it
        // afterwards leaves the sheet as the only holder.
        SpriteSheet tileset = new SpriteSheet(readBuffer);
		tileset.loadRange(-1, -1);
		readBuffer = null;
        return tileset;
    }

    // A store that can't be opened or written throws to the caller; the store is closed either way.
    public static void saveRecord(String name, byte data[]) throws RecordStoreException {
		try {
			// Deleting the store first leaves it holding just this one record. A missing store
			// throws, and that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException recordstoreexception) { }
		RecordStore recordstore = RecordStore.openRecordStore(name, true);
		try {
			recordstore.addRecord(data, 0, data.length);
		} finally {
			recordstore.closeRecordStore();
		}
    }
    /**
     * Fields are read in exactly the order saveGame writes them. An exception part way through is
     * swallowed, which leaves dataReady false and the fields read so far already overwritten.
     */
    public static void loadGame() {
        long deadline = System.currentTimeMillis() + 1000L;
		dataReady = false;
        try {
            if(openRecordStore("s" + saveSlot)) {
                readBytes(personStats[0], personStats[0].length);
                readBytes(ownedBits, ownedBits.length);
                personCards[0] = readBytes(null, readByte());
                readBytes(itemCounts, itemCounts.length);
                readBytes(equipped, equipped.length);
                readBytes(personMorale, personMorale.length);
                readBytes(scriptFlags, scriptFlags.length);
                readBytes(tileMarks, tileMarks.length);
                for(int i = 0; i < scriptTimes.length; i++)
                    scriptTimes[i] = readInt();

                readBytes(scriptVars, scriptVars.length);
                for(int j = 0; j < cityPlaces.length; j++) {
                    cityPlaces[j] = readBytes(cityPlaces[j], cityPlaces[j].length);
                    for(int j1 = 0; j1 < cityPlaces[j].length; j1++) {
                        placePeople[j][j1] = readBytes(null, readUnsignedByte());
                        placeChances[j][j1] = readBytes(null, placePeople[j][j1].length);
                    }

                }

                readBytes(cityPrices, cityPrices.length);
                readBytes(specialPlaces, specialPlaces.length);
                for(int k = 0; k < 4; k++)
                    scriptCounters[k] = readInt();

                personNames[0] = readString();
                gameTime = readInt();
                addMinutes(0);
                money = readInt();
                menuLevel = readByte();
                currentCity = readByte();
                currentPlace = readByte();
                currentPerson = readByte();
                currentAction = readInt();
                protagonist = readByte();
                age = readByte();
                maxHealth = readByte();
                prologue = readByte() == 1;
                dataReady = true;
            }

        } catch(Exception _ex) { }

		// The call always takes at least one second, whether or not the load worked; callers must
		// check dataReady.
		while (System.currentTimeMillis() < deadline)
			Thread.yield();
		jobState = 120;
    }
    /**
     * Fields must be written in exactly the order loadGame reads them, since the record has no
     * tags or offsets; adding or moving a field means changing both methods together.
     */
    public static void saveGame() {
        long deadline = System.currentTimeMillis() + 1000L;
        dataReady = false;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.write(personStats[0]);
			dataoutputstream.write(ownedBits);
			// The length goes out as one byte and loadGame reads it back with the signed readByte,
			// so the first hand must hold no more than 127 entries.
			dataoutputstream.writeByte(personCards[0].length);
			dataoutputstream.write(personCards[0]);
			dataoutputstream.write(itemCounts);
			dataoutputstream.write(equipped);
			dataoutputstream.write(personMorale);
			dataoutputstream.write(scriptFlags);
			dataoutputstream.write(tileMarks);
            for(int i = 0; i < scriptTimes.length; i++)
                dataoutputstream.writeInt(scriptTimes[i]);

            dataoutputstream.write(scriptVars);
            for(int j = 0; j < cityPlaces.length; j++) {
                dataoutputstream.write(cityPlaces[j]);
                for(int j1 = 0; j1 < cityPlaces[j].length; j1++) {
                    // writeByte keeps only the low 8 bits and loadGame reads the length back
                    // unsigned, so each placePeople entry must hold 0 to 255 bytes. Its
                    // placeChances entry is read back with the same length and must match it.
                    dataoutputstream.writeByte(placePeople[j][j1].length);
                    dataoutputstream.write(placePeople[j][j1]);
                    dataoutputstream.write(placeChances[j][j1]);
                }

            }

            dataoutputstream.write(cityPrices);
            dataoutputstream.write(specialPlaces);
            for(int k = 0; k < 4; k++)
                dataoutputstream.writeInt(scriptCounters[k]);

            // The name length is sent as one byte, followed by two bytes per character from
            // writeChars.
            dataoutputstream.writeByte(personNames[0].length());
            dataoutputstream.writeChars(personNames[0]);
            dataoutputstream.writeInt(gameTime);
            dataoutputstream.writeInt(money);
            dataoutputstream.writeByte(menuLevel);
            dataoutputstream.writeByte(currentCity);
            dataoutputstream.writeByte(currentPlace);
            dataoutputstream.writeByte(currentPerson);
            dataoutputstream.writeInt(currentAction);
            dataoutputstream.writeByte(protagonist);
            dataoutputstream.writeByte(age);
            dataoutputstream.writeByte(maxHealth);
            dataoutputstream.writeByte(prologue ? 1 : 0);
            dataoutputstream.flush();
            dataoutputstream.close();
            bytearrayoutputstream.close();

            // Each slot has its own store named "s" plus the slot number, while "ss" holds the
            // summary of all four slots.
            saveRecord("s" + saveSlot, bytearrayoutputstream.toByteArray());
            // This makes sure slotIcons and slotTexts exist before this slot's entries are updated.
            loadSlotNames();
            // slotTexts holds three strings per slot (name, city, map), so the slot's entries start
            // at saveSlot * 3.
            slotIcons[saveSlot] = personStats[0][0];
            slotTexts[saveSlot * 3] = personNames[0];
            slotTexts[saveSlot * 3 + 1] = cityNames[currentCity];
            slotTexts[saveSlot * 3 + 2] = dateLabel;
            ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
            dataoutputstream1.write(slotIcons);
            for(int l1 = 0; l1 < slotTexts.length; l1++) {
				dataoutputstream1.writeByte(slotTexts[l1].length());
				dataoutputstream1.writeChars(slotTexts[l1]);
            }

            dataoutputstream1.flush();
            dataoutputstream1.close();
            saveRecord("ss", bytearrayoutputstream1.toByteArray());
            saveSettings();
            dataReady = true;
        } catch(Exception _ex) {
        }
        while (System.currentTimeMillis() < deadline)
            Thread.yield();
		jobState  = 120;

    }

    public static void loadSlotNames() {
        if(slotTexts == null) {
            slotTexts = new String[12];
            if(openRecordStore("ss")) {
                slotIcons = readBytes(null, 4);
                for(int j = 0; j < slotTexts.length; j++)
                    slotTexts[j] = readString();

                readBuffer = null;
            } else {
                slotIcons = new byte[4];
                for(int k = 0; k < slotTexts.length; k++)
                    slotTexts[k] = "";

            }
        }
    }
    public static void loadSettings() {
        if(everOwnedBits == null)
            if(openRecordStore("g")) {
                everOwnedBits = readBytes(null, -1);
                readBuffer = null;
            } else {
                // When no settings are stored, 32 zero bytes are used.
                everOwnedBits = new byte[32];
            }
    }
    public static void saveSettings() {

		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.write(everOwnedBits);
			dataoutputstream.flush();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			saveRecord("g", bytearrayoutputstream.toByteArray());
		} catch(Exception _ex) {
		}


    }
	// 325 = up, left, 2, 4; 5130 = down, right, 6, 8
	public static void cycleSelection() {
		// Adding selectionSize - 1 instead of subtracting 1 keeps the value non-negative before the
		// modulo, since Java's % can return a negative result. selectionSize must not be zero.
		if (isKeyDown(325))
			cursor += selectionSize - 1;
		if (isKeyDown(5130))
			cursor++;
		cursor %= selectionSize;
	}
    public static void cycleCursor() {
        if(isKeyDown(325))
            cursorIndex += cursorCount - 1;
        if(isKeyDown(5130))
            cursorIndex++;
        cursorIndex %= cursorCount;
    }
    public static void cycleChoice() {
        if(isKeyDown(325))
            choiceCursor += choiceCount - 1;
        if(isKeyDown(5130))
            choiceCursor++;
        choiceCursor %= choiceCount;
    }


	// 65 = up/2, 4098 = down/8, 260 = left/4, 1032 = right/6
	public static void moveCursorGrid() {
		// Up and down wrap within the same column, and left and right within the row, over the
		// entries there are. With gridColumns = 3 and cursorCount = 7, up from 0 gives 6, down from
		// 6 gives 0, left from 3 gives 5, right from 5 gives 3, up from 1 gives 4, and left or
		// right from 6 stays at 6.
		if (isKeyDown(65))
				cursorIndex = (cursorIndex % gridColumns) +
					((cursorIndex / gridColumns) == 0 ? gridColumns * ((cursorCount - 1 - cursorIndex % gridColumns) / gridColumns) : gridColumns * ((cursorIndex / gridColumns) - 1));
		if (isKeyDown(4098))
			cursorIndex = (cursorIndex % gridColumns) +
				(((cursorIndex / gridColumns) == (cursorCount - 1 - cursorIndex % gridColumns) / gridColumns) ? 0 : gridColumns * ((cursorIndex / gridColumns) + 1));
		if (isKeyDown(260))
			if (cursorIndex % gridColumns == 0) {
				cursorIndex = Math.min(cursorIndex + gridColumns, Math.max(cursorCount, 1)) - 1;
			} else {
				cursorIndex--;
			}
		if (isKeyDown(1032))
			if (cursorIndex % gridColumns == gridColumns - 1 || cursorIndex == cursorCount - 1) {
				cursorIndex -= cursorIndex % gridColumns;
			} else {
				cursorIndex++;
			}
	}

    public static void clearState() { }

    @Override
	public void run() {
		frameCount = -1;
		gameState = 0;
		paused = false;
		for (; !exiting;) {
			long curTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long waitUntil = curTime + frameDelay;
			Thread.yield();
			// The frame period runs from the start of the frame, so the time spent painting counts
			// toward the period.
			for (; waitUntil > System.currentTimeMillis();) {
				Thread.yield();
			}
		}
		// The loop only ends once exiting is set, and then the application shuts itself down.
		hotdog.instance.destroyApp(false);
		hotdog.instance.notifyDestroyed();
    }

    public static final int indexOfByte(byte[] bytes, byte b) {
        // Searches from the end and returns the last matching index, or -1. The array must not be
        // empty.
        int i = bytes.length - 1;
        while(bytes[i] != b && --i >= 0) ;
        return i;
    }

    public static final int indexOfShort(short[] shorts, short s) {
        int i = shorts.length - 1;
        while(shorts[i] != s && --i >= 0) ;
        return i;
    }

    public static final int[] resizeIntArray(int[] ints, int newSize) {
        int[] newints = new int[newSize];
        System.arraycopy(ints, 0, newints, 0, Math.min(newSize, ints.length));
        return newints;
    }

    public static final byte[] dropFirstByte(byte[] bytes, boolean first) {
        byte[] newbytes = new byte[bytes.length - 1];
        // When first is false the last byte is dropped instead.
        System.arraycopy(bytes, first ? 1 : 0, newbytes, 0, newbytes.length);
        return newbytes;
    }

    public static final byte[] prependByte(byte[] bytes, byte b, boolean prepend) {
        byte[] newbytes = new byte[bytes.length + 1];
        // When prepend is false the byte is added at the end instead.
        System.arraycopy(bytes, 0, newbytes, prepend ? 1 : 0, bytes.length);
        newbytes[prepend ? 0 : bytes.length] = b;
        return newbytes;
    }

    /**
     * Sorts in ascending signed order, so values with bit 7 set come first.
     */
    public static final void sortBytes(byte[] bytes) {
        for(int i = 0; i < bytes.length; i++) {
            for(int j = i + 1; j < bytes.length; j++)
                if(bytes[i] > bytes[j]) {
                    byte byte0 = bytes[i];
                    bytes[i] = bytes[j];
                    bytes[j] = byte0;
                }

        }

    }

    public static final byte maxByteInRange(byte[] bytes, int start, int count) {
        int k = -1000;
        for(count += start; start < count; start++)
            if(bytes[start] > k)
                k = bytes[start];

        return (byte)k;
    }

    public static final void fillBytes(byte[] bytes, int start, int count, byte value) {
        // A count of -1 fills from start to the end.
        for(int k = count != -1 ? count + start : bytes.length; k > start;)
            bytes[--k] = value;

    }

    /**
     * Returns the character offsets where each line starts, ending with the text length; for a
     * wide enough width, "ab\ncd" gives {0, 3, 5}. Lines break at any character, not only at
     * spaces.
     */
    public static final int[] wrapText(String text, int width) {
        int pos = 0;
        int lineWidth = 0;
        char[] chars = text.toCharArray();
        int length = chars.length;
        int[] starts = new int[5];
        int line = 0;
        do {
            if(pos > length)
                break;
            if(pos >= length) {
                if(starts[line] >= length)
                    break;
                if(starts.length <= ++line)
                    starts = resizeIntArray(starts, line + 1);
                starts[line] = length;
                break;
            }
            // A '$' and the colour byte after it take up no width.
            if(chars[pos] == '$') {
                pos += 2;
                continue;
            }
            int charWidth = 0;
            if(chars[pos] != '\n') {
                lineWidth += charWidth = smallFont.charWidth(chars[pos]);
				// Once a character overflows the width, the line breaks before it and its width is
				// carried into the new line.
				if (lineWidth > width)
            	    ;
            	else
            	{ pos++; continue;}

            }
            if(starts.length <= ++line)
                starts = resizeIntArray(starts, line + 4);
            // After a newline, the next line starts just past it.
            starts[line] = chars[pos] != '\n' ? pos : 1 + pos;
            lineWidth = charWidth;
            pos++;
        } while(true);
        if(starts.length > line + 1)
            starts = resizeIntArray(starts, line + 1);
        return starts;
    }

    public static void drawTransformedImage(Image image, int x, int y, int anchor, int transform, Graphics g) {
        // Transform code 0 draws with no transform through the plain Graphics call.
        if(transform == 0)
            drawImage(image, x, y, anchor, g);
        else
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulations[transform]);
    }
    public static void drawImage(Image image, int x, int y, int anchor, Graphics g) {
    	g.drawImage(image, x, y, anchor);
    }
    public static void drawTextLines(String text, int x, int y, int[] lineStarts, int first, int count, Graphics g) {
        if(text.length() == 0)
            return;
        // count is the greatest number of lines, capped so that lineStarts[line + 1] stays in
        // range.
        count = Math.min(first + count, lineStarts.length - 1);
        for(int line = first; line < count; line++) {
            drawText(text.substring(lineStarts[line], text.charAt(lineStarts[line + 1] - 1) != '\n' ? lineStarts[line + 1] : lineStarts[line + 1] - 1), x, y, 20, g);
            y += lineHeight;
        }
    }
	public static final void drawShadowText(String text, int x, int y, int anchor, Graphics g) {
		// The white copy goes one pixel down and right, then the black text is drawn over it.
		g.setColor(0xffffff);
		drawText(text, x + 1, y + 1, anchor, g);
		g.setColor(0);
		drawText(text, x, y, anchor, g);
	}

	// '$' followed by a palette index switches the colour for the rest of the text
	public static final void drawText(String text, int x, int y, int anchor, Graphics g) {
        // VCENTER and HCENTER/RIGHT are turned into TOP/LEFT with the position shifted by hand,
        // because the text is drawn in pieces with x moving forward after each piece.
        if((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= lineHeight / 2;
		}
        int width = 0;
        if((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            // The width leaves out each '$' and the colour index after it, which are not drawn.
            width = smallFont.stringWidth(text);
            for (int m = text.indexOf('$'); m != -1; m = text.indexOf('$', m + 2))
                width -= smallFont.stringWidth(text.substring(m, Math.min(m + 2, text.length())));
        }
        if((anchor & Graphics.HCENTER) != 0) {
			anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
			x -= width / 2;
        }
        if((anchor & Graphics.RIGHT) != 0) {
        	anchor = (anchor & ~Graphics.RIGHT) | Graphics.LEFT;
        	x -= width;
        }
        int start = 0;
        int dollar = -1;
        do {
            if((dollar = text.indexOf('$', start)) == -1)
                break;
            if(start < dollar) {
                String piece = text.substring(start, dollar);
                g.drawString(piece, x, y, anchor);
                x += smallFont.stringWidth(piece);
            }
            // A '$' as the last character ends the text.
            if(dollar == text.length() - 1)
                return;
            // The character after '$' is used directly as the index, so it must have a char value
            // from 0 to 6, not a digit like '0'. textColor keeps the last colour set.
            g.setColor(textColor = colorPalette[text.charAt(dollar + 1)]);
            start = dollar + 2;
        } while(true);
        g.drawString(text.substring(start, text.length()), x, y, anchor);
    }

    public static final void fillScreen(int color, Graphics g) {
    	g.setColor(color);
    	// The size is fixed at a 176x208 screen.
    	g.fillRect(0, 0, 176, 208);
    }
    
    public void updateKeyState() {
		// keysDown only gathers presses since the previous update and is cleared here, so a bit
		// counts as just pressed when it was not also pressed in the previous frame.
		keysJustPressed = ~prevKeysDown & keysDown;
		prevKeysDown = keysDown;
		// The repeat count restarts once the last key gave no press this frame.
		if ((keysDown & lastKeyCode) == 0)
			repeatCount = 0;
		keysDown = 0;
    }



	// update key state locally
	public void keyPressed(int keyCode) {
		keyCode = mapKeyCode(keyCode);
		keysHeld |= keyCode;
		keysDown |= keyCode;
		pressedBuffer |= keyCode;
		releasedBuffer |= keyCode;
		tapKeys |= keyCode;
		tapKeysAlt |= keyCode;
		repeatCount++;
		if (lastKeyCode != keyCode)
			repeatCount = 0;
		lastKeyCode = keyCode;
	}

	public void keyRepeated(int keyCode) {
		keysHeld |= mapKeyCode(keyCode);
	}

	public void keyReleased(int keyCode) {
		keysHeld &= mapKeyCode(keyCode) ^ 0xffffffff;
	}
    
	// true only for keys newly pressed since the last key state update
    public static boolean isKeyDown(int keys)
    {
    	return (keysJustPressed & keys) != 0;
    }
	public static boolean isKeyTapped(int keys)
	{

    	// If a held key was pressed since the last clear, the first call returns true and clears
    	// releasedBuffer. The next call returns false and clears pressedBuffer, and later calls
    	// return true while the key stays held.
    	boolean flag = (keysJustPressed & keys) != 0 || (keysHeld & keys) != 0;
		if (flag && (pressedBuffer & keys) != 0) {
			if ((releasedBuffer & keys) != 0) {
				releasedBuffer &= keys ^ 0xffffffff;
			} else {
				pressedBuffer &= keys ^ 0xffffffff;
				flag = false;
			}
		}
		return flag;
	}

    // maps raw key codes to bit flags
    private static final int mapKeyCode(int keyCode) {
		switch (keyCode) {
            case -1:
                return 1;
            case 42:
            case -42:
                return 16384;
            case 35:
                return 32768;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 1048576;
            case -6:
                return 131072;
            case -10:
                return 4194304;
            case -7:
                return 65536;
            // digits
            case 48:
                return 16;
			case 49:
                return 32;
			case 50:
                return 64;
			case 51:
                return 128;
			case 52:
                return 256;
			case 53:
                return 512;
			case 54:
                return 1024;
			case 55:
                return 2048;
			case 56:
                return 4096;
			case 57:
                return 8192;
			}
        // Unmapped keys get the top bit so they never overlap a mapped flag.
        return 0x80000000;
    }
}
