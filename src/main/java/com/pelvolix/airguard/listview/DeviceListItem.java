/*
 * Row model for the device list, holding display texts and a few status values. The adapter shows
 * name, id, flag and air, and picks the click target by comparing air with fixed strings.
 */
package com.pelvolix.airguard.listview;

public class DeviceListItem {
	private String name;
	private String deviceId;
	private String flag;
	/**
	 * Must be non-null before a row is clicked, since the adapter calls equals on it.
	 */
	private String air;
	private int fenchen;
	private int qiwei;
	/**
	 * Stored as text here, unlike the boolean open flag in Device.
	 */
	private String open;
	private boolean onLine;
	
	public boolean isOnLine() {
		return onLine;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public DeviceListItem() {
		super();
	}
	
	/**
	 * Leaves fenchen and qiwei at 0, open null and onLine false until they are set.
	 */
	public DeviceListItem(String name, String deviceId, String flag, String air) {
		super();
		this.name = name;
		this.deviceId = deviceId;
		this.flag = flag;
		this.air = air;
	}

	public int getFenchen() {
		return fenchen;
	}
	
	public void setFenchen(int fenchen) {
		this.fenchen = fenchen;
	}
	public int getQiwei() {
		return qiwei;
	}
	public void setQiwei(int qiwei) {
		this.qiwei = qiwei;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getAir() {
		return air;
	}

	public void setAir(String air) {
		this.air = air;
	}

	@Override
	public String toString() {
		return "DeviceListItem [name=" + name + ", deviceId=" + deviceId
				+ ", flag=" + flag + ", air=" + air + ", fenchen=" + fenchen
				+ ", qiwei=" + qiwei + ", open=" + open + ", onLine=" + onLine
				+ "]";
	}
	
}
