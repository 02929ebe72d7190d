package com.selnelor.proc.model;

/**
 * One stage of a bind relation: a module with its device and channel.
 */
public class BindRelationInfo {
	private String model;
	private String dev;
	private String chn;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDev() {
		return dev;
	}

	public void setDev(String dev) {
		this.dev = dev;
	}

	public String getChn() {
		return chn;
	}

	public void setChn(String chn) {
		this.chn = chn;
	}

	public Object deepClone() {
		BindRelationInfo info = new BindRelationInfo();
		info.setModel(model);
		info.setDev(dev);
		info.setChn(chn);
		return info;
	}

	/**
	 * Same module (ignoring case, as the bind table writes module names in lower case), device
	 * and channel.
	 */
	public boolean equalsValue(BindRelationInfo info) {
		return info != null && String.valueOf(model).equalsIgnoreCase(info.getModel())
				&& String.valueOf(dev).equals(info.getDev()) && String.valueOf(chn).equals(info.getChn());
	}

	/**
	 * For example "vpss[0][1]".
	 */
	@Override
	public String toString() {
		return model + "[" + dev + "][" + chn + "]";
	}
}
