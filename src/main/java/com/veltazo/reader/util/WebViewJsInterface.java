package com.veltazo.reader.util;

public interface WebViewJsInterface{
	void enterCover(String bookId, String bookName, String author);

	void enterRead(String bookId, String chapId, String isList);

	void subscribe(String bookId, String bookName, String author, String img, String category, String isSerial, String lastTime, String bookUpdateState, String position, String buyMonthly);

	void enterCategory(String categoryId, String categoryName, String categoryStyle, String categoryType);

	void cancelSubscribe(String bookId);

	void enterSearch(String keyword, String hot, String parameter);

	void openAd(String url);

	void enterApp(String packageName);

	void openWebView(String url, String funcTitle);

}
