package com.peldaro.android.social.fenvato.model.call;

import java.util.Date;

/**
 * One recent entry linking a contact to its id and timestamp.
 */
public class BBRecentItem {
	
	// == Members ==
	public BBContactItem contactItem;
	public String recentId;
	public Date dateTime = new Date();			// set as current datetime when a new recentItem is created
}
