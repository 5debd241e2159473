// Stand-in for the Nokia UI API's DirectGraphics, written for this game: drawImage flips and turns
// the image as the manipulation says (flip bits 8192 horizontal and 16384 vertical, then a
// counter-clockwise turn of 0, 90, 180 or 270 degrees) through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    // Sprite transforms for a clockwise turn of 0, 90, 180 and 270 degrees, unmirrored and mirrored
    private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int turn = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if ((manipulation & FLIP_VERTICAL) != 0)
        {
            // a vertical flip is a horizontal one turned half way round
            mirror = !mirror;
            turn += 180;
        }
        int clockwise = (360 - turn % 360) % 360 / 90;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
            mirror ? MIRRORED[clockwise] : PLAIN[clockwise], x, y, anchor);
    }
}
