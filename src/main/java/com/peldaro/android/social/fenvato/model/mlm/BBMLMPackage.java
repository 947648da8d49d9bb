/*
 * Package record holding ids, names, a code, a description and a float price.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMPackage {

    public String id;
    public String name;
    public String nameOri;
    public float priceAmt;
    public String code;
    public String description;
    public String cm;

}
