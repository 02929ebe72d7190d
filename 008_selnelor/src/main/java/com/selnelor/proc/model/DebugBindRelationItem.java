/*
 * A plain record of three Mod/Dev/Chn string triples, held in the fir, sec and tir fields, plus
 * the sendCnt and rstCnt counters, each null until set.
 */
package com.selnelor.proc.model;

public class DebugBindRelationItem {
	/**
	 * No setter checks its input, so any of the nine triple fields may be null or empty.
	 */
	private String firMod;
	private String firDev;
	private String firChn;
	private String secMod;
	private String secDev;
	private String secChn;
	private String tirMod;
	private String tirDev;
	private String tirChn;

	/**
	 * The counters are held as String, so any numeric use must parse them first and handle null or
	 * non-numeric text.
	 */
	private String sendCnt;
	private String rstCnt;

	public String getFirMod() {
		return firMod;
	}

	public void setFirMod(String firMod) {
		this.firMod = firMod;
	}

	public String getFirDev() {
		return firDev;
	}

	public void setFirDev(String firDev) {
		this.firDev = firDev;
	}

	public String getFirChn() {
		return firChn;
	}

	public void setFirChn(String firChn) {
		this.firChn = firChn;
	}

	public String getSecMod() {
		return secMod;
	}

	public void setSecMod(String secMod) {
		this.secMod = secMod;
	}

	public String getSecDev() {
		return secDev;
	}

	public void setSecDev(String secDev) {
		this.secDev = secDev;
	}

	public String getSecChn() {
		return secChn;
	}

	public void setSecChn(String secChn) {
		this.secChn = secChn;
	}

	public String getTirMod() {
		return tirMod;
	}

	public void setTirMod(String tirMod) {
		this.tirMod = tirMod;
	}

	public String getTirDev() {
		return tirDev;
	}

	public void setTirDev(String tirDev) {
		this.tirDev = tirDev;
	}

	public String getTirChn() {
		return tirChn;
	}

	public void setTirChn(String tirChn) {
		this.tirChn = tirChn;
	}

	public String getSendCnt() {
		return sendCnt;
	}

	public void setSendCnt(String sendCnt) {
		this.sendCnt = sendCnt;
	}

	public String getRstCnt() {
		return rstCnt;
	}

	public void setRstCnt(String rstCnt) {
		this.rstCnt = rstCnt;
	}
}
