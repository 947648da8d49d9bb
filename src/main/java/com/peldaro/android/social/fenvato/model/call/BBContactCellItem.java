/*
 * Pairs a BBContactItem with the index of its section.
 */
package com.peldaro.android.social.fenvato.model.call;

public class BBContactCellItem {
    public int sectionIndex;
    public BBContactItem dataItem;
}
