/**
 * Utility helpers for byte arrays used by various routines.
 */
public final class ByteArrays 
{
	
	/**
	 * Trades srcByte with the dstByte bytes from index 41, so each array receives the other's old
	 * bytes; dstByte needs srcByte.length + 41 entries.
	 */
	public static void swapBytesAt41(byte[] dstByte, byte[] srcByte)
{
		int i;
		for (i = 0; i < srcByte.length; ++i)
{
			byte tmp = dstByte[i + 41];
			dstByte[i + 41] = srcByte[i];
			srcByte[i] = tmp;
		}
	}
	

	/**
	 * Returns a new copy of dstByte with srcByte written from index 41; dstByte is unchanged.
	 */
	public static byte[] combineAt41(byte[] dstByte, byte[] srcByte)
{
		byte[] temp = new byte[dstByte.length];
		System.arraycopy(dstByte, 0, temp, 0, dstByte.length);
		System.arraycopy(srcByte, 0, temp, 41, srcByte.length);
		
		return temp;
	}
}
