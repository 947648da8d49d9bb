/*
 * Delivery state stored under the body's "status" key, with codes 0 to 2. getValue(int) falls back
 * to BBStatusNotDelivered, so an unknown code such as 9 reads as not delivered. Migrated legacy
 * messages are set to BBStatusDelivered.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

public enum BBChatMessageStatus {
    BBStatusNotDelivered (0),
    BBStatusDelievering (1),
    BBStatusDelivered (2);

    private int value;
    BBChatMessageStatus(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
    public boolean compare(int value) {
        return this.value == value;
    }

    public static BBChatMessageStatus getValue(int value) {
        for (BBChatMessageStatus type : BBChatMessageStatus.values()) {
            if (type.compare(value)) {
                return type;
            }
        }
        return BBStatusNotDelivered;
    }

}
