/**
 * Enforces demo limitations including play time limits, play count restrictions,
 * and demo mode messaging. Handles demo timeout/exit
 * and loads all demo-related string resources.
 */
public final class DemoLimits {

   // Demo text strings
   private static String demoUrl;
   private static String upsellText;
   private static String infoText;
   private static String playTitle;
   private static String timeoutText;

   // Message shown when the time limit is reached
   public static String limitMessage;

   // Play count limits
   private static int playLimit;
   private static int playsUsed;

   // Time limits
   private static int timeLimit;
   private static int timeUsed;

   // Song tracking
   public static int songLimit = 0;
   public static int songTimeLimit = 0;
   public static int songCount = 0;

   // Demo state
   public static String currentMessage;
   public static boolean demoActive = false;

   /** Set on state 55 once a started session has plays left */
   private static boolean limitReached = false;

   /** Flag indicating a demo session has been started */
   private static boolean started = false;

   /**
    * Handles demo-related state transitions — limiting, timeout, and upsell flows.
    * @param state the current game state
    * @return the next game state
    */
   public static int handleState(int state) {
      switch (state) {
         // State 31: Show demo info/limit screen
         case 31: {
            started = true;
            timeUsed = 0;
            songCount = 0;

            // "|" in the resource text marks line breaks.
            String msgTemplate = ListUtil.replace(playTitle, "|", "\n");
            // The first placeholder becomes "used/limit" and the second the time limit in whole
            // seconds.
            msgTemplate = ListUtil.format(msgTemplate, new String[] {
               new StringBuffer().append(playsUsed).append("/").append(playLimit).toString(),
               String.valueOf(timeLimit / 1000)
            });

            StringBuffer sb = new StringBuffer();
            sb.append(msgTemplate);
            if (songLimit > 0) {
               sb.append("\n");
               sb.append(songLimit);
               sb.append(Loader.getString(570360283));
            }
            if (songTimeLimit > 0) {
               sb.append("\n");
               sb.append(songTimeLimit / 60000);
               sb.append(Loader.getString(570360324));
            }
            if (timeLimit > 0) {
               sb.append("\n");
               // timeUsed is set to 0 above, so this always shows the full limit in seconds.
               sb.append(timeLimit / 1000 - timeUsed / 1000);
               sb.append(Loader.getString(570360263));
            }
            if (playLimit > 0) {
               sb.append("\n");
               sb.append(Loader.getString(570360308));
               sb.append(playsUsed);
            }

            ScrollList.open(sb.toString(), null, GameFlow.fontMedium, 17);
            Input.setSoftKeyLabels(3);
            return 31;
         }

         // State 32: Upsell screen (only if locale is "2")
         case 32: {
            // The upsell runs only when the locale is "2"; otherwise the method returns 0.
            if ("2".equals(Display.promptMode)) {
               GameFlow.nextState = 37;
               GameFlow.pendingArgs[0] = new StringBuffer()
                  .append(Loader.getString(570360355)).append("|")
                  .append(upsellText).toString();

               // With no active demo, flow goes to state 30 with the demo URL selected and then
               // returns to 18.
               if (!demoActive) {
                  GameFlow.afterDialogState = 18;
                  GameFlow.selectedName = demoUrl;
                  return 30;
               }
               GameFlow.afterDialogState = 39;
               GameFlow.stackDepth = 0;
               return 39;
            }
            break;
         }

         // State 33: Limit reached dialog
         case 33: {
            SoundPlayer.stopAll();
            ScrollList.open(currentMessage, Loader.getString(570360394), GameFlow.fontMedium, 17);
            Input.setSoftKeyLabels(1);
            return 33;
         }

         // State 34: Show info text
         case 34: {
            ScrollList.open(infoText, null, GameFlow.fontMedium, 17);
            break;
         }

         // State 55: Decides whether to show the limit dialog or the info screen
         case 55: {
            boolean shouldTimeout = false;

            // limitReached is set on the first visit to 55 after a session has begun, and it is
            // never cleared in this class.
            if (started && !limitReached && playsUsed > 0) {
               limitReached = true;
            }

            if (GameFlow.currentState == 18) {
               // The timeout dialog is shown only if a play limit is set, no plays remain and
               // limitReached is not yet set.
               if (playLimit > 0 && playsUsed <= 0 && !limitReached) {
                  shouldTimeout = true;
                  currentMessage = timeoutText;
               }

               if (shouldTimeout) {
                  currentMessage = timeoutText;
                  return handleState(33);
               }
               return handleState(31);
            }
            break;
         }
      }
      return 0;
   }

