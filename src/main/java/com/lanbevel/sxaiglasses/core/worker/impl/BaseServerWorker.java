/*
 * Abstract IServerWorker base leaving getBufferSize to subclasses.
 */
package com.lanbevel.sxaiglasses.core.worker.impl;

import com.lanbevel.sxaiglasses.core.worker.IServerWorker;

public abstract class BaseServerWorker implements IServerWorker {
}
