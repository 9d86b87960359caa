/*
 * Runs work for a Cmd; BaseTaskHolder answers matchVersionTaskHolder with null.
 */
package com.lanbevel.sxaiglasses.core.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;

public interface ITaskHolder {

    void doWork(Cmd cmd);

    ITaskHolder matchVersionTaskHolder(Cmd cmd);
}
