/**
 * Holds the static texts shown on the loading screen. startLoad fills them from Loader strings
 * chosen by the selected row and column, Stage.state and the current entry's first two names, then
 * switches to that screen. onStageEvent resets the soft key labels on event 0.
 */
public final class LoadState {
   public static boolean active = false;
   public static String title;
   public static BitmapFont font;
   public static String headerText;
   public static String subtitleA;
   public static String subtitleB;
   public static String footerText;
   public static String stageLabel;
   public static String stageLabelAlt;
   public static String stageLabelBonus;
   public static String progressLabel;
   public static String progressText;

   public static void onStageEvent(int event) {
      if(event == 0) {
         Input.setSoftKeyLabels(0);
      }

   }

   LoadState() {
   }

   /**
    * Loads all labels for the loading screen before switching to it. In mode 2 the percentage
    * divides by rowCount, so rowCount must be nonzero.
    */
   public static void startLoad(String newTitle, BitmapFont newFont) {
      Cursors.resetState();
      active = true;
      title = newTitle;
      font = newFont;
      // The string id is the base id offset by the selected row; footerText does the same with the
      // column.
      headerText = Loader.getString(570360065 + LevelScreen.selectedRow);
      footerText = Loader.getString(570360068 + LevelScreen.selectedColumn);
      // Labels for the other state are not touched, so they keep whatever an earlier call set.
      if(Stage.state == 1) {
         stageLabel = Loader.getString(570360343);
         stageLabelAlt = Loader.getString(570360223);
         stageLabelBonus = Loader.getString(570360200);
      } else if(Stage.state == 2) {
         progressLabel = Loader.getString(570360221);
         // Integer percentage truncated toward zero, e.g. 30 hit plus 10 missed of 80 rows gives
         // 4000 / 80 = 50, shown as "50%".
         progressText = new StringBuffer().append((Stage.hitRows + Stage.missedRows) * 100 / Stage.rowCount).append("%").toString();
      }

      subtitleA = LevelScreen.currentEntry.names[0];
      subtitleB = LevelScreen.currentEntry.names[1];
      Navigator.loadScreen(50331916);
   }
}
