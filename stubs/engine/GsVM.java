// Stand-in for the engine's engine.GsVM (the maker's engine is not in this repository):
// the script machine, which calls a script function by name.
package engine;

import common.ScriptObj;

public interface GsVM {
    ScriptObj invoke(String function, ScriptObj[] args);
}
