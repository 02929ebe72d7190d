package com.selnelor.fastboot.model.event;

import com.selnelor.fastboot.model.define.IBurner;

/**
 * The outcome of one burner operation, shared by the progress monitor and its listeners.
 */
public class FastbootEvent {
	private EventType type;
	private IBurner burner;
	private boolean success;
	private boolean userCanceled;
	private String message;
	private String totalBurnTime;

	/**
	 * Starts a new operation of the given type; the burner is kept.
	 */
	public void init(EventType type) {
		this.type = type;
		success = false;
		userCanceled = false;
		message = null;
		totalBurnTime = null;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public IBurner getBurner() {
		return burner;
	}

	public void setBurner(IBurner burner) {
		this.burner = burner;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public void setUserCanceled(boolean userCanceled) {
		this.userCanceled = userCanceled;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTotalBurnTime() {
		return totalBurnTime;
	}

	public void setTotalBurnTime(String totalBurnTime) {
		this.totalBurnTime = totalBurnTime;
	}
}
