/*
 * Holds a callback phone number record whose exposed fields map to the named JSON keys.
 * setAzureFields casts its argument to this class and copies all nine exposed fields while holding
 * this instance's lock. getDetail builds a two-line label from the description and the number.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBCallbackNumberItem extends BBBaseAzureItem {
	private static final long serialVersionUID = 3233786989694202405L;
	
	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("user_id")
	public String userId;
	
	@Expose
	@SerializedName("is_default")
	public boolean isDefault;

	@Expose
	@SerializedName("callback_description")
	public String description;	
	
	@Expose
	@SerializedName("phone_number")
	public String phoneNumber;

	@Expose
	@SerializedName("phone_country_code")
	public String countryCallingCode;

	@Expose
	@SerializedName("created_date")
	public long createdDate;

	@Expose
	@SerializedName("updated_date")
	public long updatedDate;

	@Expose
	@SerializedName("deleted")
	public boolean deleted;
	
	/**
	 * For example, description "Home" and number "5551234" give "Home\n+5551234"; a null field
	 * appears as the text "null".
	 */
	public String getDetail() {
		return description + "\n+" + phoneNumber;
	}
	
	public synchronized void setAzureFields(BBBaseAzureItem baseAzureItem) {
		BBCallbackNumberItem callbackNumberItem = (BBCallbackNumberItem) baseAzureItem;
		
		this.id = callbackNumberItem.id;
		this.userId = callbackNumberItem.userId;
		this.phoneNumber = callbackNumberItem.phoneNumber;
		this.countryCallingCode = callbackNumberItem.countryCallingCode;
		this.isDefault = callbackNumberItem.isDefault;
		this.description = callbackNumberItem.description;
		this.createdDate = callbackNumberItem.createdDate;
		this.updatedDate = callbackNumberItem.updatedDate;
		this.deleted = callbackNumberItem.deleted;	
	}	
}
