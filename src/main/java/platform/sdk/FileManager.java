/*
 * Installs update packages from zip files. unZipFile unpacks a zip into a staging directory, and
 * copyFolder copies that tree into the update directory. validateFinalFiles then compares each
 * copied file's MD5 with the list in the staging directory's fileMD5AndPath.txt, which
 * readDescFile reads. When a step fails, deleteDirs removes both trees. getFileMD5 and
 * bytesToHexString produce the lowercase hex digests the list is compared with; all methods are
 * static and share no state.
 */
package platform.sdk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import platform.datatracking.LogUtil;

public class FileManager {

    /**
     * Joined with "zip" to form the ".zip" suffix a zip file's name must end in before unZipFile
     * deletes it.
     */
    static final String endStr = ".";

    /**
     * Lowercase hex, two digits per byte: 0x0A gives "0a", and -1 gives "ff" via & 0xFF; null or
     * empty input gives null.
     */
    public static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        if (bArray == null || bArray.length <= 0) {
            return null;
        }
        for (int i = 0; i < bArray.length; i++) {
            int v = bArray[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * Copies recursively and stops at the first failure, leaving what was copied so far; files
     * already in newPath are overwritten.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            File newFile = new File(newPath);
            boolean flag = true;
            if (!newFile.exists()) {
                flag = newFile.mkdirs();
            }
            if (!flag) {
                Log.e("--Method--", "copyFolder: cannot create directory.");
                return false;
            }
            File oldDir = new File(oldPath);
            // list returns null when oldPath is not a readable directory; the loop then throws,
            // and the catch below turns that into false.
            String[] file = oldDir.list();
            File temp;
            for (String aFile : file) {
                if(oldPath.endsWith(File.separator)){
                    temp = new File(oldPath + aFile);
                } else {
                    temp = new File(oldPath + File.separator + aFile);
                }
                if (temp.isDirectory()) {
                    // Subpaths are joined with "/" whatever the separator check above chose.
                    if (!copyFolder(oldPath + "/" + aFile, newPath + "/" + aFile))
                        return false;
                } else {
                    if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    } else if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    } else if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }
                    FileInputStream fileInputStream = new FileInputStream(temp);
                    FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + temp.getName());
                    byte[] buffer = new byte[1024];
                    int byteRead;
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                    fileInputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
            return true;
        } catch (Exception e) {
            // Any I/O failure, including an unreadable directory, ends as false.
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Deletes depth-first; a missing path counts as deleted, and a directory that can't be listed
     * counts as a failure.
     */
    public static boolean deleteDirs(String absPath) {
        File file = new File(absPath);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return false;
            }
            boolean flag = true;
            for (File f : files) {
                // Once one child fails, && skips deleting the remaining children.
                flag = flag && deleteDirs(f.getAbsolutePath());
            }

            try {
                // The directory itself is still tried, which fails while it still has children.
                flag = file.delete() && flag;
                return flag;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        try {
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null for a null path, a missing file, a directory or a read error; otherwise 32 lowercase
     * hex characters, since MD5 gives 16 bytes.
     */
    public static String getFileMD5(String filePath) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] bytes = digest.digest();
        return bytesToHexString(bytes);
    }

    /**
     * Reads fileMD5AndPath.txt in path as UTF-8 lines. Returns null when the file is missing or
     * not a file; on a read error it returns the lines read so far, possibly none.
     */
    public static List<String> readDescFile(String path) {
        File file;
        if (path.endsWith(File.separator)) {
            file = new File(path + "fileMD5AndPath.txt");
        } else {
            file = new File(path + File.separator + "fileMD5AndPath.txt");
        }
        if (!file.exists()) {
            Log.e("--Method--", "validateFinalFiles:  tempPath not exists.");
            return null;
        } else if (!file.isFile()) {
            Log.e("--Method--", "validateFinalFiles:  tempPath is not File.");
            return null;
        }

        List<String> descList = new ArrayList<>();

        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String mimeTypeLine = null;
            while ((mimeTypeLine = br.readLine()) != null) {
                descList.add(mimeTypeLine);
            }
            br.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return descList;
    }

    /**
     * Unpacks into decompressDir, copies that tree into updateDir and checks it against the MD5
     * list; returns true only when every step passed. Any exception, including an entry that
     * resolves outside decompressDir, is caught: the staging directory is removed and false is
     * returned.
     */
    public static boolean unZipFile(String zipPath, String decompressDir, String updateDir, boolean isDeleteZipFile) throws IOException {
        BufferedInputStream bi;
        String fileName = null;
        File decompressFile = null;
        try {
            ZipFile zf = new ZipFile(zipPath);

            Enumeration e = zf.entries();
            ZipEntry ze2;
            while (e.hasMoreElements()) {
                ze2 = (ZipEntry) e.nextElement();
                fileName = ze2.getName();

                // Directory entries are joined as strings, while file entries below use File(dir,
                // name); both are checked by ensureInsideDir before anything is created.
                String decompressPath = decompressDir + "/" + fileName;
                if (ze2.isDirectory()) {
                    decompressFile = new File(decompressPath);
                    ensureInsideDir(decompressDir, decompressFile);
                    if (!decompressFile.exists()) {
                        boolean res = decompressFile.mkdirs();
                        if (!res) {
                            return false;
                        }
                    }
                } else {

                    decompressFile = new File(decompressDir);
                    if (!decompressFile.exists()) {
                        boolean res = decompressFile.mkdirs();
                        if (!res) {
                            return false;
                        }
                    }
                    decompressFile = new File(decompressDir, fileName);
                    ensureInsideDir(decompressDir, decompressFile);

                    //文件夹路径不存在
                    File tempFile = new File(decompressFile.getParent());
                    // A file entry may come before the entry for its directory, so its parent is
                    // made here.
                    if (!tempFile.exists()) {
                        boolean res = tempFile.mkdirs();
                        if (!res) {
                            return false;
                        }
                    }
                    // An existing file of the same name is overwritten.
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(decompressFile));
                    bi = new BufferedInputStream(zf.getInputStream(ze2));
                    byte readContent[] = new byte[1024];
                    int readCount = bi.read(readContent);
                    while (readCount != -1) {
                        bos.write(readContent, 0, readCount);
                        readCount = bi.read(readContent);
                    }
                    bos.close();
                }
            }
            zf.close();
            // The zip is removed only when asked and only when its name ends in ".zip".
            if (isDeleteZipFile) {
                File removeFile = new File(zipPath);
                if ((removeFile.exists()) && (removeFile.getName().endsWith(endStr + "zip"))) {
                    removeFile.delete();
                }
            }

            // fileName stays null only for a zip with no entries, which counts as a failure.
            if (fileName == null) {
                return false;
            }

            LogUtil.info("SdkInvoker", "当前文件路径：" + decompressDir);

            File unZipDir = new File(decompressDir);
            // A staging path that is not a directory returns true without copying or checking.
            if (!unZipDir.isDirectory()) {
                return true;
            }

            // Both steps run even if the copy fails; the check reads the MD5 list from staging but
            // hashes the files under updateDir.
            boolean copyRes = copyFolder(decompressDir, updateDir);
            boolean verifyRes = validateFinalFiles(decompressDir, updateDir);
            if (!copyRes || !verifyRes) {
                // On failure both trees are removed, so no half-installed update is left behind.
                deleteDirs(updateDir);
                deleteDirs(decompressDir);
                return false;
            }

            if (isDeleteZipFile) {
                File removeFile = new File(zipPath);
                if ((removeFile.exists()) && (removeFile.getName().endsWith(endStr + "zip"))) {
                    removeFile.delete();
                }
            }

            return copyRes;

        } catch (Exception e) {
            LogUtil.info("", "解压失败");
            deleteDirs(decompressDir);
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and links: with dir "/d", an entry "../x"
     * resolves to "/x" and throws. The trailing separator in the prefix stops "/dx" from passing
     * as a path inside "/d".
     */
    private static void ensureInsideDir(String dir, File target) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + target.getPath());
        }
    }

    /**
     * Returns true when no list exists and false for an empty one; otherwise every listed file
     * must exist under updateDir with the listed MD5.
     */
    public static boolean validateFinalFiles(String tempPath, String updateDir) {

        LogUtil.info("tempPath", tempPath);
        List<String> descList = readDescFile(tempPath);
        if (descList == null) {
            Log.e("--Method--", "validateFinalFiles: descFile not exist.");
            return true;
        } else if (descList.size() == 0) {
            Log.e("--Method--", "validateFinalFiles:  descFile cannot read.");
            return false;
        }

        String[] segment;   //path和md5
        String path, md5;
        for (int i = 0; i < descList.size(); i++) {
            String desc = descList.get(i);
            // Each line is "path,md5"; a line with no comma or with a second comma fails the whole
            // check.
            segment = desc.split(",");
            if (segment.length != 2) {
                Log.e("--Method--", "validateFinalFiles:  desc not correct:" + desc);
                return false;
            } else {
                // Backslashes become "/", so "\a\b.png" reads as "/a/b.png".
                segment[0] = segment[0].replaceAll("\\\\", "/");
                // With updateDir "/u" the path is "/u/a/b.png"; with "/u/" the first character of
                // the listed path is dropped, giving the same result.
                if (!updateDir.endsWith(File.separator)) {
                    path = updateDir + segment[0];
                } else {
                    path = updateDir + segment[0].substring(1);
                }
                md5 = segment[1];
            }

            String realMD5 = getFileMD5(path);
            // This is an exact string match against lowercase hex, so an uppercase entry fails; a
            // missing file gives null and also fails.
            if (md5 == null || !md5.equals(realMD5)) {
                return false;
            }
        }

        return true;
    }
}
