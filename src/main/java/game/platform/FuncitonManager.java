package game.platform;

/**
 * Holds one global IFunction: get returns null until register is called, and each register
 * replaces the previous one.
 */
public class FuncitonManager {

	private static IFunction function = null;
	
	public static synchronized IFunction get()
	{
		return FuncitonManager.function;
	}
	
	public static synchronized void register(IFunction function)
	{
		FuncitonManager.function = function;
	}
}
