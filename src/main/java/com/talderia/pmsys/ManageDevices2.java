/*
 * Lists every node of bus MainActivity.basebusNo with a remove button, suspending monitoring when
 * opened. Removing a node deletes its PhyDevices row and UIPositions cell from storage, drops it
 * from the loop card's node map and cell set, sets result 1 and redraws the list. The result
 * starts as 2, so closing without a removal reports that nothing changed.
 */
package com.talderia.pmsys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.LoopCard;
import com.talderia.pm.entities.PhyDevices;
import com.talderia.pm.entities.UIPositions;

import java.util.TreeMap;

/**
 * The nodes of the chosen bus, with monitoring suspended. Removing a node deletes its
 * registration and its cell. Result 1 when something was removed, else 2.
 */
public class ManageDevices2 extends PanelActivity {
	private LoopCard card;
	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MCFacade.Instance().MonitorSuspend();
		SetPanel(R.layout.activity_list);
		setResult(2);
		((TextView) findViewById(R.id.textViewmessage)).setText("设备管理 总线 " + MainActivity.basebusNo);
		card = (LoopCard) MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);
		list = (LinearLayout) findViewById(R.id.linearlayout1);
		Render();
	}

	private void Render() {
		list.removeAllViews();
		if (card == null) {
			return;
		}
		// The TreeMap copy orders the rows by the keys of the card's node map, the cell numbers.
		for (final DeviceNode dn : new TreeMap<Integer, DeviceNode>(card.getDeviceNodes()).values()) {
			LinearLayout row = new LinearLayout(this);
			TextView text = new TextView(this);
			text.setText("位置 " + dn.getUiPosition() + "  地址 " + dn.getAddress() + "  MAC " + dn.getMacAddr()
					+ "  " + MCFacade.Instance().GetSysCfgAttr("m" + (dn.getTypeID() >> 8), "desc") + "  "
					+ dn.getPosition());
			row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			Button remove = new Button(this);
			remove.setText("删除");
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhyDevices.pd.Delete(dn.getMacAddr());
					UIPositions cell = new UIPositions();
					cell.setMacAddr(dn.getMacAddr());
					cell.Delete();
					card.RemoveDeviceNode(dn);
					// Boxing the cell picks remove(Object), so the cell number itself goes, not an
					// element at that index.
					card.uiPositions.remove(Integer.valueOf(dn.getUiPosition()));
					setResult(1);
					Render();
				}
			});
			row.addView(remove);
			list.addView(row);
		}
	}
}
