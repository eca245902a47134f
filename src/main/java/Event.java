/**
 * Pairs an integer type code with any data object.
 */
final class Event {
  int type;
  Object data;

  Event(int type, Object data) {
    this.type = type;
    this.data = data;
  }
}
