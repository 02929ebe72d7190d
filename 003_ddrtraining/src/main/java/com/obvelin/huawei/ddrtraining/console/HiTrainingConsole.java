/*
 * Console for training output. Every constructor chains to the two-argument one, which passes
 * 800000 and 1000000 to setWaterMarks. The defaults are the name HiDdrTraining and a null image.
 */
package com.obvelin.huawei.ddrtraining.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.obvelin.console.HiConsole;

public class HiTrainingConsole extends HiConsole {
	
	public HiTrainingConsole(String name,ImageDescriptor imageDescriptor){
		super(name, imageDescriptor);
		this.setWaterMarks(800000, 1000000);
	}
	
	public HiTrainingConsole(String name){
		this(name, null);
	}
	
	public  HiTrainingConsole(){
		this("HiDdrTraining");
	}
	
}
