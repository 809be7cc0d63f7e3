/*
 * Parameter row showing three fixed labels and three tappable value fields. Tapping a value field
 * starts NumbersActivity for a result. The request carries the field's current text, its field
 * number 1 to 3 and this row's number, so the result can be matched to one field of one row;
 * SetEditText1–3 write a value back. SetValue and getALLText use the same six-slot order, letting
 * a row be copied out and restored.
 */
package com.talderia.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;
import com.talderia.pm.CHType;
import com.talderia.pmsys.ActivityJumpResult;
import com.talderia.pmsys.NumbersActivity;

public class ParmsListItem extends LinearLayout {
	private TextView textView1, textView2, textView3;
	private TextView editText1, editText2, editText3;
	
	
	/**
	 * Row number sent as the "row" extra; getId and setId override View's versions to read and
	 * write this field.
	 */
	private int id;
	@Override
	public  int getId() {
		return id;
	}

	@Override
	public  void setId(int id) {
		this.id = id;
	}
	/**
	 * Held only for callers; nothing in this class reads it.
	 */
	private CHType chtype;
	public CHType getChtype() {
		return chtype;
	}

	public void setChtype(CHType chtype) {
		this.chtype = chtype;
	}

	public ParmsListItem(Context context) {
		super(context);
	}

	public ParmsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parmslistitem, this);

		textView1 = (TextView) findViewById(R.id.TextView01);
		textView2 = (TextView) findViewById(R.id.TextView02);
		textView3 = (TextView) findViewById(R.id.TextView03);
		editText1 = (TextView) findViewById(R.id.EditText01);
		editText2 = (TextView) findViewById(R.id.EditText02);
		editText3 = (TextView) findViewById(R.id.EditText03);
		
		// The handlers cast the view's context to Activity, so the row must be inflated with an
		// Activity context rather than, for example, the application context.
		editText1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(v.getContext(), NumbersActivity.class);
					intent.putExtra("text", editText1.getText().toString());
					intent.putExtra("id", 1);
					// Read at tap time, so a later setId still takes effect for clicks.
					intent.putExtra("row", id);
				((Activity)v.getContext()).startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());	
	
			}
		});
		editText2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(v.getContext(), NumbersActivity.class);
				intent.putExtra("text", editText2.getText().toString());
				intent.putExtra("id", 2);
				intent.putExtra("row", id);
				((Activity)v.getContext()).startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
	
			}
		});
		editText3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(v.getContext(), NumbersActivity.class);
				intent.putExtra("text", editText3.getText().toString());
				intent.putExtra("id", 3);
				intent.putExtra("row", id);
				((Activity)v.getContext()).startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());	
				
			}
		});
	}

	/**
	 * Disabled fields do not fire their click handlers, so no number entry can start.
	 */
	public void SetEditEnabled(boolean enabled) {

		editText1.setEnabled(enabled);
		editText2.setEnabled(enabled);
		editText3.setEnabled(enabled);
	}

	public void SetValue(String values[]) {

		// Any length other than six is ignored with no change. Order: label 1, label 2, fields
		// 1–3, label 3; for example {"A","B","1","2","3","C"} puts "C" in the third label.
		if (values.length == 6) {

			textView1.setText(values[0]);
			textView2.setText(values[1]);
			editText1.setText(values[2]);
			editText2.setText(values[3]);
			editText3.setText(values[4]);
			textView3.setText(values[5]);
		}
	}

	public void SetEditText1(String text) {

		editText1.setText(text);
	}

	public void SetEditText2(String text) {

		editText2.setText(text);
	}

	public void SetEditText3(String text) {

		editText3.setText(text);
	}

	public void SetTextView1(String text) {

		textView1.setText(text);
	}

	public void SetTextView2(String text) {

		textView2.setText(text);
	}

	public void SetTextView3(String text) {

		textView3.setText(text);
	}

	public String getEditText1() {
		return editText1.getText().toString();
	}

	public String getEditText2() {
		return editText2.getText().toString();
	}

	public String getEditText3() {
		return editText3.getText().toString();
	}

	/**
	 * Returns the six texts in SetValue's order, so SetValue(getALLText()) rebuilds the row
	 * unchanged.
	 */
	public String[] getALLText() {

		String[] values = { textView1.getText().toString(),
				textView2.getText().toString(), editText1.getText().toString(),
				editText2.getText().toString(), editText3.getText().toString(),
				textView3.getText().toString() };

		return values;
	}
}
