/*
 * Decodes one value from a byte range: a type byte, then the matching payload. Arrays and maps
 * recurse for each item, key and value. setData must be called before read, and the byte layout
 * must match the one ScriptWriter writes.
 */
package game.socket;

import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a script value back from the binary form that ScriptWriter writes.
 */
public class ScriptReader {
	private final int capacity;
	private DataInputStream in;

	public ScriptReader(int capacity) {
		this.capacity = capacity;
	}

	public void setData(byte[] data, int offset, int length) {
		// A range longer than capacity is refused before any byte is read.
		if (length > capacity)
			throw new IllegalArgumentException("data of " + length + " bytes exceeds " + capacity);
		in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	public void read(ScriptObj out) throws IOException {
		// An unknown type byte throws IOException; a range that ends early throws EOFException
		// from DataInputStream.
		int type = in.readByte();
		switch (type) {
			case ScriptObj.NUM:
				out.setNum(in.readInt());
				break;
			case ScriptObj.DEC:
				out.setDec(in.readFloat());
				break;
			case ScriptObj.BIG:
				out.setBig(in.readDouble());
				break;
			case ScriptObj.BOL:
				out.setBol(in.readBoolean());
				break;
			case ScriptObj.STR:
				out.setStr(in.readUTF());
				break;
			case ScriptObj.ARY: {
				int count = in.readInt();
				// count comes from the data, and the list is sized to it before any item is read.
				ObjVector list = new ObjVector(count);
				for (int i = 0; i < count; i++) {
					ScriptObj item = new ScriptObj();
					read(item);
					list.append(item);
				}
				out.setAry(list);
				break;
			}
			case ScriptObj.MAP: {
				int count = in.readInt();
				// Keys and values are read in pairs in the written order, so a count of 2 is
				// followed by key, value, key, value.
				HashMap map = new HashMap(count);
				for (int i = 0; i < count; i++) {
					ScriptObj key = new ScriptObj();
					read(key);
					ScriptObj value = new ScriptObj();
					read(value);
					map.put(key, value);
				}
				out.set(new ScriptObj(map));
				break;
			}
			case ScriptObj.NIL:
				// nil clears out instead of setting a value on it.
				out.clear();
				break;
			default:
				throw new IOException("unknown type " + type);
		}
	}
}
