/*
 * Sets out what every page view must support: turning pages, setting text or image content,
 * setting colors and backgrounds, redrawing, and attaching a canvas.
 */
package com.veltazo.reader.view;

import android.graphics.Canvas;

import java.util.List;

/**
 * 本接口用于规范观看界面的统一绘制
实际上就是一种组建的低耦合
 */
public interface PageViewInterface {
	
	/**
	 * 下一页
	 */
	public void showNext();
	/**
	 * 前一页
	 */
	public void showPrevious();
	/**
	 * 设置当前内容
	 */
	public void setTextContent(List<String> currentPageTxt );
	/**
	 * 设置内容类型
	 */
	public void setContentType(boolean isImage );
	/**
	 * 设置字体颜色
	 */
	public void setTextColor(int drawColor );
	/**
	 * 设置背景
	 */
	public void setBackground(int draw_icon );
	/**
	 * 设置页面背景色
	 */
	public void setPageBackColor(int PageBackColor);
	/**
	 * 刷新当前页
	 */
	public void refreshCurrentPage();
	/**
	 * 设置当前画布
	 */
	public void setCurPageCanvas(Canvas currentPageCanvas);
	
	/**
	 * PageViewFactor calls this right before it drops its cached instance.
	 */
	public void clear();
}
