// A frame animation: value runs over [from, to) at rate frames per second (16.16).
final class Tween {
  static final int FORWARD = 0; // forward once
  static final int FORWARD_AND_BACK = 1; // forward and back once
  static final int BACKWARD = 2; // backward once
  int from;
  int to;
  int rate;
  int shape;
  int time; // frames played, 16.16
  int value;
  boolean finished;

  Tween(int from, int to) {
    start(from, to, 0, FORWARD);
  }

  final void start(int newFrom, int newTo, int newRate, int newShape) {
    from = newFrom;
    to = newTo;
    rate = newRate;
    shape = newShape;
    time = 0;
    // An empty or reversed range is finished at once and never moves.
    finished = to <= from;
    value = shape == BACKWARD ? to - 1 : from;
  }

  // dt: seconds, 16.16
  final void advance(int dt) {
    if(finished)
      return;
    time += FixedMath.mul(rate, dt);
    int frames = to - from;
    int step = FixedMath.toInt(time);
    // The turning frame is not repeated: 0 to 4 plays 0123210, seven steps, which is 2 * 4 - 1.
    int length = shape == FORWARD_AND_BACK ? 2 * frames - 1 : frames;
    if(step >= length) {
      // The step is clamped so the last call shows the final frame rather than running past it.
      step = length - 1;
      finished = true;
    }
    if(shape == BACKWARD)
      value = to - 1 - step;
    else if(step < frames)
      value = from + step;
    else
      value = to - 1 - (step - frames + 1);
  }
}
