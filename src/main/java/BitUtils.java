/**
 * Utility class for bit manipulation and packet field extraction.
 * Provides a single-bit test function for flag checking and a 16-bit
 * unsigned integer reader for extracting length fields from byte arrays.
 */
public final class BitUtils {

   /**
    * Tests a single bit at a given offset in a byte array.
    * The bit is located in the byte at (offset / 8) + 4, at position (offset % 8).
    *
    * @param data   the byte array
    * @param offset the bit position to test (0, 1, 2, ...)
    * @return true if the bit is set, false if clear
    */
   public static boolean isBitSet(byte[] data, int offset) {
      // The first 4 bytes are skipped, so offset 10 tests bit 2 of data[5]; bits are counted from
      // the least significant bit.
      int byteIndex = 4 + (offset / 8);       // Skip first 4 bytes, find byte
      int bitIndex = offset % 8;               // Bit within that byte
      byte mask = (byte)(1 << bitIndex);       // Create bitmask
      return (data[byteIndex] & mask) != 0;   // Test bit
   }

   /**
    * Reads a 16-bit unsigned integer from bytes at offset 2-3 in an array.
    * Combines two bytes in big-endian order: high byte at [2], low byte at [3].
    *
    * @param data the source byte array
    * @return the 16-bit value as a positive int (0 to 65535)
    */
   public static int readLength(byte[] data) {
      // With data[2]=0x12 and data[3]=0x34 this gives 0x1234 = 4660; the mask below undoes sign
      // extension from the short cast.
      short value = (short)((data[2] << 8 & 0xFF00) | (data[3] & 0xFF));
      return value & 0xFFFF; // Mask to ensure positive
   }
}
