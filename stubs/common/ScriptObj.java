// Stand-in for the engine's common.ScriptObj (the maker's engine is not in this repository):
// one script value, nil, a number, a decimal, a big number, a string, an array, a map, a
// boolean or a native object. Equal values are equal objects, so values can key a map.
package common;

import core.HashMap;
import core.ObjVector;
import extend.Ext_Json;

public class ScriptObj {
    public static final int NIL = 0, NUM = 1, DEC = 2, BIG = 3, STR = 4, ARY = 5, MAP = 6, BOL = 7, OBJ = 8;

    private int type;
    private Object value;

    public ScriptObj() {
    }

    public ScriptObj(String value) {
        setStr(value);
    }

    public ScriptObj(ObjVector value) {
        setAry(value);
    }

    public ScriptObj(HashMap value) {
        put(value == null ? NIL : MAP, value);
    }

    private void put(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int type() {
        return type;
    }

    public void clear() {
        put(NIL, null);
    }

    /** Copies another value; null makes this nil. */
    public void set(ScriptObj other) {
        if (other == null)
            clear();
        else
            put(other.type, other.value);
    }

    public void setNum(int v) {
        put(NUM, v);
    }

    public void setDec(float v) {
        put(DEC, v);
    }

    public void setBig(double v) {
        put(BIG, v);
    }

    public void setBol(boolean v) {
        put(BOL, v);
    }

    public void setStr(String v) {
        put(v == null ? NIL : STR, v);
    }

    public void setAry(ObjVector v) {
        put(v == null ? NIL : ARY, v);
    }

    public void setObj(Object v) {
        put(v == null ? NIL : OBJ, v);
    }

    /** The text of the value; null for nil. */
    public String getStr() {
        return type == NIL ? null : toString();
    }

    public int getNum() {
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        return 0;
    }

    public long getRef() {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean getBol() {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return type != NIL;
    }

    public Object getObj() {
        return value;
    }

    public ObjVector getAry() {
        return type == ARY ? (ObjVector) value : null;
    }

    public HashMap getMap() {
        return type == MAP ? (HashMap) value : null;
    }

    @Override
    public String toString() {
        if (type == ARY || type == MAP)
            return Ext_Json.objToString(this);
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScriptObj))
            return false;
        ScriptObj other = (ScriptObj) o;
        return type == other.type && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
