/*
 * Callback interface through which a listener is handed each incoming Message object.
 */
package com.lanbevel.sxaiglasses.core.callback;

import com.lanbevel.sxaiglasses.core.data.Message;

public interface MessageIncomeListener {

    void messageIncome(Message message);

}
