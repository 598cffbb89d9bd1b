import java.util.Vector;

/**
 * String helpers shared by the screens: literal replacement, numbered placeholders, splitting,
 * Vector to String[] and the true/false test of an application property.
 */
final class ListUtil {

   /**
    * Replaces every occurrence of from in text by to, scanning left to right, so replaced text is
    * never searched again.
    */
   public static String replace(String text, String from, String to) {
      StringBuffer sb = new StringBuffer();
      int start = 0;
      int found;
      // from must not be empty: start moves on by its length, so an empty one is found at the same
      // place again.
      while ((found = text.indexOf(from, start)) != -1) {
         sb.append(text.substring(start, found)).append(to);
         start = found + from.length();
      }
      sb.append(text.substring(start));
      return sb.toString();
   }

   /**
    * Fills the numbered placeholders: "%" and a decimal index n is replaced by args[n]. An "s"
    * right after the index belongs to the placeholder ("%0s" and "%0" are the same), the index
    * takes all the digits that follow ("%10" is args[10]), and a placeholder whose index has no
    * argument stays as written.
    */
   public static String format(String template, String[] args) {
      StringBuffer sb = new StringBuffer();
      int length = template.length();
      int i = 0;
      while (i < length) {
         int end = i + 1;
         if (template.charAt(i) == '%') {
            // Only a '%' starts a placeholder; any other character is copied alone, end being i +
            // 1.
            while (end < length && Character.isDigit(template.charAt(end))) {
               end++;
            }
         }
         // A run of digits too long for an int makes parseInt throw. Example: "%12s" with 3
         // arguments copies "%12", and the "s" then follows as text.
         int index = end > i + 1 ? Integer.parseInt(template.substring(i + 1, end)) : -1;
         if (index >= 0 && index < args.length) {
            sb.append(args[index]);
            if (end < length && template.charAt(end) == 's') {
               end++;
            }
         } else {
            // A lone "%" without digits is copied as it is.
            sb.append(template.substring(i, end));
         }
         i = end;
      }
      return sb.toString();
   }

   /** Splits text at every ch; empty pieces are kept, so n separators give n + 1 pieces. */
   public static String[] splitOn(String text, int ch) {
      Vector parts = new Vector();
      int start = 0;
      int found;
      while ((found = text.indexOf(ch, start)) != -1) {
         parts.addElement(text.substring(start, found));
         // Example: "a,,b" split on ',' gives "a", "" and "b".
         start = found + 1;
      }
      parts.addElement(text.substring(start));
      return toStringArray(parts);
   }

   /** The elements of a Vector of Strings, in order. */
   public static String[] toStringArray(Vector vector) {
      String[] array = new String[vector.size()];
      vector.copyInto(array);
      return array;
   }

   /** True for "true" in any letter case; anything else, null included, is false. */
   public static boolean isTrue(String value) {
      return "true".equalsIgnoreCase(value);
   }
}
