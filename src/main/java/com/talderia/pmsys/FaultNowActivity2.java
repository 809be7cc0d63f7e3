/*
 * Shows the live fault list as two text panes: supply-interruption rows (text2, breaks, ll1) and
 * all other fault rows (text, others, ll2). The ThrRefresh thread scans the controller's
 * main-board flags and every loop card and node in the device pool. It appends each new fault row
 * both to a display string and to its matching list, then posts to refreshHandler, which copies
 * both strings into the views on the UI thread. Two buttons choose which pane is visible and which
 * list the next button walks, highlighting one row at a time in red. Exit, or destroying the
 * activity, sets a flag that ends the polling loop.
 */
package com.talderia.pmsys;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.pmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.FDMCTL;
import com.talderia.pm.LoopCard;
import com.talderia.pm.PMStat;
import com.talderia.pm.PMStaticFun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FaultNowActivity2 extends Activity {

	/**
	 * sv1 is the interruption pane and sv2 the other-faults pane; only one of them is visible at a
	 * time.
	 */
	private ScrollView sv1, sv2;
	/**
	 * ll1 shows text2 (interruption rows) and ll2 shows text (other rows), whatever their names
	 * suggest.
	 */
	private TextView ll1, ll2;
	private Button buttonBreakFault, buttonOtherFault,buttonnext;
	private TextView titleitem;
	private TextView tvExit, tvCount;
	/**
	 * Number of interruption rows added so far; in this code it is only ever incremented.
	 */
	private int count = 0;
	/**
	 * Chooses which list the next button steps through; it starts true to match sv1 being the pane
	 * shown first.
	 */
	private boolean isbreak = true;
	/**
	 * Each list holds the same rows, in the same order, as its display string (breaks for text2,
	 * others for text), so the next button can find a row with indexOf.
	 */
	private List<String> breaks = new ArrayList<String>();
	private List<String> others = new ArrayList<String>();
	/**
	 * Volatile so the polling thread sees the flag set on the UI thread.
	 */
	private volatile boolean exit = false;

	/**
	 * Written by the polling thread and read by the handler and the next button.
	 */
	String text = "";
	String text2 = "";

	/**
	 * Created while the activity is being constructed, so it binds to that thread's looper and
	 * handleMessage runs there.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ll2.setSingleLine(false);
			ll2.setText(text);
			ll1.setSingleLine(false);
			ll1.setText(text2);
			tvCount.setText("供电中断故障总数: " + count);
		}
	};

	/**
	 * Index of the next row to highlight; after row k is highlighted it holds k+1, and reaching
	 * the list size triggers a wrap.
	 */
	private int breakIndex = 0;
	private int otherIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		// The controller's screen-size flag picks between the two layouts.
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_fault_now2_td_8);
		} else {
			setContentView(R.layout.activity_fault_now2);
		}
		sv1 = (ScrollView) findViewById(R.id.scrollview1);
		sv2 = (ScrollView) findViewById(R.id.scrollview2);
		ll1 = (TextView) findViewById(R.id.linearlayout1);
		ll2 = (TextView) findViewById(R.id.linearlayout2);
		buttonBreakFault = (Button) findViewById(R.id.buttonbreakfault);
		buttonOtherFault = (Button) findViewById(R.id.buttonotherfault);
		buttonnext = (Button) findViewById(R.id.buttonnext);
		titleitem = (TextView) findViewById(R.id.faultnowitem);
		tvExit = (TextView) findViewById(R.id.textViewexit);
		tvCount = (TextView) findViewById(R.id.textviewcount);

		// Header columns are padded to 10, 10 and 30 characters, while ErrorInfo pads rows to 15,
		// 15 and 30.
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-10s", "总线"));
		sb.append(String.format("%-10s", "地址"));
		sb.append(String.format("%-30s", "异常内容"));

		titleitem.setText(sb.toString());

		// Only the interruption pane starts visible, consistent with isbreak being true.
		sv2.setVisibility(View.INVISIBLE);
		ll2.setVisibility(View.INVISIBLE);

		// Switching panes does not reset breakIndex or otherIndex, so stepping resumes where it
		// stopped.
		buttonBreakFault.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.INVISIBLE);
				isbreak = true;
				sv1.setVisibility(View.VISIBLE);
				sv2.setVisibility(View.INVISIBLE);
			}
		});
		buttonOtherFault.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ll2.setVisibility(View.VISIBLE);
				ll1.setVisibility(View.INVISIBLE);
				isbreak = false;
				sv2.setVisibility(View.VISIBLE);
				sv1.setVisibility(View.INVISIBLE);
			}
		});
		buttonnext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the selected list is empty, get throws; the catch logs it and the text stays
				// unchanged.
				try {
					if(isbreak){
						SpannableString ss;
						// A fresh span string is built on every press, so only the spans set here
						// apply to the displayed text.
						ss = new SpannableString(text2);
						// Wrap case: with 3 rows, earlier presses have highlighted rows 0, 1 and 2
						// and left breakIndex at 3. This press sets row 2 black, resets to 0 and
						// sets row 0 red.
						if (breakIndex == breaks.size()) {
							ForegroundColorSpan span = new ForegroundColorSpan(
									Color.BLACK);
							// indexOf finds the row's first occurrence; rows are unique in text2
							// because the polling thread only appends rows that are absent.
							int start = text2.indexOf(breaks
									.get(breakIndex - 1));
							ss.setSpan(span, start, start
									+ breaks.get(breakIndex - 1).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							breakIndex = 0;
							span = new ForegroundColorSpan(Color.RED);
							start = text2.indexOf(breaks.get(breakIndex));
							ss.setSpan(span, start, start
									+ breaks.get(breakIndex).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							// Skipped on the first press, when there is no previous row to reset.
							if(breakIndex-1 >=0 ){
								ForegroundColorSpan span = new ForegroundColorSpan(
										Color.BLACK);
								int start = text2.indexOf(breaks
										.get(breakIndex - 1));
								ss.setSpan(span, start, start
										+ breaks.get(breakIndex - 1).length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							ForegroundColorSpan span = new ForegroundColorSpan(
									Color.RED);
							int start = text2.indexOf(breaks.get(breakIndex));
							ss.setSpan(span, start, start
									+ breaks.get(breakIndex).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							breakIndex++;
						}
						ll1.setText(ss);
					}else{
						SpannableString ss;
						ss = new SpannableString(text);
						Log.i("length",text.length() + "," + ss.length());
						// Same stepping and wrap logic as the interruption branch, applied to text
						// and others.
						if (otherIndex == others.size()) {
							ForegroundColorSpan span = new ForegroundColorSpan(
									Color.BLACK);
							int start = text.indexOf(others
									.get(otherIndex - 1));
							ss.setSpan(span, start, start
									+ others.get(otherIndex - 1).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							otherIndex = 0;
							span = new ForegroundColorSpan(Color.RED);
							start = text.indexOf(others.get(otherIndex));
							ss.setSpan(span, start, start
									+ others.get(otherIndex).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							if(otherIndex-1 >=0 ){
								ForegroundColorSpan span = new ForegroundColorSpan(
										Color.BLACK);
								int start = text.indexOf(others
										.get(otherIndex - 1));
								ss.setSpan(span, start, start
										+ others.get(otherIndex - 1).length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							ForegroundColorSpan span = new ForegroundColorSpan(
									Color.RED);
							int start = text.indexOf(others.get(otherIndex));
							ss.setSpan(span, start, start
									+ others.get(otherIndex).length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							otherIndex++;
						}
						ll2.setText(ss);
					}
					
				} catch (Exception e) {
					Log.i("Exception", e.getMessage().toString());
				}
			}
		});
		// Setting exit before finish lets the polling loop stop at its next check.
		tvExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit = true;
				finish();
			}
		});

		// One polling thread is started per onCreate; it runs until exit is set.
		ThrRefresh thrRefresh = new ThrRefresh();
		thrRefresh.start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive full-screen flags exist from API 19 and are reapplied each time the window
		// regains focus.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	protected void onDestroy() {
		// The loop checks exit only at the top of each pass, so the thread can keep running
		// through its current scan and sleep.
		exit = true;
		super.onDestroy();
	}

	/**
	 * Builds one left-aligned, space-padded row ending in a newline; for example
	 * ErrorInfo("1","5","X") gives "1" plus 14 spaces, "5" plus 14 spaces, "X" plus 29 spaces,
	 * then "\n". The same string serves as the duplicate check against the display text.
	 */
	private String ErrorInfo(String busno, String address, String errordesc) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-15s", busno));
		sb.append(String.format("%-15s", address));
		sb.append(String.format("%-30s", errordesc));
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each touch-down, sends message 0 to the facade's light handler if one exists; the
		// event is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Polling loop; rows are only ever appended, so a fault that clears stays listed.
	 */
	private class ThrRefresh extends Thread {
		@Override
		public void run() {
			while (!exit) {
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[0] == 1
						&& text.indexOf(ErrorInfo("", "主机", "主电故障")) < 0) {
					others.add(ErrorInfo("", "主机", "主电故障"));
					text += ErrorInfo("", "主机", "主电故障");
				}
				// The backup-power row also needs the batState config value to equal "Y".
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[1] == 1&&MCFacade.Instance().GetSysCfgAttr("batState","value").equals("Y")
						&& text.indexOf(ErrorInfo("", "主机", "备电故障")) < 0) {
					text += ErrorInfo("", "主机", "备电故障");
					others.add(ErrorInfo("", "主机", "备电故障"));
				}
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[2] == 1
						&& text.indexOf(ErrorInfo("", "主机", "通讯线短路故障")) < 0) {
					text += ErrorInfo("", "主机", "通讯线短路故障");
					others.add(ErrorInfo("", "主机", "通讯线短路故障"));
				}
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard dev = (LoopCard) MCFacade.Instance()
							.GetDevByList(i);
					// Precedence: an offline card reports only its open-circuit fault, a card with
					// a connect fault reports only its short-circuit fault, and nodes are scanned
					// only when neither applies.
					if (dev.getDevStat() == DeviceStat.Offline) {
						if (text.indexOf(ErrorInfo(dev.getBusNo() + "",
								dev.getAddress() + "", "回路卡断路故障")) < 0) {
							text += ErrorInfo(dev.getBusNo() + "",
									dev.getAddress() + "", "回路卡断路故障");
							others.add(ErrorInfo(dev.getBusNo() + "",
									dev.getAddress() + "", "回路卡断路故障"));
						}
					} else if (dev.getConnectFault()) {
						if (text.indexOf(ErrorInfo(dev.getBusNo() + "",
								dev.getAddress() + "", "回路卡短路故障")) < 0) {
							text += ErrorInfo(dev.getBusNo() + "",
									dev.getAddress() + "", "回路卡短路故障");
							others.add(ErrorInfo(dev.getBusNo() + "",
									dev.getAddress() + "", "回路卡短路故障"));
						}
					} else {
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev
								.getDeviceNodes().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode dn = entry.getValue();
							// A disconnected node adds one row and skips the supply and channel
							// checks below.
							if (dn.isDisconnect()) {
								if (text.indexOf(ErrorInfo(dn.getBusNo() + "",
										dn.getAddress() + "", "断路故障")) < 0) {
									text += ErrorInfo(dn.getBusNo() + "",
											dn.getAddress() + "", "断路故障");
									others.add(ErrorInfo(dn.getBusNo() + "",
											dn.getAddress() + "", "断路故障"));
								}
								
							} else {
								// Interruption rows go to text2 and breaks and bump count; the
								// duplicate check runs against text2, not text.
								if (dn.pmStat == PMStat.FAULT
								&& text2.indexOf(ErrorInfo(dn.getBusNo()
										+ "", dn.getAddress() + "", "供电中断")) < 0) {
									text2 += ErrorInfo(dn.getBusNo() + "",
											dn.getAddress() + "", "供电中断");
									breaks.add(ErrorInfo(dn.getBusNo() + "",
											dn.getAddress() + "", "供电中断"));
									count++;
								}
								// The key set is copied to an array before iterating the channels.
								Object[] keys = dn.getCHAttr().keySet()
										.toArray();
								for (int j = 0; j < keys.length; j++) {
									// Channel key k maps to bit k-1, so key 3 gives mask 4. The
									// enable word is read at parameter key address + 0x0aff, e.g.
									// address 2 gives "2817"; if that bit is clear, the channel is
									// skipped.
									int n = 0x0001 << (((Integer) keys[j]) - 1);
									if ((dev.getMapParms().get(
											((dn.getAddress() + 0x0aff) + "")) & n) == 0)
										continue;
									// For address 2 and key 3, the key is 10240 + 3 + 12 - 1 =
									// 10254.
									int alarmValue = dev
											.getMapParms()
											.get((10240
													+ ((Integer) keys[j])
													+ ((dn.getAddress() - 1) * 12)
													- 1 + "")); // 告警阀值
									// 额定
									int rightValue = 0;
									// For address 2, voltage channels read key 12 + 3072 + 3 =
									// 3087; all other types read 3088.
									if (dn.getCHAttr()
											.get((Integer) keys[j]).chType == CHType.VOLTAGE)
										rightValue = dev
												.getMapParms()
												.get(((((dn.getAddress() - 1) * 12) + 0x0c00) + 3)
														+ "");
									else
										rightValue = dev
												.getMapParms()
												.get(((((dn.getAddress() - 1) * 12) + 0x0c00) + 4)
														+ "");
									// An alarm value of 0 can only report a lost channel. A value
									// above the rated one reports over-voltage or over-current by
									// channel type. Any other nonzero value reports under-voltage
									// for voltage channels only, e.g. rated 220 with alarm 250 is
									// over, with alarm 180 is under.
									if (alarmValue == 0) {
										// 缺相
										if (dn.getCHAttr()
												.get((Integer) keys[j]).chStat == CHStat.LOST) {
											// Row text is the channel name from
											// PMStaticFun.GetCHName followed by the fault suffix.
											if (text.indexOf(ErrorInfo(
													dn.getBusNo() + "",
													dn.getAddress() + "",
													PMStaticFun.GetCHName(dn
															.getCHAttr()
															.get((Integer) keys[j]).chName)
															+ "缺相")) < 0) {
												text += ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "缺相");
												others.add(ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "缺相"));
											}
										}
									} else if (alarmValue > rightValue) {
										// 过压、过流
										if (dn.getCHAttr()
												.get((Integer) keys[j]).chType == CHType.VOLTAGE) {
											if (text.indexOf(ErrorInfo(
													dn.getBusNo() + "",
													dn.getAddress() + "",
													PMStaticFun.GetCHName(dn
															.getCHAttr()
															.get((Integer) keys[j]).chName)
															+ "过压")) < 0) {
												text += ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "过压");
												others.add(ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "过压"));
											}
										} else if (dn.getCHAttr()
												.get((Integer) keys[j]).chType == CHType.CURRENT) {
											if (text.indexOf(ErrorInfo(
													dn.getBusNo() + "",
													dn.getAddress() + "",
													PMStaticFun.GetCHName(dn
															.getCHAttr()
															.get((Integer) keys[j]).chName)
															+ "过流")) < 0) {
												text += ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "过流");
												others.add(ErrorInfo(
														dn.getBusNo() + "",
														dn.getAddress() + "",
														PMStaticFun.GetCHName(dn
																.getCHAttr()
																.get((Integer) keys[j]).chName)
																+ "过流"));
											}
										}
									} else if (dn.getCHAttr()
											.get((Integer) keys[j]).chType == CHType.VOLTAGE) {
										// 欠压
										if (text.indexOf(ErrorInfo(dn.getBusNo()
												+ "", dn.getAddress() + "",
												PMStaticFun.GetCHName(dn
														.getCHAttr()
														.get((Integer) keys[j]).chName)
														+ "欠压")) < 0) {
											text += ErrorInfo(
													dn.getBusNo() + "",
													dn.getAddress() + "",
													PMStaticFun.GetCHName(dn
															.getCHAttr()
															.get((Integer) keys[j]).chName)
															+ "欠压");
											others.add(ErrorInfo(
													dn.getBusNo() + "",
													dn.getAddress() + "",
													PMStaticFun.GetCHName(dn
															.getCHAttr()
															.get((Integer) keys[j]).chName)
															+ "欠压"));
										}
									}
								}
							}
							// Pauses 50 ms after each node, so a card with N nodes takes at least
							// N × 50 ms to scan.
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Posted once per full pass, so the views change only after every device has been
				// scanned.
				refreshHandler.sendEmptyMessage(0);
				try {
					// Waits 5 s between passes.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
