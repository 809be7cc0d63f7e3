package com.talderia.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talderia.mcframe.MCFacade;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.FDMStat;
import com.talderia.pm.LoopCard;
import com.talderia.pm.entities.Group;
import com.talderia.pmsys.DeviceInfoActivity2;
import com.talderia.pmsys.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The grid of node cells, ten a row, five rows a page: the cells of the chosen bus (keyed by UI
 * position) or of the chosen group (numbered in order). Each Refresh remembers every cell's
 * state, which the state view shows in colour; the position view shows the install position.
 * Touching a node opens its screen.
 */
public class MainView extends View {
	private static final int COLUMNS = 10;
	private static final int CELLS = 100;
	private static final int ROW_HEIGHT = 106;
	private static final int[] COLOURS = { Color.rgb(46, 125, 50), Color.rgb(245, 124, 0),
			Color.rgb(198, 40, 40), Color.rgb(117, 117, 117) };
	private static final String[] STATES = { "正常", "报警", "故障", "离线" };

	public boolean showGroup = false;
	public boolean useState = true;
	public int baseGroup = 0;
	public Map<Integer, Group> groups = new HashMap<Integer, Group>();
	private Map<Integer, DeviceNode> devices = new HashMap<Integer, DeviceNode>();
	private final Map<Integer, Integer> statue = new HashMap<Integer, Integer>();
	private int statueBus;
	private int offsetY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setDevices(Map<Integer, DeviceNode> devices) {
		this.devices = devices;
	}

	/** Takes the nodes of the chosen bus or group and remembers their states. */
	public void Refresh() {
		devices.clear();
		if (showGroup) {
			Group group = groups.get(baseGroup);
			if (group != null) {
				int cell = 1;
				for (DeviceNode dn : group.getDeviceNodes()) {
					if (dn != null) {
						devices.put(cell, dn);
					}
					cell++;
				}
			}
		} else {
			LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);
			if (card != null) {
				devices.putAll(card.getDeviceNodes());
			}
		}
		statueBus = MainActivity.basebusNo;
		for (Map.Entry<Integer, DeviceNode> entry : devices.entrySet()) {
			statue.put(entry.getKey(), State(entry.getValue()));
		}
	}

	/** 0 normal, 1 alarm, 2 fault or lost, 3 offline. */
	private static int State(DeviceNode dn) {
		if (dn.getFdmStat() == FDMStat.OFFLINE || dn.isDisconnect()) {
			return 3;
		}
		switch (dn.pmStat) {
		case ALARM:
			return 1;
		case FAULT:
		case LOST:
			return 2;
		default:
			return 0;
		}
	}

	public void ClearStatue() {
		statue.clear();
	}

	public void ClearLastStatue(int busNo) {
		if (busNo == statueBus) {
			statue.clear();
		}
	}

	/** Moves the window to the page whose top is y pixels down the grid. */
	public void SetBitmap(int x, int y) {
		offsetY = y;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() / COLUMNS;
		for (int cell = 1; cell <= CELLS; cell++) {
			int left = (cell - 1) % COLUMNS * width;
			int top = (cell - 1) / COLUMNS * ROW_HEIGHT - offsetY;
			DeviceNode dn = devices.get(cell);
			Integer state = statue.get(cell);
			paint.setColor(dn == null ? Color.rgb(238, 238, 238)
					: useState && state != null ? COLOURS[state] : Color.rgb(144, 202, 249));
			canvas.drawRect(left + 3, top + 3, left + width - 3, top + ROW_HEIGHT - 3, paint);
			paint.setColor(dn != null && useState && state != null ? Color.WHITE : Color.BLACK);
			canvas.drawText(String.valueOf(cell), left + width / 2, top + ROW_HEIGHT / 2 - 10, paint);
			if (dn != null) {
				String text = useState ? (state == null ? "" : STATES[state]) : dn.getPosition();
				canvas.drawText(text, left + width / 2, top + ROW_HEIGHT / 2 + 14, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
			int column = (int) event.getX() * COLUMNS / getWidth();
			int row = ((int) event.getY() + offsetY) / ROW_HEIGHT;
			DeviceNode dn = devices.get(row * COLUMNS + column + 1);
			if (dn != null) {
				Intent intent = new Intent(getContext(), DeviceInfoActivity2.class);
				intent.putExtra("busno", dn.getBusNo());
				intent.putExtra("address", dn.getUiPosition());
				getContext().startActivity(intent);
			}
		}
		return true;
	}
}
