/*
 * Worker side of a server, reporting the buffer size it uses.
 */
package com.lanbevel.sxaiglasses.core.worker;

public interface IServerWorker {

    int getBufferSize();
}
