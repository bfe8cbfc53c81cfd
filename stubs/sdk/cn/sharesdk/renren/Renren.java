/*
 * Stand-in for ShareSDK's Renren platform (cn.sharesdk.renren.Renren): the app uses only its name,
 * as a preference key prefix; no sign-in through it is served.
 */
package cn.sharesdk.renren;

public class Renren {

	public static final String NAME = "Renren";

	private Renren() {
	}
}
