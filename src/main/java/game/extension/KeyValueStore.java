/*
 * Looks up key in the gameRecod preferences and wraps the answer as a script value.
 */
package game.extension;

import adapter.AdaIO;

import common.ScriptObj;

import platform.SharedPreferencesUtil;

/**
 * Reads the values that Platform's saveAppRecord stores.
 */
public class KeyValueStore {
    /** The stored value, nil when the key has none. */
    public static ScriptObj get(String key) {
        return new ScriptObj(SharedPreferencesUtil.find(AdaIO.getContext(), "gameRecod", key));
    }
}
