/*
 * Response holder with an int result, a message, a status string and several float amounts and
 * counts.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMBumpResponse {

    public int resultA;
    public String msg;
    public float vpA;
    public float hpA;
    public float fpA;
    public float bbcA;
    public float subVPA;
    public float subCountA;
    public String status;

}
