/*
 * Maps each voice command to its numeric id. Each get command has an even id and its matching set
 * command uses the next id.
 */
package com.lanbevel.sxaiglasses.services.voice.data;

public enum VoiceCmdEnum {

    GET_BROADCAST_TONE(4278),
    SET_BROADCAST_TONE(4279),
    GET_VOICE_WAKE_UP_SWITCH_STATUS(4282),
    SET_VOICE_WAKE_UP_SWITCH_STATUS(4283),
    GET_WAKE_UP_SOUND_SWITCH_STATUS(4284),
    SET_WAKE_UP_SOUND_SWITCH_STATUS(4285),
    GET_CONTINUOUS_ANSWER_SWITCH_STATUS(4286),
    SET_CONTINUOUS_ANSWER_SWITCH_STATUS(4287);

    public final int cmdId;

    VoiceCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
