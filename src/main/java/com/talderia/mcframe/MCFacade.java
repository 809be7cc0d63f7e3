/*
 * The framework's single shared entry point: Init must run first, because loading settings, saving
 * them and opening the database all use the stored context. Devices are kept twice, in a map keyed
 * "bus:address" for lookup and in a list in adding order for the monitor to walk, and AddDevice
 * and RefreshDevPool change both together. MonitorRun starts one background thread that polls
 * every pooled device and then the controller. The fault and alarm count methods pass straight to
 * the controller, so SetCTL must have been called before them.
 */
package com.talderia.mcframe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.LoopCardInterHost;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.SysSupport;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's entry: settings, the device pool, the controller, the monitor loop, the
 * database and the handlers that the screens register.
 */
public class MCFacade {
	/**
	 * Created once when the class loads, so every Instance call returns the same object.
	 */
	private static final MCFacade instance = new MCFacade();
	private Context context;
	private IFactory factory;
	private IConfigure sysCfg;
	private final Map<AppCfgParms, String> appCfg = new EnumMap<AppCfgParms, String>(AppCfgParms.class);
	/**
	 * Lookup by the "bus:address" key; it is concurrent because the monitor thread and the screens
	 * reach it at the same time.
	 */
	private final Map<String, Device> devPool = new ConcurrentHashMap<String, Device>();
	/**
	 * A copy-on-write list: the monitor can walk it while RefreshDevPool removes entries, since
	 * each walk sees the list as it was when the walk began.
	 */
	private final List<Device> devList = new CopyOnWriteArrayList<Device>();
	private int devAmount;
	private CTL ctl;
	private SQLiteDatabase db;
	private boolean debug;
	private Handler lightHandler;
	private Handler receiveDataHandler;
	private Thread monitor;
	/**
	 * Volatile, so a suspend or resume set on another thread is seen by the monitor thread on its
	 * next cycle.
	 */
	private volatile boolean suspended;
	private final LoopCardInterHost loopCardInterHost = new LoopCardInterHost();

	public static MCFacade Instance() {
		return instance;
	}

	/** Loads the settings and starts with an empty device pool. */
	public void Init(Context context, IFactory factory, String cfgName) {
		// The application context lives as long as the process, whereas the passed screen's
		// context may not, and this singleton outlives screens.
		this.context = context.getApplicationContext();
		this.factory = factory;
		devPool.clear();
		devList.clear();
		ctl = null;
		// Must come after the context is set, because loading reads from the app's private files
		// through it.
		SetSysCfgStream(cfgName);
	}

	public Context GetContext() {
		return context;
	}

	public IFactory GetFactory() {
		return factory;
	}

	/** (Re)loads the settings: the copy saved by SaveSysCfg, else the asset of that name. */
	public void SetSysCfgStream(String cfgName) {
		InputStream is;
		// A copy saved earlier in private storage wins; the packaged asset is used only when no
		// such file exists.
		try {
			is = context.openFileInput(cfgName);
		} catch (FileNotFoundException e) {
			is = SysSupport.GetInputStream(cfgName);
		}
		IConfigure cfg = new XmlMode();
		cfg.LoadCfgFile(is);
		// Assigned only after the load succeeds, so a load that throws leaves the previous
		// settings in use.
		sysCfg = cfg;
	}

