/*
 * Locates resources across a patch directory, a versioned download cache, the app assets and two
 * packed index files. initialize sets a base directory on external storage and then loads, in
 * order, the version map from version.json, the pack indexes resource.out and update.out, and the
 * asset name remap. getResourceContent and resourceIsExist then consult these sources in a fixed
 * priority. All state is static and shared, including a 2 MiB buffer that readStream reuses for
 * every decompressed entry.
 */
package adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.HashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

public final class AdaIO {
    /**
     * Each pack file loads from out/<version>/ in the cache when version.json lists a version
     * above localVersion, otherwise from assets.
     */
    public static final String ResourceFile = "resource.out";
    public static final String UpdateFile = "update.out";
    public static final String PatchDirectory = "patch";
    public static String baseDirectory;
    public static AssetManager manager;
    public static PackIndex resourceIndex;
    public static PackIndex updateIndex;
    public static Context context;
    public static HashMap versionMap = new HashMap();
    /**
     * The build version, read from the "version" asset. A name whose listed version is above it is
     * not read from assets.
     */
    public static int localVersion = 1000;
    public static boolean patchEnabled;
    public static String imageFormat = "rgba/";

    /**
     * readStream returns a stream over this shared buffer, so each result is valid only until the
     * next readStream call overwrites it.
     */
    public static byte[] buffer = new byte[2097152];

    /**
     * An in-memory pack: a table of int triples sorted by hash, plus the concatenated entry bytes
     * that the offsets point into.
     */
    public static class PackIndex {
        public int[] index;
        public byte[] data;

        // binary search over (hash, offset, length) triples sorted by hash
        public int find(String name) {
            int low = 0;
            int hash = name.hashCode();

            // high is a triple index, not an int index. A match returns the position of the offset
            // field: a hit at triple 2 returns 7, so index[7] is the offset and index[8] the
            // length. Only hashes are compared, so names with equal hashCode resolve to the same
            // entry.
            for (int high = index.length / 3 - 1; high >= low; ) {
                int mid = low + ((high - low) >> 1);
                int midHash = index[mid * 3 + 0];
                if (hash == midHash)
                    return mid * 3 + 1;
                if (hash > midHash)
                    low = mid + 1;
                else
                    high = mid - 1;
            }

            return -1;
        }

        /**
         * Returns a stream over the shared data array without copying, or null when the name's
         * hash is absent.
         */
        public InputStream openEntry(String name) {
            int nIndex = find(name);
            if (nIndex >= 0) {
                int[] entries = this.index;
                // nIndex points at the offset, and the int after it is the length.
                int offset = entries[nIndex + 0];
                ++nIndex;
                int length = entries[nIndex];
                return new ByteArrayInputStream(this.data, offset, length);
            } else {
                return null;
            }
        }

