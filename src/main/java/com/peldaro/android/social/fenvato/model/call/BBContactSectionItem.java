/*
 * Section entry recording a section name, its index and a list position.
 */
package com.peldaro.android.social.fenvato.model.call;

public class BBContactSectionItem {
    public String sectionName;
    public int sectionIndex;
    public int listIndex; // index in List<BBContactCellItem>
}
