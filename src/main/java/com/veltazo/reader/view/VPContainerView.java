/*
 * Wraps a plain ListView in a compound LinearLayout. init inflates the list layout, attaches a
 * LoadingPage to its RelativeLayout container, then builds a loading footer separately. Callers
 * drive paging by adding or removing that footer on the list and toggling its visibility, while
 * adapter, click and scroll listeners go straight to the inner list. The show methods only change
 * the list's visibility.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretor.book.R;

public class VPContainerView extends LinearLayout{

	private Context mContext;
	private RelativeLayout bookListView;
	private ListView listView;
	private LoadingPage loadingPage;
	
	private LinearLayout footerView;
	private TextView footerText;
	private ProgressBar footerPb;
	
	public VPContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VPContainerView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		initView();
		initFooterView();
	}

	protected void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.act_find_book_view, this);
		listView = (ListView) findViewById(R.id.lv_find_book);
		bookListView = (RelativeLayout) findViewById(R.id.rl_find_book);
		loadingPage = new LoadingPage(mContext, bookListView);
	}

	 public LoadingPage getLoadingPage()
	 {
		 return loadingPage;
	 }
	 
	protected void initFooterView() {
		// Inflated with a null root, so the footer is attached nowhere until addFooterView puts it
		// on the list. The same instance is reused for every add and remove.
		footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.listview_loading_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.pulldown_footer_text);
		footerPb = (ProgressBar) footerView.findViewById(R.id.pulldown_footer_loading);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		listView.setOnScrollListener(l);
	}

	/**
	 * getCount includes header and footer rows, so while the footer is attached this is true only
	 * when the footer row itself is the last visible position.
	 */
	public boolean isLast() {
		return listView.getLastVisiblePosition() == listView.getCount() - 1;
	}

	public int getFooterViewsCount() {
		return listView.getFooterViewsCount();
	}

	public void removeFooterView() {
		listView.removeFooterView(footerView);
	}

	public void addFooterView() {
		listView.addFooterView(footerView);
	}
	
	public void showFooterView() {
		footerView.setVisibility(View.VISIBLE);
		footerPb.setVisibility(View.VISIBLE);
		footerText.setVisibility(View.VISIBLE);
	}

	public void hideFooterView() {
		// The progress bar and text are hidden along with the container, so showFooterView must
		// set all three back to VISIBLE.
		footerPb.setVisibility(View.GONE);
		footerText.setVisibility(View.INVISIBLE);
		footerView.setVisibility(View.GONE);
	}
	
	public void setData(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void showSuccessView() {
		listView.setVisibility(View.VISIBLE);
	}
	
	public ListView getListView()
	{
		return listView;
	}
	
	public LinearLayout getFooterView()
	{
		return footerView;
	}
	
	/**
	 * Both this and showLoadView just hide the list. Neither changes the LoadingPage, which
	 * callers reach through getLoadingPage.
	 */
	public void showFailView() {
		listView.setVisibility(View.GONE);
	}
	public void showLoadView() {
		listView.setVisibility(View.GONE);
	}
}
