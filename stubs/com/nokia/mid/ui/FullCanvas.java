/*
 * Stand-in for the Nokia UI API's FullCanvas, written on MIDP 2.0 (no registry serves the
 * Nokia UI library): a Canvas shown full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
