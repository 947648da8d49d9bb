/*
 * Local playback state for audio and video messages. getValue(int) returns the matching constant
 * and falls back to BBStatusNotPlaying, so any code other than 0 or 1, e.g. 5, reads as not
 * playing.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

public enum BBAudioPlayStatus {
    BBStatusNotPlaying (0),
    BBStatusPlaying (1);

    private int value;
    BBAudioPlayStatus(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
    public boolean compare(int value) {
        return this.value == value;
    }

    public static BBAudioPlayStatus getValue(int value) {
        for (BBAudioPlayStatus type : BBAudioPlayStatus.values()) {
            if (type.compare(value)) {
                return type;
            }
        }
        return BBStatusNotPlaying;
    }

}
