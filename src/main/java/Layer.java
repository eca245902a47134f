/*
 * Loads a piece table through readPieces and draws one piece per paint call. paint replaces the
 * clip with the bounds given to setBounds, narrows it to the piece's rectangle at (x, y), and
 * shifts the image so that the piece lands there. The narrowed clip stays on g afterwards.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pieces cut from one picture. The .dat file: int count, then x, y, width, height (ints) of each piece.
final class Layer {
  Image image;
  int[] pieces;
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;

  Layer(Image picture, String datPath) {
    image = picture;
    pieces = readPieces(datPath);
  }

  static int[] readPieces(String datPath) {
    try {
      DataInputStream in = new DataInputStream(Layer.class.getResourceAsStream(datPath));
      // The leading count gives four ints per piece.
      int[] rects = new int[in.readInt() * 4];
      for(int i = 0; i < rects.length; i++)
        rects[i] = in.readInt();
      in.close();
      return rects;
    } catch(Exception ex) {
      // A missing resource or a short file gives an empty table, in which every piece index is out
      // of range.
      return new int[0];
    }
  }

  final void setBounds(int newX, int newY, int newWidth, int newHeight) {
    clipX = newX;
    clipY = newY;
    clipWidth = newWidth;
    clipHeight = newHeight;
  }

  final int widthOf(byte piece) {
    // Piece n's width is at n*4+2: piece 2 reads index 10.
    return pieces[piece * 4 + 2];
  }

  final int heightOf(byte piece) {
    return pieces[piece * 4 + 3];
  }

  final void paint(Graphics g, byte piece, int x, int y, boolean flag) {
    int i = piece * 4;
    // Replaces any clip the caller set.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.clipRect(x, y, pieces[i + 2], pieces[i + 3]);
    g.drawImage(image, x - pieces[i], y - pieces[i + 1], Graphics.TOP | Graphics.LEFT);
  }
}
