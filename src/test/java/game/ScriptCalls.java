/*
 * Lets tests call the game extension's functions directly. It loads game.GameExtend by reflection,
 * converts plain Java arguments into ScriptObj values and turns a hash into a name with that hash.
 * A call fails when the extension does not handle the function. vm is passed along on every call
 * and is null unless a test sets it.
 */
package game;

import common.Extend;
import common.ScriptObj;
import core.ObjVector;
import engine.GsVM;

/** Calls script functions as the engine does: by a name of the function's hash. */
public class ScriptCalls {
    final Extend extend;
    GsVM vm;

    ScriptCalls() throws Exception {
        // Class.forName with newInstance needs a no-argument constructor. A missing class or a
        // failing constructor is thrown out of this constructor.
        extend = (Extend) Class.forName("game.GameExtend").newInstance();
    }

    /** A name whose String.hashCode() is hash: seven characters from '0' on, in base 31. */
    public static String named(int hash) {
        // base is the hash of "0000000", 48 times (31^6 + … + 1). Subtracting it mod 2^32 leaves
        // what the seven base-31 digits must add, and since 31^7 exceeds 2^32 every value fits.
        // For example, base gives "0000000" and base + 32 gives "0000011"; the digits run from '0'
        // to 'N'.
        long base = 0;
        for (int i = 0; i < 7; i++)
            base = base * 31 + '0';
        long x = ((hash & 0xFFFFFFFFL) - base) & 0xFFFFFFFFL;
        char[] name = new char[7];
        for (int i = 6; i >= 0; i--) {
            name[i] = (char) ('0' + x % 31);
            x /= 31;
        }
        return new String(name);
    }

    /**
     * A ScriptObj is returned as the same object. Integer, Boolean and String fill the matching
     * slot, and Object[] becomes an array converted element by element. Any other non-null object,
     * a Long or Float included, is stored with setObj. null leaves a new ScriptObj untouched.
     */
    public static ScriptObj value(Object o) {
        if (o instanceof ScriptObj)
            return (ScriptObj) o;
        ScriptObj v = new ScriptObj();
        if (o instanceof Integer)
            v.setNum((Integer) o);
        else if (o instanceof Boolean)
            v.setBol((Boolean) o);
        else if (o instanceof String)
            v.setStr((String) o);
        else if (o instanceof Object[]) {
            ObjVector list = new ObjVector();
            for (Object item : (Object[]) o)
                list.append(value(item));
            v.setAry(list);
        } else if (o != null)
            v.setObj(o);
        return v;
    }

    ScriptObj call(int hash, Object... args) {
        ScriptObj[] values = new ScriptObj[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = value(args[i]);
        ScriptObj result = new ScriptObj();
        // invokeFunction returns false for a name it does not handle, which becomes an
        // IllegalStateException naming the hash.
        if (!extend.invokeFunction(vm, named(hash), values, result))
            throw new IllegalStateException("no function " + hash);
        return result;
    }
}
