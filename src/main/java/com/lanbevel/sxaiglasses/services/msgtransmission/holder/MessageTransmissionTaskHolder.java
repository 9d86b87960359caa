/*
 * Delivers each incoming message to every registered MessageIncomeListener. It decodes the command
 * data into a MessageTransmissionMessage and calls messageIncome on each listener held by
 * ServiceRegistry.INSTANCE. No message is set on the command itself.
 */
package com.lanbevel.sxaiglasses.services.msgtransmission.holder;

import com.lanbevel.sxaiglasses.core.callback.MessageIncomeListener;
import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.msgtransmission.data.MessageTransmissionCmdEnum;
import com.lanbevel.sxaiglasses.services.msgtransmission.data.MessageTransmissionMessage;

import java.util.concurrent.CopyOnWriteArrayList;

import services.ServiceRegistry;

public class MessageTransmissionTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        // The message always carries id 0xFFFF, whatever id the incoming command had.
        MessageTransmissionMessage message = new MessageTransmissionMessage(MessageTransmissionCmdEnum.MESSAGE_TRANSMISSION.cmdId, cmd.getData());
        CopyOnWriteArrayList<MessageIncomeListener> messageIncomeListeners = ServiceRegistry.INSTANCE.listeners;
        // Listeners can be added or removed during delivery without a
        // ConcurrentModificationException, because a copy-on-write list iterates over a snapshot
        // taken when the loop starts.
        if (messageIncomeListeners != null) {
            for (MessageIncomeListener listener : messageIncomeListeners) {
                listener.messageIncome(message);
            }
        }
    }
}
