/*
 * Shows the books on another person's shelf; that person's id and nickname arrive as the udid and
 * nickName intent extras. The list is loaded by DataService.getPersonBooks inside the
 * VPContainerView's loading page, stored in books, and handed to the adapter through mHandler.
 * Tapping a book opens its cover screen.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.reader.adapter.AdpPersonBook;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.view.VPContainerView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ActPersonBookShelf extends ActivityFrame implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView iv_back;
	private VPContainerView ssv;
	private TextView tv_person_bookshelf;
	private AdpPersonBook adpPersonBook;

	/**
	 * The list the adapter shows: it starts empty and is replaced by the loaded list, and
	 * onItemClick indexes into it.
	 */
	private ArrayList<BookPersonNearby> books;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 0 is the only message sent here; a null load leaves the adapter on its first,
			// empty list.
			if (msg.what == 0) {
				if (books != null) {
					adpPersonBook.setList(books);
					adpPersonBook.notifyDataSetChanged();
				}

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_person_bookshelf);
		initViews();
		initData();
	}

	private void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		ssv = (VPContainerView) findViewById(R.id.ssv);
		tv_person_bookshelf = (TextView) findViewById(R.id.tv_person_bookshelf);
		iv_back.setOnClickListener(this);
		books = new ArrayList<BookPersonNearby>();
		adpPersonBook = new AdpPersonBook(this, books);
		ssv.setData(adpPersonBook);
		ssv.setOnItemClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		final String udid = intent.getStringExtra("udid");
		String nickName = intent.getStringExtra("nickName");
		if (!TextUtils.isEmpty(nickName)) {
			// The title becomes the nickname followed by a suffix naming it as that person's
			// bookshelf; with no nickname the layout's own text stays.
			tv_person_bookshelf.setText(nickName + "的书架");
		}

		ssv.getLoadingPage().loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				books = DataService.getPersonBooks(udid);
				mHandler.obtainMessage(0).sendToTarget();
				return null;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is used as an index into books, which matches the adapter's list after setList.
		// gid and nid are passed to the cover screen as ints.
		BookPersonNearby tempBook = books.get(position);
		Intent intent = new Intent();
		intent.setClass(this, ActBookCover.class);
		Bundle bundle = new Bundle();
		bundle.putInt("gid", (int) tempBook.gid);
		bundle.putInt("nid", (int) tempBook.nid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
