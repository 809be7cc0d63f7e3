/*
 * Holds a group number, a count and the group's nodes; callers fill each one, and nothing ties
 * total to the list size.
 */
package com.talderia.pm.entities;

import com.talderia.pm.DeviceNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of nodes as the group view shows it.
 */
public class Group {
	private int groupNo;
	private int total;
	/**
	 * Created once and returned live; callers add nodes to it directly.
	 */
	private final List<DeviceNode> deviceNodes = new ArrayList<DeviceNode>();

	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}
}
