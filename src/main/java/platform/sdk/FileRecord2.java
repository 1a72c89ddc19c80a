/*
 * Keeps a string-to-string record map in one text file: the whole map is Java-serialized, gzipped
 * and Base64-encoded, and each change reads the full map, edits it and writes all of it back.
 * Reads find the file through createFile, under the external storage root or the app's external
 * files directory plus filePath/fileName, while every save goes through wirteFile and createFile1,
 * under Platform._this.gameBaseDir plus the same two names. The static filePath and fileName are
 * shared by all calls, so loadRecord changes where every later read and write goes. readFile1 and
 * writeFile handle raw text at a caller-given path instead.
 */
package platform.sdk;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import platform.Platform;
import platform.datatracking.LogUtil;

public class FileRecord2 {
     
     static final String TAG = "SdkInvoker";
     /**
      * Directory name joined under the base directory; replaced by loadRecord.
      */
     public static String filePath = "notes";
     /**
      * Name of the record file inside filePath; replaced by loadRecord.
      */
     public static String fileName = "data.txt";
     
     /**
      * 清除所有记录
      */
     public static void clearFileRecord() {
         // The map is read only so its contents can be logged; what gets written is an encoded
         // empty map, not an empty file.
         Map<String, String> record = readRecord();
         LogUtil.debug(TAG, "清除记录:" + record);
         record.clear();
         saveRecord(record);
     }
     
     /**
      * 添加一条键值对记录
      */
     public static void saveFileRecord(String key, String value) {
         // Only the value is logged, not the key.
         LogUtil.info(TAG, "saveFileRecord:" + value);
         Map<String, String> records = readRecord();
         records.put(key, value);
         saveRecord(records);
     }
     
     public static void saveFileRecord(String record) {
         LogUtil.info(TAG, "saveFileRecord:" + record);
         // Writes the raw string over the record file, replacing the encoded map; if a later
         // readRecord cannot decode it, it falls back to an empty map.
         wirteFile(record);
     }
     
     /**
      * 删除一条指定键值记录
      */
     public static void deleteFileRecord(String key) {
         Map<String, String> records = readRecord();
         // A missing key leaves the file untouched, so nothing is rewritten.
         if(records.containsKey(key)) {
             records.remove(key);
             saveRecord(records);
         }
     }
     
     /**
      * 读取指定键值记录
      */
     public static String readFileRecord(String key) {
         Map<String, String> records = readRecord();
         if(records.containsKey(key))
             return records.get(key);
         return null;
     }

    public static String readFileRecord1(String filePath1) {
        // Reads any path as UTF-8 text; readFile1 creates the file empty if it is missing.
        return readFile1(filePath1);
    }
     
     /**
      * 读取所有键值记录
      */
     public static Object[] readFileRecord() {
         Map<String, String> records = readRecord();
         int all = records.size();
         List<String> result = new ArrayList<>();
         // Result layout: the entry count as a string, then key and value pairs in HashMap order,
         // e.g. {a=1, b=2} gives ["2","a","1","b","2"]; an empty map gives ["0"].
         result.add(all + "");
         if(all == 0)
             return result.toArray();
         for(Map.Entry<String, String> entry : records.entrySet()) {
             String key = entry.getKey();
             String value = entry.getValue();
             result.add(key); result.add(value);
         }
         return result.toArray();
     }
     
     public static Map<String, String> readFileRecordMap() {
         return readRecord();
     }
     
     /**
      * The first argument becomes the directory name and the second the file name.
      */
     public static void loadRecord(String record, String filename) {
        FileRecord2.filePath = record;
        FileRecord2.fileName = filename;
     }

     private static Map<String, String> readRecord() {
         Map<String, String> result = null;
         String content = readFile();
         // A new or empty file yields a fresh empty HashMap.
         if("".equals(content)) result = new HashMap<String, String>();
         else {
             try {
                 // Unchecked cast; any failure to decode is caught below and also yields an empty
                 // map.
                 result = (Map<String, String>)stringToRecordMap(content);
             }
             catch(Exception ex) {
                 ex.printStackTrace();
                 result = new HashMap<String, String>();
             }
         }
         LogUtil.debug(TAG, "读取记录:" + result);
         return result;
     }

