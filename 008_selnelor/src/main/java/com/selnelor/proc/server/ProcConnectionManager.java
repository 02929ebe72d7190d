/*
 * Keeps a list of connections reached through the static INSTANCE. setConnections appends one
 * connection, duplicates included; getConnections returns the list itself; rmConnections removes
 * only the first entry equal to its argument.
 */
package com.selnelor.proc.server;

import java.util.ArrayList;
import java.util.List;

import org.obvelin.connector.api.IConnection;

public class ProcConnectionManager {
    private List<IConnection<?>> connections=new ArrayList<>();
    public final static ProcConnectionManager INSTANCE=new ProcConnectionManager();

    
    public List<IConnection<?>> getConnections() {
        return connections;
    }

    public void setConnections( IConnection<?> connections) {
        this.connections.add(connections);
    }

    /**
     * 删除对应的连接
     */
    public void rmConnections(IConnection<?> con) {
        for (int i = 0; i < connections.size(); i++) {
            if(connections.get(i).equals(con)){
                connections.remove(i);
                break;
            }
        }
    }
    
}
