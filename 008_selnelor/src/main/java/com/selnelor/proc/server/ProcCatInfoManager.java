package com.selnelor.proc.server;

import com.selnelor.proc.model.ProcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ProcInfo into two alternating buffers of BVT_BUFFER_NUMBER entries each.
 */
public class ProcCatInfoManager {
    private List<ProcInfo> procCatInfoList=new ArrayList<>(200);
    private List<ProcInfo> otherList=new ArrayList<>(200);
    private boolean isSelectList=true;
    public static final int BVT_BUFFER_NUMBER=100;
    
    public ProcCatInfoManager() {
        super();
     
    }
    /**
     * When the active list reaches 100, the other list is cleared and new entries go to it; the
     * full list keeps its 100 items until the other one is full in turn.
     */
    public void  add(ProcInfo proc){
        if (isSelectList ) {
            procCatInfoList.add(proc);
        }else{
            otherList.add(proc);
        }
        if (isSelectList && procCatInfoList.size()==BVT_BUFFER_NUMBER) {
            otherList.clear();
            isSelectList=false;
        }
        if (!isSelectList && otherList.size()==BVT_BUFFER_NUMBER) {
            procCatInfoList.clear();
            isSelectList=true;
        }
    }
    /**
     * Returns the live list rather than a copy; callers see later additions and clears.
     */
    public List<ProcInfo> getProcCatInfoList() {
        return procCatInfoList;
    }
    public boolean isSelectList() {
        return isSelectList;
    }
    public List<ProcInfo> getOtherList() {
        return otherList;
    }
    
    
}
