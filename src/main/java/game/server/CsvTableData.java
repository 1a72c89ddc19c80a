/*
 * Holds one parsed table: integer keys in file order plus a map from key to text, so CsvTables can
 * look up an item either by its key or by its position.
 */
package game.server;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

class CsvTableData {
	private ArrayList<Integer> keys;
	private ConcurrentHashMap<Integer, String> values;

	public CsvTableData(ArrayList<Integer> keys, ConcurrentHashMap<Integer, String> values) {
		this.keys = keys;
		this.values = values;
	}

	public ArrayList<Integer> getKeys() {
		return keys;
	}

	public void setKeys(ArrayList<Integer> keys) {
		this.keys = keys;
	}

	public void setValues(ConcurrentHashMap<Integer, String> values) {
		this.values = values;
	}

	public ConcurrentHashMap<Integer, String> getValues() {
		return values;
	}
}
