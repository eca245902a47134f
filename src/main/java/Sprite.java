/*
 * Draws frame n from column n % columns and row n / columns. paint clips to one frame's size at
 * (x, y) and shifts the sheet so that this frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of equal frames, columns x rows, painted inside the clip set by setBounds.
final class Sprite {
  Image image;
  int columns;
  int frame;
  int x;
  int y;
  int width;
  int height;
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;

  Sprite(Image sheet, int sheetColumns, int sheetRows) {
    image = sheet;
    columns = sheetColumns;
    // Integer division drops leftover pixels at the sheet's edges.
    width = sheet.getWidth() / sheetColumns;
    height = sheet.getHeight() / sheetRows;
  }

  final void setBounds(int newX, int newY, int newWidth, int newHeight) {
    clipX = newX;
    clipY = newY;
    clipWidth = newWidth;
    clipHeight = newHeight;
  }

  final void paint(Graphics g) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.clipRect(x, y, width, height);
    // With 4 columns, frame 6 is column 2 and row 1, so the sheet is drawn at x-2*width and
    // y-height.
    g.drawImage(image, x - (frame % columns) * width, y - (frame / columns) * height, Graphics.TOP | Graphics.LEFT);
  }
}
