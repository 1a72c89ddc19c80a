/*
 * Translates messages through per-language tables, each loaded from one binary file in a directory
 * and named by that file name. A file holds an int count followed by that many pairs of an int
 * hash and a modified-UTF-8 string, written as DataOutputStream would. translate looks a message
 * up by String.hashCode, so the hashes in the files must be computed the same way from the
 * untranslated text.
 */
package game.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageTable {
	private static ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> languages = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>>();

	/**
	 * Every miss returns the message unchanged: no tables loaded, an unknown language, or no entry
	 * for the message's hash.
	 */
	public static String translate(String lang, String msg) {
		if (languages.size() == 0) {
			return msg;
		}
		ConcurrentHashMap<Integer, String> table = languages.get(lang);
		if (table == null) {
			return msg;
		}
		String item = table.get(msg.hashCode());
		if (item != null) {
			return item;
		}
		return msg;
	}

	public static synchronized void loadLanguages(String directory) throws Exception {
		if (directory == null) {
			languages.clear();
			return;
		}
		String[] filePaths = FileUtil.listFiles(directory);
		if (filePaths == null || filePaths.length == 0) {
			throw new RuntimeException("can't found lang file");
		}
 		for (int i = 0; i < filePaths.length; i++) {
			String filePath = String.format("%s%s%s", directory, File.separator, filePaths[i]);
			InputStream is	= FileUtil.openStream(filePath);
			parseLanguage(filePaths[i], is);
		}
	}

	/**
	 * The count also presizes the map. A file holding fewer entries than its count throws
	 * EOFException before the table is stored, so that language keeps its previous table.
	 */
	private static void parseLanguage(String language, InputStream is) throws Exception {
		if (language == null || language.length() == 0) {
			throw new RuntimeException("invalid lang");
		}
		DataInputStream input = new DataInputStream(is);
		int count = input.readInt();
		ConcurrentHashMap<Integer, String> table = new ConcurrentHashMap<Integer, String>(count);
		for (int i = 0; i < count; ++i) {
			int hash = input.readInt();
			String value = input.readUTF();
			table.put(hash, value);
		}
		languages.put(language, table);
		input.close();
	}
}
