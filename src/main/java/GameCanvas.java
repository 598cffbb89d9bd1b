/*
 * Full-screen canvas that only forwards platform events: visibility changes pause or resume
 * through Display, keys and commands go to Input, pointer events go to InputState, and resizing
 * and painting go to Display. run hands the calling thread to Display.runLoop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameCanvas() { 
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!Display.paused) {
            Display.setPaused(true);
        }
    }

    /**
     * Resumes only while Display.paused is clear, so a paused game stays paused when the canvas is
     * shown again.
     */
    public final void showNotify(){
        if (!Display.paused) {
           Display.resumeGame();
        }
        
    }

    public final void keyPressed(int keyCode) {
        Input.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Input.handleKey(keyCode, false);
    }

    public final void run() {
        Display.runLoop();
    }

    public final void paint(Graphics g) {
        Display.paint(g);
    }

    public final void commandAction(Command cmd, Displayable d) {
        Input.handleCommand(cmd);
    }

    public final void sizeChanged(int w, int h) {
        Display.resize(w, h);
    }




    public final void pointerDragged(int x, int y)
    {
       InputState.requestDrag(x, y);
    }

    public final void pointerPressed(int x, int y) {
        if (Display.inGame) {
            // In game, taps within 10 pixels of the top-left or top-right corner switch
            // LevelScreen state and are not passed on; e.g. with screenWidth 240, a tap at (235,
            // 4) gives state 103.
            if (x < 10 && y < 10) {
                LevelScreen.setState(102);
                return;
            }

            if (x > Display.screenWidth - 10 && y < 10) {
                LevelScreen.setState(103);
                return;
            }
        }

        InputState.requestPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        InputState.requestRelease(x, y);
    }
}
