/*
 * Fetches the hot search words from DataService on the worker thread and saves them through Tools.
 * A null or empty result saves nothing, and errors are only printed.
 */
package com.veltazo.reader.service;

import android.app.IntentService;
import android.content.Intent;

import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.Tools;

import java.util.ArrayList;

/**
 * 获得系统推荐的搜索热词
 */

public class HotWordsService extends IntentService {

	public HotWordsService() {
		super("");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			ArrayList<String> words = DataService.getHotWords();
			if(words!=null && words.size()>0){
				Tools.saveHotWord(getApplicationContext(),words);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
