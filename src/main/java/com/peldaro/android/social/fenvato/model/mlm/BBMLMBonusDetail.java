/*
 * Plain holder of bonus detail values, all kept as strings, including fee, net and amount fields
 * and a bonus date.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMBonusDetail {

    public String lbFee;
    public String lbNetAmt;
    public String lbLvl;
    public String lbAmt;
    public String a1AccId;
    public String a2AccId;

    public String bonusDate;

    public String sbFee;
    public String sbNetAmt;
    public String sbAmt;

}