	public void SaveSysCfg(String cfgName) {
		try {
			// Writes the file that SetSysCfgStream looks for first, so the saved settings are the
			// ones loaded next time.
			sysCfg.SaveCfgFile(context.openFileOutput(cfgName, Context.MODE_PRIVATE));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public String GetSysCfgAttr(String nodeName, String attrName) {
		return sysCfg.GetNodeAttr(nodeName, attrName);
	}

	public String GetSysCfgNode(String nodeName) {
		return GetSysCfgAttr(nodeName, "value");
	}

	public void SetSysCfgAttr(String nodeName, String value) {
		sysCfg.SetNodeAttr(nodeName, "value", value);
	}

	public void SetAppCfg(AppCfgParms parm, String value) {
		appCfg.put(parm, value);
	}

	public int GetAppCfgInt(AppCfgParms parm, int defaultValue) {
		// A missing setting gives parseInt(null), which throws NumberFormatException just as "abc"
		// does, so both return defaultValue; "1500" returns 1500.
		try {
			return Integer.parseInt(appCfg.get(parm));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void SetDevPool(String deviceAmount) {
		devAmount = Integer.parseInt(deviceAmount);
	}

	/** Adds the device of that type at (busNo, address), unless the pool holds one there already. */
	public void AddDevice(int busNo, int address, String type) {
		// The key joins bus and address, e.g. bus 2, address 15 gives "2:15"; the first device
		// added at a place stays and later ones are ignored.
		if (devPool.containsKey(busNo + ":" + address)) {
			return;
		}
		try {
			// When the factory throws, the error is logged and neither the map nor the list
			// changes.
			Device device = factory.Factory(type);
			device.setBusNo(busNo);
			device.setAddress(address);
			devPool.put(busNo + ":" + address, device);
			devList.add(device);
		} catch (Exception e) {
			Log.e("MCFacade", "no device of type " + type, e);
		}
	}

	public Device GetDevice(int busNo, int address) {
		return devPool.get(busNo + ":" + address);
	}

	public Device GetDevByList(int index) {
		return devList.get(index);
	}

	public int GetDevPoolNum() {
		return devList.size();
	}

	/** Drops the devices of buses beyond the bus amount. */
	public void RefreshDevPool() {
		// With a bus amount of 4, devices on bus 5 and up are removed; a missing bus amount counts
		// as 0, which removes every device whose bus number is above 0.
		for (Device device : devList) {
			if (device.getBusNo() > GetBusAmount()) {
				devPool.remove(device.getBusNo() + ":" + device.getAddress());
				devList.remove(device);
			}
		}
	}

	public int GetBusAmount() {
		return GetAppCfgInt(AppCfgParms.BUSAMOUNT, 0);
	}

	public int GetDevAmount() {
		return devAmount;
	}

	public void SetCTL(CTL ctl) {
		this.ctl = ctl;
	}

	public CTL GetCTL() {
		return ctl;
	}

	/**
	 * Starts the monitor loop once: every poolInvl ms, unless suspended, each pooled device's
	 * RealTimeMonitor, then the controller's poll and checks.
	 */
	public synchronized void MonitorRun() {
		// Cleared even when the thread already exists, so a second call works as a resume.
		suspended = false;
		if (monitor != null) {
			return;
		}
		monitor = new Thread("Monitor") {
			@Override
			public void run() {
				while (true) {
					try {
						// The interval is read again each cycle, so a changed setting applies from
						// the next sleep; it is 1000 ms when missing.
						Thread.sleep(GetAppCfgInt(AppCfgParms.POOLINVL, 1000));
						if (suspended) {
							continue;
						}
						for (Device device : devList) {
							device.RealTimeMonitor(true);
						}
						if (ctl != null) {
							ctl.ReadCTLStat(true);
							ctl.Check();
						}
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						Log.e("MCFacade", "monitor cycle failed", e);
					}
				}
			}
		};
		// A daemon thread does not keep the process alive on its own.
		monitor.setDaemon(true);
		monitor.start();
	}

	public void MonitorSuspend() {
		suspended = true;
	}

	public void MonitorResume() {
		suspended = false;
	}

	/** Opens or creates the database; false when it had to be created. */
	public boolean OpenDataBase(String name) {
		// Checked before opening, because openOrCreateDatabase creates the file when it is absent.
		boolean existed = context.getDatabasePath(name).exists();
		db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		return existed;
	}

	public SQLiteDatabase GetDataBase() {
		return db;
	}

	/** With debug on, every frame sent is logged. */
	public void SetDebug(boolean debug, int level) {
		this.debug = debug;
	}

	public boolean IsDebug() {
		return debug;
	}

	public Handler GetLightHandler() {
		return lightHandler;
	}

	public void SetLightHandler(Handler handler) {
		lightHandler = handler;
	}

	/** Every loop-card reply is posted to this handler as an MCEvent. */
	public void SetReceiveDataHandler(Handler handler) {
		receiveDataHandler = handler;
	}

	public Handler GetReceiveDataHandler() {
		return receiveDataHandler;
	}

	/**
	 * This and the following count methods use the controller with no null check.
	 */
	public int GetFaultNum(int busNo) {
		return ctl.GetFaultNum(busNo);
	}

	public int GetAlarmNum(int busNo) {
		return ctl.GetAlarmNum(busNo);
	}

	public void DescFaultNum(int busNo, int address) {
		ctl.DescFaultNum(busNo, address);
	}

	public void ResetFaultNum() {
		ctl.ClearFaultNum();
	}

	public void ResetAlarmNum() {
		ctl.ClearAlarmNum();
	}

	public LoopCardInterHost GetLoopCardInterHost() {
		return loopCardInterHost;
	}
}
