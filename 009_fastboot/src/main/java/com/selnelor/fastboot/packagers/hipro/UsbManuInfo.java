/*
 * Holds one manufacturer record with its version and serial range fields and its image maps, and
 * reports how many header bytes the record takes once serialised.
 */
package com.selnelor.fastboot.packagers.hipro;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.packagers.PackageData;

import java.util.ArrayList;

public class UsbManuInfo {
	int manuId;
	int hardVersion;
	int softVersion;
	int snStart;
	int snEnd;
	DownloadType downloadType;
	int reserved;

	ArrayList<UsbImageMap> imageMaps;

	public UsbManuInfo() {
		super();
	}

	public UsbManuInfo(int mid, int hVer, int sVer, int snSt, int snEd, int resrv){
		this.manuId = mid;
		this.hardVersion = hVer;
		this.softVersion = sVer;
		this.snStart = snSt;
		this.snEnd = snEd;
		this.downloadType = DownloadType.BASIC;
		this.reserved = resrv;
	}

	/**
	 * The size is 30 bytes for the fixed fields plus 24 per image on 32-bit series, or 32 per
	 * image otherwise because the two addresses widen to 8 bytes. Three images on 32-bit give 30 +
	 * 72 = 102. The image maps must be set before this is called.
	 */
	public int getLength(IBurner burner){
		if(PackageData.is32BitsSeries()){
			return 30 + 24*imageMaps.size();
		}
		return 30+32*imageMaps.size();
	}
	
	public ArrayList<UsbImageMap> getImageMaps() {
		return imageMaps;
	}

	public void setImageMaps(ArrayList<UsbImageMap> imageMaps) {
		this.imageMaps = imageMaps;
	}
	
}
