// The rhythm gauge of the launch: a marker runs up and down the bar; a tap while it lies
// in the bright zone in the middle adds to the fuel, a tap outside it takes some back.
final class RhythmGauge {
  int total = 10;
  int remaining;
  int progress; // the marker's place on the bar, 16.16 from 0 to 1
  int speed = 0x20000; // bars per second, 16.16

  final void reset() {
    remaining = 0;
    progress = 0;
    speed = Math.abs(speed);
  }

  final void advance(int dt) {
    progress += FixedMath.mul(speed, dt);
    if(progress >= 0x10000) {
      // The marker bounces and speed flips, so 0x10400 becomes 0xFC00. This holds progress in [0,
      // 0x10000] only while one step moves less than a bar.
      progress = 0x20000 - progress;
      speed = -speed;
    } else if(progress < 0) {
      progress = -progress;
      speed = -speed;
    }
  }

  final void tick() {
    // the zone is (total - remaining) / total of the bar, around its middle
    int half = FixedMath.ratio(total - remaining, total) >> 1;
    // At remaining 0 half is 0x8000, so the whole bar counts, both ends included.
    if(Math.abs(progress - 0x8000) <= half) {
      if(remaining < total)
        remaining++;
    } else if(remaining > 0) {
      remaining--;
    }
  }
}
