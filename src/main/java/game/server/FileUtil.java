/*
 * Thin file-system helpers for the loaders: listFiles returns bare entry names, or null when the
 * path is not a directory, and openStream returns null rather than throwing when a file can't be
 * opened.
 */
package game.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtil {
	public static String[] listFiles(String dir) {
		File dirFile = new File(dir);
		return dirFile.list();
	}
	
	public static InputStream openStream(String filePath)	{
		try {
			return new FileInputStream(filePath);
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean exists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
}
