/*
 * Loads every file in a directory as a two-column table and serves lookups by table name.
 * loadCSVTables lists the directory, and parseTable reads each whole file and uses readField to
 * split every line into an integer key and a text value. The result replaces any earlier table
 * with the same file name in the shared static map. The getters only read that map, and they
 * return null or zero when the map is empty or the name is unknown.
 */
package game.server;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CsvTables {
	private static ConcurrentHashMap<String, CsvTableData> tables = new ConcurrentHashMap<String, CsvTableData>();

	/**
	 * The index selects a key from the file-order key list, so index 0 is the first parsed line
	 * and an index at or past the key count returns null.
	 */
	public static String getItemAtIndex(String tableName, int index) {
		if (index < 0 || tables.size() == 0) {
			return null;
		}
		CsvTableData table = tables.get(tableName);
		if (table == null) {
			return null;
		}
		ArrayList<Integer> keys = table.getKeys();
		if(index >= keys.size())
			return null;
		String item = table.getValues().get( keys.get(index) );
		if (item != null) {
			return item;
		}
		return null;
	}

	/**
	 * offs[0] marks where the field starts and offs[1] is the scan cursor; on return both sit at
	 * the start of the next field. With separator '\r' the scan also stops at '\n', so lines
	 * ending in "\r\n" or in "\n" both parse, and running off the end is accepted only for the
	 * last value.
	 */
	private static String readField(byte[] buf, int[] offs, char seperator) throws Exception {
		int offset = 0;
		try {
			while (buf[offs[1]] != seperator && (seperator != '\r' || buf[offs[1]] != '\n')) {
				offs[1]++;
			}
		} catch (Exception e) {
			// The ArrayIndexOutOfBoundsException is most likely; the last line may end without a new line
			if (seperator != '\r') {
				System.err.println("need separator or new line");
				return null;
			}
		}
		// Example with "7,abc\r\n" and offs [0,0]: reading with ',' stops at 1 and returns "7",
		// leaving [2,2]; reading with '\r' stops at 5 and returns the three bytes "abc", then
		// moves both to 7.
		offset = offs[1] - offs[0];
		String value = new String(buf, offs[0], offset, "UTF-8");
		// a line ends with "\r\n" or "\n", so skip two bytes after '\r'
		offs[0] = offs[1] += offs[1] < buf.length && buf[offs[1]] == '\r' ? 2 : 1;
		return value;
	}

	/**
	 * A null directory empties every table. Otherwise each file found is added or replaces the
	 * table of the same name, and tables from files no longer present stay loaded.
	 */
	public static synchronized void loadCSVTables(String directory) throws Exception {
		// if function called with null, clean up the table
		if (directory == null) {
			tables.clear();
			return;
		}
		String[] filePaths = FileUtil.listFiles(directory);
		if (filePaths == null || filePaths.length == 0) {
			throw new RuntimeException("can't found csv file");
		}
		for (int i = 0; i < filePaths.length; i++) {
			String filePath = String.format("%s%s%s", directory, File.separator, filePaths[i]);
			InputStream is = FileUtil.openStream(filePath);
			parseTable(filePaths[i], is);
		}
	}

	/**
	 * The buffer is sized by available() and filled by a single read call before the stream is
	 * closed.
	 */
	private static void parseTable(String fileName, InputStream is) throws Exception {
		int size = is.available();
		byte[] contents = new byte[size];
		is.read(contents);
		is.close();
		ArrayList<Integer> keys = new ArrayList<Integer>();
		ConcurrentHashMap<Integer, String> values = new ConcurrentHashMap<Integer, String>();
		int[] offset = new int[2];
		// The loop runs while the cursor is below size - 4, so a trailing fragment of four bytes
		// or fewer is never parsed; for a 10-byte file a new line starts only while the cursor is
		// below 6.
		while (offset[1] < size - 4) {
			String field = readField(contents, offset, ',');
			String value = readField(contents, offset, '\r');
			// Each two-character sequence of backslash followed by n becomes backslash, backslash,
			// n in the stored value.
			if (value.indexOf("\\n") >= 0) {
				value = value.replaceAll("\\\\n", "\\\\\\\\n");
			}
			// A non-numeric key, such as a header row, throws NumberFormatException and aborts the
			// whole load. A repeated key is listed twice in keys, but the map keeps only the later
			// value.
			int intField = Integer.valueOf(field);
			keys.add(intField);
			values.put(intField, value);
		}
		tables.put(fileName, new CsvTableData(keys, values));
	}

	public static String getItem(String tableName, int key) {
		if (tables.size() == 0) {
			return null;
		}
		CsvTableData table = tables.get(tableName);
		if (table == null) {
			return null;
		}
		String item = table.getValues().get(key);
		if (item != null) {
			return item;
		}
		return null;
	}

	public static ArrayList<Integer> getKeys(String tableName) {
		if (tables.size() == 0) {
			return null;
		}
		CsvTableData table = tables.get(tableName);
		if (table == null) {
			return null;
		}
		return table.getKeys();
	}

	/**
	 * Values follow key-list order; a repeated key yields its last value at both positions.
	 */
	public static ArrayList<String> getItemArray(String tableName) {
		if (tables.size() == 0) {
			return null;
		}
		CsvTableData table = tables.get(tableName);
		if (table == null) {
			return null;
		}
		Map<Integer, String> values = table.getValues();
		ArrayList<String> arr = new ArrayList<String>(table.getKeys().size());
		for (Integer key : table.getKeys()) {
			arr.add(values.get(key));
		}
		return arr;
	}
	
	public static int getItemCount(String tableName) {
		if (tables.size() == 0) {
			return 0;
		}
		CsvTableData table = tables.get(tableName);
		if (table == null) {
			return 0;
		}
		return table.getKeys().size();
	}
}
