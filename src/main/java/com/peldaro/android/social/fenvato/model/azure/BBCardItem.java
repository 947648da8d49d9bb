/*
 * Holds a business card record and keeps a static in-memory cache of cards keyed by id.
 * updateCardItem merges incoming data into the cached instance when one exists, so other code
 * holding that instance sees the change. Local-only bitmaps are kept apart from the server fields
 * and copied by setNoneAzureFields, while setAzureFields copies all twenty-six exposed fields.
 * includeKeyword supports text search over a subset of those fields.
 */
package com.peldaro.android.social.fenvato.model.azure;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peldaro.android.util.Utils;

import java.util.HashMap;

public class BBCardItem extends BBBaseAzureItem {
	private static final long serialVersionUID = 7545913680766788230L;
	
	/**
	 * Shared by the whole process and held in a plain HashMap keyed by the card id.
	 */
	private static HashMap<String, BBCardItem> mCardItems = new HashMap<String, BBCardItem>();
	
	public static BBCardItem getCardItem(String cardId) {
		BBCardItem cardItem = mCardItems.get(cardId);
		return cardItem;
	}

	/**
	 * With no cached entry, the argument itself is stored and returned. Otherwise the cached
	 * instance is updated through set and returned instead of the argument. Because set also
	 * copies the bitmaps, the cached card takes the incoming card's bitmaps, null included.
	 */
	public static BBCardItem updateCardItem(BBCardItem cardItem) {
		BBCardItem orgCardItem = mCardItems.get(cardItem.id);
		if( orgCardItem == null ) {
			mCardItems.put(cardItem.id, cardItem);
		} else {
			orgCardItem.set(cardItem);
			cardItem = orgCardItem;
		}
		return cardItem;
	}
	
	/**
	 * Returns the cached instance that was removed, or null when no card had that id.
	 */
	public static BBCardItem removeCardItem(BBCardItem cardItem) {
		return mCardItems.remove(cardItem.id);
	}	
	
	public static void clearAllCards() {
		mCardItems.clear();
	}
	
	@Expose
	@SerializedName("id")
	public String id;
	
	@Expose
	@SerializedName("first_name")
	public String firstName;
	
	@Expose
	@SerializedName("last_name")
	public String lastName;
	
	@Expose
	@SerializedName("email")
	public String email;
	
	@Expose
	@SerializedName("country_iso_code")
	public String countryIsoCode;
	
	@Expose
	@SerializedName("job_title")
	public String jobTitle;
	
	@Expose
	@SerializedName("company_name")
	public String companyName;
	
	@Expose
	@SerializedName("company_web_address")
	public String webAddress;
	
	@Expose
	@SerializedName("company_address1")
	public String companyAddress1;
	
	@Expose
	@SerializedName("company_address2")
	public String companyAddress2;
	
	@Expose
	@SerializedName("company_address3")
	public String companyAddress3;
	
	@Expose
	@SerializedName("mobile_number_country_code")
	public String mobileNumberCountryCode;
	
	@Expose
	@SerializedName("mobile_number")
	public String mobileNumber;
	
	@Expose
	@SerializedName("office_number_country_code")
	public String officeNumberCountryCode;
	
	@Expose
	@SerializedName("office_number")
	public String officeNumber;
	
	@Expose
	@SerializedName("fax_number_country_code")
	public String faxNumberCountryCode;
	
	@Expose
	@SerializedName("fax_number")
	public String faxNumber;
	
	@Expose
	@SerializedName("postal_code")
	public String postalCode;
	
	@Expose
	@SerializedName("background_image_url")
	public String backgroundImageUrl;
	
	@Expose
	@SerializedName("logo_image_url")
	public String logoImageUrl;
	
	@Expose
	@SerializedName("template_id")
	public int templateId;
	
	@Expose
	@SerializedName("owner_user_id")
	public String ownerUserId;
	
	@Expose
	@SerializedName("mlm_card_id")
	public String mlmCardId;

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
	 * Marked transient, so Java serialization and Gson's default settings both skip it, leaving it
	 * null on any deserialized copy.
	 */
	transient public Bitmap backgroundImageBitmap;
	
