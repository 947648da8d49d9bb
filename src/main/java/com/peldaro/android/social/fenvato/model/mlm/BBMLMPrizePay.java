package com.peldaro.android.social.fenvato.model.mlm;

/**
 * Prize payment option holding a title and a pay type, with int constants 1 and 2 for pay types.
 */
public class BBMLMPrizePay {

    public final static int PRIZE_PAY_TYPE_VALUEPOINT = 1;

    public final static int PRIZE_PAY_TYPE_BBPOINT = 2;

    public String payTitle;

    public int payType;

}
