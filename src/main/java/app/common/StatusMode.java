package app.common;

// Maps a stored mode level back to its mode value (1..3); unknown levels give 1.
final class StatusMode {
  static int resolve(int level) {
    return level >= 0 && level < 3 ? level + 1 : 1;
  }
}
