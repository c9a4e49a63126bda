/*
 * Serializable bean that carries one device's reported readings and switch states. Callers fill it
 * through setters and read it back through getters. Most readings are kept as strings exactly as
 * set. Only getTemperature and getHumidity add a unit when read, and toString prints the raw
 * stored values.
 */
package com.pelvolix.airguard.bean;

import java.io.Serializable;

public class Device implements Serializable {
	/**
	 * Fixed serialization ID. Changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String deviceId;
	private String temperature;
	private String humidity;
	private String odorIndex;
	private String airIndex;
	private String fenchen;
	/**
	 * open and online are independent flags. Nothing in this class ties one to the other, so a
	 * device can be marked open while offline.
	 */
	private boolean open;
	private boolean childLock;
	private boolean sleepMode;
	private int mode;
	private boolean anion;
	private boolean plasmacluster;
	private boolean ozone;
	private boolean ziwaixian;
	private boolean online;
	private String name;
	private String wind;
	private String time;
	private String hepa;
	private String hxd;
	private String clw;

	public String getHepa() {
		return hepa;
	}

	public void setHepa(String hepa) {
		this.hepa = hepa;
	}

	public String getHxd() {
		return hxd;
	}

	public void setHxd(String hxd) {
		this.hxd = hxd;
	}

	public String getClw() {
		return clw;
	}

	public void setClw(String clw) {
		this.clw = clw;
	}

	public boolean isZiwaixian() {
		return ziwaixian;
	}

	public void setZiwaixian(boolean ziwaixian) {
		this.ziwaixian = ziwaixian;
	}

	public String getFenchen() {
		return fenchen;
	}

	public void setFenchen(String fenchen) {
		this.fenchen = fenchen;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getTemperature() {
		// Appends the unit on every read: a stored "25" returns "25°C", and an unset field returns
		// "null°C". The raw value can't be read through this getter without removing the suffix.
		return temperature + "°C";
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHumidity() {
		// Same pattern as temperature: a stored "40" returns "40%", and an unset field returns
		// "null%".
		return humidity + "%";
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getOdorIndex() {
		return odorIndex;
	}

	public void setOdorIndex(String odorIndex) {
		this.odorIndex = odorIndex;
	}

	public String getAirIndex() {
		return airIndex;
	}

	public void setAirIndex(String airIndex) {
		this.airIndex = airIndex;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isChildLock() {
		return childLock;
	}

	public void setChildLock(boolean childLock) {
		this.childLock = childLock;
	}

	public boolean isSleepMode() {
		return sleepMode;
	}

	public void setSleepMode(boolean sleepMode) {
		this.sleepMode = sleepMode;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isAnion() {
		return anion;
	}

	public void setAnion(boolean anion) {
		this.anion = anion;
	}

	public boolean isPlasmacluster() {
		return plasmacluster;
	}

	public void setPlasmacluster(boolean plasmacluster) {
		this.plasmacluster = plasmacluster;
	}

	public boolean isOzone() {
		return ozone;
	}

	public void setOzone(boolean ozone) {
		this.ozone = ozone;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Prints the raw fields, so temperature and humidity appear without the units their
		// getters add.
		return "Device [deviceId=" + deviceId + ", temperature=" + temperature
				+ ", humidity=" + humidity + ", odorIndex=" + odorIndex
				+ ", airIndex=" + airIndex + ", fenchen=" + fenchen + ", open="
				+ open + ", childLock=" + childLock + ", sleepMode="
				+ sleepMode + ", mode=" + mode + ", anion=" + anion
				+ ", plasmacluster=" + plasmacluster + ", ozone=" + ozone
				+ ", ziwaixian=" + ziwaixian + ", online=" + online + ", name="
				+ name + ", wind=" + wind + ", time=" + time + ", hepa=" + hepa
				+ ", hxd=" + hxd + ", clw=" + clw + "]";
	}

}
