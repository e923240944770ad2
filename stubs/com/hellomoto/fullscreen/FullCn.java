// Stand-in for the Motorola full-screen canvas library (com.hellomoto.fullscreen), which can't be had:
// a full-screen Canvas that hands the phone's key presses and releases to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}
}
