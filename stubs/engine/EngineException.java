// Stand-in for the engine's engine.EngineException (the maker's engine is not in this repository).
package engine;

public class EngineException extends RuntimeException {
    public EngineException(String message) {
        super(message);
    }
}
