/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag, prefixing the
 * caller's label as "label : message" when given. bLogEnabled is false and nothing here changes
 * it, so every call is silent.
 */
package com.android.knoxlauncher;

import android.util.Log;

public class LOG 
{
	private static final String TAG = "KNOXLauncherShortcut";
	private static boolean bLogEnabled = false;  
	
	public static void i(String Tag, String msg)
	{
		if(bLogEnabled) Log.i(TAG, Tag + " : " + msg);
	}
	
	public static void i(String msg)
	{
		if(bLogEnabled) Log.i(TAG, msg);
	}

	public static void d(String Tag, String msg)
	{
		if(bLogEnabled) Log.d(TAG, Tag + " : " + msg);
	}
	
	public static void d(String msg)
	{
		if(bLogEnabled) Log.d(TAG, msg);
	}

	public static void e(String Tag, String msg)
	{
		if(bLogEnabled) Log.e(TAG, Tag + " : " + msg);
	}
	
	public static void e(String msg)
	{
		if(bLogEnabled) Log.e(TAG, msg);
	}
}
