// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk.modelbase.BaseReq).
package com.tencent.mm.opensdk.modelbase;

/** A request sent to the WeChat app. */
public abstract class BaseReq {
}
