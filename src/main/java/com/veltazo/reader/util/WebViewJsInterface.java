/*
 * Declares the actions an implementer handles: opening a book cover or reading position,
 * subscribing or unsubscribing, browsing categories or searches, and opening ads, installed apps
 * or web pages.
 */
package com.veltazo.reader.util;

public interface WebViewJsInterface{
	void enterCover(String gid, String nid, String lastSort);

	void enterRead(String gid, String nid, String lastSort);

	void subscribe(String name, String status, String gid, String category, String author, String lastSort, String nid, String imgUrl, String lastChapterName, String lastTime);

	void enterCategory(String gid, String nid, String name, String lastSort);

	void cancelSubscribe(String bookId);

	void enterSearch(String categoryType, String searchType, String name);

	void openAd(String url);

	void enterApp(String packageName);

	void openWebView(String url, String funcTitle);

}
