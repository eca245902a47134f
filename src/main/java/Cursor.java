/*
 * Holds the name as a string with a cursor index into it. The name never gets shorter than one
 * character, and position always stays below its length. paint draws the name centred through the
 * canvas and underlines the character at the cursor.
 */
import javax.microedition.lcdui.Graphics;

// Name entry for a new high score: up/down change the letter at the cursor,
// fire/right take it and move on, left moves back, cancel deletes the last letter.
final class Cursor {
  static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  GameCanvas canvas;
  int maxLength;
  int position = 0;
  String name = " ";

  Cursor(GameCanvas owner, int length) {
    canvas = owner;
    maxLength = length;
  }

  final void handleKey(int keyCode) {
    // A character missing from LETTERS gives -1, so stepping forward from it yields index 0, the
    // space.
    int letter = LETTERS.indexOf(name.charAt(position));
    switch(keyCode) {
    case -1:
    case 50:
      // Wraps around: 'Z' is index 26, and (26+1) % 27 = 0 is the space.
      setLetter(LETTERS.charAt((letter + 1) % LETTERS.length()));
      break;
    case -2:
    case 56:
      // Adding the length first keeps the value non-negative: from the space, (0+27-1) % 27 = 26
      // is 'Z'.
      setLetter(LETTERS.charAt((letter + LETTERS.length() - 1) % LETTERS.length()));
      break;
    case -5:
    case 53:
    case -4:
    case 54:
      if(position < maxLength - 1) {
        position++;
        // The name grows by one space only when the cursor steps past its end.
        if(position == name.length())
          name = name + " ";
      }
      break;
    case -3:
    case 52:
      if(position > 0)
        position--;
      break;
    }
  }

  private void setLetter(char c) {
    name = name.substring(0, position) + c + name.substring(position + 1);
  }

  final void cancel() {
    name = name.length() > 1 ? name.substring(0, name.length() - 1) : " ";
    // Pulls the cursor back so that charAt(position) stays valid.
    if(position >= name.length())
      position = name.length() - 1;
  }

  final void paint(Graphics g, int x, int y) {
    canvas.drawText(g, name, x, y, Graphics.TOP | Graphics.HCENTER);
    BitmapFont font = canvas.smallFont;
    int left = x - (font.stringWidth(name, 1) >> 1);
    if(position > 0)
      left += font.stringWidth(name.substring(0, position), 1) + 1;
    g.setColor(0xf7b111);
    g.fillRect(left, y + font.height + 2, font.stringWidth(name.substring(position, position + 1), 1), 2);
  }
}
