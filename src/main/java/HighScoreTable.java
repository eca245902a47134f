/*
 * Keeps a list of names and scores sorted from highest to lowest and capped at maxEntries, inserts
 * new results in order, saves and restores them through a DataStream, and draws them as a
 * scrollable table using the GameCanvas text routines. setBounds and setColumns must be called
 * before paint, since paint reads the bounds and indexes columnX; names and scores are parallel
 * arrays that addValue and readValues keep the same length.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScoreTable {
  GameCanvas renderer;
  int x;
  int y;
  int width;
  int height;
  int rowOffset;
  int rowIndex;
  int yOffset;
  int maxEntries;
  int maxNameLength;
  /**
   * Packed 0xRRGGBB values passed to Graphics.setColor: textColor for normal rows and
   * highlightColor for the row chosen in paint.
   */
  int textColor = 16232721;
  int highlightColor = 16646401;
  String[] names;
  int[] scores;
  /**
   * Number of filled slots; addValue clamps it to maxEntries.
   */
  int entryCount;
  int[] columnX;
  boolean showRank;
  int visibleRows;
  int scrollOffset;
  /**
   * Scratch copies used only while addValue grows the arrays by one slot.
   */
  int[] tempScores;
  String[] tempNames;

  /**
   * A rankMode of -1 hides the rank column, and any other value shows it.
   */
  public HighScoreTable(GameCanvas paramRenderer, int paramMaxEntries, int paramMaxNameLength, Font font, byte rankMode) {
    renderer = paramRenderer;
    maxEntries = paramMaxEntries;
    maxNameLength = paramMaxNameLength;
    if (rankMode == -1) {
      showRank = false;
      return;
    }
    showRank = true;
  }

  /**
   * Inserts before the first stored score the new one beats, so an equal score goes after the
   * earlier entries. Example: scores {500, 300} with room left, adding 400 grows both arrays to
   * three, stops at index 1 because 400 > 300, shifts 300 to index 2 and stores 400 at 1. When the
   * table is full the arrays are not grown, so the shift drops the lowest entry off the end.
   */
  final boolean addValue(String name, int score) {
    if (entryCount == 0) {
      names = new String[1];
      names[0] = name;
      scores = new int[1];
      scores[0] = score;
      entryCount += 1;
      return true;
    }
    try {
      // grow both arrays by one slot until the table is full
      if (entryCount < maxEntries) {
        tempScores = new int[entryCount];
        System.arraycopy(scores, 0, tempScores, 0, scores.length);
        scores = new int[tempScores.length + 1];
        System.arraycopy(tempScores, 0, scores, 0, tempScores.length);
        tempNames = new String[entryCount];
        System.arraycopy(names, 0, tempNames, 0, names.length);
        names = new String[tempNames.length + 1];
        System.arraycopy(tempNames, 0, names, 0, tempNames.length);
      }
      int i;
      for (i = 0; i < scores.length; i++) {
        if (score > scores[i]) {
          break;
        }
      }
      // No stored score was beaten, so the new score is not inserted and false is returned.
      if (i >= scores.length) {
        return false;
      }
      for (int j = scores.length - 1; j > i; j--) {
        names[j] = names[(j - 1)];
        scores[j] = scores[(j - 1)];
      }
      names[i] = name;
      scores[i] = score;
      entryCount = (entryCount + 1 > maxEntries ? maxEntries : entryCount + 1);
      return true;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return true;
  }

  /**
   * highlightIndex is an absolute entry index, compared with each row position plus scrollOffset.
   */
  final void paint(Graphics graphics, int highlightIndex) {
    graphics.setColor(textColor);
    // Anchor 17 is Graphics.TOP | Graphics.HCENTER and 20 is TOP | LEFT; the title is clipped to
    // its own 17-pixel band before the clip is set to the table bounds.
    graphics.setClip(x, 10, width, 17);
    renderer.drawText(graphics, "-" + renderer.strings[3] + "-", 
      120, 
      10, 
      17);

    graphics.setClip(x, y, width, height);

    yOffset = 0;

    if (showRank) {
      renderer.
        drawText(graphics, 
        "#", 
        columnX[0], 
        y + yOffset, 
        20);
    }
    renderer.drawText(graphics, 
      renderer.strings[16], 
      columnX[1], 
      y + yOffset, 
      20);

    renderer.drawText(graphics, 
      renderer.strings[17], 
      columnX[2], 
      y + yOffset, 
      20);

    // The header row takes 17 pixels, followed by a rule and a 2-pixel gap before the first entry.
    yOffset += 17;
    graphics.drawLine(x, y + yOffset, x + width, y + yOffset);
    yOffset += 2;
    if ((names == null) || (names.length == 0)) {
      renderer.drawText(graphics, 
        "----------", 
        x + (width >> 1), 
        y + yOffset + 10, 
        17);
      return;
    }
    // As many 17-pixel rows as fit below the header, but never more than there are scores; for
    // example, a height of 190 gives (190 - 19) / 17 = 10 rows.
    visibleRows = (height - yOffset) / 17 > scores.length ? scores.length : (height - yOffset) / 17;

    for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
      if (rowIndex + scrollOffset == highlightIndex) {
        graphics.setColor(highlightColor);
      } else {
        graphics.setColor(textColor);
      }
      rowOffset = (rowIndex * 17 + 1);
      if (showRank)
      {
        renderer.drawText(graphics, 
          "" + (1 + rowIndex + scrollOffset), 
          columnX[0], 
          y + yOffset + rowOffset, 
          20);
      }

      renderer.drawText(graphics, 
        names[(rowIndex + scrollOffset)], 
        columnX[1], 
        y + yOffset + rowOffset, 
        20);

      renderer.drawText(graphics, 
        "" + scores[(rowIndex + scrollOffset)], 
        columnX[2], 
        y + yOffset + rowOffset, 
        20);

      graphics.setColor(textColor);
    }if (visibleRows < scores.length) {
      // scroll bar thumb and track
      int i = Math.max(3, visibleRows * 17 / (scores.length - visibleRows + 1));

      int j = y + yOffset + scrollOffset * i;

      graphics.fillRect(x + width - 5, j, 4, i);
      graphics.drawRect(x + width - 5, y + yOffset, 4, i * (scores.length - visibleRows + 1));
    }
  }

  /**
   * Returns -1 for a non-positive score. While the table has free room it returns 1 without
   * comparing. Otherwise it returns the index of the first lower stored score, or -1 if there is
   * none.
   */
  final int indexOf(int score) {
    if (score <= 0) return -1;
    if (entryCount <= 0) return 1;
    if (entryCount < maxEntries) return 1;
    for (int i = 0; i < scores.length; i++) {
      if (scores[i] < score) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reads a count followed by that many pairs of a fixed-width name and an int score, matching
   * writeValues, and trims whitespace from each name. With a count of 0 the existing arrays are
   * left as they were.
   */
  final void readValues(DataStream stream) {
    entryCount = stream.readInt();

    if (entryCount == 0) {
      return;
    }
    names = new String[entryCount];
    scores = new int[entryCount];
    for (int i = 0; i < entryCount; i++) {
      names[i] = stream.readString(maxNameLength).trim();
      try {
        // A failed score read is logged, and that slot keeps its default value of 0.
        scores[i] = stream.readInt();
      } catch (Exception exception) {
        System.out.println(exception.getMessage() + "   " + exception.toString());

        exception.printStackTrace();
      }
    }
  }

  final void writeValues(DataStream stream) {
    stream.writeInt(entryCount);

    for (int i = 0; i < entryCount; i++) {
      // Names are written at the fixed maxNameLength width, so readValues must use the same width
      // to stay aligned.
      stream.writeString(names[i], maxNameLength);
      stream.writeInt(scores[i]);
    }
  }

  final void setBounds(int newX, int newY, int newWidth, int newHeight) {
    x = newX;
    y = newY; width = newWidth; 
    height = newHeight;
  }

  final void setColumns(int[] positions) {
    // Copied into a new array, so later changes to the caller's array do not move the columns.
    // Index 0 holds the rank, 1 the name and 2 the score.
    columnX = new int[positions.length];
    System.arraycopy(positions, 0, columnX, 0, positions.length);
  }
}
