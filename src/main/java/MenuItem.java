import java.util.Vector;

// action: -1 back, 1 open the submenu, -2 disabled, others returned by Menu.navigate
final class MenuItem {
  int id;
  int action;
  String label;
  MenuItem parent;
  Vector children = new Vector();

  final void addItem(int itemId, int itemAction, String itemLabel) {
    MenuItem item = new MenuItem();
    item.id = itemId;
    item.action = itemAction;
    item.label = itemLabel;
    item.parent = this;
    children.addElement(item);
  }
}
