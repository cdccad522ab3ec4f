/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a MIDP 2.0 Canvas that puts itself in full-screen mode, so the game gets the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Unlike Nokia's FullCanvas, adding commands here does not throw.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
