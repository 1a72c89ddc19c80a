/*
 * Decodes a binary version list into a JSON-like string, with byte-order and XOR helpers used
 * along the way. parseVersionList checks an "ELV" header and a zero version byte, then reads a
 * four-byte XOR key. That key decodes the platform name and each resource's name and variant. Each
 * resource's asset names are instead XORed with the four little-endian bytes of that resource's
 * hash code. All strings go through readEncodedString, which XORs a length-prefixed buffer in
 * place and decodes it as UTF-8. Any failure during parsing is rethrown as a plain Exception with
 * a prefixed message.
 */
package game.extension;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class VersionListCodec {
	

	/**
	 * Least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] toLittleEndianBytes(int value)
	{
		byte[] src = new byte[4];
		src[0] = (byte) (value & 0xFF);
		src[1] = (byte) ((value >> 8) & 0xFF);
		src[2] = (byte) ((value >> 16) & 0xFF);
		src[3] = (byte) ((value >> 24) & 0xFF);
        
        return src;
	}

	/**
	 * Most significant byte first: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}, the inverse of
	 * bytesToIntBE.
	 */
	public static byte[] toBigEndianBytes(int value)
	{
		byte[] src = new byte[4];
		src[0] = (byte) ((value >> 24) & 0xFF);
		src[1] = (byte) ((value >> 16) & 0xFF);
		src[2] = (byte) ((value >> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);

		return src;
	}

    /**
     * Reads four bytes with the first as the low-order byte, so {0x78, 0x56, 0x34, 0x12} gives
     * 0x12345678; an early end of stream throws EOFException.
     */
    public static int readIntLE(DataInputStream reader) throws IOException
	{
		int b1 = reader.readUnsignedByte(); 
		int b2 = reader.readUnsignedByte(); 
		int b3 = reader.readUnsignedByte(); 
		int b4 = reader.readUnsignedByte(); 
		
        int val = 0;
        val |= (b1 & 0xff);  
		val |= (b2 & 0xff) << 8; 
		val |= (b3 & 0xff) << 16;  
		val |= (b4 & 0xff) << 24;
        
        return val;
	}
	
	// Reads a big-endian int from the first four bytes
	public static int bytesToIntBE(byte[] src) 
	{
        // src[0] is the high-order byte, and an array shorter than four bytes throws
        // ArrayIndexOutOfBoundsException.
        int b1 = src[3] & 0xFF;  
        int b2 = src[2] & 0xFF;  
        int b3 = src[1] & 0xFF;  
        int b4 = src[0] & 0xFF;  
        
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}
	
	public static short readShortLE(DataInputStream reader) throws IOException
	{
		int b1 = reader.readUnsignedByte();  
		int b2 = reader.readUnsignedByte(); 

        short val = 0; 
        val |= (b1 & 0xff); 
		// The compound assignment narrows to short, so values of 0x8000 and up come out negative;
		// bytes {0xFF, 0xFF} give -1.
		val |= (b2 & 0xff) << 8;  
        
        return val;
	}
	
	public static byte[] encodeIntLE(int value)
	{
		// parseVersionList uses this to turn a resource hash code into its four-byte XOR key.
		return VersionListCodec.toLittleEndianBytes(value);
	}

	public static byte[] intToBytesLE(int value)
	{
		return VersionListCodec.toLittleEndianBytes(value);
	}
	
	public static byte[] readBytes(DataInputStream reader, int length) throws IOException
	{
		// A length of 0 returns an empty array, and a negative length throws
		// NegativeArraySizeException.
		byte[] result = new byte[length];
		for(int i = 0; i < length; i++)
		{
			result[i] = reader.readByte();
		}
		
		return result;
	}
	
	// A one-byte length followed by XOR-encoded UTF-8 bytes; an empty string yields null
	private static String readEncodedString(DataInputStream reader, byte[] code) throws Exception
	{
		int length = reader.readUnsignedByte();
		byte[] buffer = new byte[length];
		
		// The length byte is unsigned (0 to 255), so only 0 takes this branch, and no further
		// bytes are consumed.
		if (length <=0) return null;
		
		for (int i = 0; i < length; i++)
		{
			buffer[i] = reader.readByte();
		}
		
		// This decodes in place and restarts at key byte 0 for every string.
		VersionListCodec.xorDecodeWithLength(buffer, code, length);
		// The whole buffer is decoded, and here it holds exactly length bytes.
		return VersionListCodec.decodeUtf8Range(buffer, 0, length);
	}
	
	public static byte[] xorDecode(byte[] value, byte[] code) throws Exception {
		// A length of -1 means the whole array.
		return VersionListCodec.xorDecodeWithLength(value, code, -1);
	}

	/**
	 * Each byte is XORed in place with the key, cycling through it: with a 4-byte key, byte 5 uses
	 * key[0] again. The caller's array is changed and returned. A negative or oversized length is
	 * clamped to the array length, and applying the same key twice restores the input.
	 */
	public static byte[] xorDecodeWithLength(byte[] value, byte[] code, int length) throws Exception {
		if (value == null)
			return null;
		if (code == null)
			throw new Exception("Code is invalid.");
		if (code.length <= 0)
			throw new Exception("Code length is invalid.");
		int maxLength = value.length;
		if (length < 0 || length > maxLength)
			length = maxLength;
		int index = 0;
		for (int i = 0; i < length; i++) {
			byte b = value[i];

			value[i] = (byte) (b ^ code[index]);
			index = (index + 1) % code.length;
		}
		return value;
	}
	
	public static String decodeUtf8(byte[] value) throws Exception {
		if (value == null)
			throw new Exception("Value is invalid.");
		
		// Malformed UTF-8 sequences become replacement characters rather than throwing.
		return new String(value, "UTF-8");
	}
	
	public static String decodeUtf8Range(byte[] value, int index, int length) throws Exception {
		if (value == null)
			throw new Exception("Value is invalid.");
		
		// The whole array is decoded through decodeUtf8.
		return VersionListCodec.decodeUtf8(value);
	}

	public static String parseVersionList(byte[] value) throws Exception {
		StringBuffer sbResList = new StringBuffer();
		StringBuffer sbDependencyAssetNames = new StringBuffer();
		StringBuffer sbResourceGroup = new StringBuffer();

		if (value == null || value.length == 0)
			throw new Exception("byte is null");

		DataInputStream input = null;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(value);
			input = new DataInputStream(byteStream);
			char[] buffer = { 'E', 'L', 'V' };
			// Bytes are compared as chars, so the header must be exactly 'E', 'L', 'V'.
			char[] header = { (char) input.readByte(), (char) input.readByte(), (char) input.readByte() };
			if ((header[0] != buffer[0]) || (header[1] != buffer[1]) || (header[2] != buffer[2]))
				throw new Exception("Version list header is invalid.");
			int version = input.readByte();
			if (version != 0)
				throw new Exception("Version list version is invalid.");
			byte[] xorCode = VersionListCodec.readBytes(input, 4);
			// In the layout, the platform name and the next two little-endian ints come before the
			// resource count, and each read moves the stream to the next field.
			String platformName = VersionListCodec.readEncodedString(input, xorCode);
			int groupIndex = VersionListCodec.readIntLE(input);
			int offset = VersionListCodec.readIntLE(input);
			// A count of zero or less skips the loop and leaves the resource list empty.
			int resListCount = VersionListCodec.readIntLE(input);
			for (int i = 0; i < resListCount; i++) {
				String resName = VersionListCodec.readEncodedString(input, xorCode);
				String variant = VersionListCodec.readEncodedString(input, xorCode);
				byte loadType = input.readByte();
				int length = VersionListCodec.readIntLE(input);
				int crc = VersionListCodec.readIntLE(input);
				// Asset names of this resource are XOR-encoded with its hash code
				byte[] xorCodeTmp = VersionListCodec.encodeIntLE(crc);
				int zipLength = VersionListCodec.readIntLE(input);
				int zipCrc = VersionListCodec.readIntLE(input);
				int dependencyCount = VersionListCodec.readIntLE(input);
				// Commas go before every record except the first.
				if (sbResList.length() > 0) {
					sbResList.append(",");
				}
				// Strings are inserted without escaping; an empty encoded string reads as null and
				// prints as "variant":"null".
				sbResList.append("{\"name\":\"" + resName + "\",");
				sbResList.append("\"variant\":\"" + variant + "\",");
				sbResList.append("\"loadType\":\"" + loadType + "\",");
				sbResList.append("\"length\":" + length + ",");
				sbResList.append("\"hashCode\":" + crc + ",");
				sbResList.append("\"zipLength\":" + zipLength + ",");
				sbResList.append("\"zipHashCode\":" + zipCrc + ",");
				sbResList.append("\"assetNamesCount\":" + dependencyCount + ",");
				sbResList.append("\"assetNames\":[");

				// Each asset name is followed by its own count and list of names, which go under
				// that asset name as a key in dependencyAssetNames. A repeated asset name produces
				// a repeated key.
				for (int j = 0; j < dependencyCount; j++) {
					String dependencyAssetName = VersionListCodec.readEncodedString(input, xorCodeTmp);
					sbResList.append((j > 0 ? "," : "") + "\"" + dependencyAssetName + "\"");
					if (sbDependencyAssetNames.length() > 0) {
						sbDependencyAssetNames.append(",");
					}
					sbDependencyAssetNames.append("\"" + dependencyAssetName + "\":[");
					
					int assetNameCount = VersionListCodec.readIntLE(input);
					for (int assetIndex=0; assetIndex < assetNameCount; assetIndex++) {
						String AssetName = VersionListCodec.readEncodedString(input, xorCodeTmp);
						
						if (assetIndex > 0) {
							sbDependencyAssetNames.append(",");
						}
						sbDependencyAssetNames.append("\"" + AssetName+ "\"");
					}
					
					sbDependencyAssetNames.append("]");
				}
				sbResList.append("]}");
			}
		} catch (Exception localException1) {
			throw new Exception("Parse version list exception:" + localException1.getMessage());
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		StringBuffer rntStrBuffer = new StringBuffer();
		
		rntStrBuffer.append("{\"ResourceNameList\":[").append(sbResList).append("],");
		rntStrBuffer.append("\"dependencyAssetNames\":{").append(sbDependencyAssetNames).append("},");
		// sbResourceGroup is never appended to, so resourceGroup is always an empty array.
		rntStrBuffer.append("\"resourceGroup\":[").append(sbResourceGroup).append("]}");
		return rntStrBuffer.toString();
	}	
}
