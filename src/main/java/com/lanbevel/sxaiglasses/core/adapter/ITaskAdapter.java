/*
 * Implementations receive an Android Context through init, then Cmd objects through assignJobs.
 */
package com.lanbevel.sxaiglasses.core.adapter;

import android.content.Context;

import com.lanbevel.sxaiglasses.core.data.Cmd;

public interface ITaskAdapter {
    void init(Context context);

    void assignJobs(Cmd cmd);
}
