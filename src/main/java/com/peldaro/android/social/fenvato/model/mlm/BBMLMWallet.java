/*
 * Wallet record with a code, type, name and float amounts, plus four fixed wallet codes and a
 * lookup from a code to its display name.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMWallet {

    public static final String WALLET_BBCOIN = "99999999";

    public static final String WALLET_BBCOIN_STRING = "BBCoin";

    public static final String WALLET_FACEPOINT = "99999998";

    public static final String WALLET_FACEPOINT_STRING = "FacePoint";

    public static final String WALLET_VALUEPOINT = "99999997";

    public static final String WALLET_VALUEPOINT_STRING = "ValuePoint";

    public static final String WALLET_HELLOPOINT = "99999994";

    public static final String WALLET_HELLOPOINT_STRING = "HelloPoint";

    public String code;

    public String type;

    public float amt;

    public float floatAmt;

    public String name;

    public float balance;

    /**
     * Compares walletCode against the four fixed codes and returns the matching label; an unknown
     * code returns null, and a null code throws NullPointerException because equals is called on
     * it.
     */
    public static String getWalletString(String walletCode) {

        if (walletCode.equals(WALLET_BBCOIN)) {

            return WALLET_BBCOIN_STRING;

        } else if (walletCode.equals(WALLET_HELLOPOINT)){

            return  WALLET_HELLOPOINT_STRING;

        } else if (walletCode.equals(WALLET_FACEPOINT)) {

            return WALLET_FACEPOINT_STRING;

        } else if (walletCode.equals(WALLET_VALUEPOINT)) {

            return WALLET_VALUEPOINT_STRING;

        }

        return null;

    }

}