	transient public Bitmap logoImageBitmap;
	
	/**
	 * The bitmaps are the only local-only fields; only the references are copied, so both items
	 * then share the same Bitmap objects.
	 */
	public synchronized void setNoneAzureFields(BBBaseAzureItem baseAzureItem) {
		BBCardItem cardItem = (BBCardItem) baseAzureItem;
		
		this.backgroundImageBitmap = cardItem.backgroundImageBitmap;
		this.logoImageBitmap = cardItem.logoImageBitmap;		
	}
	
	public synchronized void setAzureFields(BBBaseAzureItem baseAzureItem) {
		BBCardItem cardItem = (BBCardItem) baseAzureItem;
		
		this.id = cardItem.id;
		this.firstName = cardItem.firstName;
		this.lastName = cardItem.lastName;
		this.email = cardItem.email;
		this.countryIsoCode = cardItem.countryIsoCode;
		this.jobTitle = cardItem.jobTitle;
		this.companyName = cardItem.companyName;
		this.webAddress = cardItem.webAddress;
		this.companyAddress1 = cardItem.companyAddress1;
		this.companyAddress2 = cardItem.companyAddress2;
		this.companyAddress3 = cardItem.companyAddress3;
		this.mobileNumberCountryCode = cardItem.mobileNumberCountryCode;
		this.mobileNumber = cardItem.mobileNumber;
		this.officeNumberCountryCode = cardItem.officeNumberCountryCode;
		this.officeNumber = cardItem.officeNumber;
		this.faxNumberCountryCode = cardItem.faxNumberCountryCode;
		this.faxNumber = cardItem.faxNumber;
		this.postalCode = cardItem.postalCode;
		this.backgroundImageUrl = cardItem.backgroundImageUrl;
		this.logoImageUrl = cardItem.logoImageUrl;
		this.templateId = cardItem.templateId;
		this.ownerUserId = cardItem.ownerUserId;
		this.mlmCardId = cardItem.mlmCardId;
		this.createdDate = cardItem.createdDate;
		this.updatedDate = cardItem.updatedDate;
		this.deleted = cardItem.deleted;		
	}

    public void set(BBBaseAzureItem baseAzureItem) {
        setNoneAzureFields(baseAzureItem);
        setAzureFields(baseAzureItem);
    }

	/**
	 * Returns true as soon as any listed field matches, because || stops at the first true test.
	 * The combined name from BBUserItem.getFullName is checked as well as each name part. The id,
	 * web address, image URLs, template id, mlm card id, dates and deleted flag are not searched.
	 */
	public boolean includeKeyword(String keyword) {
		return Utils.containInSensitiveString(firstName, keyword)
		   || Utils.containInSensitiveString(lastName, keyword)
		   || Utils.containInSensitiveString(BBUserItem.getFullName(firstName, lastName), keyword)
		   || Utils.containInSensitiveString(email, keyword)
		   || Utils.containInSensitiveString(countryIsoCode, keyword)

		   || Utils.containInSensitiveString(jobTitle, keyword)
		   || Utils.containInSensitiveString(companyName, keyword)

		   || Utils.containInSensitiveString(companyAddress1, keyword)
		   || Utils.containInSensitiveString(companyAddress2, keyword)
		   || Utils.containInSensitiveString(companyAddress3, keyword)

		   || Utils.containInSensitiveString(mobileNumberCountryCode, keyword)
		   || Utils.containInSensitiveString(mobileNumber, keyword)

		   || Utils.containInSensitiveString(officeNumberCountryCode, keyword)
		   || Utils.containInSensitiveString(officeNumber, keyword)

		   || Utils.containInSensitiveString(faxNumberCountryCode, keyword)
		   || Utils.containInSensitiveString(faxNumber, keyword)

		   || Utils.containInSensitiveString(postalCode, keyword)
		   || Utils.containInSensitiveString(ownerUserId, keyword);
	}

}
