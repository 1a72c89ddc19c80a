/*
 * Encodes one value into an internal buffer, replacing whatever was there, and lets the caller
 * size the bytes and copy them out. write resets the buffer, writes recursively and flushes, so
 * size and copyTo always cover exactly the last value.
 */
package game.socket;

import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a script value in binary form: a type byte (the value's type()), then a number, a
 * float, a double, a boolean byte, a UTF string, or a count followed by the array's items or the
 * map's keys and values. Other values are written as nil.
 */
public class ScriptWriter {
	private final ByteArrayOutputStream bytes;
	private final DataOutputStream out;

	public ScriptWriter(int capacity) {
		// capacity is only the buffer's starting size; the buffer grows as needed.
		bytes = new ByteArrayOutputStream(capacity);
		out = new DataOutputStream(bytes);
	}

	/** Replaces what was written before with this value. */
	public void write(ScriptObj obj) throws IOException {
		bytes.reset();
		writeValue(obj);
		out.flush();
	}

	private void writeValue(ScriptObj obj) throws IOException {
		// A null value is written as nil.
		int type = obj == null ? ScriptObj.NIL : obj.type();
		switch (type) {
			case ScriptObj.NUM:
				out.writeByte(type);
				// A number takes 5 bytes: the type byte and a big-endian int.
				out.writeInt(obj.getNum());
				break;
			case ScriptObj.DEC:
				out.writeByte(type);
				// DEC and BIG are cast from getObj, so the value must hold a Float or a Double
				// respectively.
				out.writeFloat((Float) obj.getObj());
				break;
			case ScriptObj.BIG:
				out.writeByte(type);
				out.writeDouble((Double) obj.getObj());
				break;
			case ScriptObj.BOL:
				out.writeByte(type);
				out.writeBoolean(obj.getBol());
				break;
			case ScriptObj.STR:
				out.writeByte(type);
				// writeUTF uses a 2-byte length, so text whose encoded form exceeds 65535 bytes
				// throws UTFDataFormatException.
				out.writeUTF(obj.getStr());
				break;
			case ScriptObj.ARY: {
				ObjVector list = obj.getAry();
				out.writeByte(type);
				out.writeInt(list.size());
				for (int i = 0; i < list.size(); i++)
					writeValue((ScriptObj) list.get(i));
				break;
			}
			case ScriptObj.MAP: {
				HashMap map = obj.getMap();
				// The count has to come before the entries, so the keys are walked once to count
				// them and a second time to write them.
				int count = 0;
				for (HashMap.Iterator it = map.keys(); it.hasNext(); it.next())
					count++;
				out.writeByte(type);
				out.writeInt(count);
				for (HashMap.Iterator it = map.keys(); it.hasNext();) {
					ScriptObj key = (ScriptObj) it.next();
					writeValue(key);
					writeValue((ScriptObj) map.get(key));
				}
				break;
			}
			default:
				// Nil and any other type become a single type byte.
				out.writeByte(ScriptObj.NIL);
		}
	}

	public int size() {
		return bytes.size();
	}

	public void copyTo(byte[] target, int offset) {
		// target needs size() free bytes from offset; toByteArray makes a copy first.
		System.arraycopy(bytes.toByteArray(), 0, target, offset, bytes.size());
	}
}
