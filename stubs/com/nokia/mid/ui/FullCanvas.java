// Stand-in for the Nokia UI API's FullCanvas, written for this game: a Canvas that takes the
// whole screen, through MIDP 2.0's setFullScreenMode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Commands are not refused here, unlike Nokia's FullCanvas, whose addCommand throws
     * IllegalStateException.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
