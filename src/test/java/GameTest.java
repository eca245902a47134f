/*
 * Drives the real GameCanvas through Host: keys go in with Host.press, and each check waits on or
 * reads the canvas's fields such as screen, pendingScreen, gameState and phase. All tests share
 * one emulator host and one canvas, and the record store keeps what one test saves for the next,
 * so most tests start from Host.toMenu and put back what they change. Saved settings and scores
 * are checked by building a second GameCanvas on the same MIDlet, which reads the store again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The game's jobs, played with the keys on the real MIDlet in MicroEmulator's host.
public class GameTest {
  @Test
  public void startShowsTheIntroThenTheLanguageList() {
    // Restarts the MIDlet so that the intro is watched from its beginning, not from a canvas
    // already in the menu.
    GameCanvas c = Host.restart();
    Host.waitFor(() -> c.screen == 2 && c.pendingScreen == 1);
    long shown = System.currentTimeMillis();
    Host.waitFor(() -> c.screen == 3 && c.pendingScreen == 1);
    // Screen 2 must stay up for at least 1000 ms after it is first seen with no change pending,
    // before screen 3 takes over.
    assertTrue(System.currentTimeMillis() - shown >= 1000);
    // Ten items, one for each of the ten language files checked in the last test.
    assertEquals(10, c.languageMenu.root.children.size());
    // The highlighted item is the language that the canvas loaded.
    assertEquals(c.language, c.languageMenu.current.id);
  }

  @Test
  public void aChosenLanguageLabelsTheMenuAndIsLoadedAtTheNextStart() {
    GameCanvas c = Host.restart();
    Host.waitFor(() -> c.screen == 3 && c.pendingScreen == 1);
    // Steps from the highlighted language to the next and confirms with -6; the checks expect
    // language 1, whose label for the first menu item is Spielen.
    Host.press(-2);
    Host.press(-6);
    assertEquals(4, c.screen);
    // Gives the game loop time to relabel the menu before the label is read.
    Host.sleep(100);
    assertEquals("Spielen", ((MenuItem) c.gameMenu.root.children.elementAt(0)).label);
    // A fresh canvas reads the store again, so its language and strings show what was saved.
    GameCanvas next = new GameCanvas(Host.midlet);
    assertEquals(1, next.language);
    assertEquals("Sprache", next.strings[34]);
  }

  @Test
  public void theMenuMovesAroundOpensASubmenuAndGoesBack() {
    GameCanvas c = Host.toMenu();
    // From item 1, -1 wraps round to the last item, 6, and key 56 steps forward, wrapping from 6
    // back to 1.
    Host.press(-1);
    assertEquals(6, c.gameMenu.current.id);
    Host.press(56);
    assertEquals(1, c.gameMenu.current.id);
    // Opening item 2 enters its submenu at child 21; -7 returns to the parent item.
    Host.open(2);
    assertEquals(21, c.gameMenu.current.id);
    Host.press(-7);
    assertEquals(2, c.gameMenu.current.id);
  }

  @Test
  public void optionsCycleSoundAndTutorialAndAreSaved() {
    GameCanvas c = Host.toMenu();
    Host.open(2);
    int sound = c.soundLevel;
    int mode = c.tutorialMode;
    // Sound runs through three levels, and the item's label follows as strings[7 + level].
    Host.press(-5);
    assertEquals((sound + 1) % 3, c.soundLevel);
    assertEquals(c.strings[7 + c.soundLevel], c.gameMenu.current.label);
    Host.press(-2);
    Host.press(-5);
    // The tutorial can stand at 2 during a game, so any value above 0 turns it off and 0 turns it
    // on.
    assertEquals(mode > 0 ? 0 : 1, c.tutorialMode);
    assertEquals(c.strings[32 + c.tutorialMode], c.gameMenu.current.label);
    // Both changes are already in the store: a fresh canvas reads the same values.
    GameCanvas next = new GameCanvas(Host.midlet);
    assertEquals(c.soundLevel, next.soundLevel);
    assertEquals(c.tutorialMode, next.tutorialMode);
  }

  @Test
  public void aGameGoesFromTheRhythmThroughTheFlightToGameOverWithADistance() {
    GameCanvas c = Host.toMenu();
    Host.play(false);
    assertEquals(1, c.phase);
    String phases = Host.flyToGameOver();
    // Phases 1 to 4 come in order, then the flight ends in one of 5 to 9.
    assertTrue(phases, phases.startsWith("1234"));
    assertTrue(phases, "56789".indexOf(phases.charAt(phases.length() - 1)) >= 0);
    // Host taps only with the marker near the middle of the bar, so the gauge ends above zero.
    assertTrue(c.gauge.remaining > 0);
    assertTrue(c.distance > 0);
    Host.press(-6);
    Host.press(-7);
  }

  @Test
  public void pauseStopsTheGameUntilContinuedAndGoesToTheMenu() {
    GameCanvas c = Host.toMenu();
    Host.play(false);
    // -6 pauses (state 3) and the countdown stays frozen for 300 ms; a second -6 resumes it and it
    // runs down.
    Host.press(-6);
    assertEquals(3, c.gameState);
    long countdown = c.countdown;
    Host.sleep(300);
    assertEquals(countdown, c.countdown);
    Host.press(-6);
    assertEquals(2, c.gameState);
    Host.sleep(300);
    assertTrue(c.countdown < countdown);
    // Losing the display through hideNotify pauses the game just as the key does.
    c.hideNotify();
    assertEquals(3, c.gameState);
    Host.press(-7);
    assertEquals(4, c.screen);
  }

  @Test
  public void theTutorialWaitsForFireInEachPhaseThenTurnsItselfOff() {
    GameCanvas c = Host.toMenu();
    Host.play(true);
    // With the tutorial on, tutorialMode 2 holds the countdown until fire (-5) sets it to 1 and
    // play goes on.
    assertEquals(2, c.tutorialMode);
    long countdown = c.countdown;
    Host.sleep(300);
    assertEquals(countdown, c.countdown);
    Host.press(-5);
    assertEquals(1, c.tutorialMode);
    Host.waitFor(() -> c.phase == 2);
    // Phase 2 waits again; fire after the wait in phase 4 turns the tutorial off, and that off
    // value is already saved.
    assertEquals(2, c.tutorialMode);
    Host.press(-5);
    Host.waitFor(() -> c.phase == 4 && c.tutorialMode == 2);
    Host.press(-5);
    assertEquals(0, c.tutorialMode);
    assertEquals(0, new GameCanvas(Host.midlet).tutorialMode);
    Host.press(-6);
    Host.press(-7);
  }

  @Test
  public void gameOverPlaysAgainOnFireAndGoesToTheMenuOnTheRightSoftKey() {
    GameCanvas c = Host.toMenu();
    // Cloned so that the finally block can put back the table this test fills.
    String[] names = (String[]) c.highScores.names.clone();
    int[] scores = (int[]) c.highScores.scores.clone();
    try {
      // Thirteen entries of 9000 fill the table, so the flight's distance cannot rank and indexOf
      // gives -1.
      for (int i = 0; i < 13; i++) c.highScores.addValue("TOP", 9000);
      Host.play(false);
      Host.flyToGameOver();
      assertEquals(-1, c.highScores.indexOf(c.distance));
      // With no rank, fire on game over starts a new game at phase 0 rather than asking for a
      // name; the second fire starts that game.
      Host.press(-5);
      assertEquals(2, c.gameState);
      assertEquals(0, c.phase);
      Host.press(-5);
      Host.flyToGameOver();
      Host.press(-7);
      assertEquals(4, c.screen);
    } finally {
      // Restoring the arrays changes only memory; the presses below write the restored table to
      // the store.
      c.highScores.names = names;
      c.highScores.scores = scores;
      Host.toMenu();
      Host.open(2);
      for (int i = 0; i < 3; i++) Host.press(-5); // the sound option, round once: saves the table as it was
    }
  }

  @Test
  public void aDistanceThatRanksIsNamedWithTheKeysAndStoredInTheTable() {
    GameCanvas c = Host.toMenu();
    Host.play(false);
    Host.flyToGameOver();
    // Relies on the stored table leaving room for the new distance.
    int rank = c.highScores.indexOf(c.distance);
    assertTrue(rank >= 0);
    Host.press(-5);
    // Fire on game over with a ranking distance opens name entry, screen 8.
    assertEquals(8, c.screen);
    // Eight presses of -7 first, as many as there are letters in a name.
    for (int i = 0; i < 8; i++) Host.press(-7);
    for (int key : new int[] {50, -1, -5, -1, 54, -2}) Host.press(key);
    assertEquals("BAZ", c.cursor.name);
    // -7 takes back the last letter and -6 stores the name, so the table holds BA at the rank
    // found earlier.
    Host.press(-7);
    Host.press(-6);
    assertEquals(9, c.screen);
    assertEquals("BA", c.highScores.names[rank]);
    assertEquals(c.distance, c.highScores.scores[rank]);
  }

  @Test
  public void highScoresShowTheTableThatTheRecordStoreKeeps() {
    GameCanvas c = Host.toMenu();
    Host.open(3);
    assertEquals(9, c.screen);
    // A fresh canvas loads the stored table; its names are compared with the in-memory names
    // trimmed of spaces.
    HighScoreTable kept = new GameCanvas(Host.midlet).highScores;
    assertEquals(13, kept.entryCount);
    for (int i = 0; i < 13; i++) {
      assertEquals(c.highScores.names[i].trim(), kept.names[i]);
      assertEquals(c.highScores.scores[i], kept.scores[i]);
      // Stored scores run from highest to lowest.
      if (i > 0) assertTrue(kept.scores[i - 1] >= kept.scores[i]);
    }
    Host.press(-7);
    assertEquals(4, c.screen);
    Image screen = Image.createImage(240, 320); // the table, no longer on show, with its first row highlighted
    c.highScores.paint(screen.getGraphics(), 0);
    int[] row = new int[60];
    // Reads one row at y 60 from x 40 to 99; any non-white pixel there shows that the table drew
    // itself.
    screen.getRGB(row, 0, 60, 40, 60, 60, 1);
    boolean drawn = false;
    for (int x = 0; x < 60; x++) drawn |= (row[x] & 0xffffff) != 0xffffff;
    assertTrue(drawn);
  }

  @Test
  public void helpAndAboutShowTheirTextsScrollAndGoBack() {
    GameCanvas c = Host.toMenu();
    Host.open(4);
    assertEquals(6, c.screen);
    // Holding -2 for 300 ms scrolls the help text upward, so scrollY goes below zero.
    c.keyPressed(-2);
    Host.sleep(300);
    c.keyReleased(-2);
    // assertSame requires the very string object from strings[20], not an equal copy.
    assertSame(c.strings[20], c.lastText);
    assertTrue(c.scrollY < 0);
    Host.press(-5);
    Host.open(5);
    assertEquals(7, c.screen);
    // Gives the about screen time to draw its text before lastText is read.
    Host.sleep(100);
    assertSame(c.strings[21], c.lastText);
    Host.press(-7);
    assertEquals(4, c.screen);
  }

  @Test
  public void exitAsksAndOnlyYesEndsTheMidlet() {
    GameCanvas c = Host.toMenu();
    Host.open(6);
    // Moving to the other answer and firing leaves the MIDlet running with Exit still highlighted.
    Host.press(-2);
    Host.press(-5);
    assertEquals(6, c.gameMenu.current.id);
    assertTrue(Host.midlet.running);
    // Exit again, then fire on Yes: the MIDlet stops running and the host replaces it.
    Host.press(-5);
    Host.press(-5);
    Host.waitFor(() -> !Host.midlet.running);
    Host.sleep(200);
    assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void theMenuPlaysTheMusicAndTheGameItsEffects() {
    GameCanvas c = Host.toMenu();
    Vector music = new Vector();
    Vector effect = new Vector();
    // Recording proxies take the place of both players, so each call on them is logged by name
    // instead of playing.
    c.soundPlayer.players[0] = recorder(music);
    c.soundPlayer.players[1] = recorder(effect);
    Host.open(2);
    // Cycling the sound up to level 2 starts the menu music.
    do Host.press(-5); while (c.soundLevel != 2);
    assertEquals("start", music.lastElement());
    Host.press(-7);
    // Starting a game deallocates the music and starts an effect; pausing then deallocates the
    // effect.
    Host.play(false);
    assertEquals("deallocate", music.lastElement());
    assertEquals("start", effect.lastElement());
    Host.press(-6);
    assertEquals("deallocate", effect.lastElement());
    Host.press(-7);
  }

  /**
   * Each Player method call appends the method's name to calls and returns null.
   */
  private static Player recorder(Vector calls) {
    return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
        (proxy, method, args) -> {
          calls.addElement(method.getName());
          return null;
        });
  }

  @Test
  public void everyPictureAndPieceTheGameDrawsIsLoaded() throws Exception {
    GameCanvas c = Host.toMenu();
    // Every field of these types must be loaded once the menu is up.
    for (Field f : GameCanvas.class.getDeclaredFields()) {
      Class t = f.getType();
      if (t == Image.class || t == Sprite.class || t == Layer.class || t == Tween.class || t == BitmapFont.class)
        assertNotNull(f.getName(), f.get(c));
    }
    // The roof has 5 × 4 pieces, the skyline 9 × 4, and the font four glyphs for each charset
    // character.
    assertEquals(5 * 4, c.roofLayer.pieces.length);
    assertEquals(9 * 4, c.skylineLayer.pieces.length);
    assertEquals(c.smallFont.charset.length() * 4, c.smallFont.glyphs.length);
    // The fly sprite is 285 − 228 = 57 pixels high.
    assertEquals(285 - 228, c.flySprite.height);
  }

  @Test
  public void everyLanguageFileHoldsEveryStringInGlyphsTheFontHas() throws Exception {
    // The charset comes from the running canvas's font; loadStrings is then run by reflection on a
    // fresh canvas, once per language file.
    String charset = Host.toMenu().smallFont.charset;
    GameCanvas c = new GameCanvas(Host.midlet);
    Method load = GameCanvas.class.getDeclaredMethod("loadStrings", DataInputStream.class);
    load.setAccessible(true);
    Vector helps = new Vector();
    for (String lang : new String[] {"en", "de", "fr", "es", "pt", "it", "nl", "cz", "pl", "tr"}) {
      // Clears the strings before each load, so nothing from an earlier language can pass the
      // checks.
      c.strings = new String[0];
      load.invoke(c, new DataInputStream(GameCanvas.class.getResourceAsStream("/lng/" + lang)));
      for (int key = 0; key <= 35; key++) {
        // Keys 14, 15 and 26 are left out of the checks.
        if (key == 14 || key == 15 || key == 26) continue;
        String s = c.strings[key];
        assertNotNull(lang + " " + key, s);
        // Each string must hold no '&' and only spaces or characters that the small font has.
        assertEquals(lang + " " + key, -1, s.indexOf('&'));
        for (int i = 0; i < s.length(); i++)
          assertTrue(lang + " " + key + " " + s.charAt(i), s.charAt(i) == ' ' || charset.indexOf(s.charAt(i)) >= 0);
      }
      // Every language must bring a help text different from all the others.
      assertTrue(lang, !helps.contains(c.strings[20]));
      helps.addElement(c.strings[20]);
    }
  }
}
