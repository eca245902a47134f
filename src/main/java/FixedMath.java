// 16.16 fixed point
final class FixedMath {
  static int toFixed(int i) {
    return i << 16;
  }

  static int toInt(int f) {
    return f >> 16;
  }

  static int mul(int a, int b) {
    return (int)(((long)a * b) >> 16);
  }

  // a / b as 16.16
  static int ratio(int a, int b) {
    return (int)(((long)a << 16) / b);
  }

  // angle in degrees, of any size
  static int sin(int deg) {
    return (int)(Math.sin(Math.toRadians(deg % 360)) * 65536.0);
  }

  static int cos(int deg) {
    return sin(deg + 90);
  }
}
