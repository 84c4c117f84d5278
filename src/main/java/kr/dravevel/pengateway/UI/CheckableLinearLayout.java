/*
 * A LinearLayout row that acts as Checkable by passing isChecked, setChecked and toggle on to a
 * Checkable child. It finds that child once, after inflation, so code that checks the row as a
 * whole changes the child's own state.
 */
package kr.dravevel.pengateway.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable
{

	private Checkable _checkbox;
	
	public CheckableLinearLayout(Context context)
	{
		super(context);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override 
	protected void onFinishInflate() 
	{ 
		super.onFinishInflate(); 
		
		int count = getChildCount(); 
		
		// Only direct children are scanned. If several are Checkable, the last one wins, and
		// children added after inflation are never seen.
		for (int i = 0; i <count; i++) 
		{
			View v = getChildAt(i); 
			
			if (v instanceof Checkable)
			{
				_checkbox = (Checkable) v; 
			}
		} 
	}
	
	@Override
	public boolean isChecked()
	{
		// With no Checkable child the row reports unchecked, and setChecked and toggle do nothing.
		if (_checkbox != null)
			return _checkbox.isChecked();
		else
			return false;
	}

	@Override
	public void setChecked(boolean isChecked)
	{
		if (_checkbox != null)
			_checkbox.setChecked(isChecked);
	}

	@Override
	public void toggle()
	{
		if (_checkbox != null)
			_checkbox.toggle();
	}

}
