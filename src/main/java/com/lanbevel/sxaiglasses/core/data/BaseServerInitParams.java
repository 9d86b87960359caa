/*
 * Holds one Android Context, fixed at construction and exposed through a getter; the class is
 * marked Serializable.
 */
package com.lanbevel.sxaiglasses.core.data;

import android.content.Context;

import java.io.Serializable;

public class BaseServerInitParams implements Serializable {
    private final Context context;

    public BaseServerInitParams(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
