/*
 * Supplies the user-facing messages for container activation failures, read by name from the
 * container agent package's string resources, with built-in English fallbacks when that package or
 * a string is missing. The static initializer only fills the fallback map, so both public message
 * fields stay empty until init runs. init caches the foreign Resources and then refreshes both
 * fields through getString.
 */
package com.android.knoxlauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.HashMap;

public class ContainerAgentResource {
	
	
	private static String resourcePackage = "com.sec.knox.containeragent";
	
	/**
	 * Resource names looked up in the agent package; the same names key the fallback map.
	 */
	public static String unauthorized_device 					= "using_unauthorized_device";
	public static String password_system_failure				= "password_check_system_failure";
	

	/**
	 * Assigned only by setStringConstants, so read them after init.
	 */
	public static String FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE = "";
	public static String FEATURE_UNAUTHORIZED_DEVICE_MESSAGE = "";

	private static Resources knoxContainerAgentResources = null;
	private static HashMap<String, String> knoxDefaultStrings;
	static {
		knoxDefaultStrings = new HashMap<String, String>();
		buildDefaults();
		
		LOG.i("FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE is '"+FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE + "'");

		LOG.i("FEATURE_UNAUTHORIZED_DEVICE_MESSAGE is '"+ FEATURE_UNAUTHORIZED_DEVICE_MESSAGE + "'");
	}

	// Fallback texts used when the container agent package has no matching string resource
	private static void buildDefaults() {
		knoxDefaultStrings.put(unauthorized_device,		"Device is unauthorized to access Knox Container.");
		knoxDefaultStrings.put(password_system_failure,	"Password check system failure.");
	}

	public static void init(Context context) {
		try {
			// The Resources object is kept after the first successful lookup; while the package is
			// absent it stays null and every later call tries again.
			if(knoxContainerAgentResources == null) {
				knoxContainerAgentResources = context.getPackageManager()
					.getResourcesForApplication(resourcePackage);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Runs even when the lookup failed, so the fields then get the fallback texts.
		setStringConstants();
	}
	
	private static int getStringResourceId(String resourceName) {
		// Zero means not found: getIdentifier returns 0 for an unknown name, and a null Resources
		// also gives 0, which sends getString to the fallback map.
		int id = knoxContainerAgentResources == null ? 0
				: knoxContainerAgentResources.getIdentifier(resourceName, "string", resourcePackage);
		LOG.i("getStringResourceId " + resourceName + ": " + id);
		return id;
	}
	
	private static String getString(String resourceName) {
		String s;

		int id = getStringResourceId(resourceName);
		if (id == 0 ) {
			
			s = knoxDefaultStrings.get(resourceName);
			// A name that has no fallback yields an empty string rather than null.
			if (s == null) {
				s = "";
			}
		} else {
			s = knoxContainerAgentResources.getString(id);
			LOG.i("getString from resource");
		}
		LOG.i("getString " + resourceName + ": '" + s + "'");
		return s;
	}
		 
	private static void setStringConstants(){
		LOG.i("setStringConstants()");
		
		try {
			
			FEATURE_PASSWORD_CHECK_SYSTEM_FAILURE_MESSAGE   	= getString(password_system_failure);
			FEATURE_UNAUTHORIZED_DEVICE_MESSAGE					= getString(unauthorized_device);
			
		} catch (Exception e) {
			LOG.e("error getting resource");
		}
	}
}
