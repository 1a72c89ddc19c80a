/*
 * Computes hex MD5 digests of a UTF-8 string or of a file, and turns JSON text into maps and lists
 * of maps. Most failures are swallowed: the string digest and the JSON helpers return null or
 * partial results. The file digest returns null on failure, except that a missing file throws
 * FileNotFoundException to the caller.
 */
package platform.datatracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MD5Util {
	/**
	 * Each digest byte is made unsigned by adding 256 (-1 becomes 255, "ff"), and values below 16
	 * get a leading zero ("0a"), giving 32 lowercase hex digits. A null input fails inside the try
	 * and returns null.
	 */
	public static String MD5(String sourceStr) {
		String resultStr = null;
		try {
			byte[] temp = sourceStr.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(temp);
			byte[] b = md5.digest();
			int i;
			StringBuffer buf = new StringBuffer(b.length * 2);
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			resultStr = buf.toString();
		} catch (Exception e) {
		}
		return resultStr;
	}

	/**
	 * Copies top-level keys only: nested objects and arrays stay JSONObject or JSONArray values,
	 * and JSON null becomes JSONObject.NULL. Invalid JSON returns null.
	 */
	public static Map<String, Object> getMap(String jsonString) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			Iterator<?> keyIter = jsonObject.keys();
			String key;
			Object value;
			Map<String, Object> valueMap = new HashMap<String, Object>();
			while (keyIter.hasNext()) {
				key = (String) keyIter.next();
				value = jsonObject.get(key);
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Unparseable text returns null because the list is not yet created; an element that is not an
	 * object stops the loop, leaving the maps built so far.
	 */
	public static List<Map<String, Object>> getList(String jsonString) {
		List<Map<String, Object>> list = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			JSONObject jsonObject;
			list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				list.add(getMap(jsonObject.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;

	}
	 static public String getMd5ByFile(File file) throws FileNotFoundException
	    {
	        String value = null;
	        // The stream is opened before the try, so a missing file throws instead of returning
	        // null; the whole file is then mapped read-only for file.length() bytes.
	        FileInputStream in = new FileInputStream(file);
	        try
	        {
	            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
	            MessageDigest md5 = MessageDigest.getInstance("MD5");
	            md5.update(byteBuffer);
	            // Signum 1 reads the digest as a positive number, so the hex has no minus sign;
	            // leading zeros are kept, giving 32 digits.
	            BigInteger bi = new BigInteger(1, md5.digest());
	            value = String.format("%032x", bi);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            if(null != in)
	            {
	                try
	                {
	                    in.close();
	                } catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	        return value;
	    }
}
