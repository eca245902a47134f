import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import java.util.function.BooleanSupplier;

// Runs GameMIDlet in MicroEmulator's headless host, in this JVM, and presses keys on its canvas.
final class Host {
  static GameMIDlet midlet;
  static GameCanvas canvas;

  static synchronized GameCanvas start() {
    if (midlet == null || !midlet.running) {
      GameMIDlet ended = midlet;
      if (ended != null) {
        // the ended game's host puts up its launcher: let it be done before a new host starts
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != ended);
        sleep(300);
      }
      Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMIDlet"}));
      // A daemon thread, so the emulator cannot keep the JVM alive after the tests.
      host.setDaemon(true);
      host.start();
      // Waits for a new GameMIDlet, not the ended one, with its canvas already built.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != ended
          && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
      midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
    }
    return canvas;
  }

  // ends the running game the way Exit -> Yes does, and starts it again
  static GameCanvas restart() {
    if (midlet != null && midlet.running) {
      canvas.events.addElement(new Event(80, null));
      waitFor(() -> !midlet.running);
    }
    return start();
  }

  static void waitFor(BooleanSupplier condition) {
    // Gives up after a minute, polling every 10 ms. The error names the screen, state and phase
    // reached.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out; running " + MIDletBridge.getCurrentMIDlet()
            + (canvas == null ? "" : ", screen " + canvas.screen + ", state " + canvas.gameState + ", phase " + canvas.phase));
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // a key held for two ticks of the game loop, then released; then the screen change, if any, is done
  static void press(int key) {
    canvas.keyPressed(key);
    sleep(110);
    canvas.keyReleased(key);
    sleep(60);
    waitFor(() -> canvas.pendingScreen == 1);
  }

  // from wherever the game is, back to the top of the main menu
  static GameCanvas toMenu() {
    GameCanvas c = start();
    waitFor(() -> c.screen >= 3 && c.pendingScreen == 1);
    while (!(c.screen == 4 && c.gameMenu.current.parent == c.gameMenu.root)) {
      // The language list takes fire, and name entry or a running game takes -6. Anything else
      // backs out with -7. Then -1 steps round to item 1.
      if (c.screen == 3) press(-5);
      else if (c.screen == 8 || c.screen == 5 && c.gameState == 2) press(-6);
      else press(-7);
    }
    while (c.gameMenu.current.id != 1) press(-1);
    return c;
  }

  // the main menu item with this id, selected with fire
  static void open(int id) {
    while (canvas.gameMenu.current.id != id) press(-2);
    // Reached only once the id is among the current items; without it the loop above never ends.
    press(-5);
  }

  // Play, with the tutorial on or off, then fire to start
  static void play(boolean tutorial) {
    toMenu();
    // Opens Options, steps to the tutorial item, toggles it with fire and backs out.
    if ((canvas.tutorialMode > 0) != tutorial) {
      open(2);
      press(-2);
      press(-5);
      press(-7);
    }
    open(1);
    waitFor(() -> canvas.gameState == 2);
    press(-5);
  }

  // taps the rhythm in the zone, launches at 30 to 60 degrees, then waits for Game over;
  // gives the phases that the game went through
  static String flyToGameOver() {
    String phases = "" + canvas.phase;
    while (canvas.gameState != 5) {
      // Fires through tutorial stops and taps 53 within 0x2000 of the bar's middle. It launches at
      // 30 degrees once the countdown is below 300000.
      if (canvas.tutorialMode == 2) press(-5);
      else if (canvas.phase == 1 && Math.abs(canvas.gauge.progress - 0x8000) < 0x2000) press(53);
      else if (canvas.phase == 2 && canvas.countdown < 300000 && canvas.angle % 360 == 30) press(-5);
      else sleep(5);
      // Records each change of phase. Phases must be single digits for this to work.
      if (canvas.phase != phases.charAt(phases.length() - 1) - '0') phases += canvas.phase;
    }
    return phases;
  }
}
