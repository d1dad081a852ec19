/*
 * Sends named events to MobclickAgent with the application context, unless the static disabled
 * flag is set.
 */
package app.util;

import android.content.Context;

import com.quavivex.android.ILYReader.base.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计事件工具
 */
public class EventTracker {

	public static boolean disabled;
	
	private static Context getAppContext(){
		return App.getInstance();
	}
	
	public static void trackEvent(String eventKey){
		if(!disabled){
			MobclickAgent.onEvent(getAppContext(), eventKey);
		}
	}
}
