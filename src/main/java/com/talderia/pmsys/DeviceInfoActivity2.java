/*
 * Shows the live state of one node on a loop card and lets the user test it, reset it, clear its
 * faults, change its settings or view its fault records. The node is picked by the "busno" and
 * "address" intent extras. One background thread asks the device for fresh data every 2 s.
 * ThrRender posts to refreshInfoHandler every 1 s, so Render redraws the views on the UI thread
 * from the device's parameter map. The volatile renderExit flag stops both loops; it is set by the
 * exit label and by onDestroy.
 */
package com.talderia.pmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;
import com.talderia.controls.ParmsListItem;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.pm.CHAttr;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.FDMCTL;
import com.talderia.pm.LoopCard;
import com.talderia.pm.PMStat;
import com.talderia.pm.PMStaticFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class DeviceInfoActivity2 extends Activity {
	private LoopCard device;
	private DeviceNode deviceNode;
	private int address, bus;
    /**
     * Read once when the activity is built; used as the bus when the "busno" extra is 0 or
     * missing, and always passed to PMStaticFun.GetCHAttr.
     */
    private int baseBusNo = MainActivity.basebusNo;
	private TextView tvVersion, tvAddress, tvBusNo, tvNo, tvFault, tvInstallposition, tvTypeDesc, tvct, tvExit;
	private boolean writeComplete = true;
	/**
	 * Volatile because it is written on the UI thread and read by the two background loops.
	 */
	private volatile boolean renderExit;
	private ThrRender thrRender;
	/**
	 * Set when the record screen opens and cleared in onActivityResult, so a second tap cannot
	 * open another record screen before the first returns; the settings button checks it too.
	 */
	private boolean isActivityOpen = false;
	/**
	 * Limits the ascending sort in Render to its first call.
	 */
	private boolean firstload = false;
	private LinearLayout linearlayout1;
	/**
	 * Index into the device's node list, taken from the "address" extra; the node's own address is
	 * kept separately in address and used for reads and register keys.
	 */
	private int num;
	/**
	 * Rows keyed by channel number, so later Render calls update existing rows instead of adding
	 * new ones to linearlayout1.
	 */
	private Map<Integer, ParmsListItem> parmsListItems = new HashMap<Integer, ParmsListItem>();
	
	/**
	 * Created on the UI thread with that thread's looper, so Render runs where views may be
	 * touched even though ThrRender posts the messages.
	 */
	public Handler refreshInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Render();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 让dialog周围不能取消
		setFinishOnTouchOutside(false);
		this.setTitleColor(Color.BLACK);
		
		if(((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen())
		{
			setContentView(R.layout.deviceinfo2_td_8);
		}
		else{
			setContentView(R.layout.deviceinfo2);
		}
		// A bus of 0 selects baseBusNo below; the same number is passed as both arguments to
		// GetDevice.
		bus = this.getIntent().getIntExtra("busno", 0);
		num = this.getIntent().getIntExtra("address", 0);
		
		if (bus == 0) {
		    device = (LoopCard) MCFacade.Instance().GetDevice(baseBusNo, baseBusNo);
		}
		else {
		    device = (LoopCard) MCFacade.Instance().GetDevice(bus, bus);
		}
		
		linearlayout1 = (LinearLayout) findViewById(R.id.linearlayout1);
		
		// num is a list index; the node's address read on the next line can differ from it.
		deviceNode = device.getDeviceNodes().get(num);
		address = deviceNode.getAddress();
		
		// 当前页面打开时，开启线程读参数进行查询
		Thread run = new Thread() {
			@Override
			public void run() {
				// Polls the live data every 2 s on a background thread. Both this loop and
				// ThrRender stop only when renderExit is set, which the exit button and onDestroy do.
				while (!renderExit) {
					device.ReadNowData(address);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		run.start();
		

		tvVersion = (TextView) findViewById(R.id.editTextversion);
		tvNo = (TextView) findViewById(R.id.editTexttype);
		tvFault = (TextView) findViewById(R.id.editTextfaultstate);
		tvBusNo = (TextView) findViewById(R.id.editTextbusno);
		tvAddress = (TextView) findViewById(R.id.editTextaddress);
	    tvTypeDesc = (TextView) findViewById(R.id.editTextCGtype);
		tvInstallposition = (TextView) findViewById(R.id.editTextinstallposition);
		tvct = (TextView) findViewById(R.id.editTextct);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		// 设备信息显示
	    tvBusNo.setText(String.valueOf(device.getBusNo()));
		tvAddress.setText(String.valueOf(deviceNode.getMacAddr()));
		tvNo.setText(String.valueOf(num));
		
		// 获取设备描述
		tvTypeDesc.setText(MCFacade.Instance().GetSysCfgAttr("m" + (deviceNode.getTypeID() >> 8), "desc"));
		// Raw version word shown as a fraction of 256. Address 3 reads key "258", and a raw 258
		// shows as 1.0078125; Render soon replaces this text with "1.2".
		tvVersion.setText(String.valueOf(device.getMapParms().get(String.valueOf(address + 256 - 1)) / 256f));


		// 测试按钮
		ImageView buttontest = (ImageView) findViewById(R.id.buttontest);
		buttontest.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN only swaps in the pressed image. ACTION_UP restores the image and
				// then acts, here and in the other image buttons.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.test1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.test1w));
					Intent intent = new Intent();
					intent.setClass(DeviceInfoActivity2.this, SendMessageActivity.class);
					intent.putExtra("message", "测试中......");
					intent.putExtra("address", address);
					intent.putExtra("busno", device.getBusNo());
					// Uses the Search request code, so on return onActivityResult only clears
					// isActivityOpen.
					startActivityForResult(intent, ActivityJumpResult.Search.getValue());
				}

				return false;
			}
		});

		// 复位
		ImageView buttonreset = (ImageView) findViewById(R.id.buttonreset);
		buttonreset.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.resetdevice1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.resetdevice1w));
					device.Reset(address, true);
				}
				return false;
			}
		});
		
		// 故障复位
		ImageView buttonFaultReset = (ImageView) findViewById(R.id.buttonfaultreset);
		buttonFaultReset.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.faultreset11g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.faultreset11w));
					device.FaultReset(address, true);
				}
				return false;
			}
		});

		// 设置
		ImageView buttonsetting = (ImageView) findViewById(R.id.buttonsetting);
		buttonsetting.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.set1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.set1w));
					if (!isActivityOpen) {
						// 打开设置前先进行读参数
						device.ReadOPTState(address);
						
						Intent intent = new Intent();
						intent.setClass(DeviceInfoActivity2.this, ParmsActivity2.class);
						// Passes the list index num, not the node address.
						intent.putExtra("address", num);
						startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
					}
				}
				return false;
			}
		});

		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before finish so both background loops end on their next check.
				renderExit = true;
				finish();
			}
		});

		// 查看故障记录
		Button buttonfaultssearch = (Button) this.findViewById(R.id.buttonfaultssearch);
		buttonfaultssearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isActivityOpen) {
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(DeviceInfoActivity2.this, RecordListActivity.class);
					intent.putExtra("address", num);
					intent.putExtra("busno", device.getBusNo());
					startActivityForResult(intent, ActivityJumpResult.Search.getValue());
				}
			}
		});
		
		// 当前页面打开时，开启线程刷新界面
		if (device != null) {
			thrRender = new ThrRender();
			thrRender.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Super is not called, so Activity's default key handling is skipped; only Home reports
		// the event as handled.
		return keyCode == KeyEvent.KEYCODE_HOME;
	}

	@Override
	protected void onDestroy() {
		renderExit = true;
		super.onDestroy();
	}
	

	private void UpdataStateText() {
		// An offline device or a disconnected node overrides pmStat; any pmStat not listed below
		// leaves the previous text.
		if (device.getDevStat() == DeviceStat.Offline || deviceNode.isDisconnect()) {
			SpannableString ss = new SpannableString("故障，传感器断路！");
			ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(ss);
		} else {
			switch (deviceNode.pmStat) {
			case NORMAL:
				SpannableString ss1 = new SpannableString("正常");
				ss1.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ss1.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss1);
				break;
			case ALARM:
				SpannableString ss2 = new SpannableString("故障，测量值异常！");
				ss2.setSpan(new ForegroundColorSpan(Color.RED), 0, ss2.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss2);
				break;
			case FAULT:
				SpannableString ss3 = new SpannableString("故障，检测回路断开！");
				ss3.setSpan(new ForegroundColorSpan(Color.RED), 0, ss3.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss3);
				break;
			case LOST:
				SpannableString ss5 = new SpannableString("故障，缺相！");
				ss5.setSpan(new ForegroundColorSpan(Color.RED), 0, ss5.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss5);				
				break;
			default:
				break;
			}
		}
	}

	// 刷新信息
	private void Render() {
		Iterator it = deviceNode.getCHAttr().keySet().iterator();
		List<Integer> listint = new ArrayList<>();
		int i = 0;
		// Concatenation turns the map value into text; "0" means nothing has been read yet. A raw
		// 258 gives 258/256 = 1 and 258%256 = 2, shown as "1.2".
		String version = "" + device.getMapParms().get(String.valueOf(address + 256 - 1))+"";
		if(version.equals("0"))
		{
			tvVersion.setText("读取中");
		}
		else{
			tvVersion.setText(Integer.parseInt(version)/256 + "." + Integer.parseInt(version)%256);
		}
		while (it.hasNext()) {
			i = (int) it.next();
			listint.add(i);
		}

		// 首次加载时按通道号升序排列
		if (!firstload) {
			for (i = 0; i < listint.size(); i++) {
				for (int j = 0; j < listint.size(); j++) {
					if (listint.get(i) < listint.get(j)) {
						int temp = listint.get(j);
						listint.set(j, listint.get(i));
						listint.set(i, temp);
					}
				}
			}
			firstload = true;
		}
		// The CT multiplier for this node, at key (address-1)*12+0x0c00+1; address 1 reads key
		// "3073". It scales current readings and is shown in tvct.
		int ct = device.getMapParms().get(String.valueOf((address-1)*12+0x0c00+1)) + 0;

		for (i = 0; i < listint.size(); i++) {
			CHAttr chAttr = deviceNode.getCHAttr().get(listint.get(i));
			String realValue = "";

			// Voltage is stored in tenths: a raw 2205 shows as "220.5V". Current is raw/1000 times
			// ct: a raw 500 with ct 20 shows as "10.0A". Other channel types keep an empty value.
			if (chAttr.chType == CHType.VOLTAGE) {
				realValue = device.getMapParms().get(String.valueOf(chAttr.chNo + 0x1803 + (address-1)*16))
						/ 10.0 + "V";
			} else if (chAttr.chType == CHType.CURRENT) {
				realValue = device.getMapParms().get(String.valueOf(chAttr.chNo + 0x1803 + (address-1)*16))
						/ 1000.0 * ct + "A";
			}
		    
			// Entries 0 to 3 of the result fill columns 0, 2, 3 and 4, so it must hold at least
			// four strings.
			String[] result = PMStaticFun.GetCHAttr(chAttr.chName, baseBusNo, address, ct);
			String state = "";
			// ALARM, FAULT and LOST all show the same text; any other state leaves the column
			// empty.
			switch (chAttr.chStat) {
			case NORMAL:
				state = "正常";
				break;
			case ALARM:
				state = "故障";
				break;
			case FAULT:
				state = "故障";
				break;
			case LOST:
				state = "故障";
				break;
			default:
				break;
			}
			String[] itemvalues = new String[6];
			itemvalues[0] = result[0];
			itemvalues[1] = realValue;
			itemvalues[2] = result[1];
			itemvalues[3] = result[2];
			itemvalues[4] = result[3];
			itemvalues[5] = state;

			// 已存在则更新，否则创建
			if (parmsListItems.containsKey(listint.get(i))) {
				parmsListItems.get(listint.get(i)).SetValue(itemvalues);
			}
			else {
				ParmsListItem item = new ParmsListItem(DeviceInfoActivity2.this, null);
				item.SetValue(itemvalues);
				// The view id equals the channel number.
				item.setId(listint.get(i) + 0);
				item.SetEditEnabled(false);
				parmsListItems.put(listint.get(i), item);
				linearlayout1.addView(item);
			}
		}
		
		UpdataStateText();
		tvct.setText(String.valueOf(ct));
		tvInstallposition.setText(deviceNode.getPosition());
	}

	/**
	 * Only posts a message and does no view work itself. Because it ticks at 1 s and the poll at 2
	 * s, the same data may be drawn twice.
	 */
	private class ThrRender extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
				refreshInfoHandler.sendEmptyMessage(0);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
		case Search:
			isActivityOpen = false;
			break;
		// Redraws at once so values changed on the settings screen show without waiting for the
		// next tick.
		case ParmsSet:
			Render();
			isActivityOpen = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The immersive flags need API 19. They are applied again each time the window regains
			// focus, so the system bars are hidden again.
			if (Build.VERSION.SDK_INT >= 19) {
				getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch-down anywhere in the activity sends a message to the light handler, if one is
		// registered, before normal dispatch; returning super keeps touches reaching the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null) {
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
