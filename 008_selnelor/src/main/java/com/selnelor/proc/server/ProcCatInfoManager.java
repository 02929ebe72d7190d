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
     * When the active list reaches 100 it is cleared and new entries go to the other list; a full
     * buffer is emptied before any getter sees it, so each list only ever holds 0 to 99 items.
     */
    public void  add(ProcInfo proc){
        if (isSelectList ) {
            procCatInfoList.add(proc);
        }else{
            otherList.add(proc);
        }
        if (procCatInfoList.size()==BVT_BUFFER_NUMBER) {
            procCatInfoList.clear();
            isSelectList=false;
        }
        if (otherList.size()==BVT_BUFFER_NUMBER) {
            otherList.clear();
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
