/*
 * Stand-in for ShareSDK's Sina Weibo sign-in (cn.sharesdk.sina.weibo.SinaWeibo). Its profile holds
 * id, name and avatar_hd, made from reader.signin's openid, nickname and avatarUrl.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> profile(String openid, String nickname, String avatarUrl) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", openid);
		res.put("name", nickname);
		res.put("avatar_hd", avatarUrl);
		return res;
	}
}
