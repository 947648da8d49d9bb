/*
 * Bonus record pairing a bonus type string with today's float amount; the constants give int ids
 * and display labels for sponsoring and group bonuses.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMBonus {

    public static final int BONUS_TYPE_SPONSORING_ID = 1;

    public static final int BONUS_TYPE_GROUP_ID = 2;

    public static final String BONUS_TYPE_SPONSORING_STRING = "Sponsoring Bonus";

    public static final String BONUS_TYPE_GROUP_STRING = "Group Bonus";

    public String bonusType;

    public float todayBonusAmount;

}
