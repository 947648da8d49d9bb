/*
 * Holds an int result, two float values and an int count.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMChatResponse {

    public int result;
    public float cp;
    public float subcp;
    public int subcount;

}