   /**
    * Decrements and saves the demo play counter to persistent storage.
    */
   public static void saveCounter() {
      if (RecordStorage.hasRecords(4)) {
         // A stored record of one byte holds the remaining plays; with no record the count starts
         // from playLimit.
         byte[] record = RecordStorage.readRecord(4, 1);
         playsUsed = record[0];
      } else {
         playsUsed = playLimit;
      }

      // A used-up count stays where it is: the one byte would wrap from -128 round to 127 plays.
      if (playsUsed <= 0) {
         return;
      }
      // Decrement and write back
      RecordStorage.writeRecord(4, 1, new byte[] { (byte)(playsUsed - 1) });
   }

   /**
    * Per-frame demo timer update.
    * Increments time spent and checks if the demo time limit has been exceeded.
    * @param frameTime milliseconds elapsed this frame
    * @return state transition, or 0
    */
   public static int tick(int frameTime) {
      boolean keyPressed = Input.wasHeld(16) || Input.wasHeld(4194304);

      // Time counts only in states above 100 and only when a time limit is set; these states never
      // reach the key checks below.
      if (GameFlow.currentState > 100 && timeLimit > 0) {
         // States above 100: increment time and check for overflow
         timeUsed += frameTime;
         boolean timeUp = false;

         // The limit applies only when demoMode is 0, and it triggers once timeUsed is strictly
         // greater than the limit.
         if (Display.demoMode == 0 && timeUsed > timeLimit) {
            currentMessage = limitMessage;
            timeUp = true;
         }

         if (timeUp) {
            currentMessage = limitMessage;
            demoActive = false;
            return 33; // Show time-up dialog
         }
         return 0;
      }

      switch (GameFlow.currentState) {
         case 31: // Demo info screen — wait for input to transition
            if (keyPressed) return 55;
            break;
         case 33: // Limit dialog — wait for input to show upsell
            if (keyPressed) return 32;
            break;
      }
      return 0;
   }

   /** Loads all demo text strings from resources */
   public static int loadStrings() {
      if (Display.features[2]) {
         GameFlow.pendingArgs[3] = Loader.getString(570360281);
         playTitle = Loader.getString(570360300);
         timeoutText = Loader.getString(570360383);
         limitMessage = Loader.getString(570360403);

         if (upsellText == null) {
            if ("2".equals(Display.promptMode)) {
               upsellText = Loader.getString(570360236);
            } else {
               // Any other locale uses string id 0. The value is cached, so a later change of
               // locale has no effect on it.
               upsellText = Loader.getString(0);
            }
         }
         infoText = Loader.getString(570360376);
      }
      return 22;
   }

   /** Loads the app title */
   public static int loadTitle() {
      Display.appName = Loader.getString(570360301);
      return 1;
   }

   /**
    * Reads demo configuration from JAD properties.
    */
   public static void loadLimits() {
      // Demo download URL
      demoUrl = Display.getProperty("Glu-Demo-URL", null);
      // Play count limit (number of times demo can be played)
      playLimit = Integer.parseInt(Display.getProperty("Glu-Demo-Play-Limit", "0"));
      // Time limit in seconds (converted to ms)
      timeLimit = Integer.parseInt(Display.getProperty("Glu-Demo-Time-Limit", "0"));
      // The property is given in seconds, so 60 becomes 60000 ms; a value that is not a number
      // throws NumberFormatException.
      timeLimit *= 1000;
      // Game limit (parsed but not stored)
      Integer.parseInt(Display.getProperty("Glu-Demo-Game-Limit", "3"));
      // Song limit
      songLimit = Integer.parseInt(Display.getProperty("Glu-Demo-Song-Limit", "3"));
      // Song time limit in minutes (converted to ms)
      songTimeLimit = Integer.parseInt(Display.getProperty("Glu-Demo-Songtime-Limit", "2"));
      // The property is given in minutes, so the default "2" becomes 120000 ms.
      songTimeLimit *= 60000;
   }
}
