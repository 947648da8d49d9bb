/*
 * Derives login email and password strings from the current user's account code, and turns a flat
 * contact list into a sorted list with section headers for an indexed contact view.
 * getContactListWithSections builds on getSortedContactList, which puts contacts whose first
 * character is alphabetical ahead of the rest. This places the "#" section after every lettered
 * section. The singleton holds only a context, which getInstance refreshes on every call.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Context;

import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBContactCellItem;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.social.fenvato.model.call.BBContactSectionItem;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import junit.framework.Assert;

public class BBCallUtils {
    private static BBCallUtils instance;    
	private Context mContext;
	
	public static BBCallUtils getInstance(Context context) {
		if(instance == null) {
			instance = new BBCallUtils(context);
		}
		
		instance.setContext(context);
		return instance;
	}
	
	private BBCallUtils(Context context) {
		mContext = context;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
    /**
     * Appends a fixed domain suffix chosen by whichDP. Values 1, 2 and 3 each have their own
     * suffix, and any other value falls back to the suffix used for 2. For example, code "A1" with
     * whichDP 3 gives "A1" followed by the suffix for 3.
     */
    public String getSpaxtelEmail(String accCode, int whichDP) {
    	
	    String accSuffix;
	    switch(whichDP) {
	    case 1:
	    	accSuffix = "@hptodp.com";
	    	break;
	    case 2:
	    	accSuffix = "@yahoo.com";
	    	break;
	   	case 3:
	    	accSuffix = "@pay.com";
	   		break;	    		    	
	    default:
	    	accSuffix = "@yahoo.com";
	    	break;
	    }    	
		
    	String spaxtelEmail = String.format(Locale.getDefault(),"%s%s", accCode, accSuffix);
    	
    	return spaxtelEmail;
    }
    
    public String getSpaxtelPassword(String accCode) {
    	String spaxtelPassword = String.format(Locale.getDefault(), "%sYOUR_PASSWORD_SUFFIX", accCode);
    	return spaxtelPassword;
    }
    
    /**
     * This helper and getCurrentPassword both assert that a current user exists and build their
     * value from that user's account code.
     */
    public String getCurrentSpaxtelEmail(int whichDP) {
    	BBUserItem userItem = BBUserItem.getCurrUserItem();
    	Assert.assertTrue(userItem != null);
    	String spaxtelEmail = getSpaxtelEmail(userItem.getAccCode(), whichDP);
    	return spaxtelEmail;
    }
    
    public String getCurrentPassword() {
    	BBUserItem userItem = BBUserItem.getCurrUserItem();
    	Assert.assertTrue(userItem != null);
    	String spaxtelPassword = getSpaxtelPassword(userItem.getAccCode());
    	return spaxtelPassword;    	    	
    }    
	
	/**
	 * Each contact gets an index string: "#" if its first character is not alphabetical, otherwise
	 * the first character of its pinyin string. The first time a string is seen (case ignored), a
	 * header is added recording its position in items as listIndex and its order among sections as
	 * sectionIndex. Each contact cell then stores the sectionIndex of its header. For example,
	 * strings "A", "A", "#" give [section A (listIndex 0, sectionIndex 0), contact, contact,
	 * section # (listIndex 3, sectionIndex 1), contact].
	 */
	public ArrayList<Object> getContactListWithSections(ArrayList<BBContactItem> contactList) {
		ArrayList<Object> items = new ArrayList<Object>();
		ArrayList<BBContactItem> sortedContactList = getSortedContactList(contactList);
		
		ArrayList<BBContactSectionItem> sections = new ArrayList<BBContactSectionItem>();
		
		if(sortedContactList.size() > 0) {
							
			for(int i = 0; i < sortedContactList.size(); i++) {
				
				if(Utils.isNullOrEmpty(sortedContactList.get(i).displayName)) {
					continue;
				}
				
				int nSectionIndex = 0;
				boolean bFound = false;
				
				// CHECK WHETHER THE TARGET FIRST LETTER IS AN ALPHABETICAL CHARACTER
				
				String indexStr;
				
				if(!BBUtils.isAlphabeticalCharacter(sortedContactList.get(i).displayName.substring(0, 1))) {
					indexStr = "#";
				}
				else {
					indexStr = BBUtils.getPinyinString(sortedContactList.get(i).displayName).substring(0, 1);
				}
																								
				// A later contact whose index string matches an existing section joins it without
				// a new header, even if other sections were added in between.
				for(int j = 0; j < sections.size(); j++) {
					if(sections.get(j).sectionName.equalsIgnoreCase(indexStr)) {
						bFound = true;
						nSectionIndex = j;
						break;
					}
				}
				
				if(!bFound) {
					BBContactSectionItem sectionItem = new BBContactSectionItem();												
					sectionItem.sectionName = indexStr;
					sectionItem.listIndex = items.size();
					sectionItem.sectionIndex = sections.size();
					sections.add(sectionItem);
					items.add(sectionItem);
					nSectionIndex = sections.size() - 1;
				}
				
				BBContactCellItem cellItem = new BBContactCellItem();
				cellItem.dataItem = sortedContactList.get(i);
				cellItem.sectionIndex = nSectionIndex;				
				items.add(cellItem);																				
			}									
		}
		
		return items;
	}
	
	/**
	 * Builds a new list and leaves the input unchanged. Contacts with a null or empty display name
	 * are dropped, and the rest are sorted by pinyin string, ignoring case. They are then split in
	 * order into names starting with an alphabetical character and all others, with the second
	 * group appended after the first. If sorting gives names starting with 9, a and B in that
	 * order, the result is a, B, 9.
	 */
	public ArrayList<BBContactItem> getSortedContactList(ArrayList<BBContactItem> contactList) {
		
		ArrayList<BBContactItem> adjustedContactList = new ArrayList<BBContactItem>();
		int i;
		for(i = 0; i < contactList.size(); i++) {
			BBContactItem contactItem = contactList.get(i);
			
			if(!Utils.isNullOrEmpty(contactItem.displayName)) {
				adjustedContactList.add(contactItem);
			}														
		}				
							
		ArrayList<BBContactItem> nonAlphabetContactList = new ArrayList<BBContactItem>();
		ArrayList<BBContactItem> alphabetContactList = new ArrayList<BBContactItem>();		
	
		Collections.sort(adjustedContactList, new Comparator<BBContactItem>() {			
			@Override
			public int compare(BBContactItem item1, BBContactItem item2) {
				
				String firstName = "";
				String secondName = "";
				
				if(!Utils.isNullOrEmpty(item1.displayName)) {
					firstName = BBUtils.getPinyinString(item1.displayName);
				}
				
				if(!Utils.isNullOrEmpty(item2.displayName)) {
				    secondName = BBUtils.getPinyinString(item2.displayName);
                }
				
				return (firstName.compareToIgnoreCase(secondName));								
			}
		});	
		for(i = 0; i < adjustedContactList.size(); i++) {
			if(!Utils.isNullOrEmpty(adjustedContactList.get(i).displayName)) {
    		    							
				String firstLetter = adjustedContactList.get(i).displayName.substring(0, 1);
				
				if(BBUtils.isAlphabeticalCharacter(firstLetter)) {
					alphabetContactList.add(adjustedContactList.get(i));
				}
				else {
					nonAlphabetContactList.add(adjustedContactList.get(i));
				}
			}
		}
		
		// MERGE TWO LISTS
		alphabetContactList.addAll(nonAlphabetContactList);
				
		return alphabetContactList;
	}		
}
