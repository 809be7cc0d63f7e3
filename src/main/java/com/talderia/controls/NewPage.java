/*
 * Pager bar for a list with ten records per page. NewPageSetup takes the record count and computes
 * the page total; five image buttons then move the current page, write it into the page box and
 * call Refresh(page, total) on the context. That context is cast to IRefresh on every move, so the
 * hosting context must implement it. Each button swaps to a pressed image on touch down and back
 * on touch up, and acts only on touch up.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;

public class NewPage extends LinearLayout {
	private ImageView buttonfirst, buttonbefore, buttonnext, /// 定义按钮
			buttonlast, buttonjump;
	private TextView textViewtotalrecords, /// 总记录数
			textViewtotalpage; /// 总页数

	private EditText editTextPageNow; /// 当前页文本框
	/**
	 * Stays 0 until NewPageSetup runs, and every button checks for 0, so nothing happens before
	 * setup or for an empty list.
	 */
	private int pagetotal = 0; /// 定义总页数变量
	private int pagenow; /// 定义当前页变量
	private int recordsperpage; /// 定义每页记录数变量
	private int recordstotal; ///定义总记录数变量
	/**
	 * Context passed to the XML constructor; it receives the Refresh calls and supplies the toast
	 * context.
	 */
	Context con;
	
	public int getPagetotal() {
		return pagetotal;
	}
	
	public int getPagenow() {
		return pagenow;
	}

	public int getRecordsperpage() {
		return recordsperpage;
	}

	public int getRecordstotal() {
		return recordstotal;
	}

	public NewPage(Context context) {
		super(context);
	} /// NewPage 构造函数初始化

	/**
	 * Writes to the labels, so the two-argument constructor must have inflated the layout; it
	 * resets to page 1 without calling Refresh.
	 */
	public void NewPageSetup(int recordstotal) { /// 按总记录数初始化分页
		this.recordstotal=recordstotal;
		textViewtotalrecords.setText(recordstotal + ""); /// 显示总记录数
		pagenow = 1; /// 当前页为1
		editTextPageNow.setText(pagenow + ""); /// 显示当前页

		// Ceiling division by ten: 25 records gives 25 / 10 + 1 = 3 pages, 30 gives 3, and 0 gives
		// 0, which leaves the buttons inert.
		if (recordstotal % 10 == 0) { /// 计算总页数
			pagetotal = (recordstotal / 10);
			textViewtotalpage.setText(pagetotal + "");
		} else {
			pagetotal = (recordstotal / 10) + 1;
			textViewtotalpage.setText(pagetotal + "");
		}

	}

	public NewPage(Context context, AttributeSet attrs) { /// 构造函数初始化
		super(context, attrs);
		con = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.newpage, this);

		editTextPageNow = (EditText) findViewById(R.id.editTextpagenow);
		buttonfirst = (ImageView) findViewById(R.id.buttonfirst);
		buttonbefore = (ImageView) findViewById(R.id.buttonbefore);
		buttonnext = (ImageView) findViewById(R.id.buttonnext);
		buttonlast = (ImageView) findViewById(R.id.buttonlast);
		buttonjump = (ImageView) findViewById(R.id.buttonjump);
		textViewtotalrecords = (TextView) findViewById(R.id.textViewtotalrecords);
		textViewtotalpage = (TextView) findViewById(R.id.textViewtotalpage);

		buttonfirst.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.head1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.head1w));

					// Moves to page 1 even when already there, so Refresh is called again.
					if (pagetotal != 0) {
						pagenow = 1;
						editTextPageNow.setText(pagenow + ""); // 显示当前页
						((IRefresh)con).Refresh(pagenow, pagetotal);
					}
				}
				return false;
			}
		});

		buttonbefore.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.back1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.back1w));
					// Lower bound: page 1 cannot go back, and 0 pages means no setup or no
					// records.
					if (pagenow == 1 || pagetotal == 0) { // 当前页为第一页时将不作任何事情
					} else {
						pagenow = pagenow - 1;
						editTextPageNow.setText(pagenow + ""); // 显示当前页
						((IRefresh)con).Refresh(pagenow, pagetotal);
					}
				}
				return false;
			}
		});

		buttonnext.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.next1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.next1w));
					// Upper bound: with 3 pages, page 3 stays put while page 2 moves to 3.
					if (pagenow >= pagetotal || pagetotal == 0) { // 当前页为最后一页时将不做任何事情
					} else {
						pagenow = pagenow + 1;
						editTextPageNow.setText(pagenow + ""); // 显示当前页
						((IRefresh)con).Refresh(pagenow, pagetotal);
					}
				}
				return false;
			}
		});
		buttonlast.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.last1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.last1w));
					if (pagetotal!= 0) {
						pagenow = pagetotal;
						editTextPageNow.setText(pagenow + ""); // 显示当前页
						((IRefresh)con).Refresh(pagenow, pagetotal);
					}

				}
				return false;
			}
		});
		buttonjump.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.jump1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.jump1w));
					// A blank box is ignored silently, as is any input while there are no pages.
					if (editTextPageNow.getText().toString().trim().length() == 0
							|| pagetotal == 0) {
					} else {
						// Accepts only positive integers with no leading zero or sign, so "0",
						// "07" and "-2" get the input-error toast; the untrimmed text is tested,
						// so surrounding spaces also fail.
						String rule = "^[1-9]\\d*$";
						if (editTextPageNow.getText().toString().matches(rule)) {
							// 超过9位的数字必然大于总页数, 且不能转换为int
							if (editTextPageNow.getText().toString().length() <= 9
									&& Integer.parseInt(editTextPageNow.getText()
									.toString()) <= pagetotal) {
								// The box already shows the typed number, so only pagenow and the
								// callback change here; a number above the total leaves pagenow as
								// it was and shows a toast.
								pagenow = Integer.parseInt(editTextPageNow
										.getText().toString());
								((IRefresh)con).Refresh(pagenow, pagetotal);
							} else {
								Toast.makeText(con.getApplicationContext(),
										"超出总页数", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(con.getApplicationContext(), "输入错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				return false;
			}
		});

	}
}
