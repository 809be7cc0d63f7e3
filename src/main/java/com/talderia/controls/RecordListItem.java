/*
 * Record row with seven text fields and a selection check box whose state a change listener
 * mirrors into a boolean. setTextViewTextAll fills all seven fields from one array, and
 * getCheckBox lets callers tick the box, which updates the flag through that listener.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;

public class RecordListItem extends LinearLayout {

	private TextView tvType, tvFunction, tvZongxian, tvAddress,
			tvInstallPositin, tvFaultDesc,tvhappenedtime;
	private CheckBox selectcb;
    private boolean selected=false;
	
	public boolean getSelected() {
		return selected;
	}
	/**
	 * Overrides View.setSelected to set only the flag; the check box and the view's own selected
	 * state are left unchanged, so the two can differ until the box is toggled.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public RecordListItem(Context context) {
		super(context);
		
	}

	public RecordListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recordlistitem, this);

		tvFaultDesc=(TextView)findViewById(R.id.TextViewfaultdesc);
		tvType = (TextView) findViewById(R.id.TextViewtype);
		tvFunction = (TextView) findViewById(R.id.TextViewfunction);
		tvZongxian = (TextView) findViewById(R.id.TextViewzongxian);
		tvAddress = (TextView) findViewById(R.id.TextViewaddress);
		tvInstallPositin = (TextView) findViewById(R.id.TextViewinstallposition);
		tvhappenedtime=(TextView)findViewById(R.id.TextViewhappenedtime);
		selectcb=(CheckBox)findViewById(R.id.checkBox1);
		selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selected=isChecked;
			}
		});

	}

	public boolean setTextViewTextAll(String[] values) {
		boolean result = true;
		// Exactly seven values are required; any other length changes nothing and returns false.
		// The array order differs from the field declarations: element 0 goes to tvZongxian and
		// element 5 to the fault description.
		if (values.length == 7) {
			tvZongxian.setText(values[0]);
			tvAddress.setText(values[1]);
			tvFunction.setText(values[2]);
			tvInstallPositin.setText(values[3]);
			tvType.setText(values[4]);
			tvFaultDesc.setText(values[5]);
			tvhappenedtime.setText(values[6]);

		} else {
			result = false;
		}
		return result;
	}
	
	public CheckBox getCheckBox(){
		return selectcb;
	}

}
