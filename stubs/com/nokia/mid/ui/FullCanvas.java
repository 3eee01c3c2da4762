// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts
// itself in full-screen mode. Nothing else of that API is called.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, which throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
