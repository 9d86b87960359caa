// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk.modelpay.PayResp).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** The WeChat app's answer to a PayReq. */
public class PayResp extends BaseResp {
    public String prepayId;
}
