/*
 * Holds seven resource readings (cpu, ddr, vb, vdec, venc, mem and media_mem) as strings with no
 * parsing or checks. Every setter stores its argument unchanged, null included, and every getter
 * returns it.
 */
package com.selnelor.proc.server;

public class ProcTimelineManager {
	private String cpu;
	private String ddr;
	private String vb;
	private String vdec;
	private String venc;
	private String mem;
	private String media_mem;
	
	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		// Both branches leave cpu equal to the argument, so passing null clears the value.
		if (cpu!=null) {
			this.cpu = cpu;
			return;
		}else {
			this.cpu=null;
		}
	}

	public String getDdr() {
		return ddr;
	}

	public void setDdr(String ddr) {
		this.ddr = ddr;
	}

	public String getVb() {
		return vb;
	}

	public void setVb(String vb) {
		this.vb = vb;
	}

	public String getVdec() {
		return vdec;
	}

	public void setVdec(String vdec) {
		this.vdec = vdec;
	}

	public String getVenc() {
		return venc;
	}

	public void setVenc(String venc) {
		this.venc = venc;
	}
	
	

	public String getMem() {
		return mem;
	}

	public void setMem(String mem) {
		this.mem = mem;
	}
	public String getMedia_mem() {
		return media_mem;
	}

	public void setMedia_mem(String media_mem) {
		this.media_mem = media_mem;
	}

	
}
