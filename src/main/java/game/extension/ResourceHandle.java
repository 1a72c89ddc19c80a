/*
 * Loads a named resource through AdaIO on the first open and keeps the handle in a static map
 * until releaseAll. A resource whose bytes begin with the zip signature is unpacked into parallel
 * lists of entry names and entry bytes. Any other resource becomes a single entry named after the
 * resource. Scripts read the entries by index, the whole content as text or JSON, and a summary
 * map.
 */
package game.extension;

import adapter.AdaIO;

import common.ScriptObj;
import common.Toolkit;

import core.HashMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A game resource read through AdaIO and kept until releaseAll. A zip resource is a list of its
 * entries; any other resource is one entry.
 */
public class ResourceHandle {
    /**
     * Handles are shared by name. After releaseAll, a later open reads the resource again.
     */
    private static final ConcurrentHashMap<String, ResourceHandle> handles = new ConcurrentHashMap<String, ResourceHandle>();

    private final String name;
    /**
     * Stays empty when nothing is read, so a missing resource gives zero entries and size 0.
     */
    private byte[] data = new byte[0];
    /**
     * entries and items always have the same length, and index i of one matches index i of the
     * other.
     */
    private final ArrayList<String> entries = new ArrayList<String>();
    private final ArrayList<byte[]> items = new ArrayList<byte[]>();

    private ResourceHandle(String name) {
        this.name = name;
        try {
            InputStream in = AdaIO.getResourceContent(name);
            // A missing resource leaves the handle empty, and open still caches it.
            if (in == null)
                return;
            data = in.readAllBytes();
            in.close();
            // Checks for the four-byte zip local file header signature.
            if (data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    entries.add(e.getName());
                    // On a ZipInputStream, readAllBytes reads only the current entry, up to its
                    // end.
                    items.add(zip.readAllBytes());
                }
                zip.close();
            } else {
                entries.add(name);
                items.add(data);
            }
        } catch (Exception e) {
            // Entries added before a failure are kept, so a broken zip yields only the entries
            // read before the error.
            e.printStackTrace(System.out);
        }
    }

    public static ResourceHandle open(String name) {
        ResourceHandle handle = handles.get(name);
        // The first open of a name reads the resource; later opens return the same handle.
        if (handle == null) {
            handle = new ResourceHandle(name);
            handles.put(name, handle);
        }
        return handle;
    }

    public static void releaseAll() {
        handles.clear();
    }

    private static String text(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public int getCount() {
        return entries.size();
    }

    public ScriptObj getEntry(int i) {
        // i must be below getCount; items uses the same indexes.
        return new ScriptObj(entries.get(i));
    }

    public ScriptObj getItem(int i) {
        return new ScriptObj(text(items.get(i)));
    }

    public int getItemSize(int i) {
        // The entry's length in bytes, for example 120 for a 120-byte file.
        return items.get(i).length;
    }

    public ScriptObj getContent() {
        // For a zip, this is the archive's own bytes, not the text of an entry.
        return new ScriptObj(text(data));
    }

    /** The whole text as JSON; nil when it is not JSON. */
    public ScriptObj getData() {
        try {
            return Toolkit.parseJSON(data);
        } catch (Exception e) {
            return null;
        }
    }

    public ScriptObj getInfo() {
        // name is the resource name, count the number of entries and size the raw byte length; a
        // zip of 3 files gives count 3.
        HashMap info = new HashMap();
        info.put(new ScriptObj("name"), new ScriptObj(name));
        ScriptObj count = new ScriptObj();
        count.setNum(getCount());
        info.put(new ScriptObj("count"), count);
        ScriptObj size = new ScriptObj();
        size.setNum(data.length);
        info.put(new ScriptObj("size"), size);
        return new ScriptObj(info);
    }
}
