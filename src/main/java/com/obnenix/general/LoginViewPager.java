/*
 * A ViewPager whose swipe paging can be switched off: while disabled it neither intercepts nor
 * handles touch events, so its children still get them and pages change only from code.
 */
package com.obnenix.general;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoginViewPager extends ViewPager
{
	private boolean disable;

	public LoginViewPager(Context context)
	{
		super(context);
	}

	public void setDisableSwiping(boolean disable)
	{
		this.disable = disable;
	}

	public LoginViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(this.disable)
		{
			return false;
		}

		try
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch(IllegalArgumentException ex)
		{
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(this.disable)
		{
			return false;
		}

		return super.onTouchEvent(ev);
	}
}
