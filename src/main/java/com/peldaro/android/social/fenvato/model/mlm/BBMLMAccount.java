/*
 * Account record of id, code, alias, number, status text and a flag, with int constants for
 * inactive and active status.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMAccount {

    public static final int ACCOUNT_STATUS_INACTIVE = 1;
    public static final int ACCOUNT_STATUS_ACTIVE = 3;

    public String accId;
    public String accCode;
    public String accAlias;
    public long accNo;
    public String accStatus;
    public boolean accIsPalmity;

}
