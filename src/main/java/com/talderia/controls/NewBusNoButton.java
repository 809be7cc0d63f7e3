/*
 * Compound view that inflates a layout holding one number label and lets callers set, read and
 * colour (red or white) its text; only the two-argument constructor, used when the view is built
 * from XML, inflates the layout and finds the label, so the other methods depend on it.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;

public class NewBusNoButton extends LinearLayout {

	private TextView tvNum;
	public NewBusNoButton(Context context) {
		super(context);
	}
	public NewBusNoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
	        inflater.inflate(R.layout.busnobutton,this );
	         
	      
	        tvNum=(TextView)findViewById(R.id.TextViewnum);
	      	            
	}
	public void SetTextNum(String str)
	{
		tvNum.setText(str);
	}
	public void SetTextNumRed()
	{
		tvNum.setTextColor(Color.RED);
	}
	public void SetTextNumWhite()
	{
		tvNum.setTextColor(Color.WHITE);
	}
	
	public String GetTextNum()
	{
		return tvNum.getText().toString();
	}
}
