/*
 * Media control actions, each paired with a fixed integer code from 1 to 10 in state.
 */
package com.lanbevel.sxaiglasses.core.data;

public enum MediaActionEnum {
    PLAY(1),PAUSE(2),NEXT(3),PREVIOUS(4),ADD_VOLUME(5),MINUS_VOLUME(6),REPLAY(7),FORWARD(8),REWIND(9),SET_VOLUME(10);

    public final int state;
    MediaActionEnum(int state) {

        this.state = state;
    }
}
