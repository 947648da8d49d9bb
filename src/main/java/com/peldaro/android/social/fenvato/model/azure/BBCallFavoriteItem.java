/*
 * Holds a favorite phone number record; each exposed field maps to the JSON key named in its
 * annotation. setAzureFields casts the argument to this class and copies all eight exposed fields
 * into this instance while holding this instance's lock, so passing any other item type throws
 * ClassCastException. No local-only fields are declared, so the inherited no-op handles those.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBCallFavoriteItem extends BBBaseAzureItem {
	private static final long serialVersionUID = 7414710277562419556L;
	
	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("user_id")
	public String userId;

	@Expose
	@SerializedName("name")
	public String name;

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
	
	public synchronized void setAzureFields(BBBaseAzureItem baseAzureItem) {	
		BBCallFavoriteItem favoriteNumberItem = (BBCallFavoriteItem) baseAzureItem;
		
		this.id = favoriteNumberItem.id;
		this.userId = favoriteNumberItem.userId;
		this.name = favoriteNumberItem.name;
		this.phoneNumber = favoriteNumberItem.phoneNumber;
		this.countryCallingCode = favoriteNumberItem.countryCallingCode;
		this.createdDate = favoriteNumberItem.createdDate;
		this.updatedDate = favoriteNumberItem.updatedDate;
		this.deleted = favoriteNumberItem.deleted;
	}
}
