import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Game extends FullCanvas implements Runnable {

    private static final int CARD_W = 32;
    private static final int CARD_H = 48;

    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static int lineHeight = 13;
    public static int baseScore = 50;
    public static int cursor;
    public static int fadeFrames;
    public static int fadeStep;
    public static int pageOffset;
    public static int cardTimer = 0;
    public static byte colorD;
    public static String[] categoryNames = {"\u4e3b\u89d2", "\u4eba\u7269", "\u6280\u80fd", "\u6b66\u827a", "\u7269\u54c1",
            "\u88c5\u5907", "\u79d8\u7c4d", "\u79f0\u53f7"};
    public static byte armorLevel;
    public static String[] cityNames;
    public static String[] characterNames;
    public static byte[] bufferI;
    public static byte[] bufferJ;
    public static byte playerClass;
    public static int curCard;
    public static byte paramMode;
    public static SpriteSheet currentSession;
    public static SpriteSheet badgeSheet;
    public static SpriteSheet equipSprites;
    public static SpriteSheet buttonSprites;
    public static SpriteSheet bannerSprites;
    public static SpriteSheet badgeSprites;
    public static int[] cardColors = {12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 13537162, 14922155, 15448242,
            13873028, 15255973, 15716780, 10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 9218507, 11848680,
            11848680, 13882323, 16777215, 16777215};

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
                    drawFigure(itemIndex, screenX + 16, screenY + 39, 33, g);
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
                drawCardWithFrame(safeIndex < armorLevel ? 4 : 5, screenX, screenY, g);
                if (itemIndex >= 0) {
                    badgeSprites.drawFrame(itemIndex, 0, screenX + 16, screenY + 24, 3, g);
                }
                break;
            case 3:
                if (itemIndex < colorD) {
                    drawCardWithFrame(itemIndex < 22 ? 6 : 7, screenX, screenY, g);
                    if (itemIndex >= 0) {
                        bannerSprites.drawFrame(itemIndex, 0, screenX + 16, screenY + 24, 3, g);
                    }
                } else {
                    drawCardWithFrame(5, screenX, screenY, g);
                    if (itemIndex >= 0) {
                        int section;
                        // Indices from colorD upward come in groups of nine. With colorD 30,
                        // itemIndex 40 gives section 10, so main frame 1 and overlay frame 6.
                        equipSprites.drawFrame((section = itemIndex - colorD) / 9, 0, screenX + 16, screenY + 24, 3, g);
                        equipSprites.drawFrame(5 + section % 9, 0, screenX + 4, screenY + 4, 20, g);
                    }
                }
                break;
            case 4:
                drawCardWithFrame(7, screenX, screenY, g);
                // Non-positive entries are negated frames of buttonSprites, positive ones are frames of currentSession
                byte[] feastEffects = new byte[]{56, 54, -6, 55, 0, -7, 53, -3, 52, -5, -4, 57};
                // safeIndex must stay within 0 to 11 to index this table.
                if (feastEffects[safeIndex] <= 0) {
                    buttonSprites.drawFrame(-feastEffects[safeIndex], 0, screenX + 16, screenY + 24, 3, g);
                } else {
                    currentSession.drawFrame(feastEffects[safeIndex], 0, screenX + 16, screenY + 24, 3, g);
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
                currentSession.drawFrame(42, 0, screenX + 16, screenY + 24, 3, g);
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
            if (paramMode <= 0) {
                // Only the low four bits of the first byte of the class's five-byte record hold
                // the picture index.
                mapIndex = bufferJ[playerClass * 5] & 15;
            } else {
                mapIndex = bufferI[curCard];
                if (playerClass == 14 && curCard == 1) {
                    mapIndex = 6;
                }
            }
        }
        badgeSheet.drawFrame(mapIndex, 0, screenX, screenY, 20, g);
        if (cardTimer < 37) {
            // Vertical label, one character per line
            String labelText = paramMode < 1 ? cityNames[playerClass] : characterNames[curCard];
            int labelW = smallFont.charWidth(cityNames[playerClass].charAt(0)) + 6;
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
}
