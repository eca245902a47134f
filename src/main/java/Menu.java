/*
 * Tracks a selected MenuItem in a tree and moves the selection among its siblings or into and out
 * of submenus. It draws either the selected item alone or the whole sibling list under the
 * parent's label. paint reads current and current.parent without null checks, so both must be set
 * before it is called.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Menu {
  /**
   * In mode 1 only the selected item is drawn, between arrows, and the sibling list is skipped.
   */
  int mode = 0;

  GameCanvas renderer;
  MenuItem current;
  MenuItem root = new MenuItem();

  public Menu(GameCanvas paramRenderer) { renderer = paramRenderer; }

  // direction: 0 = next, 1 = previous, 2 = select
  final int navigate(int direction)
  {
    int i;
    MenuItem parentItem;
    if (current == null) return 0;

    // Moving to the previous item from the first sibling wraps around to the last one.
    if (direction == 1) {
      i = (parentItem = current.parent).children.indexOf(current);
      i--;
      if (i == -1) i = parentItem.children.size() - 1;

      current = ((MenuItem)parentItem.children.elementAt(i));
    }

    if (direction == 0) {
      i = (parentItem = current.parent).children.indexOf(current);

      i++;
      // Moving past the last sibling wraps around to the first one.
      if (i == parentItem.children.size()) i = 0;

      current = ((MenuItem)parentItem.children.elementAt(i));
    }

    // Action -1 returns to the parent, 1 enters the first child, and -2 does nothing (mode 1 draws
    // such items grey). Any other action code is returned for the caller to handle, and 0 means
    // nothing happened.
    if (direction == 2) {
      if (current.action == -1) {
        current = current.parent;
        return 0;
      }
      if (current.action == 1) {
        current = ((MenuItem)current.children.elementAt(0));
        return 0;
      }
      if (current.action == -2) return 0;
      return current.action;
    }
    return 0;
  }

  final void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    int i = 110;

    if (mode == 1)
    {
      graphics.setColor(0, 150, 150);
      if (current.action == -2) {
        graphics.setColor(6710886);
      } else {
        graphics.setColor(16243109);
      }
      renderer.drawText(graphics, 
        "< " + current.label + " >", 
        120, 
        110, 
        17);
    }
    else {
      renderer.drawText(graphics, 
        "-" + current.parent.label + "-", 
        120, 
        85, 
        17);

      graphics.setClip(0, 110, 240, 180);
      int j;
      // scroll so the selected item stays inside the visible area
      if ((j = current.parent.children.indexOf(current) + 1) * 18 > 180) {
        i = 110 - (j - 10) * 18;
      }
      // For lists taller than the window, the start is clamped so the list never begins below 110
      // and its last item never rises above the window's bottom edge.
      if (18 * current.parent.children.size() > 180) {
        if (i > 110) i = 110;
        if (i < 110 - (18 * current.parent.children.size() - 180)) {
          i = 110 - (18 * current.parent.children.size() - 180);
        }
      }
      Enumeration items = current.parent.children.elements();
      while (items.hasMoreElements()) {
        MenuItem item;
        if ((item = (MenuItem)items.nextElement()) == 
          current) {
          // The selected item is drawn with drawTextAlt, and the other items with drawText.
          renderer.drawTextAlt(graphics, item.label, 120, i, 17);
        }
        else {
          renderer.drawText(graphics, item.label, 120, i, 17);
        }

        i += 18;
      }
    }
  }
}
