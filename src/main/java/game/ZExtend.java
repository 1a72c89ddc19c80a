/*
 * Implements the engine's Extend hook: the VM calls invokeFunction with a function name, a
 * ScriptObj argument array and a ScriptObj to fill, and the name's String.hashCode selects a case.
 * A first switch supplies fixed default values only when FuncitonManager has no registered
 * IFunction. A second switch always handles resources, files, downloads, sockets, seeded random
 * numbers, sorting and map-to-array conversion. Names that no case matches go to the registered
 * IFunction, if any. The instance owns one encrypted socket, one connection session, reusable
 * reader and writer buffers and a shared array buffer; restart and destroy release them.
 */
package game;

import adapter.AdaIO;

import common.Extend;
import common.Record;
import common.ScriptObj;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

import engine.GsVM;

import extend.Ext_Json;

import game.extension.AssetHelper;
import game.extension.KeyValueStore;
import game.extension.PlatformUtil;
import game.extension.ResourceHandle;
import game.extension.SeededRandom;
import game.extension.VersionListCodec;
import game.platform.ActionManager;
import game.platform.FuncitonManager;
import game.platform.GameLoginToken;
import game.platform.IFunction;
import game.socket.ConnectionSession;
import game.socket.EncryptedSocket;
import game.socket.HttpDownloader;
import game.socket.ScriptReader;
import game.socket.ScriptWriter;
import game.socket.TextEncoder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ZExtend implements Extend {
	
	/**
	 * Set from PlatformUtil in the constructor; when true, restart and destroy also close the
	 * connection session.
	 */
	private boolean keepAlive;
	/**
	 * Two-slot argument array shared by every comparator call that sortArray makes; its contents
	 * are overwritten on each call.
	 */
	private ScriptObj[] argBuffer;
	/**
	 * Shared vector handed back by the key and value to-array calls when the script does not ask
	 * for a fresh vector.
	 */
	private ObjVector arrayBuffer;
	/**
	 * Count of outstanding uses of arrayBuffer, 0 when free and 1 while a script holds it; start
	 * calls require 0 and end calls require at least 1, otherwise a RuntimeException is thrown.
	 */
	private int arrayDepth;
	/**
	 * Reusable decoder for downloaded binary script data, with a size argument of 1024*128.
	 */
	private ScriptReader scriptReader;
	/**
	 * Reusable encoder for script objects before Base64 encoding, with a size argument of 1024*32.
	 */
	private ScriptWriter scriptWriter;
	/**
	 * Replaced on each open and nulled on close; the state query reports -1 while it is null.
	 */
	private EncryptedSocket encryptedSocket;
	/**
	 * Created from an address string and a port string; the state query gives -1 and the data
	 * query gives null while it is absent.
	 */
	private ConnectionSession socketSession;
	
	public ZExtend() {
		this.keepAlive = false;
		this.arrayBuffer = new ObjVector(1024);
		this.arrayDepth = 0;
		this.scriptReader = new ScriptReader(1024*128);
		this.scriptWriter = new ScriptWriter(1024*32);
		this.keepAlive = PlatformUtil.isKeepAlive();
		this.argBuffer = new ScriptObj[2];
	}

	// 仅处理数组类型的脚本对象，其余返回null
	private static Object[] toObjectArray(ScriptObj script) {
		if (script.type() != 5) {
			return null;
		}
		ObjVector vector = script.getAry();
		Object[] values = new Object[vector.size()];
		for(int i = 0; i < vector.size(); i++) {
			values[i] = ((ScriptObj)vector.get(i)).toString();
		}
		return values;
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	private static ScriptObj toScriptObjArray(Object[] values) {
		ObjVector vector = new ObjVector();
		for(int i = 0; i < values.length; i++) {
			vector.append(new ScriptObj((String)values[i]));
		}
		return new ScriptObj(vector);
	}

	// 将平台同步调用的返回值转换为脚本对象
	public static ScriptObj toScriptObj(Object o) {
		// Dispatch is by runtime type. Null clears the object. Boolean, Integer and Float go to
		// their matching setters, and Double goes to setBig. A String[] becomes a script array.
		// Anything else is cast to String, so any other type throws ClassCastException.
		ScriptObj obj = new ScriptObj();
		if (o == null) {
			obj.clear();
		} else if (o instanceof Boolean) {
			obj.setBol((Boolean) o);
		} else if (o instanceof Integer) {
			obj.setNum((Integer) o);
		} else if (o instanceof Float) {
			obj.setDec((Float) o);
		} else if (o instanceof Double) {
			obj.setBig((Double) o);
		} else if (o instanceof String[]) {
			obj.set(toScriptObjArray((Object[]) o));
		} else {
			obj.setStr((String) o);
		}
		return obj;
	}

	/**
	 * @param machine
	 * @param funcname
	 * @param args ScriptObj[] type
	 * @param ret ScriptObj type
	 */
	@Override
	public boolean invokeFunction(GsVM machine, String funcname, Object args, Object ret) {
		ScriptObj[] argum = (ScriptObj[])args;
		ScriptObj result = (ScriptObj)ret;
		ObjVector temp;
		HashMap target;
		HashMap.Iterator it;
		boolean b1;
		String s1,s2;
		InputStream in;
		byte[] buff;
		int h1,h2;

		// All dispatch keys on funcname.hashCode(), and each case constant is the hash of one
		// function name, so renaming a script function means recomputing its constant.
		h1 = funcname.hashCode();
		IFunction function = FuncitonManager.get();
		// 没有注册平台功能时使用默认实现
		if (function == null) {
			switch (h1) 
			{
				case -1626702538: // getState
					result.setNum(ActionManager.getState());
					return true;
				// The cases from here to the end of this switch return fixed values in place of
				// platform data; only the unique-id case reads stored state.
				case -1257113030:
					result.setNum(1);
					return true;
				case -849777381:
					result.setStr("");
					return true;
				case -542156326:
					Object[] values = ActionManager.getResult();
					if(values != null) {
						result.set(toScriptObjArray(values));
					} else {
						result.set(null);
					}
					return true;
				case -65120089:
					ActionManager.doAction(argum[0].getStr(), toObjectArray(argum[1]));
					return true;
				case 44414001:
					result.setNum(999);
					return true;
				case 472058909:
					result.setStr("00000000-0000-0000-0000-000000000000");
					return true;
				case 491580797:
					result.setStr(loadOrCreateUniqueId());
					return true;
				case 1958493066:
					result.setStr("00-00-00-00-00-00");
					return true;
				case 2104323444:
					result.setNum(256);
					return true;
				default:
					break;
			}
		}
		// This switch runs whether or not a platform function exists; default-mode names that
		// matched nothing above break out of the first switch and arrive here too.
		switch (h1) 
		{
			case -834077524:
				result.setStr(PlatformUtil.getVersion());
				return true;
			case -1242912794:
				s1 = argum[0].getStr();
				result.set(PlatformUtil.query(s1));
				return true;
			case -492110109:
				// Overwriting h1 is harmless because the case is already chosen and returns before
				// the default branch reads h1. The value is formatted as lowercase hex, so 255
				// gives "ff".
				h1 = argum[0].getNum();
				result.setStr(String.format("%x", h1));
				return true;
			case 94639391:
				h1 = argum[0].getNum();
				// Formats the number as a character, so 65 gives "A".
				result.setStr(String.format("%c", h1));
				return true;
			// Reads an entry named by the argument from the last downloaded bytes; on any
			// exception the stack trace is printed and a null string is returned.
			case -540668115:
				s2 = null;
				try {
					s2 = PlatformUtil.extract(HttpDownloader.getData(), argum[0].getStr());
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				result.setStr(s2);
				return true;
			case 583347698:
				b1 = false;
				try {
					b1 = Toolkit.parseZIP(HttpDownloader.getData(), argum[0].getStr());
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				result.setBol(b1);
				return true;
			case 1536059893:
				s1 = argum[0].getStr();
				s2 = argum[1].getStr();
				// The query is joined with "?" when the URL has none, otherwise with "&". For
				// example, "a/b" plus "x=1" gives "a/b?x=1", and "a/b?y=2" gives "a/b?y=2&x=1". A
				// null URL opens nothing, and a null query opens the URL unchanged.
				if(s1 != null) {
					if(s2 != null) {
						if(s1.lastIndexOf("?") == -1) {
							s1 = s1+"?"+s2;
						} else {
							s1 = s1+"&"+s2;
						}
					}
					PlatformUtil.openUrl(s1);
				}
				return true;
			case 599892767:
				// These cases open a ResourceHandle from a path each time; the handle-based cases
				// further down instead take an already opened handle from the argument's object
				// slot.
				result.setNum(ResourceHandle.open(argum[0].getStr()).getCount());
				return true;
			case -1819362684:
				s1 = argum[0].getStr();
				h2 = argum[1].getNum();
				result.set(ResourceHandle.open(s1).getEntry(h2));
				return true;
			case -2070492177:
				s1 = argum[0].getStr();
				result.set(ResourceHandle.open(s1).getInfo());
				return true;
			case -2063108814:
				s1 = argum[0].getStr();
				result.set(ResourceHandle.open(s1).getData());
				return true;
			case 1337204329:
				result.setNum(SeededRandom.getInstance().getSeed());
				return true;
			case -1160673382:
				h1 = argum[0].getNum();
				h2 = argum[1].getNum();
				result.setNum(SeededRandom.getInstance().nextIntInRange(h1, h2));
				return true;
			case 106006099:
				s1 = argum[0].getStr();
				// Returns the code point of the first character; an empty string makes codePointAt
				// throw an index exception.
				h1 = s1.codePointAt(0);
				result.setNum(h1);
				return true;
			case -494238498:
				h1 = argum[0].getNum();
				SeededRandom.getInstance().setSeed(h1);
				return true;
			case -1160673384:
				result.setDec(SeededRandom.getInstance().nextFloat());
				return true;
			case -1160673383:
				h1 = argum[0].getNum();
				result.setNum(SeededRandom.getInstance().nextIntBelow(h1));
				return true;
			case 1984459652:
				EncryptedSocket.setKey(argum[0].getStr());
				return true;
			case -880732783:
				s1 = argum[0].getStr();
				result.setBol(AssetHelper.exists(s1));
				return true;
			case -212469117:
				result.setStr(AssetHelper.get(argum[0].getStr()));
				return true;
			case -622382837:
				s1 = argum[0].getStr();
				h1 = argum[1].getNum();
				h2 = argum[2].getNum();
				// Timeout and heartbeat are multiplied by 1000 before reaching EncryptedSocket, so
				// 5 becomes 5000.
				h2 = h2 * 1000;
				int h3 = argum[3].getNum();
				h3 = h3 * 1000;
				openEncryptedSocket(s1, h1, h2, h3);
				return true;
			case 1702809959:
				closeEncryptedSocket();
				return true;
			case -1374247522:
				result.setNum(getEncryptedSocketState());
				return true;
			case -402955486:
				receiveEncryptedSocketData(result);
				return true;
			case -713906488:
				result.set(this.readDownloadedObject());
				return true;
			case -1986620138:
				result.setBol(sendEncryptedSocketData(argum[0]));
				return true;
			case -1176816696:
				result.setNum(getSocketSessionState());
				return true;
			case 1435107528:
				s1 = argum[0].getStr();
				s2 = argum[1].getStr();
				startSocketSession(s1, s2);
				return true;
			case 868413996:
				result.setStr(getSocketSessionData());
				return true;
			case -1812552559:
				result.setStr(encodeScriptBase64(argum[0]));
				return true;
			case -1851145297:
				result.set(toScriptObjArray(GameLoginToken.getResult()));
				return true;
			case -2124248795:
				result.setNum(GameLoginToken.getState());
				return true;
			case 375104363:
				GameLoginToken.requestToken(argum[0].getStr());
				return true;
			case -1559490391:
				String key = argum[0].getStr();
				// A null key clears the result instead of querying KeyValueStore.
				if(key == null) {
					result.clear();
				} else {
					ScriptObj value = KeyValueStore.get(key);
					result.set(value);
				}
				return true;
			case -1504350047:
				return true;
			case -1181677964:
				result.setNum(HttpDownloader.getState());
				return true;
			case -356677161:
				s1 = argum[0].getStr();
				h2 = argum[1].getNum();
				result.set(ResourceHandle.open(s1).getItem(h2));
				return true;
			case -87264239:
				// The argument must hold a ResourceHandle object, as returned by the case that
				// sets the result with setObj; anything else fails the cast.
				h1 = ((ResourceHandle)argum[0].getObj()).getCount();
				result.setNum(h1);
				return true;
			case -1861107403:
				ResourceHandle handle = (ResourceHandle)argum[0].getObj();
				h1 = argum[1].getNum();
				result.setNum(handle.getItemSize(h1));
				return true;
			case -1092380183:
				result.set(ResourceHandle.open(argum[0].getStr()).getContent());
				return true;
			case 311504154:
				result.set(((ResourceHandle)argum[0].getObj()).getData());
				return true;
			case -556010660:
				result.set(((ResourceHandle)argum[0].getObj()).getInfo());
				return true;
			case -1366787047:
				// Releases the shared array buffer taken by the value start call; calling it
				// without a matching start throws.
				if(arrayDepth < 1){
					throw new RuntimeException("invalid state for endValueToArray:" + arrayDepth);
				}
				arrayDepth -= 1;
				arrayBuffer.clear();
				return true;
			case 85111063:
				try {
					String filename = argum[0].getStr();
					// The whole file is read with one read call sized by available().
					// VersionListCodec turns the bytes into JSON text, which is then parsed as
					// UTF-8 into a script object. Any failure sets the result to null.
					InputStream verInput = adapter.AdaIO.getFileContent(filename);
					byte[] verData = new byte[verInput.available()];
					verInput.read(verData);
					verInput.close();
					String verJson = VersionListCodec.parseVersionList(verData);
					ScriptObj versionList = null;
					try {
						versionList = Ext_Json.parseJSONString(verJson.getBytes("UTF-8"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace(System.out);
					}
					result.set(versionList);
				} catch (Exception e) {
					e.printStackTrace(System.err);
					result.set(null);	
				}
				return true;
			case -1216180599:
				s1 = argum[0].getStr();
				// A missing file and a failed read both clear the result, so the script sees the
				// same empty value either way.
				if(AdaIO.fileIsExist(s1)){
					try {
						in = adapter.AdaIO.getFileContent(s1);
						buff = new byte[in.available()];
						in.read(buff);
						in.close();
						result.setStr(new String(buff, "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
						result.clear();
					}
				} else {
					result.clear();
				}
				return true;
			case -967483635:
				s1 = argum[0].getStr();
				if(AdaIO.fileIsExist(s1)){
					try {
						in = adapter.AdaIO.getFileContent(s1);
						buff = new byte[in.available()];
						in.read(buff);
						in.close();
						// Same read pattern as the text case, but the bytes are parsed as JSON
						// into a script object.
						result.set(Toolkit.parseJSON(buff));
					} catch (Exception e) {
						e.printStackTrace();
						result.clear();
					}
				} else {
					result.clear();
				}
				return true;
			case -703292104:
				try {
					s1 = argum[0].getStr();
					// Saves the last downloaded bytes to the named file; the result is false when
					// nothing has been downloaded or the write throws.
					buff = HttpDownloader.getData();
					if(buff == null){
						result.setBol(false);
					}else{
						adapter.AdaIO.setFileContent(s1,buff);
						result.setBol(true);
					}	
				} catch (Exception e) {
					e.printStackTrace(System.out);
					result.setBol(false);
				}
				return true;
			case 2075267072:
				s1 = null;
				try {
					s1 = new String(HttpDownloader.getData(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace(System.out);
				}
				result.setStr(s1);
				return true;
			case 1058396277:
				// Starts a download from two string arguments and a flag; progress is then polled
				// through the state, downloaded-count and total cases.
				HttpDownloader.download(argum[0].getStr(), argum[1].getStr(), argum[2].getBol());
				return true;
			case 1288590582:
				result.setNum(HttpDownloader.getDownloaded());
				return true;
			case 181943838:
				temp = argum[0].getAry();
				String fun = argum[1].getStr();
				// An empty array gives end -1, so sortArray's loop never runs.
				sortArray(temp, 0, temp.size() - 1, machine, fun);
				return true;
			case 181943839:
				temp = argum[0].getAry();
				GsVM sort_m = ((GsVM)argum[1].getObj());
				String sort_fun = argum[2].getStr();
				// Same as the previous case, but the comparator runs on a VM passed as the second
				// argument rather than on the calling one.
				sortArray(temp, 0, temp.size() - 1, sort_m, sort_fun);
				return true;
			case 92503906:
				target = argum[0].getMap();
				b1 = argum[1].getBol();
				temp = null;
				// When the flag is true, the values go into a new vector that the script may keep.
				// When it is false, they go into the shared arrayBuffer, which must be released by
				// the matching end call before another start.
				if(b1){
					temp = new ObjVector();
				}
				else {
					if(arrayDepth != 0){
						throw new RuntimeException("Illegal state for startValueToArray:" + arrayDepth);
					}
					arrayDepth += 1;
					temp = arrayBuffer;
				}
				temp.clear();
				it = target.values(); // get an iterator
				while(it.hasNext()){
					temp.append(it.next());
				}
				result.setAry(temp);
				return true;
			case 177294763:
				if(arrayDepth < 1){
					throw new RuntimeException("invalid state for endKeyToArray:" + arrayDepth);
				}
				arrayDepth -= 1;
				arrayBuffer.clear();
				return true;
			case -1913762828:
				target = argum[0].getMap();
				// The second argument's ScriptObj itself is used as the lookup key.
				b1 = target.containsKey(argum[1]);
				result.setBol(b1);
				return true;
			case -2060290380:
				target = argum[0].getMap();
				b1 = argum[1].getBol();
				temp = null;
				// Mirrors the value case but collects keys, and shares the same arrayBuffer and
				// arrayDepth, so a key start and a value start cannot overlap.
				if(b1){
					temp = new ObjVector();
				}
				else {
					if(arrayDepth != 0){
						throw new RuntimeException("Illegal state for startKeyToArray:" + arrayDepth);
					}
					arrayDepth += 1;
					temp = arrayBuffer;
				}
				temp.clear();
				it = target.keys(); // get an iterator
				while(it.hasNext()){
					temp.append(it.next());
				}
				result.setAry(temp);
				return true;
			case 188594332:
				result.setObj(ResourceHandle.open(argum[0].getStr()));
				return true;
			case 1102532303:
				s1 = argum[0].getStr();
				result.setStr(TextEncoder.encode(s1));
				return true;
			case 1730610209:
				s1 = argum[0].getStr();
				s2 = argum[1].getStr();
				try{ 
					adapter.AdaIO.setFileContent(s1,s2.getBytes("UTF-8"));			
					result.setBol(true);
				}catch(Exception e){ 
					e.printStackTrace(System.out);
					result.setBol(false);
				}
				return true;
			case 1912964922:
				s1 = argum[0].getStr();
				result.setBol(AdaIO.fileIsExist(s1));
				return true;
			case 860937255:
				result.setNum(HttpDownloader.getTotal());
				return true;
			case 1719759897:
				long pointer = argum[0].getRef();
				// Only prints the reference value; the result is left unchanged.
				System.out.println("GetPointer:"+pointer);
				return true;
			case 283047889:
				result.set(((ResourceHandle)argum[0].getObj()).getContent());
				return true;
			case -1145343916:
				AssetHelper.clear();
				return true;
			case -544663328:
				result.set(((ResourceHandle)argum[0].getObj()).getItem(argum[1].getNum()));
				return true;
			case 1121220557:
				result.set(((ResourceHandle)argum[0].getObj()).getEntry(argum[1].getNum()));
				return true;
			default:
				// 其余调用交给已注册的平台功能处理
				if(function != null) {
					// State, result and doAction are handled here directly because they take a
					// different argument shape. Every other name goes to doActionSync with the
					// first argument converted to an Object array.
					if(h1 == -1626702538) {
						result.setNum(function.getState());
						return true;
					}
					if(h1 == -542156326) {
						Object[] values = function.getResult();
						if(values != null) {
							result.set(toScriptObjArray(values));
						} else {
							result.set(null);
						}
						return true;
					}
					if(h1 == -65120089) {
						function.doAction(argum[0].getStr(), toObjectArray(argum[1]));
						return true;
					}
					try {
						result.set(toScriptObj(function.doActionSync(funcname, toObjectArray(argum[0]))));
						return true;
					} catch (Exception e) {
						// A failing synchronous call returns false, which tells the VM the
						// function was not handled.
						return false;
					}
				}
				// There is no registered platform function and no case matched, so the call is
				// reported as not handled.
				return false;
		}
	}

	@Override
	public void restart() {
		System.out.println("重置游戏环境");
		if(keepAlive) {
			if ( socketSession != null ) {
				socketSession.close();
				socketSession = null;
			}
		}
		ResourceHandle.releaseAll();
	}

	@Override
	public void destroy() {
		System.out.println("卸载游戏环境");
		if ( encryptedSocket != null ) {
			encryptedSocket.close();
			encryptedSocket = null;
		}
		if(keepAlive) {
			if ( socketSession != null ) {
				socketSession.close();
				socketSession = null;
			}
		}
	}



	private void startSocketSession(String ip, String port) {
		// An existing session is closed before the new one is created, so at most one session is
		// held.
		if ( socketSession != null ) {
			closeSocketSession();
		}
		socketSession = new ConnectionSession(ip, port);
	}

	private void closeSocketSession() {
		if ( socketSession != null ) {
			socketSession.close();
			socketSession = null;
		}
	}

	private int getSocketSessionState() {
		int h = -1;
		if ( socketSession == null ) {
			h = -1;
		} else {
			h = socketSession.getState();
		}
		return h;
	}

	/**
	 * 获取会话中的内容，会话不存在时返回null
	 */
	private String getSocketSessionData() {
		String s = null;
		if ( socketSession == null ) {
			s = null;
		} else {
			s = socketSession.getData();
		}
		return s;
	}

	/**
	 * Sorts in place with a median-of-three quicksort, where comparator(a, b) being true means a
	 * belongs before b. Ranges of two or three elements are finished by the median step alone. For
	 * example, [3,1,2] with less-than first swaps the ends to get [2,1,3], then swaps mid with
	 * begin to get [1,2,3], and stops.
	 */
	private void sortArray(ObjVector array, int begin, int end, GsVM machine, String fun){
		int i, last;
		while(begin < end){
			if(this.invokeComparator(machine, fun, array.get(end),array.get(begin))) {
				Object temp = array.get(begin);
				array.set(begin, array.get(end));
				array.set(end, temp);
			}
			if(end-begin == 1) break;
			int mid = (begin+end)/2;
			if(this.invokeComparator(machine, fun, array.get(mid), array.get(begin))){
				Object temp = array.get(mid);
				array.set(mid, array.get(begin));
				array.set(begin, temp);
			}else if(this.invokeComparator(machine, fun, array.get(end),array.get(mid))) {
				Object temp = array.get(mid);
				array.set(mid, array.get(end));
				array.set(end, temp);
			}
			if(end-begin == 2) break;
			// The pivot is the median value now at mid; it is parked at end-1 so partitioning runs
			// between begin and end-1, with begin and end already on the correct sides.
			Object temp = array.get(mid);
			Object obj = array.get(mid);
			array.set(mid, array.get(end-1));
			array.set(end-1, obj);
			last = begin;
			// last moves right past elements that sort before the pivot, and i moves left past
			// elements that sort after it; each out-of-place pair is swapped until the scans
			// cross.
			for(i = end-1;;){
				while(++last <= end && this.invokeComparator(machine, fun, array.get(last), temp)) {
				};
				while(--i >= begin && this.invokeComparator(machine, fun, temp, array.get(i))) {
				};
				if(i < last)break;
				obj = array.get(last);
				array.set(last, array.get(i));
				array.set(i, obj);
			}
			// Moves the pivot from end-1 into its final slot at last.
			obj = array.get(last);
			array.set(last, array.get(end-1));
			array.set(end-1, obj);
			// Recurses into the smaller side and keeps looping on the larger one, which bounds
			// recursion depth to the logarithm of the range size.
			if(last-begin<end-last){
				sortArray(array, begin, last-1, machine, fun);
				begin = last+1;
			}else{
				sortArray(array, last+1, end, machine, fun);
				end = last-1;
			}
		}
	}
	
	
	/**
	 * Calls the named script function on the given VM with the two elements, and its boolean
	 * result says whether o1 sorts before o2. Both objects must be ScriptObj.
	 */
	private boolean invokeComparator(GsVM machine, String funcName, Object o1, Object o2) {
		argBuffer[0] = (ScriptObj)o1;
		argBuffer[1] = (ScriptObj)o2;
		return machine.invoke(funcName, argBuffer).getBol();
	}
	

	private int getEncryptedSocketState() {
		if(encryptedSocket != null){
			return encryptedSocket.getState();
		}
		return -1;
	}

	private void openEncryptedSocket(String host, int port, int timeout, int heartbeat) {
		if ( encryptedSocket != null ) {
			closeEncryptedSocket();
		}
		encryptedSocket = new EncryptedSocket(host,port,timeout,heartbeat);
	}

	private void closeEncryptedSocket() {
		if ( encryptedSocket != null ) {
			encryptedSocket.close();
			encryptedSocket = null;
		}
	}

	/**
	 * With no socket open, sending reports true; otherwise the object is serialised to JSON text
	 * and the socket's send result is returned.
	 */
	private boolean sendEncryptedSocketData(ScriptObj script) {
		if(encryptedSocket == null){
			return true;
		}
		return encryptedSocket.send(Ext_Json.objToString(script));
	}
	
	/**
	 * With no socket, an empty "{}" message or JSON that parses to null, the output is an empty
	 * string. When no message is pending, the output is null. Otherwise it is the parsed script
	 * object.
	 */
	private void receiveEncryptedSocketData(ScriptObj output) {
		if(encryptedSocket == null) {
			output.setStr("");
			return;
		} 
		ScriptObj result = null;
		String text = encryptedSocket.receive();	
		if ( text == null ) {
			output.set(null);
			return;
		}
		if(text.equals("{}")) {
			output.setStr("");
			return;
		}
		
		try {
			result = Ext_Json.parseJSONString(text.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.out);
		}
		
		if(result == null) {
			output.setStr("");
		} else {
			output.set(result);
		}
	}

	/**
	 * Decodes the last downloaded bytes with the shared ScriptReader into a new ScriptObj; any
	 * exception, including the one raised when nothing has been downloaded, yields null.
	 */
	private ScriptObj readDownloadedObject() {
		ScriptObj result = null;
		try {
			byte[] buff = HttpDownloader.getData();
			this.scriptReader.setData(buff,0,buff.length);
			result = new ScriptObj();
			this.scriptReader.read(result);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			result = null;
		}
		return result;
	}
	
	/**
	 * Serialises with the shared ScriptWriter, copies exactly size() bytes out and Base64-encodes
	 * them; any exception yields null.
	 */
	private String encodeScriptBase64(ScriptObj obj) {
		String result = null;
		try {
			this.scriptWriter.write(obj);
			byte[] buff = new byte[this.scriptWriter.size()];
			this.scriptWriter.copyTo(buff, 0);
			result = Toolkit.base64encode(buff, false);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			result = null;
		}
		return result;
	}

	/**
	 * When Record.select on the index reports false, a new random UUID is stored under the id key
	 * and saved. Otherwise the store is loaded and its stored id is returned. Any exception yields
	 * an empty string.
	 */
	private String loadOrCreateUniqueId() {
		String result = "";
		try {
			String index = "unqueid";
			String key = "id";
			if (!Record.select(index)) {
				result = UUID.randomUUID().toString();
				Record.set(key, new ScriptObj(result));
				Record.save();
			} else {
				Record.load();
				result = Record.get(key).getStr();
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
}
