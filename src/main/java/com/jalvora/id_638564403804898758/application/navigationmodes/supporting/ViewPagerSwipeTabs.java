/*
 * A ViewPager that tells one optional listener each time it is attached to a window. The listener
 * runs after the pager's own attach handling, and scrolling is left to the parent class.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ViewPagerSwipeTabs extends ViewPager {
	
	public interface OnAttachedToWindowListener {
		public void onAttached();
	}
	
	private OnAttachedToWindowListener mCallBack;
	
	public void setOnAttachedToWindowListener(OnAttachedToWindowListener callBack) {
		mCallBack = callBack;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The listener runs after the superclass has finished attaching; with no listener set
		// nothing happens.
		if(mCallBack != null)
			mCallBack.onAttached();
	}

	public ViewPagerSwipeTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerSwipeTabs(Context context) {
		super(context);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return super.canScroll(v, checkV, dx, x, y);
	}
}
