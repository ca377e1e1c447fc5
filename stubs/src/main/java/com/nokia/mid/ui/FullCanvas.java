// Stand-in for the Nokia UI API's FullCanvas, which the phone provides and no registry serves:
// a MIDP Canvas shown in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
