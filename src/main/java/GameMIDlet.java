import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
  boolean running = true;
  GameCanvas canvas;

  protected void startApp() {
    if(canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    running = false;
  }

  // Exit -> Yes: the canvas's loop returns right after this, so the MIDlet ends here
  final void shutdown() {
    destroyApp(true);
    notifyDestroyed();
  }
}
