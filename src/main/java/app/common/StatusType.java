package app.common;

// Maps a stored type level back to its type value (1..6); unknown levels give 1.
final class StatusType {
  static int resolve(int level) {
    int[] types = {1, 2, 3, 4, 5, 6};
    for (int type : types) {
      if (type - 1 == level) {
        return type;
      }
    }
    return 1;
  }
}
