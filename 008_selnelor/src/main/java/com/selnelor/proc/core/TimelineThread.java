/*
 * Polls a remote shell through TelnetServer and stores replies in the ProcTimelineManager reached
 * through GlobleInfo.intance. With a type, the command is sent until a CPU or DDR reply is stored,
 * and after that an empty command is sent every 500 ms. With args, each pass sends every command
 * in turn and routes each reply by its exact command text. shutdown, called from another thread,
 * ends the loop after the current pass.
 */
package com.selnelor.proc.core;

import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.TelnetServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimelineThread implements Runnable {

	static Logger logger = LogManager.getLogger(TimelineThread.class);
	private TelnetServer server;
	private String commond;
	private String type;
	private String[] args;
	/**
	 * A reply that contains this text after its first character is dropped.
	 */
	private String welcome = "Welcome";

	private volatile boolean  active = true;

	public TimelineThread(TelnetServer server,String commond,String type)  {
		this.server=server;
		this.commond = commond;
		this.type = type;
	}

	public TimelineThread(TelnetServer server, String args[]) {
		this.server=server;
		this.args= args.clone();
	}

	public void run() {
		// active is written by shutdown on another thread and is volatile, so this loop sees
		// the change.
		while(active){
			if(type!=null){
				if(commond!=null){
					String cmd= server.sendCommond(commond);
					 // continue skips the sleep, so the same command is sent again at once until a
					 // reply without the welcome text arrives.
					 if(cmd.indexOf(welcome)>0){
						continue;
					}
					if (type.equals("CPU")) {
						GlobleInfo.intance.getProcTimelineManager().setCpu(cmd);
						commond = null;
					}else if(type.equals("DDR")) {
						GlobleInfo.intance.getProcTimelineManager().setDdr(cmd);
						commond = null;
					}
					cmd = null;
				}else {
					String cmd= server.sendCommond("");
					if (type.equals("CPU")) {
						GlobleInfo.intance.getProcTimelineManager().setCpu(cmd);
					}else if(type.equals("DDR")) {
						GlobleInfo.intance.getProcTimelineManager().setDdr(cmd);
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.error(new StringBuilder("TimelineThread").append(e.getMessage()).toString());
				}
			} else if (args!=null) {
				// Passes run back to back with no sleep, and replies to commands other than the
				// five listed below are discarded.
				for(int i=0;i<args.length;i++){
					String cmd = server.sendCommond(args[i]);
					 if(cmd.indexOf(welcome)>0){
						continue;
					}
					if(args[i].equals("cat /proc/umap/vb")){
						GlobleInfo.intance.getProcTimelineManager().setVb(cmd);
					}else if(args[i].equals("cat /proc/umap/vdec")){
						GlobleInfo.intance.getProcTimelineManager().setVdec(cmd);
					}else if(args[i].equals("cat /proc/umap/venc")){
						GlobleInfo.intance.getProcTimelineManager().setVenc(cmd);
					}else if(args[i].equals("cat /proc/meminfo")){
					    GlobleInfo.intance.getProcTimelineManager().setMem(cmd);
					}else if(args[i].equals("cat /proc/media-mem | grep remain")){
					    GlobleInfo.intance.getProcTimelineManager().setMedia_mem(cmd);
					}
					
				}
			}
			if(!active){
				return;
			}
		}
	}

	public void shutdown(){
		logger.error("TimelineThread: false");

		this.active=false;
	}

	public TelnetServer getServer() {
		return server;
	}

}
