/*
 * Logging sink with plain, error, warning and info channels, each in print and println forms.
 */
package com.selnelor.fastboot.model.define;

public interface ILog {

	void print(String str);
	
	void println(String str);
	
	void error(String err);
	
	void errorln(String err);
	
	void warn(String warning);
	
	void warnln(String warning);
	
	void info(String info);
	
	void infoln(String info);
	
}
