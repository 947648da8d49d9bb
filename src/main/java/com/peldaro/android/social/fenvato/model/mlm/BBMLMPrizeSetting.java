/*
 * Prize setting holding a float count, an int pay type and an int count balance.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMPrizeSetting {

    public float prizeCount;

    public int prizePayType;

    public int prizeCountBalance;

}
