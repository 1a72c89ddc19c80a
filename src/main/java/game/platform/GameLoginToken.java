/*
 * Shows a login page in an SWT browser window on its own thread and captures the value the page
 * passes back through a JavaScript function. requestToken resets the shared state and result and
 * starts that thread. The thread moves state from Unknown to Doing, then to Succeeded or Fail, and
 * callers poll getState and getResult. The running flag links the page callback to the event loop:
 * the callback clears it to end the loop. Closing the window also ends the loop, and then reports
 * success with a null value.
 */
package game.platform;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class GameLoginToken {
	
	/**
	 * Volatile because the worker thread writes it while other threads poll it.
	 */
	private static volatile int state = ActionManager.ActionStatusUnkown;

	private static Object[] result = null;
	public static boolean running = true;

	
	// Exposed to the page's JavaScript; the first argument of a call becomes the login result
	static class GsJavaAPI extends BrowserFunction 
	{
		private Object result = null;
	    public GsJavaAPI(Browser browser, String name) 
	    {
	        super(browser, name);
	    }
	    @Override  
	    public Object function(Object[] arguments) 
	    {
	    	// A null argument array returns without clearing running, so the window stays open.
	    	if (arguments == null)
	    		return null;
	    	
	        System.out.println("call GsJavaAPI:" + Arrays.toString(arguments));
	        this.result = (arguments!=null)?arguments[0]:null;
	        // Clearing this ends the event loop in requestToken's worker thread.
	        GameLoginToken.running = false;
	        
	        return this.result;
	    }
	    
	    public Object getResult()
	    {
	    	return this.result;
	    }
	}
	
	/**
	 * Null until the worker finishes successfully, and stays null after a failure.
	 */
	public synchronized static Object[] getResult()
	{
		return GameLoginToken.result;
	}
	
	public synchronized static int getState()
	{
		return GameLoginToken.state;
	}
	
	public static void main(String[] args)
	{
		// The first argument names the login page; without one the default address is used.
		GameLoginToken.requestToken(args.length > 0 ? args[0] : "http://192.168.1.119:8081/index.html?uuid=YOUR_UUID");
	}
	
	public synchronized static void requestToken(final String url)
	{
		// These resets run before the thread starts, so a caller polling right after this sees
		// Unknown rather than Doing.
		GameLoginToken.state = ActionManager.ActionStatusUnkown;
		GameLoginToken.result = null;
		
		GameLoginToken.running = true;
		
		new Thread(new Runnable() {
			public void run() {
				GameLoginToken.state = ActionManager.ActionStatusDoing;
				
				// Creating the Display here makes this worker the UI thread, so every widget and
				// the event loop below must stay on it.
				Display display = new Display();
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				
				try
				{
					Browser browser = new Browser(shell, SWT.NONE);					
					// Registering the name "GsJavaAPI" makes a function of that name callable from
					// the page's script.
					GsJavaAPI api = new GsJavaAPI(browser, "GsJavaAPI");
					
					System.out.println("setting api:" + browser.getJavascriptEnabled());
					browser.setUrl(url);
					
					shell.setSize(1024, 768);
					// Centers the window in the client area: a width of 1920 gives x = 960 - 512 =
					// 448.
					shell.setLocation((Display.getCurrent().getClientArea().width/2) - (shell.getShell().getSize().x/2), 
									(Display.getCurrent().getClientArea().height/2) - (shell.getSize().y/2));
					shell.open();
					
					// The loop ends when the callback clears running or when the user closes the
					// window; both then report success.
					while (GameLoginToken.running && !shell.isDisposed()) 
					{
						if (!display.readAndDispatch())
							display.sleep();
					}
					
					// Wrapping gives a one-element array, whose element is null if the window was
					// closed without a callback.
					GameLoginToken.result = new Object[]{api.getResult()};
					GameLoginToken.state = ActionManager.ActionStatusSucced;
					System.out.println("ret:" + api.getResult());
				}
				catch(SWTException ex)
				{
					// Browser creation failed, for example with no native browser available;
					// result stays null.
					GameLoginToken.state = ActionManager.ActionStatusFail;
			        System.out.println("cann't create Browser: " + ex.getMessage());
				}
				catch(Exception e)
				{
					GameLoginToken.state = ActionManager.ActionStatusFail;
					System.out.println("occurs exception: " + e.getMessage());
				}	
				
				try
				{
					// Runs after success and after failure, releasing the shell and browser with
					// the display.
					display.dispose();
				}
				catch(Exception e)
				{
					System.out.println("dispose occurs an exception: " + e.getMessage());
				}
				
			}
		}).start();
	}
	
}
