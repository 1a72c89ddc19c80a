/*
 * Joins the game engine to the SDK Platform. createEngine fixes some Config values and loads a
 * game extension by reflection. It then builds the GsManager engine, and initGame creates the
 * Platform. Other threads queue actions through putAction, and onUpdate drains them in order under
 * the queue's lock. Script calls arrive through invoke and are routed by command-name hash to
 * Platform, and activity lifecycle events are forwarded to Platform.doAction once it exists.
 */
package com.zenravio.engine10;

import adapter.AdaApplicationImp;
import adapter.Engine;
import adapter.RuntimeInfo;

import android.content.Intent;

import common.Extend;
import common.ScriptObj;

import core.ObjQueue;
import core.ObjVector;

import engine.Config;
import engine.GsManager;

import java.util.Arrays;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplicationImp implements Actionable
{
	public Platform	sdkPlatform;
	/**
	 * Shared between putAction callers and onUpdate; both lock on it before touching it.
	 */
	public ObjQueue actionQueue = new ObjQueue();
	
	@Override
	public Engine createEngine(RuntimeInfo runtime)
	{
		Config.set("OS", 1);
		Config.set("Resolution", 1);
		Config.set("Quality", 1);

		Extend extend = null;

		try
		{
			// If loading fails, the trace is printed and GsManager receives a null extension.
			extend = (Extend) Class.forName("game.GameExtend").newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		gsManager = new GsManager(this, runtime, extend);
		return gsManager;
	}

	@Override
	public void initGame()
	{
		sdkPlatform = new Platform(this, this);
		Config.set("Agent", 500);
		Config.set("Channel", 1);
	}
	
	@Override
	public boolean isFeatureEnabled()
	{
		return false;
	}

	public GsManager gsManager;

	public boolean needKeyEvent = false;

	@Override
	public void onUpdate()
	{
		// Refreshed every update so shouldInterceptBack follows the latest config value.
		needKeyEvent = Config.getBoolean("NeedKeyEvent");
		
		// The lock is held while actions run, so other threads calling putAction wait until the
		// queue is empty; an action that queues another on the same thread re-enters the lock and
		// is drained in this same loop.
		synchronized(actionQueue)
		{
			while(actionQueue.size() > 0)
				handleAction((Object[])actionQueue.removeFirst());
		}
	}

	@Override
	public void showExitDialog()
	{
		// When this flag is set, exit is handed to the SDK and the default dialog is skipped.
		if (Config.getBoolean("AppWillCheckExit"))
		{
			sdkPlatform.doAction("Exit", null);
			return;
		}

		super.showExitDialog();
	}

	@Override
	public void putAction(Object[] action)
	{
		synchronized(actionQueue)
		{
			actionQueue.appendLast(action);
		}
	}

	public void handleAction(Object[] action)
	{
		System.out.println("doAction " + Arrays.toString(action));
		
		String command = (String) action[0];

		if (command.equals("InitializeConfig"))
		{
			// Entries come in name, type, value triples after the command. Example:
			// {"InitializeConfig","Sound","Boolean","true","Level","Number","3"} sets Sound true
			// and Level 3. The length must be 1 plus a multiple of 3, or the last partial triple
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 1; i < action.length; i += 3)
			{
				String name = (String) action[i + 0];
				String type = (String) action[i + 1];
				String value = (String) action[i + 2];

				if (type.equals("Boolean"))
				{
					Config.set(name, Boolean.parseBoolean(value));
					continue;
				}

				if (type.equals("Number"))
				{
					// A non-integer value throws NumberFormatException and stops the remaining
					// triples.
					Config.set(name, Integer.parseInt(value));
					continue;
				}

				if (type.equals("String"))
				{
					Config.set(name, value);
					continue;
				}
			}

			return;
		}

		// Commands other than the three handled here are ignored.
		if (command.equals("RestartGame"))
		{
			gsManager.restartGame();
			return;
		}

		if (command.equals("ExitGame"))
		{
			gsManager.exitGame();
			return;
		}
	}

	@Override
	public boolean invoke(String command, Object params, Object result)
	{
		ScriptObj[] vals = (ScriptObj[]) params;
		ScriptObj ret = (ScriptObj) result;

		// script commands are dispatched by the hash of their name
		switch (command.hashCode())
		{
		case -542156326:
			// Matched cases fill ret and return true; an unmatched hash returns false so the
			// caller can try elsewhere.
			ret.set(toScriptObj(sdkPlatform.getResult()));
			return true;

		case 44414001:
			ret.setNum(1);
			return true;

		case -1257113030:
			ret.setNum(1);
			return true;

		case -1626702538:
			ret.setNum(sdkPlatform.getState());
			return true;

		case -65120089:
			// The first argument names the SDK action; the second becomes its parameters, or null
			// when it is not an array.
			sdkPlatform.doAction(vals[0].getStr(), toObjectArray(vals[1]));
			return true;
		}

		return false;
	}

	public final Object[] toObjectArray(ScriptObj scriptObj)
	{
		// Any script type other than 5 yields null rather than an array.
		if(scriptObj.type() != 5)
			return null;

		ObjVector funcs =  scriptObj.getAry();
		Object[] result = new Object[funcs.size()];
		
		for(int i = 0; i < funcs.size();i++)
			result[i] = ((ScriptObj)funcs.get(i)).toString();
		
		return result;
	}
	
	public final ScriptObj toScriptObj(Object[] t)
	{
		final ObjVector result = new ObjVector();
		
		for(int i = 0; i < t.length;i++)
			result.append(new ScriptObj((String)t[i]));
		
		return new ScriptObj(result);
	}

	@Override
	public boolean shouldInterceptBack()
	{
		return needKeyEvent;
	}

	@Override
	public void onActivityResult(int ret, int res, Intent data)
	{
		super.onActivityResult(ret, res, data);

		// Lifecycle callbacks can arrive before initGame has created the Platform, hence each null
		// check.
		if (sdkPlatform != null)
			sdkPlatform.doAction("Result", new Object[] { ret, res, data });
	}

	@Override
	public void onDestroy()
	{
		if (sdkPlatform != null)
			sdkPlatform.doAction("Destroy", null);

		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (sdkPlatform != null)
			sdkPlatform.doAction("Intent", new Object[] { intent });
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		if (sdkPlatform != null)
			sdkPlatform.doAction("Pause", null);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (sdkPlatform != null)
			sdkPlatform.doAction("Resume", null);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (sdkPlatform != null)
			sdkPlatform.doAction("Start", null);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (sdkPlatform != null)
			sdkPlatform.doAction("Stop", null);
	}
}
