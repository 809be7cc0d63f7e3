/*
 * Runs the main screen of a bus-based device monitoring panel. onCreate opens the USB link, loads
 * configuration and the database through the MCFacade singleton, builds the toolbar and the row
 * list for buses or groups, and then starts the background loops. The loops never touch views
 * themselves: they post to the Handler fields, and those run on the main thread to redraw the
 * device view, update fault counts, advance the clock and dim or restore the screen. Stored
 * devices flow from PhyDevices into LoopCard objects through ReloadDevices, while newly reported
 * devices arrive through handlerReceiveData into ReceiveData. The loops share renderExit, the
 * static date clock and the static touch timestamp.
 */
package com.talderia.pmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;
import com.talderia.controls.BusAndFault;
import com.talderia.controls.MainView;
import com.talderia.controls.NewBusNoButton;
import com.talderia.controls.NewButton;
import com.talderia.controls.NewButton8c;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.lib.Protocol;
import com.talderia.mcframe.lib.USBHost;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.FDMCTL;
import com.talderia.pm.FDMFactory;
import com.talderia.pm.LoopCard;
import com.talderia.pm.PMFactory;
import com.talderia.pm.PMStat;
import com.talderia.pm.entities.Area;
import com.talderia.pm.entities.BaiduCloud;
import com.talderia.pm.entities.ExceptionEvents;
import com.talderia.pm.entities.ExceptionEventsView;
import com.talderia.pm.entities.Group;
import com.talderia.pm.entities.Linkage;
import com.talderia.pm.entities.PhyDevices;
import com.talderia.pm.entities.Positions;
import com.talderia.pm.entities.UIPositions;
import com.talderia.pm.entities.Users;
import com.talderia.pm.entities.WebClient;
import com.talderia.pm.entities.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.java_websocket.drafts.Draft_17;

