/*
 * Compound view that inflates a layout with an icon and a caption and lets callers replace the
 * image drawable and the caption text; the children are looked up only in the two-argument
 * constructor, so the setters depend on the view being inflated from XML.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;

public class NewButton8c extends LinearLayout {
	
	private ImageView img;
	private TextView text;

	public NewButton8c(Context context) {
		super(context);
	}
	
	public NewButton8c(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
	        inflater.inflate(R.layout.newbutton8c,this );
	         
	        text=(TextView)findViewById(R.id.tvText);
	        img=(ImageView)findViewById(R.id.imgImg);
	}

	public void setImg(Drawable id)
	{
		img.setImageDrawable(id);
	}
	
	public void setText(String txt)
	{
		text.setText(txt);
	}
}
