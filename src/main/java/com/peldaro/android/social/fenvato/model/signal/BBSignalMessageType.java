/*
 * Numeric codes for the top-level message kind, stored under "type". getValue(int) scans all
 * constants and falls back to BBSignalNone, so an unknown code such as 7 becomes BBSignalNone.
 */
package com.peldaro.android.social.fenvato.model.signal;

public enum BBSignalMessageType {
    BBSignalNone (-1),
    BBSignalSystem (0),
    BBSignalChat (1);

    private int value;
    BBSignalMessageType(int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }

    public boolean compare(int value) {
        return this.value == value;
    }

    public static BBSignalMessageType getValue(int value) {
        for (BBSignalMessageType type : BBSignalMessageType.values())
            if (type.compare(value)) return type;

        return BBSignalNone;
    }
}
