/*
 * Base for serializable model items whose fields split into server-side (azure) fields and
 * local-only fields. set copies the local fields first, then the server fields. A backup copy made
 * by reflection lets the local fields be saved and restored around such a copy.
 */
package com.peldaro.android.social.fenvato.model.azure;

import java.io.Serializable;

public abstract class BBBaseAzureItem implements Serializable {
	private static final long serialVersionUID = -6188091260140254020L;
	private BBBaseAzureItem backupItem;
	
	public void setNoneAzureFields(BBBaseAzureItem baseAzureItem) {
		// leave the method blank for none-azure fields
	}

    public void set(BBBaseAzureItem baseAzureItem) {
        setNoneAzureFields(baseAzureItem);
        setAzureFields(baseAzureItem);
    }
	
	public void backupNoneAzureFields() {
		// backup none-azure fields
		if( backupItem == null ) {
			try {
				// Built once per item through the runtime subclass's no-argument constructor, then
				// reused by later backups.
				backupItem = this.getClass().newInstance();
			} catch(Exception e) {
				e.printStackTrace();
			}			
		}
		backupItem.setNoneAzureFields(this);			
	}
	
	public void restoreNoneAzureFields() {
		if( backupItem != null ) {
			// restore none-azure fields
			setNoneAzureFields(backupItem);
		}
	}
	
	public abstract void setAzureFields(BBBaseAzureItem baseAzureItem);
}
