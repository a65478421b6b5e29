package app.common;

// Maps a stored type level back to its type value (1..6); unknown levels give 1.
final class StatusType {
  static int resolve(int level) {
    return level >= 0 && level < 6 ? level + 1 : 1;
  }
}
