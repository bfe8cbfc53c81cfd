/*
 * Stand-in for ShareSDK's platform listener (cn.sharesdk.framework.PlatformActionListener), which
 * the app implements; the Platform stand-in calls it.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