        /**
         * Expected layout: an entry count, then count*3 ints, then the entry bytes. data takes
         * whatever in.available() reports after the table.
         */
        public PackIndex(DataInputStream in) {
            try {
                index = new int[(in.readInt() * 3)];

                for (int i = 0; i < index.length; ++i) {
                    index[i] = in.readInt();
                }

                data = new byte[in.available()];
                in.readFully(data);
            } catch (Throwable thrown) {
                // Rethrows checked exceptions such as IOException unchanged without declaring
                // them, so callers see the raw exception type.
                throw sneakyThrow(thrown);
            }
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    /**
     * Reads the whole stream into the shared buffer. The source stream is not closed.
     */
    public static InputStream readStream(InputStream in) {
        try {
            int offset = 0;

            while (true) {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0)
                    break;

                offset += read;
            }

            return new ByteArrayInputStream(buffer, 0, offset);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static HashMap fileRemap;

    /**
     * Only asset lookups use this. Returns the name itself when no remap table is loaded or the
     * name has no entry.
     */
    public static String remapFile(String name) {
        String newName = (fileRemap != null) ? (String) fileRemap.get(name) : null;

        return newName != null ? newName : name;
    }

    /**
     * Deletes children first because File.delete does not remove a non-empty directory.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();

            for (int i = 0; i < files.length; i++)
                deleteRecursive(files[i]);
        }

        fileOrDirectory.delete();
    }

    /**
     * The update pack wins over the base pack for the same name. Compressed types are gunzipped
     * into the shared buffer, and any failure returns null.
     */
    public static InputStream openResourceStream(String name) {
        InputStream is = updateIndex != null ? updateIndex.openEntry(name) : null;

        if (is == null)
            is = resourceIndex != null ? resourceIndex.openEntry(name) : null;

        try {
            return (is != null && isCompressed(name))
                    ? readStream(new GZIPInputStream(is))
                    : is;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A name absent from version.json gets 1000, the same default as localVersion, so it counts as
     * bundled.
     */
    public static int getVersion(String name) {
        Integer version = (Integer) versionMap.get(name);

        return version != null ? version : 1000;
    }

    /**
     * Example: "a.ie" at version 1005 with imageFormat "rgba/" gives "rgba/1005/a.ie", "x.out"
     * gives "out/1005/x.out", and other names go under comm/.
     */
    public static String cachedPath(String name) {
        String prefix = name.endsWith(".out") ? "out/" : (name.endsWith(".ie")) ? imageFormat : "comm/";
        Integer version = (Integer) versionMap.get(name);

        return prefix + (version != null ? version : 1000) + "/" + name;
    }

    /**
     * Leaves a plain file untouched. Otherwise it removes the directory and recreates it empty.
     */
    public static void clearDirectory(String path) {
        File dir = new File(baseDirectory + path);

        if (dir.isFile())
            return;

        deleteRecursive(dir);

        dir.mkdirs();
    }

    /**
     * Membership is by hash only, as in PackIndex.find.
     */
    public static boolean hasResource(String name) {
        return ((resourceIndex != null && resourceIndex.find(name) >= 0) ||
                (updateIndex != null && updateIndex.find(name) >= 0));
    }

    public static void deleteFile(String path) {
        new File(baseDirectory + path).delete();
    }

    /**
     * Entries with these suffixes are gunzipped by openResourceStream.
     */
    public static boolean isCompressed(String name) {
        return (name.endsWith(".csv") ||
                name.endsWith(".ce") ||
                name.endsWith(".ee") ||
                name.endsWith(".te") ||
                name.endsWith(".cs"));
    }

    public static boolean fileIsExist(String path) {
        return new File(baseDirectory + path).exists();
    }

    public static String getBaseDirectory() {
        return baseDirectory;
    }

    public static Context getContext() {
        return context;
    }

    public static InputStream getFileContent(String path) {
        try {
            return new FileInputStream(baseDirectory + path);
        } catch (Exception e) {
            return null;
        }
    }

    public static String[] getFileList(String path) {
        return (new File(baseDirectory + path)).list();
    }

    /**
     * Measures the external storage root, which is not baseDirectory when that is the app-specific
     * directory.
     */
    public static long getFreeSpace() {
        return (new StatFs(Environment.getExternalStorageDirectory().getPath())).getFreeBytes();
    }

    /**
     * Priority: the patch file when enabled, then the cached download for a name in the packs,
     * then the asset when its version is not above the build, and last the pack entry itself.
     * Example: "b.te" listed at 1005 with localVersion 1000 and no cached file skips assets and
     * returns the gunzipped pack entry.
     */
    public static InputStream getResourceContent(String name) {
        if (patchEnabled) {
            String patch = PatchDirectory + "/" + name;
            if (fileIsExist(patch))
                return getFileContent(patch);
        }

        if (hasResource(name)) {
            // Only a downloaded file at cachedPath is used here. The pack copy of the same name is
            // tried last.
            InputStream is = getFileContent(cachedPath(name));
            if (is != null)
                return is;
        }

        try {
            // An asset that is missing or fails to open falls through to the pack.
            if (getVersion(name) <= localVersion)
                return manager.open(remapFile(name));
        } catch (Exception e) {

        }

        return openResourceStream(name);
    }

    public static void initialize(Context context) {
        manager = context.getAssets();
        AdaIO.context = context;

        // The storage directory is named from the app_name_en string resource.
        String appName = context.getString(
                context.getResources().getIdentifier("app_name_en", "string", context.getPackageName())
        );

        // Below API 23 this uses the shared external storage root, otherwise the app-specific
        // external files directory.
        if (context.getApplicationInfo().targetSdkVersion < 23)
            baseDirectory = Environment.getExternalStorageDirectory() + "/" + appName + "/";
        else
            baseDirectory = context.getExternalFilesDir(appName).getAbsolutePath() + "/";

        (new File(baseDirectory)).mkdirs();
        (new File(baseDirectory + PatchDirectory)).mkdirs();

        // Versions must load first, because loadOutline picks each pack's source by its version.
        loadVersion();
        loadOutline();
        loadFileRemap();
    }

    public static void loadFileRemap() {
        try {
            DataInputStream in = new DataInputStream(manager.open("remap"));

            // Any read error sets the table to null, so a partly read remap is never used.
            fileRemap = new HashMap(10240);

            // Format: an int count, then count pairs of modified-UTF-8 strings, the requested name
            // first and the asset name second.
            int count = in.readInt();

            for (int i = 0; i < count; i++)
                fileRemap.put(in.readUTF(), in.readUTF());

            in.close();
        } catch (Exception e) {
            fileRemap = null;
        }
    }

    /**
     * Each pack loads on its own. A failure leaves only that index null, and lookups skip a null
     * index.
     */
    public static void loadOutline() {
        try {
            InputStream in;
            Integer version = (Integer) versionMap.get(ResourceFile);

            if (version != null && version > localVersion)
                in = getFileContent("out/" + version + "/" + ResourceFile);
            else
                in = manager.open(ResourceFile);

            resourceIndex = new PackIndex(new DataInputStream(new BufferedInputStream(in)));

            in.close();
        } catch (Exception e) {
            resourceIndex = null;
        }

        try {
            InputStream in;
            Integer version = (Integer) versionMap.get(UpdateFile);

            if (version != null && version > localVersion)
                in = getFileContent("out/" + version + "/" + UpdateFile);
            else
                in = manager.open(UpdateFile);

            updateIndex = new PackIndex(new DataInputStream(new BufferedInputStream(in)));

            in.close();
        } catch (Exception e) {
            updateIndex = null;
        }
    }

    /**
     * version.json maps version-number keys to arrays of names; for example, {"1005": ["a.ie"]}
     * puts a.ie at 1005. The "version" key is skipped. Any parse error empties the map, so every
     * name falls back to 1000.
     */
    public static void loadVersion() {
        try {
            InputStreamReader reader = new InputStreamReader(getFileContent("version.json"), "UTF-8");
            JsonObject obj = (new Gson()).fromJson(reader, JsonObject.class);
            reader.close();
            Iterator<Entry<String, JsonElement>> iter = obj.entrySet().iterator();

            while (iter.hasNext()) {
                Entry<String, JsonElement> entry = iter.next();
                String key = entry.getKey();

                if (key.equals("version"))
                    continue;
                JsonArray array = (JsonArray) entry.getValue();

                Integer version = new Integer(key);

                for (int i = 0; i < array.size(); i++)
                    versionMap.put(array.get(i).getAsString(), version);
            }
        } catch (Exception e) {
            versionMap.clear();
        }

        // The bundled "version" asset holds the build number as text. If it is missing or
        // unparsable, localVersion keeps its current value.
        try {
            InputStream in = manager.open("version");
            byte[] bs = new byte[in.available()];

            in.read(bs);
            in.close();

            String version = (new String(bs)).trim();

            localVersion = Integer.parseInt(version);
        } catch (Exception e) {

        }
    }

    /**
     * Checks sources in the same order as getResourceContent.
     */
    public static boolean resourceIsExist(String name, boolean compressed) {
        if (patchEnabled) {
            String path = PatchDirectory + "/" + name;
            if (fileIsExist(path))
                return true;
        }

        if (getVersion(name) <= localVersion) {
            try {
                manager.open(remapFile(name)).close();
                return true;
            } catch (Exception e) {
            }
        }

        // With compressed true, an entry that is only in the packs is enough. With false, the
        // downloaded file at cachedPath must also exist.
        return hasResource(name) && (compressed || fileIsExist(cachedPath(name)));
    }

    /**
     * Synchronized on the class, so concurrent writers run one at a time. Missing parent
     * directories are created first, and errors are printed and swallowed.
     */
    public static synchronized void setFileContent(String path, byte[] value) {
        try {
            int i = path.lastIndexOf("/");
            if (i >= 0) {
                File dir = new File(baseDirectory + path.substring(0, i));
                if (!dir.exists())
                    dir.mkdirs();
            }

            OutputStream out = new FileOutputStream(baseDirectory + path);

            out.write(value);
            out.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Sets the cache subdirectory for .ie names; for example, "etc" gives "etc/".
     */
    public static void setImageFormat(String name) {
        imageFormat = name + "/";
    }

    public static void setLocalVersion(int version) {
        localVersion = version;
    }

    public static void usePatch(boolean enabled) {
        patchEnabled = enabled;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
