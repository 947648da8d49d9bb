/*
 * Member login profile with ids, names, email, phone code and number, a gender flag, a birth date
 * string, a country type and a sub-accounts string.
 */
package com.peldaro.android.social.fenvato.model.mlm;

public class BBMLMLoginDetails {

    public String membId;
    public String membCode;
    public String firstName;
    public String lastName;
    public String email;
    public String mobilePhoneCode;
    public String mobilePhoneNumber;
    public boolean genderType;
    public String birthDate;
    public int countryType;
    public String subAccounts;

}
