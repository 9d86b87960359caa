/*
 * Keeps a process-wide list of servers with one slot per ServerTypeEnum value, which reset
 * releases and then rebuilds empty.
 */
package server;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.IServer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 服务列表
 */
public final class ServerRegistry {
    public ArrayList servers = null;

    public static final ServerRegistry INSTANCE = new ServerRegistry();

    /**
     * servers is null until the first reset; after that, each call releases every non-null server
     * still held before replacing the list.
     */
    public final void reset() {
        if (this.servers != null) {
            Iterator iterator = this.servers.iterator();

            while(iterator.hasNext()) {
                IServer server = (IServer)iterator.next();
                if (server != null) {
                    server.release();
                }
            }
        }

        // Filling with nulls gives the list a real size: with three enum values it becomes [null,
        // null, null], so index-based set calls within that size don't throw.
        ArrayList serverArr = new ArrayList(ServerTypeEnum.values().length);
        ServerTypeEnum[] types = ServerTypeEnum.values();
        int i = 0;

        for(int count = types.length; i < count; ++i) {
            serverArr.add(null);
        }

        this.servers = serverArr;
    }
}
