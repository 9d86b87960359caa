/*
 * Exposes the inherited LhPayWechatActivity under this package and class name, adding no behavior
 * of its own.
 */
package com.dravovel.agiapp.homer.wxapi

import com.dravovel.lh_pay.wechat.LhPayWechatActivity

class WXPayEntryActivity : LhPayWechatActivity()
