/*
 * Factory-style source that hands out an ITaskHolder on each create call.
 */
package com.lanbevel.sxaiglasses.core.holder;

public interface TaskHolderProvider {

    ITaskHolder create();
}