     static Object stringToRecordMap(String inputString) throws Exception {
         // Reverses objectToString: Base64 decode, then gunzip, then deserialize.
         byte[] bytes = Base64.decode(inputString.getBytes(), Base64.DEFAULT);
         ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))) {
             @Override
             protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                 String name = desc.getName();
                 // resolveClass runs for each class descriptor in the stream; only the four map
                 // types and String get through, and any other name throws InvalidClassException,
                 // which readRecord turns into an empty map.
                 if (!name.equals("java.util.HashMap") && !name.equals("java.util.LinkedHashMap")
                         && !name.equals("java.util.TreeMap") && !name.equals("java.util.Hashtable")
                         && !name.equals("java.lang.String")) {
                     throw new InvalidClassException(name, "unexpected class in record");
                 }
                 return super.resolveClass(desc);
             }
         };
         // Closing in finally releases the stream even when readObject throws.
         try {
             return in.readObject();
         } finally {
             in.close();
         }
     }
     
     public static void saveRecord(Map<String, String> records) {
         if(records == null)
             return;
         LogUtil.debug(TAG, "存储记录:" + records);
         // objectToString rethrows failures as RuntimeException, which is not caught here and
         // reaches the caller.
         String content = objectToString(records);
         wirteFile(content);
     }
     
     private static String readFile() {
         StringBuilder result = new StringBuilder();
         File file = createFile();
         if(file == null)
             return "";
         try {
             InputStream in = new FileInputStream(file);
             // The buffer is sized from available(), then decoded as UTF-8; on any exception the
             // empty builder is returned, so readRecord starts a new map.
             byte[] buffer = new byte[in.available()];
             in.read(buffer);
             result.append(new String(buffer, "utf-8"));
             in.close();
         }
         catch(Exception ex) {
             ex.printStackTrace();
         }
         LogUtil.debug(TAG, "读取文件:" + result.toString());
         return  result.toString();
     }
     
     private static String readFile1(String filePath1) {
         // Same as readFile, but for a caller-given path, and it creates no directories.
         StringBuilder result = new StringBuilder();
         File file = createFile1(filePath1);
         if(file == null)
             return "";
         try {
             InputStream in = new FileInputStream(file);
             byte[] buffer = new byte[in.available()];
             in.read(buffer);
             result.append(new String(buffer, "utf-8"));
             in.close();
         }
         catch(Exception ex) {
             ex.printStackTrace();
         }
         LogUtil.debug(TAG, "读取文件:" + result.toString());
         return  result.toString();
     }
     
     /**
      * Overwrites the record file, without appending; errors are printed and swallowed. Encoded
      * records are Base64 ASCII, so the default charset used here matches the UTF-8 decode on
      * read.
      */
     public static void wirteFile(String content) {
         try {
             File file = createFile1();
             if(file == null)
                 return;
             FileOutputStream fos = new FileOutputStream(file);
             fos.write(content.getBytes());
             fos.close();
         }
         catch(Exception ex) {
             ex.printStackTrace();
         }
     }

    /**
     * Returns true only when the write and close both finish; it returns false if the file cannot
     * be created or writing throws.
     */
    public static boolean writeFile(String content, String filePath1) {
        try {
            File file = createFile1(filePath1);
            if(file == null)
                return false;
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
            return true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
     
     /**
      * Picks the base directory by target SDK: below 23 it uses the shared external storage root,
      * otherwise the app's own external files directory.
      */
     private static File createFile() {
         // 读取SD卡路径
         String sd_path;
         if(Platform.activity.getApplicationInfo().targetSdkVersion < 23) { //Android 6.0以下权限
            sd_path = Environment.getExternalStorageDirectory().getPath();
         }else {
            sd_path = Platform.activity.getExternalFilesDir(null).getPath();
         }

         String dir_path = sd_path + "/" + filePath;
         File dir = new File(dir_path);
         // Missing directories are created, and a missing file is created empty, so a first read
         // returns an empty string.
         if(!dir.exists()) dir.mkdirs();
         
         // 新建文件路径
         String path = sd_path + "/" + filePath + "/" + fileName;
         LogUtil.debug(TAG, "createFile path1:" + path);
         File file = new File(path);
         if(!file.exists()) {
             try {
                 file.createNewFile();
                 LogUtil.debug(TAG, "创建成功");
             }
             catch(IOException e) {
                 e.printStackTrace();
                 return null;
             }
         }
         return file;
     }
     
     /**
      * Creates the file empty if it does not exist; an IOException, such as a missing parent
      * directory, makes it return null.
      */
     private static File createFile1(String filePath1) {
         String path = filePath1;
         File file = new File(path);
         if(!file.exists()) {
             try {
                 file.createNewFile();
             }
             catch(IOException e) {
                 e.printStackTrace();
                 LogUtil.info(TAG, "创建失败：" + e.getMessage());
                 return null;
             }
         }
         return file;
     }
         
     /**
      * Same layout as createFile but rooted at gameBaseDir; every save goes through here.
      */
     private static File createFile1() {
         String basePath = Platform._this.gameBaseDir;
         String dir_path = basePath + "/" + filePath;
         File dir = new File(dir_path);
         if(!dir.exists()) dir.mkdirs();
         
         // 新建文件路径
         String path = basePath + "/" + filePath + "/" + fileName;
         LogUtil.info(TAG, "path:" + path);
         File file = new File(path);
         if(!file.exists()) {
             try {
                 file.createNewFile();
             }
             catch(IOException e) {
                 e.printStackTrace(); return null;
             }
         }
         return file;
     }
     
     /**
      * 读取对象流并转换为字符串
      */
      public static String objectToString(Object obj) {
            try {
                // 64 KiB is only the starting capacity; the buffer grows as needed.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);

                GZIPOutputStream gzip = new GZIPOutputStream(bos);

                ObjectOutputStream out = new ObjectOutputStream(gzip);

                out.writeObject(obj);

                // Closing the outer stream also finishes the GZIPOutputStream, which writes its
                // trailer into bos.
                out.close();

                // 必须在out.close()语句后面，否则得出来的字节数组不完整，无法解析成对象。
                byte[] bytes = bos.toByteArray();

                // Base64.DEFAULT wraps lines at 76 characters; decoding with DEFAULT accepts those
                // line breaks.
                byte[] base64 = Base64.encode(bytes, Base64.DEFAULT);

                String returnObject = new String(base64, "UTF-8");

                return returnObject;
            } catch (Exception e) {
                // Any failure is wrapped in an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }

      /**
       * 读取字符串并转换为对象流
       */
        public static Object stringToObject(String inputString) {
            // Same decoding chain as stringToRecordMap but with no class-name check; failures are
            // logged and rethrown unchecked.
            try {
                // Base64解码
                byte[] base64 = inputString.getBytes();
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                
                // 转换成字节数组输入流实例
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);

                GZIPInputStream gzip = new GZIPInputStream(bin);

                ObjectInputStream in = new ObjectInputStream(gzip);

                Object result = in.readObject();

                in.close();

                return result;
            } catch (Exception e) {
                LogUtil.info(TAG, "---" + e.toString());
                throw new RuntimeException(e);
            }
        }

}
