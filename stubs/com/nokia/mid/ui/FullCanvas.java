/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * On a Nokia phone it is a Canvas that fills the whole screen; here it is a plain
 * javax.microedition.lcdui.Canvas switched to full-screen mode, which MicroEmulator supports.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
