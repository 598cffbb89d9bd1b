/**
 * Numbered countdown timers (the splash steps, the splash images and the sound-ready delay).
 * isDue adds the elapsed time and comes due once per period; a timer is running from start until
 * it first comes due. A timer never started, or cleared by resetAll, has no period and is due at
 * every call.
 */
final class Timers {
   private static final int[] periods = new int[4];
   private static final int[] elapsed = new int[4];
   private static final boolean[] running = new boolean[4];

   public static void start(int id, int ms) {
      periods[id] = ms;
      elapsed[id] = 0;
      running[id] = true;
   }

   /** Time beyond the period is carried over to the next one. */
   public static boolean isDue(int id, int time) {
      // Example: a period of 100 with calls of 60 and 70 comes due on the second call, with 30
      // carried over.
      if ((elapsed[id] += time) < periods[id]) {
         return false;
      }
      elapsed[id] -= periods[id];
      // running only shows the timer has come due once; later periods keep counting down.
      running[id] = false;
      return true;
   }

   public static boolean isRunning(int id) {
      return running[id];
   }

   public static void resetAll() {
      for (int i = 0; i < periods.length; i++) {
         periods[i] = 0;
         elapsed[i] = 0;
         running[i] = false;
      }
   }
}
