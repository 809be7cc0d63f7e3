/*
 * Row view that pairs a bus number with a fault count, where a positive count turns both labels
 * red. Callers set the bus number first with SetTextBusNo and then the count with SetTextFault,
 * which rereads the bus number text to restyle it.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;

public class NewBusNoItem extends LinearLayout {

	TextView tvBusNo,tvFault;
	TextView tvTotal;
	public NewBusNoItem(Context context) {
		super(context);
	}
	public NewBusNoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
	        inflater.inflate(R.layout.busnoitem,this );
	         
	      
	        tvBusNo=(TextView)findViewById(R.id.textviewbusno);
	        tvFault=(TextView)findViewById(R.id.textviewfault);
	        
	        
	            
	}

	public void SetTextBusNo(String n)
	{
		tvBusNo.setText(n);
	}
	public void SetTextFault(String f)
	{
		// toString drops any earlier span, so the bus number is rebuilt as plain text and is
		// either recoloured below or left plain.
		String busno=tvBusNo.getText().toString();
		// f must be a decimal integer string, or NumberFormatException is thrown; for example "3"
		// colours both labels red and "0" shows both plain.
		if(Integer.parseInt(f)>0)
		{
			SpannableString ss = new SpannableString(f);
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvFault.setText(ss);
            
            SpannableString ss1 = new SpannableString(busno);
            ss1.setSpan(new ForegroundColorSpan(Color.RED), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBusNo.setText(ss1);
		}
		else
		{
			tvFault.setText(f);
            tvBusNo.setText(busno);
		}
		
	}
}
