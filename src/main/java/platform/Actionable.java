/*
 * A single-method contract for handing the game an action as an object array.
 */
package platform;

/**
 * Takes actions for the game; the host runs them on its update thread.
 */
public interface Actionable {
    void putAction(Object[] action);
}
