// Stand-in for the engine's extend.Ext_Json (the maker's engine is not in this repository):
// JSON text to script values and back, handed on to Gson.
package extend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import common.ScriptObj;
import core.HashMap;
import core.ObjVector;
import java.util.Map;

public class Ext_Json {
    /** The value of the JSON text, or null when the text is not JSON. */
    public static ScriptObj parseJSONString(byte[] data, String charset) throws java.io.UnsupportedEncodingException {
        try {
            return toScript(JsonParser.parseString(new String(data, charset)));
        } catch (com.google.gson.JsonParseException e) {
            return null;
        }
    }

    public static String objToString(ScriptObj obj) {
        return toJson(obj).toString();
    }

    private static ScriptObj toScript(JsonElement e) {
        ScriptObj obj = new ScriptObj();
        if (e.isJsonObject()) {
            HashMap map = new HashMap();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                map.put(new ScriptObj(entry.getKey()), toScript(entry.getValue()));
            obj = new ScriptObj(map);
        } else if (e.isJsonArray()) {
            ObjVector list = new ObjVector();
            for (JsonElement item : e.getAsJsonArray())
                list.append(toScript(item));
            obj.setAry(list);
        } else if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean())
                obj.setBol(p.getAsBoolean());
            else if (p.isString())
                obj.setStr(p.getAsString());
            else if (p.getAsDouble() == (int) p.getAsDouble())
                obj.setNum((int) p.getAsDouble());
            else
                obj.setBig(p.getAsDouble());
        }
        return obj;
    }

    private static JsonElement toJson(ScriptObj obj) {
        if (obj == null)
            return JsonNull.INSTANCE;
        switch (obj.type()) {
        case ScriptObj.ARY: {
            JsonArray array = new JsonArray();
            ObjVector list = obj.getAry();
            for (int i = 0; i < list.size(); i++)
                array.add(toJson((ScriptObj) list.get(i)));
            return array;
        }
        case ScriptObj.MAP: {
            JsonObject object = new JsonObject();
            HashMap map = obj.getMap();
            for (HashMap.Iterator it = map.keys(); it.hasNext();) {
                Object key = it.next();
                object.add(key.toString(), toJson((ScriptObj) map.get(key)));
            }
            return object;
        }
        case ScriptObj.NUM:
        case ScriptObj.DEC:
        case ScriptObj.BIG:
            return new JsonPrimitive((Number) obj.getObj());
        case ScriptObj.BOL:
            return new JsonPrimitive(obj.getBol());
        case ScriptObj.STR:
            return new JsonPrimitive(obj.getStr());
        default:
            return JsonNull.INSTANCE;
        }
    }
}
