/*
 * The calls a registered platform function answers: an action with arguments, a synchronous action
 * that returns a value, and a state and result to read.
 */
package game.platform;

/**
 * Platform functions that a program embedding the engine registers with FuncitonManager; on
 * Android GameExtend answers these calls through Platform, so nothing here registers one.
 */
public interface IFunction {
	int getState();

	Object[] getResult();

	void doAction(String action, Object[] args);

	Object doActionSync(String action, Object[] args);
}
