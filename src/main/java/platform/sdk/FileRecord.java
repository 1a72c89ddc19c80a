/*
 * Keeps a string-to-string map in a single text file. objectToString stores it as a
 * Java-serialized, gzipped, Base64 string, and stringToObject decodes it through
 * FileRecord2.stringToRecordMap. Each keyed call does a full read-modify-write: readRecord loads
 * the whole file, the caller changes the map, and saveRecord rewrites the file. The file sits at
 * filePath/fileName under the storage root (target SDK below 23) or the app's external files
 * folder; loadRecord changes both names for every later call. Text that does not decode reads back
 * as an empty map.
 */
package platform.sdk;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import platform.Platform;
import platform.datatracking.CAConstants;
import platform.datatracking.LogUtil;

public class FileRecord {
    static final String TAG = "SdkInvoker";

    /**
     * Folder and file name relative to the storage root; every read and write rebuilds the path
     * from them.
     */
    public static String filePath = "notes";
    public static String fileName = "data.txt";

    /**
     * Writes an encoded empty map instead of deleting the file, so later reads decode to an empty
     * map.
     */
    public static void clearFileRecord() {
        Map<String, String> records = readRecord();
        LogUtil.debug(TAG, "清除记录:" + records);
        records.clear();
        saveRecord(records);
    }

    /**
     * Used for reading. It ensures the CAConstants.DIR_data folder, but the file it returns is at
     * filePath/fileName, whose folder is made by createFile1 when writing. Returns null if
     * createNewFile fails.
     */
    private static File createFile() {

        String path = (Platform.activity.getApplicationInfo().targetSdkVersion < 23) ? Environment.getExternalStorageDirectory().getPath()
                : Platform.activity.getExternalFilesDir(null).getPath();
        String str1 = path + "/"+ CAConstants.DIR_data+"";

        File file1 = new File(str1);
        if (!file1.exists()) {//如果文件夹不存在
            file1.mkdirs();//创建文件夹
        }

        final String path2 = path + "/" + filePath + "/" + fileName;
        LogUtil.debug(TAG, "path2:" + path2);
        File f = new File(path2);
        // A newly created file is empty, so readFile returns "" and readRecord starts from an
        // empty map.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return f;
    }

