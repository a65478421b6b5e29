package app.common;

// Maps a stored mode level back to its mode value (1..3); unknown levels give 1.
final class StatusMode {
  static int resolve(int level) {
    int[] modes = {1, 2, 3};
    for (int mode : modes) {
      if (mode - 1 == level) {
        return mode;
      }
    }
    return 1;
  }
}
