/*
 * Loads the event records of ExceptionEventsView.eev for bus extra busno and cell extra address,
 * both 0 when absent. Load counts them, sets up the NewPage control with that count and shows page
 * 1; Refresh, the IRefresh callback, rebuilds the rows of any page. Refresh keeps items and ids in
 * step, index for index, so the delete button can find the record id of each ticked row.
 */
package com.talderia.pmsys;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pmsys.R;
import com.talderia.controls.IRefresh;
import com.talderia.controls.NewPage;
import com.talderia.controls.RecordListItem;
import com.talderia.mcframe.MCFacade;
import com.talderia.pm.entities.ExceptionEventsView;

import java.util.ArrayList;
import java.util.List;

/**
 * The event records, newest first, 10 a page: all of them, or those of the node in cell extra
 * address of bus extra busno. Ticked rows can be deleted.
 */
public class RecordListActivity extends PanelActivity implements IRefresh {
	private static final int PER_PAGE = 10;
	private int busNo;
	private int uiPosition;
	private NewPage page;
	private LinearLayout list;
	private final List<RecordListItem> items = new ArrayList<RecordListItem>();
	private final List<Long> ids = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetPanel(R.layout.activity_record_list);
		busNo = getIntent().getIntExtra("busno", 0);
		uiPosition = getIntent().getIntExtra("address", 0);
		page = (NewPage) findViewById(R.id.newpage);
		list = (LinearLayout) findViewById(R.id.linearlayout1);
		findViewById(R.id.buttondelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getSelected()) {
						ExceptionEventsView.eev.Delete(ids.get(i));
					}
				}
				// Reloading after a delete recounts the records, so the page total is current and
				// the view returns to page 1.
				Load();
			}
		});
		Load();
	}

	private void Load() {
		page.NewPageSetup(ExceptionEventsView.eev.Count(busNo, uiPosition));
		Refresh(1, page.getPagetotal());
	}

	@Override
	public void Refresh(int pagenow, int pagetotal) {
		list.removeAllViews();
		items.clear();
		ids.clear();
		Cursor c = ExceptionEventsView.eev.LoadPage(busNo, uiPosition, pagenow, PER_PAGE);
		while (c.moveToNext()) {
			int typeId = c.getInt(c.getColumnIndex("TypeId"));
			// The description comes from setting m plus the type id's high byte, e.g. type 0x2E01
			// reads m46; without one the raw id is shown.
			String typeDesc = MCFacade.Instance().GetSysCfgAttr("m" + (typeId >> 8), "desc");
			float meas = c.getFloat(c.getColumnIndex("MeasValue"));
			RecordListItem item = new RecordListItem(this, null);
			item.setTextViewTextAll(new String[] { c.getString(c.getColumnIndex("BusNo")),
					c.getString(c.getColumnIndex("Address")), typeDesc == null ? String.valueOf(typeId) : typeDesc,
					c.getString(c.getColumnIndex("InstallPosition")), c.getString(c.getColumnIndex("ExceptionType")),
					c.getString(c.getColumnIndex("ExceptionContent")) + (meas == 0 ? "" : " " + meas),
					c.getString(c.getColumnIndex("HappenTime")) });
			items.add(item);
			ids.add(c.getLong(c.getColumnIndex("Id")));
			list.addView(item);
		}
		c.close();
	}
}
