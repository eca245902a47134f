/*
 * Checks the rules the game rests on directly on RhythmGauge, Tween, FixedMath, HighScoreTable,
 * Cursor and BitmapFont, by setting fields by hand and stepping time by fixed amounts rather than
 * running the game. Each test builds its own objects; only the font test starts the emulator host.
 * A step of 3276 is about 0.05 s in 16.16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules that the jobs rest on, each through the game's own classes.
public class RulesTest {
  @Test
  public void theGaugeCountsTapsInTheZoneTakesOneBackOutsideAndKeepsItsBounds() {
    RhythmGauge gauge = new RhythmGauge();
    gauge.reset();
    gauge.tick(); // an empty gauge: the zone is the whole bar
    assertEquals(1, gauge.remaining);
    gauge.progress = 0x8000; // the middle is always inside
    for (int i = 0; i < 20; i++) gauge.tick();
    assertEquals(gauge.total, gauge.remaining);
    gauge.remaining = gauge.total - 2; // the zone is 2 / 10 of the bar around its middle
    gauge.progress = 0x8000 + 0x1000;
    // At 8 of 10, ratio(2, 10) is 13107 and half is 6553; an offset of 0x1000 = 4096 lies inside,
    // so the gauge rises to 9.
    gauge.tick();
    assertEquals(gauge.total - 1, gauge.remaining);
    gauge.progress = 0x8000 + 0x2000;
    // At 9, half is 3276; an offset of 0x2000 = 8192 lies outside, so the gauge drops back to 8.
    gauge.tick();
    assertEquals(gauge.total - 2, gauge.remaining);
    gauge.progress = 0;
    // From 8, eight ticks reach 0; then the empty zone's edge lies exactly at progress 0, so ticks
    // alternate 1 and 0, and the even count of 20 ends on 0.
    for (int i = 0; i < 20; i++) gauge.tick();
    assertEquals(0, gauge.remaining);
  }

  @Test
  public void theGaugeMarkerRunsUpAndDownTheBar() {
    RhythmGauge gauge = new RhythmGauge();
    gauge.reset();
    boolean top = false;
    int last = 0;
    for (int i = 0; i < 200; i++) {
      // At 2 bars per second each step moves 6552, reaching the top in about ten steps, so 200
      // steps turn the marker many times; a drop in progress shows a turn at the top.
      gauge.advance(3276);
      assertTrue(gauge.progress >= 0 && gauge.progress <= 0x10000);
      top |= gauge.progress < last;
      last = gauge.progress;
    }
    assertTrue(top);
    gauge.reset();
    assertEquals(0, gauge.progress);
    assertEquals(0, gauge.remaining);
  }

  /**
   * Writes each new value as one digit, so values must stay within 0 to 9, and a value held over
   * several steps appears once.
   */
  private static String play(Tween tween) {
    String frames = "" + tween.value;
    while (!tween.finished) {
      tween.advance(3276);
      if (tween.value != frames.charAt(frames.length() - 1) - '0') frames += tween.value;
    }
    return frames;
  }

  @Test
  public void tweensPlayForwardForwardAndBackOrBackwardAndFinish() {
    // With from equal to to, the tween is finished from the start.
    assertTrue(new Tween(0, 0).finished);
    Tween tween = new Tween(0, 0);
    // 524288 is 8 frames per second; each step adds 26208, about 0.4 frame, so no frame is
    // skipped, and FORWARD stops on to − 1.
    tween.start(0, 5, 524288, Tween.FORWARD);
    assertEquals("01234", play(tween));
    // At 6 frames per second over 4 frames the run is 2 × 4 − 1 = 7 steps: up to 3 and back to 0
    // without showing 3 twice.
    tween.start(0, 4, 393216, Tween.FORWARD_AND_BACK);
    assertEquals("0123210", play(tween));
    // BACKWARD starts on to − 1 = 4.
    tween.start(0, 5, 524288, Tween.BACKWARD);
    assertEquals("43210", play(tween));
  }

  @Test
  public void fixedMathTakesAnglesOfAnySize() {
    // 36390 % 360 = 30; 0x8000 is one half in 16.16, with 2 of slack for the double being cut to
    // int.
    assertEquals(FixedMath.sin(30), FixedMath.sin(390 + 360 * 100));
    assertEquals(0x8000, FixedMath.sin(30), 2);
    // cos(780) is sin(870), and 870 % 360 = 150, whose sine is also one half.
    assertEquals(0x8000, FixedMath.cos(60 + 720), 2);
    assertEquals(0x10000, FixedMath.sin(90));
    // (3 << 16) / 8 = 24576 = 0x6000.
    assertEquals(0x6000, FixedMath.ratio(3, 8));
    assertEquals(FixedMath.toFixed(6), FixedMath.mul(FixedMath.toFixed(2), FixedMath.toFixed(3)));
  }

  @Test
  public void theTableKeepsTheBest13InOrderAndRanksADistance() {
    HighScoreTable table = new HighScoreTable(null, 13, 8, null, (byte) 10);
    assertEquals(1, table.indexOf(5));
    // A distance of 0 gets -1 even from an empty table.
    assertEquals(-1, table.indexOf(0));
    for (int i = 0; i < 13; i++) table.addValue("--------", i * 100);
    assertEquals(1200, table.scores[0]);
    assertEquals(0, table.scores[12]);
    // Filled with 0 to 1200 from the top down, 750 ranks just after 800, at index 5.
    assertEquals(5, table.indexOf(750));
    assertEquals(-1, table.indexOf(-3));
    table.addValue("FROG", 750);
    assertEquals(13, table.entryCount);
    assertEquals("FROG", table.names[5]);
    // Adding 750 pushes 700 down to index 6 and drops the 0, so the last score is now 100.
    assertEquals(700, table.scores[6]);
    assertEquals(100, table.scores[12]);
    assertTrue(!table.addValue("LOW", 50)); // below all of a full table
    assertEquals(100, table.scores[12]);
    HighScoreTable twelve = new HighScoreTable(null, 13, 8, null, (byte) 10);
    for (int i = 1; i < 13; i++) twelve.addValue("--------", i * 100);
    assertEquals(1, twelve.indexOf(50)); // one slot is free: a distance below all fits
    twelve.addValue("FROG", 50);
    assertEquals("FROG", twelve.names[12]);
  }

  @Test
  public void aNameHasAtMostEightLettersThatWrapAroundTheAlphabet() {
    Cursor cursor = new Cursor(null, 8);
    // -2 on an empty name gives Z, and -1 from Z wraps round through A.
    cursor.handleKey(-2);
    assertEquals("Z", cursor.name);
    cursor.handleKey(-1);
    cursor.handleKey(-1);
    assertEquals("A", cursor.name);
    // Ten moves of -4 stop at eight letters; -3 goes back one place and -1 turns the space there
    // into A.
    for (int i = 0; i < 10; i++) cursor.handleKey(-4);
    assertEquals(8, cursor.name.length());
    cursor.handleKey(-3);
    cursor.handleKey(-1);
    assertEquals("A     A ", cursor.name);
    // Any number of cancels leaves one space at position 0.
    for (int i = 0; i < 10; i++) cursor.cancel();
    assertEquals(" ", cursor.name);
    assertEquals(0, cursor.position);
  }

  @Test
  public void fontTextIsPlacedByItsAnchorInsideTheCallersClip() {
    // Starts the emulator host first, so that the Image and Graphics calls below run on it.
    Host.start();
    Image glyphs = Image.createImage(7, 10);
    // Filled in the default black, each glyph is a solid 7 by 10 block.
    glyphs.getGraphics().fillRect(0, 0, 7, 10);
    BitmapFont font = new BitmapFont(glyphs, "/font.dat", "AB", (byte) 5);
    assertEquals(7 + 1 + 5 + 1 + 7, font.stringWidth("A B", 1));
    Image screen = Image.createImage(100, 40);
    Graphics g = screen.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, 100, 40);
    g.setClip(0, 0, 60, 40);
    // BOTTOM|RIGHT at x 100 would put the A at x 93 to 99, right of the 60-wide clip, so none of
    // it may show.
    font.drawString(g, "A", 100, 30, Graphics.BOTTOM | Graphics.RIGHT, 1); // outside the clip
    // AA is 7 + 1 + 7 = 15 wide, so centred on 50 it starts at 43: x 43 to 49 and 51 to 57 are
    // drawn, with x 50 the gap between.
    font.drawString(g, "AA", 50, 20, Graphics.VCENTER | Graphics.HCENTER, 1);
    // The clip is still the caller's 60 pixels after both draws.
    assertEquals(60, g.getClipWidth());
    int[] row = new int[100];
    screen.getRGB(row, 0, 100, 0, 20, 100, 1);
    for (int x = 0; x < 100; x++)
      assertEquals("x " + x, x >= 50 - 7 && x < 50 + 8 && x != 50, (row[x] & 0xffffff) != 0xffffff);
    // Ten rows centred on 20 start at row 15, so row 14 above them stays white.
    screen.getRGB(row, 0, 100, 0, 20 - 6, 100, 1);
    assertEquals(0xffffff, row[45] & 0xffffff);
  }
}
