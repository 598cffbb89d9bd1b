/*
 * Static helpers: a byte-mixing hash over up to two byte arrays with optional folding, a bounded
 * random number from a clock-seeded generator, binary search on an ascending int array, and a
 * sleep that ignores any exception.
 */
import java.util.Random;

public final class CharSearch
{
  private static Random random = new Random(System.currentTimeMillis());
  
  // one-at-a-time hash; mode 4 keeps 32 bits, mode 2 folds to 16 bits, mode 8 to 8 bits
  public static int hash(int prev, byte[] key, byte[] key2, int mode)
  {
    // Any other mode skips all mixing and returns prev unchanged.
    if ((mode == 2) || (mode == 4) || (mode == 8))
    {
      if (key != null) {
        for (int i = 0; i < key.length; i++)
        {
          // Bytes are signed, so values above 127 add a negative amount.
          prev += key[i];
          prev += (prev << 10);
          prev ^= prev >> 6;
        }
      }
      if (key2 != null) {
        for (int i = 0; i < key2.length; i++)
        {
          prev += key2[i];
          prev += (prev << 10);
          prev ^= prev >> 6;
        }
      }
      prev += (prev << 3);
      prev ^= (prev >> 11);
      prev += (prev << 15);
      
      if (mode != 4)
      {
        prev = (prev >> 16 & 0xFFFF ^ prev & 0xFFFF);
        if (mode != 2) {
          prev = ((prev >> 8 & 0xFF) ^ prev & 0xFF);
        }
      }
    }
    return prev;
  }
  
  public static int randomBelow(int bound)
  {
    if (bound == 0) {
      return 0;
    }
    // For positive bound this yields 0..bound-1. For example, with bound = 10 the divisor is
    // 214748365, and 2147483647 divided by it is 9.
    return 0 + Math.abs(random.nextInt()) / (2147483647 / bound + 1);
  }
  
  public static int binarySearch(int[] arr, int key, int high)
  {
    // A negative high searches the whole array; otherwise high is the last index included. Returns
    // -1 when key is absent.
    if (high < 0) {
      high = arr.length - 1;
    }
    for (int low = 0; low <= high;)
    {
      // + binds before >>, so this halves low + high.
      int mid = low + high >> 1;
      int val = arr[mid];
      if (key < val) {
        high = mid - 1;
      } else if (key > val) {
        low = mid + 1;
      } else {
        return mid;
      }
    }
    return -1;
  }
  
  public static void sleep(long time)
  {
    try
    {
      Thread.sleep(time);
    }
    catch (Exception e) {}
  }
}
