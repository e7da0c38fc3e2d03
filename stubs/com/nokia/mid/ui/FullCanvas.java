/*
 * Stand-in for the phone maker's full-screen Canvas, which no registry serves: a MIDP Canvas
 * that switches full-screen mode on when it is made.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
