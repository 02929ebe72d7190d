package com.selnelor.proc.model;

/**
 * When (data, yyyy-MM-dd HH:mm:ss) a timed UNChanged rule first saw a module's device and channel
 * unchanged. Entries are equal when they name the same module, device and channel.
 */
public class TimeDifference {
	private String name;
	private String device;
	private String channel;
	private String data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeDifference)) {
			return false;
		}
		TimeDifference other = (TimeDifference) obj;
		return String.valueOf(name).equals(other.name) && String.valueOf(device).equals(other.device)
				&& String.valueOf(channel).equals(other.channel);
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}
}
