package command;

import dispatch.CmdSendThread;

/**
 * Holds the one send thread. SxAiGlassesSdk.init replaces it, release quits it, and a request
 * starts one when none is running.
 */
public final class CmdSender {
    public static final CmdSender INSTANCE = new CmdSender();

    public CmdSendThread sendThread;
}
