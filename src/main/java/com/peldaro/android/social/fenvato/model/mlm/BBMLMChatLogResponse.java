/*
 * Holds an account code, a latest rewarded date string and a win flag.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMChatLogResponse {

    public String accCode;
    public String latestRewardedDate;
    public boolean isWin;

}
