/*
 * Custom layout view that fills itself with an ad banner as soon as it is created from XML. The
 * constructor inflates the banner_ad layout into this view and finds its container. It then
 * creates and configures the banner, adds it to the container and asks it to load.
 */
package com.veltazo.reader.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelretor.book.R;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

public class BannerAdView extends CustomBaseView {
	private BannerView bv;
	private RelativeLayout adContainer;

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater.inflate(getLayoutId(), this, true);
		initView();
		initBanner();
		// The load is requested only after initBanner has added the banner to its container.
		bv.loadAD();
	}

	private int getLayoutId() {
		return R.layout.banner_ad;
	}

	private void initView() {
		adContainer = (RelativeLayout) findViewById(R.id.ad_container);
	}

	private void initBanner() {
		bv = new BannerView(mContext, ADSize.BANNER,"YOUR_APP_ID", "YOUR_BANNER_POS_ID");
		// Sets the banner's refresh interval to 30 and hides its close button.
		bv.setRefresh(30);
		bv.setShowClose(false);
		bv.setADListener(new AbstractBannerADListener() {
			// Both listener callbacks are empty, so a failed load just leaves the container
			// without a banner.
			@Override
			public void onNoAD(int arg0) {
			}

			@Override
			public void onADReceiv() {
			}
		});
		adContainer.addView(bv);
	}

}