/**
 * The activity's state is split between view fields set in onCreate, Handler fields that
 * background threads post to, and static fields (basebusNo, date, ontouch, lightDown) read across
 * threads. Child activities are started with ActivityJumpResult request codes, and their results
 * are routed in onActivityResult.
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class MainActivity extends Activity {

	// Bus whose devices are shown. ReloadDevices puts only nodes on this bus into nodes, the bus
	// row click handler replaces it, and ReadVersion is sent to this bus.
	public static int basebusNo = 1;
	// Software clock shown on screen. refreshdateHandler advances it by one second per message,
	// and ThrSetTime replaces it with the controller's time when that can be parsed.
	public static Date date = new Date();
	private MainView mainView;
	private LinearLayout linearLayout1;
	private List<NewBusNoButton> busNoButtons = new ArrayList<NewBusNoButton>();
	private List<BusAndFault> busNoItems = new ArrayList<BusAndFault>();
	// Maps UI position to DeviceNode for basebusNo only. It is handed to mainView in ReloadDevices
	// and emptied by ClearDevices when the user switches bus; the synchronized wrapper is there
	// because background threads and the main thread both reach it.
	private Map<Integer, DeviceNode> nodes = Collections
			.synchronizedMap(new HashMap<Integer, DeviceNode>());
	private WebServer ws;
	private static MCFacade mc;
	private boolean isActivityOpen = false;
	private boolean isFirstLoad = false;
	private TextView tvdate, tvSelfTest, tvip, tvAutoFind, tvUSBState;
	private Cursor c, c1;
	private ThrRender thrRender;
	// Every background loop (render, refresh, light-down, now-data, auto-find) keeps running while
	// this stays false.
	private boolean renderExit; 
	private UsbStatesReceiver usbstates;
	private final static int TR = 0x6684;
	private final static int STATE = 0x668C;
	private final static int FAULT_RESET = 0x6687;
	private final static int LINES = 0x668D;
	private final static int ALARM_VALUE = 0x6681;
	private final static int ALARM_HIGH_VALUE = 0x6683;
	private final static int ALARM_LOW_VALUE = 0x6688;
	private final static int OPT_STATE = 0x6686;
	private final static int OPT_FUNCTION = 0x6685;
	private final static int OPT_RATED_VALUE = 0x6687;
	private final static int OPT_SETTING = 0x668B;
	//设备说明
	private final static int MANUFACTURER = 0x00;
	private final static int REBOOT = 0x04;
	private final static int MODEL_NUMBER = 0x01;
	private final static int SERIAL_NUMBER = 0x02;
	private final static int DEVICE_TYPE = 0x11;
	private final static int SOFTWARE_VERSION = 0x13;
	private final static int SENSOR_VALUE = 0x1644;
	private final static int UNITS = 0x1645;
	private final static int APPLICATION_TYPE = 0x1676;
	
	// Set when the screen has been dimmed, so that ThrLightDown posts the dim message once per
	// idle period; a touch or handlerLightOn clears it.
	public static boolean lightDown = false;
	// Time in milliseconds of the last touch or light-on event; ThrLightDown dims the screen once
	// more than 30000 ms have passed since it.
	public static long ontouch = System.currentTimeMillis();
	// Chosen in onCreate from the screen density. It decides whether toolbar buttons are cast to
	// NewButton8c or NewButton, and whether onPause brings the activity back to the front.
	private boolean isSmallScreen;
	private int x = 0;
	private int y = 0;
	//是否有未分组
	private boolean hasUnDef = false;
	// Set before a child activity is launched so that onPause does not treat the resulting pause
	// as a reason to relaunch this activity.
	public boolean hascreate = false;
	boolean signal = true;
	// Drives the self-test banner from ThrSelfTest: arg1 1 brings it to front and shows it red, 2
	// turns it green, 3 turns it blue, and 4 hides it. Other values do nothing.
	public Handler selftesthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	
			if (msg.arg1 == 1) {
				tvSelfTest.bringToFront();
				tvSelfTest.setVisibility(View.VISIBLE);
				tvSelfTest.setBackgroundColor(Color.RED);
			}
			if (msg.arg1 == 2) {
				tvSelfTest.setBackgroundColor(Color.GREEN);
			}
			if (msg.arg1 == 3) {
				tvSelfTest.setBackgroundColor(Color.BLUE);
			}
			if (msg.arg1 == 4) {
				tvSelfTest.setVisibility(View.INVISIBLE);
			}
		}

	};
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	// Receives the result of the USB permission request made in onCreate. The device is opened,
	// its endpoints assigned and its baud rate set only when the permission extra is true; a
	// refusal leaves USB closed.
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {
	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                	USBHost.Instance().openDevice();
	                	USBHost.Instance().assignEndpoint();
	                	USBHost.Instance().SetBaud();
	                }
	            }
	        }
	    }
	};
	private String ip = "";
	private boolean istest = false;
	private boolean zhongxing = true;
	// Only logs: arg1 33 means USB attached and 34 means detached, and any other value is ignored.
	public Handler USBHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 33) {
				Log.i("USBHandler", "usb on!");
			} else if (msg.arg1 == 34) {
				Log.i("USBHandler", "usb off!");
			}
		}
	};
	private int error = 0;
	private int alarm = 0;
	private int startindex = 0;
	// Posted once a second by ThrRender to update the per-row fault and total texts. The whole
	// body sits in a catch-all, so a missing row or device skips the rest of that update without
	// stopping later ones.
	public Handler RefreshFaultNum = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Bus view relies on LoadBusNo's layout: row 0 is the monitor row and row i is bus i.
			// Each bus row gets its LoopCard's node count as total and mc.GetFaultNum as fault
			// count.
			try{if(!mainView.showGroup){	
				for (int i = 1; i<=mc.GetBusAmount(); i++)
						{	
							busNoItems.get(i)
							.SetTotal(((LoopCard) mc.GetDevice(i, i)).getDeviceNodes().size() + "");
							busNoItems.get(i)
							.SetTextFault(mc.GetFaultNum(i) + "");
			
						}
				busNoItems.get(0)
				.SetTextFault(((FDMCTL)mc.GetCTL()).getMonitorfault() + "");
			}
			else{
				busNoItems.get(0)
				.SetTextFault(((FDMCTL)mc.GetCTL()).getMonitorfault() + "");
				// The ungrouped row holds no group of its own, so it shows "-" and the counting
				// loop starts past it.
				if(hasUnDef){
					startindex =2;
					busNoItems.get(1).SetTextFault("-");
				}else{
					startindex = 1;
				}
				// Group rows store their group number in GetBusNo; that number is the key into
				// mainView.groups, and the row's fault count is the number of that group's nodes
				// with hasfault set. For example, a group with nodes flagged [true, false, true]
				// shows "2".
				for (int i = startindex; i<busNoItems.size(); i++)
					{	
						error = 0;
						alarm = 0;
						for(int j = 0; j<mainView.groups.get(busNoItems.get(i).GetBusNo()).getDeviceNodes().size();j++)
						{
							if(mainView.groups.get(busNoItems.get(i).GetBusNo()).getDeviceNodes().get(j).hasfault)
							{
								error++;
							}
						}
						busNoItems.get(i)
						.SetTextFault(error+"");
					}
				
			}}catch(Exception ex){}
		}
	};
	// Day of month last seen by refreshdateHandler; 0 means not yet seeded, so the first tick only
	// records it instead of running the daily work.
	private int daytoday = 0;
	// Read from Wi-Fi once; while it stays 0 each tick asks again, so an address obtained later
	// still gets displayed.
	private int ipAddress = 0;
	private String rootpathString = Environment.getExternalStorageDirectory().getPath();
	// Expiry file on external storage. It holds either nothing (no limit) or a timestamp in
	// yyyy-MM-dd HH:mm:ss, which refreshdateHandler compares against the clock once per day.
	private String path = rootpathString+"/pemissionTime.txt";
	
	private File txtpemission = new File(path);
	private String res = "";
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private ImageView buttonUp, buttonDown, buttonShowGroup, buttonShowBus,
			buttonShowState, buttonShowPosition;
	// Runs every second. It keeps Wi-Fi on, shows the IP once, advances the software clock, does
	// the once-a-day cleanup and expiry check, and refreshes the auto-find label and clock text.
	// Any exception skips the rest of that tick.
	public Handler refreshdateHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			try{
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
				if (wifiManager.isWifiEnabled()) {
					
				} else {
					wifiManager.setWifiEnabled(true);
				}
				if (ipAddress == 0) {
					wifiInfo = wifiManager.getConnectionInfo();
					ipAddress = wifiInfo.getIpAddress();
					tvip.setText("ip:" + intToIp(ipAddress) + ", ");
				}
				if(daytoday==0){
					daytoday = date.getDate();
				}
				// Date normalises overflow, so one second after 23:59:59 becomes 00:00:00 of the
				// next day; the changed getDate then triggers the daily block below.
				date.setSeconds(date.getSeconds() + 1);	
				// Daily block. It deletes exception events from before the same day three months
				// back; setMonth with a negative value rolls into the previous year, e.g. month 0
				// minus 3 gives month 9 of the year before. The time of day comes from the system
				// clock through new Date().
				if(daytoday!=date.getDate()){
					daytoday = date.getDate();
					Date date3MonthAgo = new Date();
					date3MonthAgo.setYear(date.getYear());
					date3MonthAgo.setMonth(date.getMonth()-3);
					date3MonthAgo.setDate(date.getDate());
					ExceptionEvents.ee.DeleteRecords(date3MonthAgo);
					try {
						// An empty or just-created expiry file leaves res empty, so no expiry
						// check happens.
						if (!txtpemission.exists()) {
							txtpemission.createNewFile();
						}
						FileInputStream fin = new FileInputStream(
								path);
						int length = fin.available();
						byte[] buffer = new byte[length];
						fin.read(buffer);
						res = EncodingUtils.getString(buffer,
							"UTF-8");
						fin.close();
						if(!res.equals("")){
							Date stopTimeDate=dateFormat.parse(res);
							// Once the clock passes the stored stop time, the time-up screen opens
							// and haskey is saved as "N"; onCreate then routes the next start to
							// KeyInputActivity instead of starting the monitor threads.
							if(date.after(stopTimeDate)){ 
								final Intent intent = new Intent();
								intent.setClass(MainActivity.this,
										PemissionTimeUpActivity.class);
								startActivity(intent);
								try{
									MCFacade.Instance().SetSysCfgAttr(
											"haskey", "N");
									MCFacade.Instance().SaveSysCfg("FDMSys.xml");
									MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
									}catch(Exception ex)
									{ex.printStackTrace();}
								}
							}
					} catch (Exception e) {
						}
				}
				// Shows the first 8 characters of the guid with the auto-find state; a guid
				// shorter than 8 characters throws, and the outer catch then also skips the clock
				// text update.
				if(mc.GetSysCfgAttr("autofind", "value").equals("Y"))
				{
					tvAutoFind.setText("主机ID:"+mc.GetSysCfgAttr("guid", "value").substring(0,8)+",已启用自动发现");
				}else{
					tvAutoFind.setText("主机ID:"+mc.GetSysCfgAttr("guid", "value").substring(0,8)+",未启用自动发现");
				}
				tvdate.setText(dateFormat.format(date));}catch(Exception ex){
				}
		}
	
	};

	// Only asks the device view to redraw; posted by ThrRender, ThrRefreshDev and ReloadDevices.
	public Handler refreshDevHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mainView.invalidate();
		}

	};
	// Passed to FDMCTL in onCreate. It opens login as user "sys" under the FaultReset request
	// code, so a successful login performs the full reset in onActivityResult.
	public Handler ResetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			intent.putExtra("username", "sys");
			startActivityForResult(intent,
					ActivityJumpResult.FaultReset.getValue());
		}
	};
	// Posted by USBHost: what 0 shows the USB state warning in red, 1 hides it, and 3
	// re-enumerates, finds the interface, opens the device and assigns endpoints again. Other
	// values do nothing.
	public Handler showErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				tvUSBState.setTextColor(Color.RED);
				tvUSBState.setVisibility(View.VISIBLE);
			} else if (msg.what == 1) {
				tvUSBState.setVisibility(View.INVISIBLE);
			} else if (msg.what == 3) {
				USBHost.Instance().myUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
				USBHost.Instance().enumerateDevice();
				USBHost.Instance().findInterface();
				USBHost.Instance().openDevice();
				USBHost.Instance().assignEndpoint();
			}

		}
	};
	// Posted every 1500 ms by ThrRefreshMainView; Refresh runs before invalidate so the redraw
	// uses the refreshed state.
	public Handler refreshMainViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mainView.Refresh();
			mainView.invalidate();
		}
	};

	// Posted by the WebServer. what 0 asks the user whether to synchronise, and confirming calls
	// ws.synchronize and shows the progress dialog. Any other value closes that dialog and reports
	// the end; confirming that report clears the view's status and redraws.
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						MainActivity.this)
						.setTitle("提示")
						.setMessage("是否开始同步")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.i("no", "no");
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.i("ok", "ok");
										try {
											ws.synchronize();
											dialogSynchronizing.show();
										} catch (Exception ex) {

										}
									}
								}).create();
				alertDialog.show();
			} else {
				dialogSynchronizing.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(
						MainActivity.this)
						.setTitle("提示")
						.setMessage("同步结束")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mainView.ClearStatue();
										mainView.invalidate();
									}
								}).create();
				alertDialog.show();
			}
		}
	};

	// Built in onCreate before any server thread starts, so serverHandler can show or cancel it;
	// touching outside does not dismiss it.
	private AlertDialog dialogSynchronizing;
	// Posted by ThrLightDown after 30 s without a touch to drop the window brightness to a low
	// fixed level.
	public Handler handlerLightDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = 0.039215688f;
			window.setAttributes(lp);
		}
	};
	// Registered with MCFacade through SetLightHandler. It does what a touch does: resets the idle
	// timer, clears lightDown and sets full brightness.
	public Handler handlerLightOn = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ontouch = System.currentTimeMillis();
			lightDown = false;
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = 1f;
			window.setAttributes(lp);
		}
	};
	// Registered with MCFacade in onCreate; it moves each MCEvent onto the main thread before
	// ReceiveData handles it.
	public Handler handlerReceiveData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MCEvent me = (MCEvent) msg.obj;
			ReceiveData(me);
		}
	};
	// Scratch references reused by the ReadNowData thread for the bus and node it is examining.
	private DeviceNode dnrnd = null;
	private LoopCard lprnd = null;
	// Posted every 20 s by AutoFind and run on the main thread. For each bus it turns the
	// LoopCard's auto-find on or off to match the "autofind" setting. While auto-find is on and
	// parameter "1562" differs from devNum, it stores the new count, reads MAC addresses and then
	// runs detection, 100 ms apart, which blocks the main thread for that pause.
	public Handler AutoFindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			for (int i = 1; i<=mc.GetBusAmount(); i++){
				LoopCard dev = (LoopCard) mc.GetDevice(i, i);
				if(mc.GetSysCfgAttr("autofind", "value").equals("Y"))
				{
					if(!dev.autofind)
					{
						dev.autofind = true;
						dev.AutoFind(true);
					}
				}else if(dev.autofind){
					dev.autofind = false;
					dev.AutoFind(false);
				}
				if (dev.autofind&&dev.getMapParms().get("1562").intValue()!=dev.devNum)
				{
					
					dev.devNum = dev.getMapParms().get("1562");
					dev.ReadMacAddress(false);
					try{Thread.sleep(100);}catch(InterruptedException ie){ie.printStackTrace();}
					dev.Detection(false);
				}
			}
		}

	};
	
	// Startup order matters. USB first, then layout by density, then mc.Init before any GetSysCfg
	// call, then app config, database and the FDMCTL controller before anything casts mc.GetCTL().
	// After the views and buttons come guid handling, the first bus list, controller queries and
	// password cleanup. Finally it chooses between showing login first and starting the monitor
	// threads directly.
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mc = MCFacade.Instance();
	
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// istest false is the hardware path; with it true no USB is opened and the controller
		// queries below are skipped.
		if(!istest){
			try{
		USBHost.Instance().myUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		USBHost.Instance().enumerateDevice();
		USBHost.Instance().findInterface();
		USBHost.Instance().SetShowErrorHandler(showErrorHandler);
		// If permission is already held the device is opened at once. Otherwise a broadcast
		// PendingIntent requests it and mUsbReceiver completes the opening when the answer
		// arrives.
		if(USBHost.Instance().myUsbManager.hasPermission(USBHost.Instance().myUsbDevice)) {
		    // 有权限,那么打开设备
			USBHost.Instance().openDevice();
        	USBHost.Instance().assignEndpoint();
        	USBHost.Instance().SetBaud();
		} else{
    		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
    		USBHost.Instance().myUsbManager.requestPermission(USBHost.Instance().myUsbDevice, mPermissionIntent);
    		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(mUsbReceiver, filter);
		}
			}catch(Exception e1)
			{
				Log.i("onCreate", "error");
			}
		}
		
		dialogSynchronizing = new AlertDialog.Builder(MainActivity.this)
				.setTitle("提示").setMessage("正在进行同步").create();
		dialogSynchronizing.setCanceledOnTouchOutside(false);
		usbstates = new UsbStatesReceiver(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float f = dm.heightPixels * dm.density;
		// Layout is picked by exact density: 160 dpi uses the large layout, 213 dpi the td_8
		// layout, and any other density the td_8_c4 layout. Both of the latter count as small
		// screens.
		if (dm.densityDpi == 160) {
			setContentView(R.layout.activity_main);
			isSmallScreen = false;
		} else if (dm.densityDpi == 213) {
			setContentView(R.layout.activity_main_td_8);
			isSmallScreen = true;
		} else {
			setContentView(R.layout.activity_main_td_8_c4);
			isSmallScreen = true;
		}
		FDMFactory factory = new FDMFactory();
		// Init loads FDMSys.xml; every GetSysCfgAttr and GetSysCfgNode below depends on it having
		// run first.
		mc.Init(this, factory, "FDMSys.xml");
		mc.SetDebug(false, 0);	   	
		mainView =  (MainView) findViewById(R.id.buttonc7);
		mc.SetSysCfgStream("FDMSys.xml");
		try {
			// deviceAmount is forced to "128" before SetDevPool reads it back on the pool line,
			// whatever the file held.
			mc.SetSysCfgAttr("deviceAmount", "128");
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		mc.SetAppCfg(AppCfgParms.BUSMAX, mc.GetSysCfgNode("busMax"));
		mc.SetAppCfg(AppCfgParms.BUSAMOUNT, mc.GetSysCfgNode("busAmount"));
		mc.SetAppCfg(AppCfgParms.SYNCALARM, mc.GetSysCfgNode("syncAlarm"));
		mc.SetAppCfg(AppCfgParms.DEMO, mc.GetSysCfgNode("demo"));
		mc.SetAppCfg(AppCfgParms.POOLINVL, mc.GetSysCfgNode("poolInvl"));
		mc.SetAppCfg(AppCfgParms.FAULTTESTINVL,
				mc.GetSysCfgNode("faultTestInvl"));
		mc.SetAppCfg(AppCfgParms.FAULTCNT, mc.GetSysCfgNode("faultTestCnt"));
		mc.SetDevPool(mc.GetSysCfgNode("deviceAmount"));
		
		try {
			// OpenDataBase returning false is taken to mean a new database, so every table and the
			// exception-events view are created; an existing database is left as is.
			if (mc.OpenDataBase("mc.db") == false) {
				// create database
				ExceptionEvents.ee.CreateTable();
				PhyDevices.pd.CreateTable();
				Users.u.CreateTable();
				Positions.p.CreateTable();
				Linkage.lin.CreateTable();
				Area.area.CreateTable();
				UIPositions.p.CreateTable();
				ExceptionEventsView.eev.CreateView();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The controller is registered here, and the casts of mc.GetCTL() to FDMCTL throughout the
		// class rely on this instance.
		FDMCTL fdmCTL = new FDMCTL();
		mc.SetCTL(fdmCTL);
		fdmCTL.SetResetHandler(ResetHandler);
		if (isSmallScreen) {
			((FDMCTL)mc.GetCTL()).setSmallScreen(true);
		} 
		linearLayout1 =  (LinearLayout) findViewById(R.id.linearlayout1);
		MCFacade.Instance().SetLightHandler(handlerLightOn);
		MCFacade.Instance().SetReceiveDataHandler(handlerReceiveData);
		tvdate = (TextView) findViewById(R.id.textviewdate);
		tvSelfTest = (TextView) findViewById(R.id.textviewselftest);
		tvUSBState = (TextView) findViewById(R.id.textviewusbstate);
		tvUSBState.setVisibility(View.INVISIBLE);
		tvip = (TextView) findViewById(R.id.textviewip);
		tvAutoFind = (TextView) findViewById(R.id.textviewautofind);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		buttonShowGroup = (ImageView) findViewById(R.id.imgshowgroup);
		// Switches to group view. It rebuilds the row list from the UIPositions groups: row 0 is
		// the monitor, group 0 becomes one "ungrouped" row, and each other group gets a clickable
		// row. The group's nodes are gathered from the LoopCards by bus and UI position into
		// mainView.groups.
		buttonShowGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonShowGroup.setImageDrawable(getResources().getDrawable(R.drawable.showgroup1g));
				buttonShowBus.setImageDrawable(getResources().getDrawable(R.drawable.showbus1w));
				mainView.groups.clear();
				mainView.showGroup = true;
				linearLayout1.removeAllViews();
				busNoButtons.clear();
				busNoItems.clear();
				BusAndFault tempitem = new BusAndFault(MainActivity.this, null);
				tempitem.SetBusNo("监视器:");
				tempitem.SetTextFault("0");
				tempitem.SetTotal("-");
				busNoItems.add(tempitem);
				linearLayout1.addView(tempitem);
				// Each row of this cursor carries GroupNo and its count; group rows are added in
				// the order the cursor returns them.
				Cursor cursor = UIPositions.p.LoadGroupNo();
				Cursor c = null;
				int busno;
				int uiposition;
				hasUnDef = false;
				mainView.baseGroup = 0;
				while(cursor.moveToNext()){
					Group group = new Group();
					group.setGroupNo(cursor.getInt(cursor.getColumnIndex("GroupNo")));
					group.setTotal(cursor.getInt(cursor.getColumnIndex("count")));
					if(group.getGroupNo()!=0){
					   c = UIPositions.p.LoadByGroupNo(group.getGroupNo());
					   while(c.moveToNext()){
						   busno = c.getInt(c.getColumnIndex("BusNo"));
						   uiposition = c.getInt(c.getColumnIndex("UIPosition"));
						   // A group member is looked up in its bus's LoopCard by UI position, so
						   // it must already have been loaded there by ReloadDevices.
						   group.getDeviceNodes().add(((LoopCard) mc.GetDevice(busno, busno)).getDeviceNodes().get(uiposition));
					   }
					   c.close();
					   mainView.groups.put(group.getGroupNo(), group);
					   final BusAndFault baf = new BusAndFault(MainActivity.this, null);
					   baf.SetBusNo("组"+group.getGroupNo());
					   // The string form is the label; the int form is what GetBusNo returns and
					   // what RefreshFaultNum and the click handler use as the key into
					   // mainView.groups.
					   baf.SetBusNo(group.getGroupNo());
					   baf.SetTextFault("0");
					   baf.SetTotal(group.getTotal() + "");
					   // Clicking a group row unhighlights all rows, makes that group the one
					   // displayed, highlights the row and requests a redraw.
					   baf.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								for (int j = 0; j < busNoItems.size(); j++) {
									busNoItems.get(j).setBackgroundColor(Color.alpha(100));
								}
								 
								 mainView.baseGroup = ((BusAndFault)v).GetBusNo();

								mainView.ClearLastStatue(basebusNo);
								
								 ((BusAndFault)v).setBackgroundColor(Color.LTGRAY);
								 RefreshDev();
								 }
								 });
					   linearLayout1.addView(baf);
					   busNoItems.add(baf);
				   }else{
					   // Group 0 gets a single ungrouped row no matter how many cursor rows report
					   // it; that row has no click handler.
					   if(hasUnDef==false){
						   hasUnDef = true;
						   BusAndFault baf = new BusAndFault(MainActivity.this, null);
						   baf.SetBusNo("未分组");
						   baf.SetTextFault("0");
						   baf.SetTotal(group.getTotal() + "");
						   linearLayout1.addView(baf);
						   busNoItems.add(baf);
					   }
				   }
				}
				cursor.close();
				// Default selection: with an ungrouped row the first real group sits at index 2
				// and becomes baseGroup, e.g. rows [monitor, ungrouped, group 3] select group 3.
				// Without an ungrouped row only the index-1 row is highlighted.
				if(busNoItems.size()>1){
					if(hasUnDef){
						if(busNoItems.size()>2){
							mainView.baseGroup = busNoItems.get(2).GetBusNo();
							busNoItems.get(2).setBackgroundColor(Color.LTGRAY);
						}
					}else{
						busNoItems.get(1).setBackgroundColor(Color.LTGRAY);
					}
					
				}
				mainView.ClearStatue();
				mainView.invalidate();
			}});
		buttonShowBus = (ImageView) findViewById(R.id.imgshowbus);
		// Switches back to bus view by rebuilding the bus rows and clearing the view's status
		// before the redraw.
		buttonShowBus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.showGroup = false;
				LoadBusNo();
	
				mainView.ClearStatue();
				buttonShowGroup.setImageDrawable(getResources().getDrawable(R.drawable.showgroup1w));
				buttonShowBus.setImageDrawable(getResources().getDrawable(R.drawable.showbus1g));
				mainView.invalidate();
			}
		});
		buttonShowState = (ImageView) findViewById(R.id.imgshowstate);
		// The state and position buttons toggle mainView.useState and swap their images so that
		// only the active one shows the highlighted drawable.
		buttonShowState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.useState = true;
				mainView.invalidate();
				buttonShowPosition.setImageDrawable(getResources().getDrawable(R.drawable.showposition1w));
				buttonShowState.setImageDrawable(getResources().getDrawable(R.drawable.showstate1g));
			}
		});
		buttonShowPosition = (ImageView) findViewById(R.id.imgshowposition);
		buttonShowPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.useState = false;
				mainView.invalidate();
				buttonShowPosition.setImageDrawable(getResources().getDrawable(R.drawable.showposition1g));
				buttonShowState.setImageDrawable(getResources().getDrawable(R.drawable.showstate1w));
			}
		});
		buttonUp = (ImageView) findViewById(R.id.imgup);
		// Up and down flip between two pages: down from y 0 gives y 530 and x 10, and up returns
		// to 0 and 0. A press at the end already reached changes nothing but still redraws.
		buttonUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (y > 0) {
					y -= 530;
					x -= 10;
					mainView.SetBitmap(x,y);
				}
				mainView.invalidate();
				buttonUp.setImageDrawable(getResources().getDrawable(R.drawable.up1g));
				buttonDown.setImageDrawable(getResources().getDrawable(R.drawable.down1w));
			}
		});
		buttonDown = (ImageView) findViewById(R.id.imgdown);
		buttonDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (y < 530) {
					y += 530;
					x += 10;
					mainView.SetBitmap(x,y);
				}
				mainView.invalidate();
				buttonUp.setImageDrawable(getResources().getDrawable(R.drawable.up1w));
				buttonDown.setImageDrawable(getResources().getDrawable(R.drawable.down1g));
			}
		});
	// Help button. While zhongxing is true it and its separator line are hidden. A press held
	// longer than 50 ms opens HelpActivity; returning false leaves the event to normal view
	// handling.
	if (isSmallScreen) {
		
		final NewButton8c buttonhelp =  (NewButton8c) findViewById(R.id.imghelp);
		View line = findViewById(R.id.viewline);
		if (zhongxing) {
			line.setVisibility(View.INVISIBLE);
			buttonhelp.setVisibility(View.INVISIBLE);
		}
		buttonhelp.setImg(getResources().getDrawable(R.drawable.help1g));
		buttonhelp.setText("帮助");
		buttonhelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		buttonhelp.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every toolbar button writes the shared pressdown and pressup fields, so the hold
				// time is measured from the most recent ACTION_DOWN on any of them.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					v.setBackgroundColor(Color.argb(255, 22, 127, 59));
					pressdown = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					v.setBackgroundColor(Color.WHITE);
					pressup = System.currentTimeMillis();
					
					if(pressup - pressdown>50)
					{
						hascreate = true;
						
						final Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								HelpActivity.class);
						startActivity(intent);
					}
				}
				return false;
			}
		});
	} else {
		final NewButton buttonhelp =  (NewButton) findViewById(R.id.imghelp);
		View line = findViewById(R.id.viewline);
		if (zhongxing) {
			line.setVisibility(View.INVISIBLE);
			buttonhelp.setVisibility(View.INVISIBLE);
		}
		buttonhelp.setImg(getResources().getDrawable(R.drawable.help1g));
		buttonhelp.setText("帮助");
		buttonhelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
		buttonhelp.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					v.setBackgroundColor(Color.argb(255, 22, 127, 59));
					pressdown = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					v.setBackgroundColor(Color.WHITE);
					pressup = System.currentTimeMillis();
					
					if(pressup - pressdown>50)
					{
						hascreate = true;
						
						final Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								HelpActivity.class);
						startActivity(intent);
					}
				}
				return false;
			}
		});
	}//new HelpActivity.是帮助按钮
		// Settings button. Holding longer than 15000 ms opens PemissionActivity. A shorter hold
		// over 50 ms that is not a fast double click opens login as "super" under the Login code,
		// whose success opens SeniorManageActivity unless startup is still pending.
		if (isSmallScreen) {
			final NewButton8c buttonsetting = (NewButton8c) findViewById(R.id.imgsetting);
			buttonsetting.setImg(getResources().getDrawable(R.drawable.setting1g));
			buttonsetting.setText("高级设置");
			buttonsetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonsetting.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 15000) {
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									PemissionActivity.class);
							startActivity(intent);
						}else if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									LoginActivity.class);
							intent.putExtra("username", "super");
							startActivityForResult(intent,
									ActivityJumpResult.Login.getValue());
						}
					}
					return false;
				}
			});
		} else {
			final NewButton buttonsetting = (NewButton) findViewById(R.id.imgsetting);
			buttonsetting.setImg(getResources().getDrawable(R.drawable.setting1g));
			buttonsetting.setText("高级设置");
			buttonsetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonsetting.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 15000) {
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									PemissionActivity.class);
							startActivity(intent);
						}else if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									LoginActivity.class);
							intent.putExtra("username", "super");
							startActivityForResult(intent,
									ActivityJumpResult.Login.getValue());
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// Device-management button; its result comes back as DeviceManage, and result 1 or 2
			// resumes monitoring.
			final NewButton8c buttonmanage = (NewButton8c) findViewById(R.id.imgmanage);
			buttonmanage.setImg(getResources().getDrawable(R.drawable.manage1g));
			buttonmanage.setText("设备管理");
			buttonmanage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonmanage.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									ManageDevices2.class);
							startActivityForResult(intent,
									ActivityJumpResult.DeviceManage.getValue());
						}
					}
					return false;
				}
			});
		} else {
			final NewButton buttonmanage = (NewButton) findViewById(R.id.imgmanage);
			buttonmanage.setImg(getResources().getDrawable(R.drawable.manage1g));
			buttonmanage.setText("设备管理");
			buttonmanage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonmanage.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									ManageDevices2.class);
							startActivityForResult(intent,
									ActivityJumpResult.DeviceManage.getValue());
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// Fault-reset button: a login as "sys" under FaultReset, whose success resets faults
			// and counters in onActivityResult.
			final NewButton8c faultreset = (NewButton8c) findViewById(R.id.imgfaultrest);
			faultreset.setImg(getResources().getDrawable(R.drawable.faultreset1g));
			faultreset.setText("故障复位");
			faultreset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			faultreset.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									LoginActivity.class);
							intent.putExtra("username", "sys");
							startActivityForResult(intent,
									ActivityJumpResult.FaultReset.getValue());
						}
					}
					return false;
				}
			});
		} else {
			final NewButton faultreset = (NewButton) findViewById(R.id.imgfaultrest);
			faultreset.setImg(getResources().getDrawable(R.drawable.faultreset1g));
			faultreset.setText("故障复位");
			faultreset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			faultreset.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									LoginActivity.class);
							intent.putExtra("username", "sys");
							startActivityForResult(intent,
									ActivityJumpResult.FaultReset.getValue());
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// History button opens RecordListActivity under the Search code; its result only
			// clears isActivityOpen.
			final NewButton8c buttonselect = (NewButton8c) findViewById(R.id.imghistiry);
			buttonselect.setImg(getResources().getDrawable(R.drawable.history1g));
			buttonselect.setText("历史记录");
			buttonselect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonselect.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									RecordListActivity.class);
							startActivityForResult(intent,
									ActivityJumpResult.Search.getValue());
						}
					}
					return false;
				}
			});

		} else {
			final NewButton buttonselect = (NewButton) findViewById(R.id.imghistiry);
			buttonselect.setImg(getResources().getDrawable(R.drawable.history1g));
			buttonselect.setText("历史记录");
			buttonselect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonselect.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							final Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									RecordListActivity.class);
							startActivityForResult(intent,
									ActivityJumpResult.Search.getValue());
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// Silence button. Any hold over 50 ms calls CTLAlarm(false, false) directly, with no
			// double-click filter and no login.
			final NewButton8c soundoff = (NewButton8c) findViewById(R.id.imgsoundoff);
			soundoff.setImg(getResources().getDrawable(R.drawable.soundoff1g));
			soundoff.setText("消音");
			soundoff.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			soundoff.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						v.setBackgroundColor(Color.argb(255, 22, 127, 59));

						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();

						if (pressup - pressdown > 50) {
							((FDMCTL) mc.GetCTL()).CTLAlarm(false, false);
						}
					}
					return false;
				}
			});
		} else {
			final NewButton soundoff = (NewButton) findViewById(R.id.imgsoundoff);
			soundoff.setImg(getResources().getDrawable(R.drawable.soundoff1g));
			soundoff.setText("消音");
			soundoff.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			soundoff.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						v.setBackgroundColor(Color.argb(255, 22, 127, 59));

						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();

						if (pressup - pressdown > 50) {
							((FDMCTL) mc.GetCTL()).CTLAlarm(false, false);
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// Self-test button. It prints a header with guid prefix and clock time to the serial
			// printer and starts ThrSelfTest, which flashes the banner on its own thread, then
			// calls the controller's SelfTest; the printing and SelfTest run while the banner is
			// still cycling.
			final NewButton8c confirmself = (NewButton8c) findViewById(R.id.imgselftest);
			confirmself.setImg(getResources().getDrawable(R.drawable.selftest1g));
			confirmself.setText("自检");
			confirmself.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
		 });
			confirmself.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50) {
							hascreate = true;
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							Thread selftest = new ThrSelfTest();
							selftest.start();
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							SerialPortPrinter.getSerialPortPrinter().Write("设备ID:" + mc.GetSysCfgAttr("guid", "value").substring(0,8) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write(dateFormat.format(date) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write("自检完成 \n");
							((FDMCTL) mc.GetCTL()).SelfTest();
						}
					}
					return false;
				}
			});
		} else {
			final NewButton confirmself = (NewButton) findViewById(R.id.imgselftest);
			confirmself.setImg(getResources().getDrawable(R.drawable.selftest1g));
			confirmself.setText("自检");
			confirmself.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	
				}
		 });
			confirmself.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50) {
							hascreate = true;
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							Thread selftest = new ThrSelfTest();
							selftest.start();
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							SerialPortPrinter.getSerialPortPrinter().Write("设备ID:" + mc.GetSysCfgAttr("guid", "value").substring(0,8) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write(dateFormat.format(date) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write("自检完成 \n");
							((FDMCTL) mc.GetCTL()).SelfTest();
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			// Current-faults button. isActivityOpen blocks a second FaultNowActivity2 while one is
			// open, and the ConfirmSelf result case clears it again.
			final NewButton8c faultnow = (NewButton8c) findViewById(R.id.imgnow);
			faultnow.setImg(getResources().getDrawable(R.drawable.now1g));
			faultnow.setText("当前故障");
			faultnow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			faultnow.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							if (!isActivityOpen) {
								isActivityOpen = true;
								final Intent intent = new Intent();
								intent.setClass(MainActivity.this,
										FaultNowActivity2.class);
								startActivityForResult(intent,
										ActivityJumpResult.ConfirmSelf.getValue());
							}
						}
					}
					return false;
				}
			});
		} else {
			final NewButton faultnow = (NewButton) findViewById(R.id.imgnow);
			faultnow.setImg(getResources().getDrawable(R.drawable.now1g));
			faultnow.setText("当前故障");
			faultnow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			faultnow.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if (pressup - pressdown > 50
								&& !Algorithm.isFastDoubleClick()) {
							hascreate = true;
							if (!isActivityOpen) {
								isActivityOpen = true;
								final Intent intent = new Intent();
								intent.setClass(MainActivity.this,
										FaultNowActivity2.class);
								startActivityForResult(intent,
										ActivityJumpResult.ConfirmSelf.getValue());
							}
						}
					}
					return false;
				}
			});

		}

		// Server address for the WebClient URI built in the startup thread.
		ip = mc.GetSysCfgAttr("ip", "value");
		String protocol = mc.GetSysCfgAttr("protocol", "value");
		if (protocol.equals("默认")) {
		} else if (protocol.equals("利达")) {
		} else if (protocol.equals("尼特")) {
		}
		String rootpathString = Environment.getExternalStorageDirectory().getPath();
		String pathGuid = rootpathString+"/guid.txt";
		File txtGuid = new File(pathGuid);
		ip = mc.GetSysCfgAttr("ip", "value");
		// guid.txt on external storage keeps the host id outside the config file. If it exists its
		// content is adopted when the config guid is "NULL"; otherwise a random UUID is written to
		// it and adopted in the same case. Adoption saves FDMSys.xml, reloads it and broadcasts a
		// desktop shortcut request.
		if (txtGuid.exists()) {
			try {
				FileInputStream	fin = new FileInputStream(pathGuid);
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = EncodingUtils.getString(buffer,
						"UTF-8");
				fin.close();
				if (mc.GetSysCfgAttr("guid", "value").equals("NULL")) {
					MCFacade.Instance().SetSysCfgAttr("guid", res);
					MCFacade.Instance().SaveSysCfg("FDMSys.xml");
					MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					sendBroadcast(getShortcutToDesktopIntent(this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			UUID guid;
			guid = UUID.randomUUID();
			try {
				txtGuid.createNewFile();
				FileOutputStream fout = new FileOutputStream(
						pathGuid);
				byte[] bytes = guid.toString().getBytes();
				fout.write(bytes);
				fout.close();
				if (mc.GetSysCfgAttr("guid", "value").equals("NULL")) {
					MCFacade.Instance().SetSysCfgAttr("guid", guid.toString());
					MCFacade.Instance().SaveSysCfg("FDMSys.xml");
					MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					sendBroadcast(getShortcutToDesktopIntent(this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The main-view refresh loop starts here on both startup paths, before any login decides
		// whether the remaining threads start.
		new ThrRefreshMainView().start();
		CopyDatabase();
		LoadBusNo();
		String batState = MCFacade.Instance().GetSysCfgAttr("batState",
				"value");
		// Controller queries are sent 50 ms apart. The battery setting maps batState "Y" to "0"
		// and anything else to "1".
		if (!istest) {
			try {
				((FDMCTL) mc.GetCTL()).Version();
				Thread.sleep(50);
				((FDMCTL) mc.GetCTL()).ReadSystemTime(false);
				Thread.sleep(50);
				((FDMCTL) mc.GetCTL()).SetCTLType();
				Thread.sleep(50);
				if (batState.equals("Y")) {
					((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("0");
				} else {
					((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("1");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Each digit 0 to 9 found anywhere in password.txt deletes the user with that digit as its
		// name, e.g. content "13" deletes users "1" and "3". A missing file is created empty,
		// which deletes nobody.
		String path = rootpathString+"/password.txt";
		File txt = new File(path);
		if (txt.exists()) {
			try {
				FileInputStream fin = new FileInputStream(path);
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = EncodingUtils.getString(buffer,
						"UTF-8");
				fin.close();
				for (int i = 0; i <= 9; i++) {
					if (res.indexOf(i + "") != -1) {
						Users.u.Delete(i + "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				txt.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// With password "Y" the login screen comes first, marked isfirstload, and the Login result
		// case performs the deferred startup. Both paths start ThrSetTime.
		if (MCFacade.Instance().GetSysCfgAttr("password", "value")
				.equals("Y")) {
		isFirstLoad = true;
		final Intent intent = new Intent();
		intent.setClass(MainActivity.this, LoginActivity.class);
		intent.putExtra("username", "sys");
		intent.putExtra("isfirstload", true);
		startActivityForResult(intent, ActivityJumpResult.Login.getValue());
		new ThrSetTime().start();
	} else {
		new ThrSetTime().start();
	// Without a password the haskey setting decides: "Y" starts the server, device load and
	// monitor threads now; otherwise the key-entry screen opens and none of them start.
	if (mc.GetSysCfgAttr("haskey", "value").equals("Y")) {
			// Network work runs off the main thread. A WebServer listens on port 8081 and reports
			// to serverHandler, and a WebClient connects over websocket to the configured ip on
			// port 80 with the guid in the query string. A failure to connect or a bad address is
			// only logged.
			Thread run = new Thread() {

				public void run() {
					try {
						ws = new WebServer(8081);
						ws.setHandler(serverHandler);
						ws.start();
						WebClient wc = new WebClient(
								new URI(
										"ws://"+ip+":80/V160/v160websocket?"
												+ MCFacade
														.Instance()
														.GetSysCfgAttr(
																"guid",
																"value")
												+ "&P100"), new Draft_17());
						wc.connect();
					} catch (IllegalStateException ise) {
						Log.i("connect", "connectfailed");
					} catch(java.net.URISyntaxException e)
					{
						e.printStackTrace();
					}catch (java.net.UnknownHostException ex)
					{
						ex.printStackTrace();
					}
				}
			};
			run.start();
			// isFirstLoad is cleared so a later Login result opens settings instead of repeating
			// startup; the bus rows are rebuilt before ReloadDevices creates the LoopCards they
			// refer to.
			isFirstLoad = false;
			LoadBusNo();
			ReloadDevices();
			thrRender = new ThrRender();
			thrRender.start();
			ReadNowData readNowDate = new ReadNowData();
			readNowDate.start();
			ThrLightDown light = new ThrLightDown();
			light.start();
			new AutoFind().start();
			// The cloud upload runs only when hostid is present, is not "NULL" and is longer than
			// 5 characters; any exception from connecting or uploading is ignored.
			if((MCFacade.Instance().GetSysCfgAttr("hostid", "value")!=null)&&(!"NULL".equals(MCFacade.Instance().GetSysCfgAttr("hostid", "value")))&&(MCFacade.Instance().GetSysCfgAttr("hostid", "value").length()>5)){
				BaiduCloud baiduCloud;
				try {
					baiduCloud = BaiduCloud.getLinkageSerialPort();
					baiduCloud.Connect();
					baiduCloud.Upload();
				} catch (Exception e) {
				}
			
			}
		} else {
			final Intent intent = new Intent();
			intent.setClass(MainActivity.this, KeyInputActivity.class);
			startActivity(intent);
		}
	}
	
   }

   // Rebuilds bus view. Row 0 is the monitor row, and rows 1 to busAmount carry bus numbers 1 to
   // busAmount, so row index equals bus number, which RefreshFaultNum relies on. Clicking a bus
   // row highlights it, clears the previous bus's status, makes it basebusNo, empties nodes,
   // redraws and sends ReadVersion to that bus only.
   private void LoadBusNo(){	
		linearLayout1.removeAllViews();
		busNoButtons.clear();
		busNoItems.clear();
		BusAndFault tempitem = new BusAndFault(MainActivity.this, null);
		tempitem.SetBusNo("监视器:");
		tempitem.SetTextFault("0");
		tempitem.SetTotal("-");
		busNoItems.add(tempitem);
		linearLayout1.addView(tempitem);
		// busAmount is parsed from config, so a non-numeric value throws out of LoadBusNo.
		int busAmount = Integer.parseInt(mc.GetSysCfgAttr("busAmount", "value"));
		for (int i = 1; i <= busAmount; i++) {
			BusAndFault bf = new BusAndFault(MainActivity.this, null);
			bf.SetBusNo("总线 " + i + ":");
			bf.SetBusNo(i);
			if(i==50){
				bf.SetTextFault("0");
			}
			bf.SetTextFault("0");
			bf.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					 for (int j = 0; j < busNoItems.size(); j++) {

						 busNoItems.get(j).setBackgroundColor(Color.alpha(100));
					 }
					 ((BusAndFault)v).setBackgroundColor(Color.LTGRAY);
					 mainView.ClearLastStatue(basebusNo);
					 basebusNo = ((BusAndFault)v).GetBusNo();
					 ClearDevices();
					 
					 RefreshDev();
		
					 List<Integer> loopCardNo = new ArrayList<Integer>();
					 loopCardNo.add(basebusNo);
							
				
									ILoopCardInteraction li = new ReadVersion();
									// Reset queues the ReadVersion interaction for the listed bus
									// with the values 30000 and 666, and Exec starts it.
									MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, li, 30000, 666);
									MCFacade.Instance().GetLoopCardInterHost().Exec();
							
							 
								 }
								 });
			
			linearLayout1.addView(bf);
			busNoItems.add(bf);
			
			
		}//总线
		// Only highlights the bus 1 row; basebusNo keeps whatever value it had.
		busNoItems.get(1).setBackgroundColor(Color.LTGRAY);


		
	}
	// Back and Home are consumed so the operator cannot leave the panel with them; every other key
	// returns false without calling super.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	// The USB state receiver is registered in onStart and unregistered in onStop, so it is active
	// only while the activity is visible.
	protected void onStart() {
		super.onStart();
		usbstates.registerReceiver();
	}



	// On small screens a pause that was not caused by this activity's own launches brings
	// MainActivity back to the front, plus LoginActivity when a password is configured. Setting
	// hascreate first makes this happen only while the flag is still false.
	protected void onPause() {
		super.onPause();
		if ((isSmallScreen)&&(!hascreate)) {
			hascreate = true;
			Intent start = new Intent(getApplicationContext(),
					MainActivity.class);
			start.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(start);
			if (MCFacade.Instance().GetSysCfgAttr("password", "value")
					.equals("Y")) {
				Intent start1 = new Intent(getApplicationContext(),
						LoginActivity.class);
				start1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(start1);
			}
		}
	}

	 // On API 19 and later, regaining focus reapplies immersive full screen with hidden
	 // navigation, because the system clears those flags after user interaction.
	 @Override
     public void onWindowFocusChanged(boolean hasFocus) {
         super.onWindowFocusChanged(hasFocus);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
             //for new api versions.
             View decorView = getWindow().getDecorView();
             int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                     | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_FULLSCREEN;
             decorView.setSystemUiVisibility(uiOptions);
         }
     }
	
	protected void onStop() {
		super.onStop();
		usbstates.unregisterReceiver();
	}

	// Rebuilds every bus's device list from the PhyDevices table. It creates and clears a LoopCard
	// per bus, builds a DeviceNode per row, stores it in its LoopCard keyed by UI position, and
	// also in nodes when it is on basebusNo. It then refreshes the pool and the view, starts
	// monitoring and sends ReadVersion to basebusNo.
	public void ReloadDevices() {
		PMFactory factory = new PMFactory();
		PhyDevices phyDevices = new PhyDevices();
		Cursor cursor = phyDevices.LoadAllDevices();
		mainView.setDevices(nodes);
		for (int i = 1 ; i <=Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value")); i++) {
			mc.AddDevice(i, i, "LoopCard");
			((LoopCard) mc.GetDevice(i, i)).ClearDeviceNode();
		}
		while (cursor.moveToNext()) {
			phyDevices.UnPackRow(cursor);
			// The type name comes from config key "m" plus the type id shifted right by 8, e.g.
			// TypeId 0x2A05 gives key "m42".
			String type = mc.GetSysCfgAttr(
					"m" + (phyDevices.TypeId >> 8), "value");
			try {
				DeviceNode deviceNode = factory.Factory(type);
				deviceNode.setType(type);
				deviceNode.shadowname = phyDevices.shadowName;
				deviceNode.setTypeID(phyDevices.TypeId);
				deviceNode.setAddress(phyDevices.Address);
				deviceNode.setBusNo(phyDevices.BusNo);
				deviceNode.setMacAddr(phyDevices.MacAddr);
				deviceNode.setDeviceDesc(phyDevices.getDeviceDesc());
				deviceNode.setDeviceNo(phyDevices.getDeviceNo());
				deviceNode.setErrorCount(phyDevices.getErrorCount());
				deviceNode.setUiPosition(phyDevices.getUiPosition());
				deviceNode.setGroupDesc(phyDevices.getGroupDesc());
				deviceNode.setGroupNo(phyDevices.getGroupNo());
				deviceNode.setPosition(phyDevices.getGroupDesc() + "-"
						+ phyDevices.getDeviceDesc());
				((LoopCard) mc.GetDevice(deviceNode.getBusNo(),deviceNode.getBusNo()))
						.AddDeviceNode(deviceNode);
				((LoopCard) mc.GetDevice(deviceNode.getBusNo(),deviceNode.getBusNo())).uiPositions
						.add(phyDevices.getUiPosition());	
				if (phyDevices.BusNo==basebusNo) {
					nodes.put(phyDevices.getUiPosition(), deviceNode);
				}
				((LoopCard) mc.GetDevice(phyDevices.BusNo,phyDevices.BusNo))
						.getDeviceNodes().put(phyDevices.getUiPosition(), deviceNode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//while
		cursor.close();
		mc.RefreshDevPool();
		refreshDevHandler.sendEmptyMessage(0);
		if(!istest){
		mc.MonitorRun();
		List<Integer> loopCardNo = new ArrayList<Integer>();
		 loopCardNo.add(basebusNo);

				ILoopCardInteraction li = new ReadVersion();
				MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, li, 30000, 666);
				MCFacade.Instance().GetLoopCardInterHost().Exec();
		
				
		}
	}

	// Backs up the app database to /storage/flash/database/mc.db in 1024-byte chunks, replacing
	// any earlier copy, and shows a toast when done. A missing source does nothing, and any I/O
	// error is silently dropped.
	public void CopyDatabase() {
		File db = new File("data/data/com.example.pmsys/databases/mc.db");
		try {
			if (db.exists()) {
				InputStream inStream = new FileInputStream(
						"data/data/com.example.pmsys/databases/mc.db");
				File databasePath = new File(
						"/storage/flash/database");
				if (!databasePath.exists()) {
					databasePath.mkdir();
				}
				File destPath = new File(
						"/storage/flash/database/mc.db");
				if (destPath.exists()) {
					destPath.delete();
				}
				destPath.createNewFile();
				FileOutputStream out = new FileOutputStream(destPath);
				byte[] buffer = new byte[1024];
				int length;
				int size = 0;
				while ((length = inStream.read(buffer)) > 0) {
					out.write(buffer, 0, length);
					size += length;
				}
				inStream.close();
				out.close();
				Toast.makeText(getApplicationContext(), "备份完成", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception error) {
		}
	}

	// Empties only the current-bus map handed to mainView; the LoopCards keep their nodes.
	public void ClearDevices() {
		nodes.clear();

	}


	// Each ACTION_DOWN anywhere on the screen restores full brightness and restarts the idle timer
	// before normal dispatch. An exception during dispatch is swallowed and the event is reported
	// as consumed.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				ontouch = System.currentTimeMillis();
				lightDown = false;
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 1f;
				window.setAttributes(lp);
			}
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			return true;
		}
	}

	// Posts the redraw from a short-lived thread; the actual invalidate happens on the main thread
	// in refreshDevHandler.
	public void RefreshDev() {
		ThrRefreshDev thrRefDev = new ThrRefreshDev();
		thrRefDev.start();
	}

	// Shared by all toolbar touch listeners, which set them on ACTION_DOWN and ACTION_UP to
	// measure how long a button was held.
	private long pressdown = 0, pressup = 0; 
	private long lasttime = 0;
	// Routes child results by request code. Setting treats bit 0x08 of the result as "bus count
	// changed" and rebuilds rows and devices, result 1 exits the process, and results 2 to 7 set
	// increasing brightness levels. The bit test and the equality tests are independent, so a
	// result such as 0x0A reloads but sets no brightness. Most cases clear isActivityOpen.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
		case Setting:
			if ((resultCode & 0x08) == 0x08) {
				LoadBusNo();
				MCFacade.Instance().SetAppCfg(
						AppCfgParms.BUSAMOUNT,
						MCFacade.Instance().GetSysCfgNode(
								"busAmount"));
				// Device reload runs on its own thread after the rows are rebuilt, so the database
				// read does not block this callback.
				Thread thrReloadLoopCard = new ThrReload();
				thrReloadLoopCard.start();
			}
			if (resultCode == 1) {
				finish();
				System.exit(0);
			}
			if (resultCode == 2) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.029411765f;
				window.setAttributes(lp);
			}
			if (resultCode == 3) {

				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.058823530f;
				window.setAttributes(lp);
			}
			if (resultCode == 4) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.0882353f;
				window.setAttributes(lp);
			}
			if (resultCode == 5) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.117647060f;
				window.setAttributes(lp);
			}
			if (resultCode == 6) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.196078430f;
				window.setAttributes(lp);
			}
			if (resultCode == 7) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.23529412f;
				window.setAttributes(lp);
			}
			isActivityOpen = false;
			break;
		case DeviceManage:
			if (resultCode == 1) {
				mc.MonitorResume();
			} else if (resultCode == 2) {
				mc.MonitorResume();
			}
			isActivityOpen = false;
			break;
		case TestAll:
			
			isActivityOpen = false;
			break;
		// A successful "sys" login resets all faults, sends a power reset, zeroes the fault and
		// alarm counters and clears the monitor fault count shown in row 0.
		case FaultReset:
			if (resultCode == 1) {
				((FDMCTL) mc.GetCTL()).ResetAllFaults();
				((FDMCTL) mc.GetCTL()).PWRReset();
				mc.ResetFaultNum();
				mc.ResetAlarmNum();
				((FDMCTL)mc.GetCTL()).resetMonitorfault();
			}
			isActivityOpen = false;
			break;
		case SoundOff:
			isActivityOpen = false;
			RefreshDev();
			break;
		case ConfirmSelf:
			isActivityOpen = false;
			break;
		case Search:
			isActivityOpen = false;
			break;
		// Success while isFirstLoad is set performs the startup deferred from onCreate, or opens
		// key entry when haskey is not "Y". Success later opens SeniorManageActivity, whose result
		// returns through the Setting case.
		case Login:// 登陆
			if (resultCode == 1) {
				if (isFirstLoad) {
					if (mc.GetSysCfgAttr("haskey", "value").equals("Y")) {
						Thread run = new Thread() {

							public void run() {
								try {
									ws = new WebServer(8081);
									ws.setHandler(serverHandler);
									ws.start();
									WebClient wc = new WebClient(
											new URI(
													"ws://"+ip+":80/V160/v160websocket?"
															+ MCFacade
																	.Instance()
																	.GetSysCfgAttr(
																			"guid",
																			"value")
															+ "&P100"),
											new Draft_17());
									wc.connect();
								} catch (IllegalStateException ise) {
									Log.i("connect", "connectfailed");
								} catch(java.net.URISyntaxException e)
								{
									e.printStackTrace();
								}catch (java.net.UnknownHostException ex)
								{
									ex.printStackTrace();
								}

							}
						};
						run.start();
						isFirstLoad = false;
						LoadBusNo();
						ReloadDevices();
						thrRender = new ThrRender();
						thrRender.start();
						ReadNowData readNowDate = new ReadNowData();
						readNowDate.start();
						ThrLightDown light = new ThrLightDown();
						light.start();
						new AutoFind().start();
					} else {
						final Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								KeyInputActivity.class);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this,
							SeniorManageActivity.class);

					startActivityForResult(intent,
							ActivityJumpResult.Setting.getValue());
				}

			}
			isActivityOpen = false;
			break;
		case FireOn:
			
			isActivityOpen = false;
			break;
		// A confirmed cancel calls FireCtl(false) on the controller; other results only clear
		// isActivityOpen.
		case FireCanel:
			if (resultCode == 1) {
				((FDMCTL)mc.GetCTL()).FireCtl(false);
			}
		
			
			isActivityOpen = false;
			break;
		default:
			break;
		}

	}

	// Posts refreshMainViewHandler every 1500 ms until renderExit is set.
	private class ThrRefreshMainView extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
				refreshMainViewHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ThrRefreshDev extends Thread {
		@Override
		public void run() {
			refreshDevHandler.sendEmptyMessage(0);
		}
	}

	// Runs ReloadDevices off the main thread after a settings change; the 5000 ms sleep comes
	// after the reload, so it delays nothing else.
	private class ThrReload extends Thread {
		@Override
		public void run() {
			ReloadDevices();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	// One-second heartbeat: posts the device redraw, the fault-count update and the clock tick, so
	// each runs about once per second on the main thread.
	private class ThrRender extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
				refreshDevHandler.sendEmptyMessage(0);
				RefreshFaultNum.sendEmptyMessage(0);
				refreshdateHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Waits 5 s so the controller can answer the time request sent in onCreate, asks again, and
	// parses the answer in yyyyMMdd.HHmmss form into the shared clock. The reply "error" or a
	// parse failure keeps the software clock, and a final tick shows whichever value it has.
	private class ThrSetTime extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if (!istest) {
					((FDMCTL) mc.GetCTL()).ReadSystemTime(false);
				}
				if (!istest) {
					String datetime = ((FDMCTL) mc.GetCTL()).GetSystemTime();
					if (!datetime.equals("error")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss");
						date = sdf.parse(datetime);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshdateHandler.sendEmptyMessage(0);
		}
	}

	// Steps the banner through red, green and blue at one-second intervals, hides it, and then
	// opens SendMessageActivity with address and bus 0 under TestAll, whose result only clears
	// isActivityOpen.
	private class ThrSelfTest extends Thread
	{ 
		@Override
		public void run() {
			
			final Message msg1 = new Message();
			msg1.arg1 = 1;
			selftesthandler.sendMessage(msg1);
			try{
				Thread.sleep(1000);
				}catch(InterruptedException ie){ie.printStackTrace();}
			final Message msg2 = new Message();
			msg2.arg1 = 2;
			selftesthandler.sendMessage(msg2);
			try{Thread.sleep(1000);}catch(InterruptedException ie){ie.printStackTrace();}
			final Message msg3 = new Message();
			msg3.arg1 = 3;
			selftesthandler.sendMessage(msg3);
			try{
				Thread.sleep(1000);
				}catch(InterruptedException ie){ie.printStackTrace();}
			final Message msg4 = new Message();
			msg4.arg1 = 4;
			selftesthandler.sendMessage(msg4);
			final Intent intent = new Intent();
			intent.setClass(MainActivity.this,
					SendMessageActivity.class);
			intent.putExtra("message", "主机正在进行自检......");

			intent.putExtra("address", 0);
			intent.putExtra("busno", 0);
			startActivityForResult(intent,
					ActivityJumpResult.TestAll.getValue());
		}
	}

	// Polls without sleeping. Once 30000 ms pass after ontouch and the screen is not already dim,
	// it sets lightDown first so the dim message is posted only once per idle period.
	private class ThrLightDown extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
				if (System.currentTimeMillis() - ontouch > 30000
						&& lightDown == false) {
					lightDown = true;
					handlerLightDown.sendEmptyMessage(0);
				}
			}
		}
	}

	// WifiInfo returns the address with the first octet in the lowest byte, so bytes are emitted
	// low to high, e.g. 0x0A01A8C0 becomes 192.168.1.10.
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF)
				+ "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	// Builds the launcher broadcast that installs a home-screen shortcut to this activity with the
	// app name and icon; the "duplicate" extra set to false asks the launcher not to add a second
	// one.
	public Intent getShortcutToDesktopIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, context.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortCutIntent.putExtra("duplicate", false);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getString(R.string.app_name));
		shortCutIntent
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(context,
								R.drawable.ic_launcher));
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		return shortCutIntent;
	}
	
	
	
	// Loop-card interaction used after a bus is loaded or selected. It builds a read frame for
	// address "0100", and Profiler accepts only successful replies whose first two bytes combine
	// to 0x0100 and whose third byte is Protocol.READ. Over and Receiver take no action.
	private class ReadVersion implements ILoopCardInteraction {
		
		@Override
		public int LoopCardTask(byte[] sendBuf){
			try {
				// A factory failure makes the task return 0 instead of a frame length.
				LoopCard card = ((LoopCard) MContext.Instance().GetFactory()
						.Factory("LoopCard"));
			} catch (Exception ex) {
				ex.printStackTrace();
				return 0;
			}
			return MContext.Instance().getIProl().GenReadFrameData("0100", "C8", null, sendBuf);
		}

		@Override
		public boolean Profiler(int busNo, int address, RecvResult result,
				int[] frameData) {
			return (result == RecvResult.Success) && (frameData[2] == Protocol.READ)
					&& (Algorithm.CombineTwoBytes(frameData[0],
							frameData[1]) == 0x0100);
			
		}

		@Override
		public void Over(boolean timeOut,
				Map<Integer, Boolean> loopCardInterStat) {

		}
		@Override
		public void Receiver(int busNo, int address, RecvResult result, int[] frameData)
		{
			
		}
	}
	
	// Handles a device-list frame from a loop card, registering devices that are new to the
	// PhyDevices table. Each gets a database row, a DeviceNode, a UI position on its bus and an
	// entry in its LoopCard's node map. uistart carries across devices within one call, so the
	// search for a free slot continues after the last one assigned.
	public void ReceiveData(MCEvent me)
	{
		int uistart = 1;
		// Only frames whose first two bytes combine to 0x0200 and that hold more than 100 values
		// are handled; anything else is ignored.
		if ((Algorithm.CombineTwoBytes(me.frameData[0], me.frameData[1]) == 0x0200)&&(me.frameData.length>100))
		{	
			int[] arrTypeId = new int[100];
			for (int i = 0; i<100; i++){
				// Slot i reads its MAC from parameter key 2048 + i as a decimal string and its
				// type id from bytes 5 + 2i and 6 + 2i, e.g. slot 3 uses key "2051" and bytes 11
				// and 12. The device address is i + 1.
				int mac = ((LoopCard) MCFacade.Instance().GetDevice(me.busNo,
						me.busNo)).getMapParms().get((2048+i)+"");
				// A slot is taken only if the MAC is nonzero, is not yet in PhyDevices and the
				// type id is nonzero, so devices already stored are skipped on repeated frames.
				if ((mac!=0)&&(PhyDevices.pd.HasDev(mac)==false)&&(Algorithm.CombineTwoBytes(me.frameData[5+i*2],me.frameData[5+i*2+1])!=0))
				{
					arrTypeId[i] =  Algorithm.CombineTwoBytes(me.frameData[5+i*2],me.frameData[5+i*2+1]);
					// The type id's high byte must lie in 0x28 to 0x33 inclusive; ids outside that
					// range are skipped and nothing is saved for them.
					if ((((arrTypeId[i] >> 8) & 0xFF ) <= 0x33)&&(((arrTypeId[i] >> 8) & 0xFF ) >= 0x28))
					{
						String typeName = MCFacade.Instance().GetSysCfgAttr(
								"m" + ((arrTypeId[i] >> 8) & 0xFF), "value");
						if(((LoopCard) MCFacade.Instance().GetDevice(me.busNo,
								me.busNo)).getMapParms().get((2048+i)+"").intValue()!=0)
						{
							PhyDevices pd = new PhyDevices();
							pd.setAddress((i+1));//address
							pd.setBusNo(me.busNo);//busno
							pd.setMacAddr(((LoopCard) MCFacade.Instance().GetDevice(me.busNo,
								me.busNo)).getMapParms().get((2048+i)+""));
							pd.setTypeId(arrTypeId[i]);//storage type	
							pd.SaveDevice();
							DeviceNode dn = factory.Factory(typeName);
							dn.setBusNo(pd.BusNo);
							dn.setAddress((i+1));
							dn.setMacAddr(pd.getMacAddr());
							dn.setTypeID(pd.getTypeId());
							c = Positions.p.ResearchPosition(pd.MacAddr);
							// With no stored position for this MAC, the first UI position on the
							// bus that JudgePosition reports free is claimed, from uistart upward,
							// and saved as ungrouped with statue -1. For example, with positions 1
							// and 2 taken and uistart 1, position 3 is used and uistart becomes 4.
							if (c.moveToNext() == false) {
								while (true) {
									c1 = UIPositions.p.JudgePosition(pd.BusNo, uistart);
									if (c1.moveToNext() == false) {// 该UI显示位置没被占用
										break;
									}
									uistart++;
									c1.close();
								}
								((LoopCard) MCFacade.Instance().GetDevice(me.busNo,
										me.busNo)).uiPositions.add(uistart);
								UIPositions p = new UIPositions();
								p.setUiPosition(uistart);
								p.setStatue(-1);
								p.setGroupNo(0);// no group set defaultly
								p.setBusNo(pd.BusNo);// busno
								p.setMacAddr(pd.MacAddr);
								p.SavePostion();
								pd.setUiPosition(uistart);
								dn.setUiPosition(uistart);
								uistart++;
								
							} else {
								// A stored position on the same bus is reused along with its group
								// and description fields; a stored position on another bus is
								// replaced by a free slot on this bus, deleting the old row before
								// saving the new one.
								if(c.getInt(c.getColumnIndex("BusNo"))==pd.BusNo)
								{
								dn.setUiPosition(c.getInt(c.getColumnIndex("UIPosition")));
								dn.setGroupNo(c.getInt(c.getColumnIndex("GroupNo")));
								dn.setGroupDesc(c.getString(c.getColumnIndex("GroupDesc")));
								dn.setDeviceNo(c.getInt(c.getColumnIndex("DeviceNo")));
								dn.setDeviceDesc(c.getString(c.getColumnIndex("DeviceDesc")));
								dn.setPosition(dn.getGroupDesc() + dn.getDeviceDesc());
								}
								else while (true) {
									c1 = UIPositions.p.JudgePosition(pd.BusNo, uistart);
									if (c1.moveToNext() == false) {// 该UI显示位置没被占用
										((LoopCard) MCFacade.Instance().GetDevice(me.busNo,
												me.busNo)).uiPositions.add(uistart);
										UIPositions p = new UIPositions();
										p.setUiPosition(uistart);
										p.setStatue(-1);
										p.setGroupNo(0);// no group set defaultly
										p.setBusNo(pd.BusNo);// busno
										p.setMacAddr(pd.MacAddr);
										p.Delete();
										p.SavePostion();
										pd.setUiPosition(uistart);
										dn.setUiPosition(uistart);
										break;
									}
									uistart++;
									c1.close();
								}
							}
							c.close();	
							String type = MCFacade.Instance().GetSysCfgNode("m" + (pd.TypeId >> 8));
							dn.setType(type);
							((LoopCard) mc.GetDevice(dn.getBusNo(),
									dn.getBusNo())).getDeviceNodes().put(
									dn.getUiPosition(), dn);
						}
					}
				}
			}
		}
	}

	// Every 20 s, plus the per-slot pauses, it makes two passes over slots 1 to 100 of every bus,
	// 200 ms per slot. The first asks each present device for its current data. The second
	// compares up to 12 channel values against the node's optValues and sets dataChange when any
	// was updated.
	private class ReadNowData extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for(int i = 1;i<=mc.GetBusAmount();i++)//每台主机的总线数
					{
						lprnd = ((LoopCard) mc.GetDevice(i,i));
						for(int j = 1;j<=100;j++)
						{
							if(lprnd.getDeviceNodes().containsKey(j)){
								lprnd.ReadNowData(lprnd.getDeviceNodes().get(j).getAddress());
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
						}
					}
					for(int i = 1;i<=mc.GetBusAmount();i++)//每台主机的总线数
					{
						lprnd = ((LoopCard) mc.GetDevice(i,i));
						for(int j = 1;j<=100;j++)
						{
							if(lprnd.getDeviceNodes().containsKey(j)){
								dnrnd = lprnd.getDeviceNodes().get(j);
								if(dnrnd.stateChange){
									if (!dnrnd.isDisconnect()) {
										if (dnrnd.pmStat==PMStat.NORMAL){
										}else if (dnrnd.pmStat==PMStat.FAULT){
										}
									}								
								}
								boolean change = false;
								// Channel k of a device maps to parameter key 0x1800 + (address -
								// 1) * 12 + 4 + k in decimal, e.g. address 2, channel 0 gives 6144
								// + 12 + 4, key "6160". Only channels present in getCHAttr are
								// checked.
								for(int k =0 ; k < 12;k++)
								{
									if(dnrnd.getCHAttr().containsKey(k+1))
									{
										// A stored value of 0 is replaced by the first nonzero
										// reading; this also avoids dividing by zero in the
										// comparison branch.
										if(dnrnd.optValues[k]==0)
										{
											if(lprnd.getMapParms().get((0x1800+(dnrnd.getAddress()-1)*12+4+k)+"").intValue()!=0)
											{
												change = true;
												dnrnd.optValues[k] = lprnd.getMapParms().get((0x1800+(dnrnd.getAddress()-1)*12+4+k)+"").intValue();
											}
										}else{
									      if(Math.abs((lprnd.getMapParms().get((0x1800+(dnrnd.getAddress()-1)*12+4+k)+"").intValue()-dnrnd.optValues[k]))/dnrnd.optValues[k]>0.05)
									      {
									    	  change = true;
									    	  dnrnd.optValues[k] = lprnd.getMapParms().get((0x1800+(dnrnd.getAddress()-1)*12+4+k)+"").intValue();
									      }
									     
										}
									}
								}//for(int k =0 ; k < 12;k++)
								if(change)
								{
									dnrnd.dataChange = true;
								}
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
				 }
		}
	}
	// Builds DeviceNodes for devices found in ReceiveData; ReloadDevices uses its own factory
	// instance.
	private PMFactory factory = new PMFactory();
	// Every 20 s posts AutoFindHandler, so the auto-find work and its 100 ms pauses run on the
	// main thread rather than here.
	private class AutoFind extends Thread {
		@Override
		public void run() {
			while (!renderExit) {

				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AutoFindHandler.sendEmptyMessage(0);
			}
		}
	}
}
