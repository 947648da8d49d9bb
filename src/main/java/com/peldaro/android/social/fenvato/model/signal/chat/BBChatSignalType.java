/*
 * Chat subtype codes stored under the body's "ct_type" key, one per message subclass. An unknown
 * code maps to BBSignalChatNone, which the chat factory rejects with a failing assertion.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

public enum BBChatSignalType {
    BBSignalChatNone (-1),
    BBSignalChatText (0),
    BBSignalChatImage (1),
    BBSignalChatAudio (2),
    BBSignalChatVideo (3),
    BBSignalChatFile (4);

    private int value;
    BBChatSignalType(int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }

    public boolean compare(int value) {
        return this.value == value;
    }

    public static BBChatSignalType getValue(int value) {
        for (BBChatSignalType type : BBChatSignalType.values())
            if (type.compare(value)) return type;

        return BBSignalChatNone;
    }
}
