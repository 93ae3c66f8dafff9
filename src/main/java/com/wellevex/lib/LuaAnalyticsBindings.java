/*
 * Static bridge that passes analytics calls to the AnalyticsInterface stored by init, which also
 * initialises it with the key. Until init runs, every Java method here does nothing, since each
 * checks m_Impl for null. jniLogEventWithParameters turns a JSON object string into a String map
 * and maps a numeric duration code to a logging mode.
 */
package com.wellevex.lib;

import com.wellevex.lib.analytics.AnalyticsInterface;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaAnalyticsBindings{
	public static final String TAG = "LuaAnalyticsBindings";

	static AnalyticsInterface m_Impl;

	public static void init(AnalyticsInterface api, String in_key){
		m_Impl = api;
		m_Impl.init(in_key);
	}

	public static void jniLogEventWithParameters(String in_Event, String jsonParameters, int in_Duration){
		if(m_Impl != null){
			HashMap<String, String> logEventParameter = new HashMap<String, String>();
			// An empty string gives an empty map; malformed JSON fails in the JSONObject
			// constructor, is logged, and the event is still sent with an empty map.
			if(jsonParameters.length() > 0){
				try{
					JSONObject data = new JSONObject(jsonParameters);
					for(Iterator<?> i = data.keys(); i.hasNext(); ){
						String key = i.next().toString();
						// getString converts non-string values such as numbers or booleans to
						// their string form.
						logEventParameter.put(key, data.getString(key));
					}
				}
				catch(JSONException e){
					Logger.logThrowable(e);
				}
			}
			// 1 means Start, 2 means End, and any other value, such as 0, means Immediate.
			m_Impl.logEventWithParameters(
				in_Event,
				logEventParameter,
				in_Duration == 1 ? AnalyticsInterface.Mode.Start :
					in_Duration == 2 ? AnalyticsInterface.Mode.End :
						AnalyticsInterface.Mode.Immediate
			);
			Logger.v(TAG, in_Event);
		}
	}

	public static void setLogEnabled(boolean bVal){
		if(m_Impl != null){
			m_Impl.setLogEnabled(bVal);
		}
	}

	public static void jniSetUserID(String in_userID){
		if(m_Impl != null){
			m_Impl.setUserID(in_userID);
		}
	}

	public static void jniSetGender(String in_gender){
		if(m_Impl != null){
			m_Impl.setGender(in_gender);
		}
	}

	/**
	 * Implemented in native code, so it works without init.
	 */
	public static native void jniSetPushImpact(int impact);

	public static void jniStartSession(){
		if(m_Impl != null){
			m_Impl.startSession();
		}
	}

	public static void jniLogEvent(String in_Event){
		if(m_Impl != null){
			m_Impl.logEvent(in_Event);
			Logger.v(TAG, in_Event);
		}
	}
}
