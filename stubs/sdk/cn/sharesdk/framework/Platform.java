/*
 * Stand-in for ShareSDK's sign-in platform (cn.sharesdk.framework.Platform); no sign-in service is
 * reached. showUser answers on the main thread through the app's PlatformActionListener with the
 * user named by the system property reader.signin ("openid,nickname,avatarUrl"), laid out as the
 * platform's profile that the app reads; with no such setting it reports an error.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_SHOW_USER = 8;

	private PlatformActionListener listener;

	public abstract String getName();

	/** The platform's profile of the user, or null when the three parts cannot make one. */
	protected abstract HashMap<String, Object> profile(String openid, String nickname,
			String avatarUrl);

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** The stand-in keeps no account between calls. */
	public void removeAccount() {
	}

	public void showUser(String account) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String setting = System.getProperty("reader.signin");
				String[] parts = setting == null ? new String[0] : setting.split(",", 3);
				HashMap<String, Object> res = parts.length < 3 ? null
						: profile(parts[0].trim(), parts[1].trim(), parts[2].trim());
				if (res == null) {
					l.onError(Platform.this, ACTION_SHOW_USER, new IllegalStateException("no "
							+ getName() + " user: reader.signin is " + (setting == null ? "not set"
									: "\"" + setting + "\"")));
				} else {
					l.onComplete(Platform.this, ACTION_SHOW_USER, res);
				}
			}
		});
	}
}
