/*
 * Holds a fixed number of media players loaded from resources and plays one at a time, gated by a
 * byte mask of enabled sound categories. Starting a sound first stops and deallocates every slot.
 * Each public method catches and ignores exceptions, so sound failures never reach the caller.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
  byte mask;
  Object[] players;
  byte[] flags;

  public SoundPlayer(byte enabledMask, byte count) {
    mask = enabledMask;
    players = new Object[count];
    flags = new byte[count];
  }

  /**
   * Stores the flag and the path in the slot, then replaces the path with a realized Player if the
   * resource stream opens.
   */
  public final void load(byte index, String path, String contentType, byte flag) {
    try {
      InputStream stream;
      Player player;
      flags[index] = flag;
      players[index] = path;
      if ((stream = getClass().
        getResourceAsStream(path)) == null) {
        return;
      }
      (player = Manager.createPlayer(stream, contentType)).realize();
      players[index] = player;
    } catch (Exception exception) {
    }
  }

  public final void play(byte index, int loopCount) {
    try {
      // only sounds whose flag bits are all enabled in the mask are played
      if ((mask & flags[index]) != flags[index]) {
        return;
      }
      if (index == -1) {
        return;
      }
      stopAll();
      Player player;
      if ((player = (Player)players[index]) != null) {
        // Prefetch is needed again here because stopAll has just deallocated every player.
        player.prefetch();
        player.setLoopCount(loopCount);
        player.start();
      }
    } catch (Exception exception) {
    }
  }

  public final void stopAll() {
    for (byte b = 0; b < players.length; b++) {
      stop(b);
    }
  }

  private void stop(byte index) {
    if (index == -1) {
      return;
    }
    try {
      Player player;
      if ((player = (Player)players[index]) != null) {
        player.stop();
        // Deallocating releases the player's resources, which is why play prefetches before
        // starting.
        player.deallocate();
      }
    } catch (Exception exception) {
    }
  }
}
