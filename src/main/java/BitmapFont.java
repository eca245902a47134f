/*
 * Draws strings from one font image. Each character's index in charset picks four ints in glyphs:
 * x, y, width and height of its rectangle in the image. drawString clips to that rectangle at the
 * pen position and shifts the whole image so that only the glyph shows. Characters missing from
 * charset only advance the pen by spaceWidth. height, the tallest glyph, sets the vertical
 * anchors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The glyphs of charset, in its order, cut from one picture as its .dat file describes (see Layer).
final class BitmapFont {
  Image image;
  int[] glyphs;
  String charset;
  int spaceWidth;
  int height;

  BitmapFont(Image picture, String datPath, String chars, byte space) {
    image = picture;
    glyphs = Layer.readPieces(datPath);
    charset = chars;
    spaceWidth = space;
    // Every fourth int from index 3 is a glyph height.
    for(int i = 3; i < glyphs.length; i += 4)
      height = Math.max(height, glyphs[i]);
  }

  final int stringWidth(String s, int spacing) {
    int width = 0;
    for(int i = 0; i < s.length(); i++) {
      int glyph = charset.indexOf(s.charAt(i));
      width += (glyph < 0 ? spaceWidth : glyphs[glyph * 4 + 2]) + spacing;
    }
    // Spacing follows each character, so the last gap is removed: widths 5 and 6 with spacing 1
    // give 5+1+6+1-1 = 12.
    return s.length() > 0 ? width - spacing : 0;
  }

  // draws inside the clip that the caller has set
  final void drawString(Graphics g, String s, int x, int y, int anchor, int spacing) {
    if((anchor & Graphics.HCENTER) != 0)
      x -= stringWidth(s, spacing) >> 1;
    else if((anchor & Graphics.RIGHT) != 0)
      x -= stringWidth(s, spacing);
    if((anchor & Graphics.VCENTER) != 0)
      y -= height >> 1;
    else if((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    for(int i = 0; i < s.length(); i++) {
      int glyph = charset.indexOf(s.charAt(i));
      if(glyph < 0) {
        x += spaceWidth + spacing;
        continue;
      }
      int j = glyph * 4;
      g.clipRect(x, y, glyphs[j + 2], glyphs[j + 3]);
      // The image is drawn so that the glyph's top-left corner lands on (x, y).
      g.drawImage(image, x - glyphs[j], y - glyphs[j + 1], Graphics.TOP | Graphics.LEFT);
      // Restores the clip saved above, or each glyph would be cut to the previous one's rectangle.
      g.setClip(cx, cy, cw, ch);
      x += glyphs[j + 2] + spacing;
    }
  }
}
