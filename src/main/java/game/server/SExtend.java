/*
 * Static facade that forwards to LanguageTable and CsvTables. Every method synchronizes on the
 * SExtend class, so calls made through it run one at a time, and a lookup never overlaps a reload.
 * The loaders also take locks on their own classes.
 */
package game.server;

import java.util.ArrayList;

public class SExtend {
	public static synchronized String get(String lang, String msg) {
		return LanguageTable.translate(lang, msg);
	}

	public static synchronized String getItem(String tableName, int key) {
		return CsvTables.getItem(tableName, key);
	}

	public static synchronized ArrayList<String> getItemArray(String tableName) {
		return CsvTables.getItemArray(tableName);
	}
	
	public static synchronized String getItemAtIndex(String tableName, int index) {
		return CsvTables.getItemAtIndex(tableName, index);		
	}
	
	public static synchronized int getItemCount(String tableName) {
		return CsvTables.getItemCount(tableName);		
	}

	public static synchronized ArrayList<Integer> getKeys(String tableName) {
		return CsvTables.getKeys(tableName);
	}
	
	
	public static synchronized void loadCSVTables(String directory) throws Exception {
		CsvTables.loadCSVTables(directory);
	}

	public static synchronized void loadLanguages(String directory) throws Exception {
		LanguageTable.loadLanguages(directory);

	}
}
