import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import java.util.function.BooleanSupplier;

// Runs GameMIDlet in MicroEmulator's headless host, in this JVM, and presses keys on its canvas.
final class Host {
  static GameMIDlet midlet;
  static GameCanvas canvas;

  static synchronized GameCanvas start() {
    if (midlet == null || !midlet.running) {
      midlet = null;
      Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMIDlet"}));
      host.setDaemon(true);
      host.start();
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
          && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
      midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
    }
    return canvas;
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // a key held for two ticks of the game loop, then released
  static void press(int key) {
    canvas.keyPressed(key);
    sleep(110);
    canvas.keyReleased(key);
    sleep(60);
  }
}
