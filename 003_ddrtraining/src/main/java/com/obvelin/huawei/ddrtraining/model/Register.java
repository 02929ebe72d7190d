package com.obvelin.huawei.ddrtraining.model;

/**
 * A bit field, from bitStart to bitEnd, of the register at address.
 */
public class Register {
	private String name;
	private String address;
	private int bitStart;
	private int bitEnd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBitStart(int bitStart) {
		this.bitStart = bitStart;
	}

	public void setBitEnd(int bitEnd) {
		this.bitEnd = bitEnd;
	}
}
