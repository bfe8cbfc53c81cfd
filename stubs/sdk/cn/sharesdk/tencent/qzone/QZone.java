/*
 * Stand-in for ShareSDK's QZone sign-in (cn.sharesdk.tencent.qzone.QZone). Its profile holds
 * nickname and figureurl_qq_2 (the avatar URL); the app takes the openid from that URL's path
 * segment 5, as the platform's avatar URLs carry it, so the avatarUrl of reader.signin must have the
 * openid there (e.g. http://127.0.0.1:8080/qzapp/1/OPENID/100) or an error is reported.
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> profile(String openid, String nickname, String avatarUrl) {
		String[] segments = avatarUrl.split("/");
		if (segments.length <= 5 || !segments[5].equals(openid)) {
			return null;
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("nickname", nickname);
		res.put("figureurl_qq_2", avatarUrl);
		return res;
	}
}
