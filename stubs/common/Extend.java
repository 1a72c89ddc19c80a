// Stand-in for the engine's common.Extend (the maker's engine is not in this repository):
// native functions that the scripts call by name.
package common;

import engine.GsVM;

public interface Extend {
    boolean invokeFunction(GsVM machine, String name, Object args, Object result);

    void restart();

    void destroy();
}
