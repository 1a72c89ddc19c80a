// Stand-in for the engine's common.Toolkit (the maker's engine is not in this repository):
// buffer, number, zip, JSON and Base64 helpers.
package common;

import adapter.AdaIO;
import adapter.GlRenderer;
import extend.Ext_Json;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Toolkit {
    public static ByteBuffer getNativeBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /** The number of characters of the number, its sign included. */
    public static int intLength(int n) {
        return Integer.toString(n).length();
    }

    /** [0]: the digit count; [1]: left for the sign; from [2]: the digits of the number without its sign. */
    public static char[] parseNumber(int n) {
        String digits = Long.toString(Math.abs((long) n));
        char[] list = new char[digits.length() + 2];
        list[0] = (char) digits.length();
        digits.getChars(0, digits.length(), list, 2);
        return list;
    }

    /** A GL buffer filled with the data; returns its id. */
    public static int buildBuffer(GlRenderer gl, int target, ByteBuffer data) {
        int[] ids = new int[1];
        gl.genBuffers(1, ids, 0);
        gl.bindBuffer(target, ids[0]);
        gl.bufferData(target, data.remaining(), data, 35044); // GL_STATIC_DRAW
        return ids[0];
    }

    /** Unpacks a zip into the folder of that name in the game's files; false when it is no zip. */
    public static boolean parseZIP(byte[] zip, String folder) throws java.io.IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        boolean any = false;
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            if (!e.isDirectory())
                AdaIO.setFileContent(folder + "/" + e.getName(), in.readAllBytes());
            any = true;
        }
        in.close();
        return any;
    }

    public static ScriptObj parseJSON(byte[] data) throws java.io.UnsupportedEncodingException {
        return Ext_Json.parseJSONString(data, "UTF-8");
    }

    public static String base64encode(byte[] data, boolean urlSafe) {
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
    }
}