    /**
     * Used by wirteFile: creates the filePath folder if it is missing, then the file itself.
     */
    private static File createFile1() {
        // The same folder that createFile reads from.
        final String str = (Platform.activity.getApplicationInfo().targetSdkVersion < 23) ? Environment.getExternalStorageDirectory().getPath()
                : Platform.activity.getExternalFilesDir(null).getPath();
        final String str1 = str + "/" + filePath + "";

        File file1 = new File(str1);
        if (!file1.exists()) {//如果文件夹不存在
            file1.mkdirs();//创建文件夹
        }

        final String path = str + "/" + filePath + "/" + fileName;
        LogUtil.debug(TAG, "path:" + path);
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            LogUtil.debug(TAG, "创建成功");
        }
        return f;
    }

    /**
     * Takes a full path and creates no parent folders, so a missing parent makes createNewFile
     * throw and this returns null.
     */
    private static File createFile1(final String path) {

        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            LogUtil.debug(TAG, "创建成功");
        }
        return f;
    }

    public static void deleteFileRecord(String key) {

        Map<String, String> records = readRecord();
        // Writes only when the key is present; a missing key costs a read but no write.
        if (records.containsKey(key)) {
            records.remove(key);
            saveRecord(records);
        }

    }

    /**
     * Only changes the location; nothing is read. After loadRecord("cfg", "a.txt"), calls use
     * <root>/cfg/a.txt.
     */
    public static void loadRecord(String filepath, String filename) {

        filePath = filepath;
        fileName = filename;

    }

    public static String objectToString(Object map) {
        try {
            // Starts with a 64 KB buffer, which grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            ObjectOutputStream oos = new ObjectOutputStream(gzip);
            oos.writeObject(map);
            // Closing finishes the gzip stream and writes its trailer; reading the bytes before
            // this would give a truncated stream.
            oos.close();
            byte[] data = out.toByteArray();
            // BASE64编码
            return new String(Base64.encode(data, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            // Errors are rethrown unchecked, so saveRecord and its callers see them.
            throw new RuntimeException(e);
        }
    }

    private static String readFile() {
        File f = createFile();
        if (f == null) {
            return "";
        }
        String result = "";
        InputStream istream = null;
        try {
            istream = new FileInputStream(f);
            // Takes available() as the file size and expects one read to fill the buffer.
            byte[] buffer = new byte[istream.available()];
            istream.read(buffer);

            result = new String(buffer, "utf-8");
            istream.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        LogUtil.debug(TAG, "读取文件:" + result);
        return result;
    }

    private static String readFile1(final String path) {
        File f = createFile1(path);
        if (f == null) {
            return "";
        }
        String result = "";
        InputStream istream = null;
        try {
            istream = new FileInputStream(f);
            byte[] buffer = new byte[istream.available()];
            istream.read(buffer);

            result = new String(buffer, "utf-8");
            istream.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        LogUtil.debug(TAG, "读取文件:" + result);
        return result;
    }

    public static String readFileRecord(String key) {
        Map<String, String> records = readRecord();
        String value = null;
        if (records.containsKey(key)) {
            value = records.get(key);
            return value;
        }
        return null;
    }

    /**
     * Element 0 is the count as a string, followed by key, value pairs in HashMap order: {a=1,
     * b=2} gives ["2", "a", "1", "b", "2"] (the order of pairs may vary), and an empty map gives
     * ["0"].
     */
    public static Object[] readFileRecord() {

        Map<String, String> records = readRecord();
        int size = records.size();
        List<String> out = new ArrayList<String>();
        out.add(size + "");
        if (size == 0) {
            return out.toArray();
        }
        for (Map.Entry<String, String> d : records.entrySet()) {
            String key = d.getKey();
            String value = d.getValue();
            out.add(key);
            out.add(value);
        }
        return out.toArray();
    }


    /**
     * Returns the raw text at that path, with no decoding, and creates an empty file there if none
     * exists.
     */
    public static String readFileRecord1(final String path){
        return readFile1(path);
    }

    /**
     * Changes to the returned map are not saved until it is passed to saveRecord.
     */
    public static Map<String, String> readFileRecordMap() {
        Map<String, String> records = readRecord();
        return records;
    }

    /**
     * Never returns null: an empty file, or any decode error wrapped by stringToObject, gives a
     * fresh empty HashMap.
     */
    private static Map<String, String> readRecord() {
        Map<String, String> map = null;
        String out = readFile();
        if ("".equals(out)) {
            map = new HashMap<String, String>();
        } else {
            try {
                map = (Map<String, String>) stringToObject(out);

            } catch (Exception e) {
                e.printStackTrace();
                map = new HashMap<String, String>();
            }
        }
        LogUtil.debug(TAG, "读取记录:" + map);
        return map;
    }

    /**
     * Replaces the whole file with the text as given; readRecord decodes only encoded maps, so
     * other text later reads as empty.
     */
    public static void saveFileRecord(String record) {
        LogUtil.info(TAG, "saveFileRecord:" + record);
        wirteFile(record);
    }

    public static void saveFileRecord(String key, String value) {
        LogUtil.info(TAG, "saveFileRecord:" + value);
        Map<String, String> records = readRecord();
        // put replaces any value already stored under the key.
        records.put(key, value);
        saveRecord(records);

    }

    public static void saveRecord(Map<String, String> records) {
        // A null map is ignored and the file is left as it was.
        if (records == null) {
            return;
        }
        LogUtil.debug(TAG, "存储记录:" + records);
        wirteFile(objectToString(records));
    }

    public static Object stringToObject(String objectString) {

        try {
            // Base64, then gunzip, then a read that resolves only map classes and String, as
            // FileRecord2 reads its own records.
            return FileRecord2.stringToRecordMap(objectString);
        } catch (Exception e) {
            // Every decode failure surfaces as a RuntimeException, which readRecord catches.
            throw new RuntimeException(e);
        }
    }

    /**
     * FileOutputStream without append truncates the file first; errors are printed and dropped, so
     * callers never learn that a save failed.
     */
    private static void wirteFile(String str) {
        try {
            File f = createFile1();
            if (f == null) {
                return;
            }
            FileOutputStream ostream = new FileOutputStream(f);
            ostream.write(str.getBytes());
            ostream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
