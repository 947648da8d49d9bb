/*
 * Keeps a profile's callback numbers and favorite numbers in two in-memory lists and mirrors each
 * add, update, remove and default change to the server through BBAzureCallAPI. Each changing
 * method asserts its inputs and starts a request. It changes the local list only in that request's
 * onCompleted callback, then passes completion, failure or cancel on to the caller's optional
 * listener. Removing a callback number chains into getDefaultCallbackNumber with auto-select, so a
 * default is chosen again when none is flagged.
 */
package com.peldaro.android.social.fenvato.model.call;

import android.content.Context;
import android.util.Log;

import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBProfileCallInfo {
	// == Members ==
	private ArrayList<BBCallbackNumberItem> callbackNumbers = new ArrayList<BBCallbackNumberItem>();
	private ArrayList<BBCallFavoriteItem> favoriteNumbers = new ArrayList<BBCallFavoriteItem>();

	/**
	 * Returns the list itself, not a copy, so callers share the instance that the add and remove
	 * callbacks change.
	 */
	public synchronized ArrayList<BBCallbackNumberItem> getCallbackNumbers() {
		return callbackNumbers;
	}

	/**
	 * Replaces the whole list; later lookups and default selection run against the new instance.
	 */
	public synchronized void setCallbackNumbers(ArrayList<BBCallbackNumberItem> items) {
		callbackNumbers = items;
	}

	/**
	 * Linear search by id that returns the first match or null; an empty or null id fails the
	 * assertion with an AssertionFailedError.
	 */
	public synchronized BBCallbackNumberItem getCallbackNumberItem(String id) {
		Assert.assertFalse(Utils.isNullOrEmpty(id));
		BBCallbackNumberItem resultCallbackNumberItem = null;
		for (BBCallbackNumberItem callbackNumberItem : callbackNumbers) {
			if (callbackNumberItem.id.equals(id)) {
				resultCallbackNumberItem = callbackNumberItem;
				break;
			}
		}
		return resultCallbackNumberItem;
	}

	/**
	 * Never sends a request: auto-select is off and there is no listener, so it only reports the
	 * current default or null.
	 */
	public synchronized BBCallbackNumberItem getDefaultCallbackNumber(Context context) {
		return getDefaultCallbackNumber(context, false, false, false, null);
	}
	
	/**
	 * Among items flagged isDefault, picks the one with the largest updatedDate. For example, A
	 * (default, 5), B (default, 9) and C give B. With none flagged, autoSelect on and a non-empty
	 * list, the first item is flagged and pushed to the server, and the listener hears that
	 * request's outcome. Otherwise the listener gets onCompleted(null) at once.
	 */
	public synchronized BBCallbackNumberItem getDefaultCallbackNumber(
			final Context context, 
			final boolean autoSelect, 
			final boolean sync, 
			final boolean showProgress,
			final OnAzureAPICompleteListener listener) {
		BBCallbackNumberItem defaultCallbackNumberItem = null;
		for (BBCallbackNumberItem callbackNumberItem : callbackNumbers) {
			if (callbackNumberItem.isDefault) {
				if (defaultCallbackNumberItem == null) {
					defaultCallbackNumberItem = callbackNumberItem;
				}
				else if (defaultCallbackNumberItem != null && defaultCallbackNumberItem.updatedDate < callbackNumberItem.updatedDate) {
					defaultCallbackNumberItem = callbackNumberItem;
				}
			}
		}
		// An empty list with autoSelect on returns null and still completes the listener with
		// null.
		if (autoSelect && defaultCallbackNumberItem == null && callbackNumbers.size() != 0) {
			defaultCallbackNumberItem = callbackNumbers.get(0);
			defaultCallbackNumberItem.isDefault = true;
			Log.d(BBProfileCallInfo.class.getSimpleName(), "Default callback number is auto selected: phone_number = " + defaultCallbackNumberItem.phoneNumber);
			final BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
			callApi.showProgress(showProgress);
			callApi.updateCallbackNumberItem(defaultCallbackNumberItem, listener);
		}
		else if (listener != null) {
			listener.onCompleted(null);
		}
		
		return defaultCallbackNumberItem;
	}

	/**
	 * Moves the default flag to callbackNumberId in two server steps: it first clears the old
	 * default and then sets the new one. If the id is already the default, nothing is sent and the
	 * listener is never called.
	 */
	public synchronized void setDefaultcallbackNumber(
			final Context context, 
			String callbackNumberId, 
			final OnAzureAPICompleteListener listener) {
		Assert.assertFalse(Utils.isNullOrEmpty(callbackNumberId));
		// Uses the plain overload, so finding the current default sends no request.
		final BBCallbackNumberItem oldDefaultCallbackNumberItem = getDefaultCallbackNumber(context);
		final BBCallbackNumberItem newDefaultCallbackNumberItem = getCallbackNumberItem(callbackNumberId);
		// The target must already be in callbackNumbers; an unknown id fails here.
		Assert.assertTrue(newDefaultCallbackNumberItem != null);
		
		if (oldDefaultCallbackNumberItem == null || 
				!oldDefaultCallbackNumberItem.id.equals(callbackNumberId)) {
			Log.d(BBProfileCallInfo.class.getSimpleName(), "Set default callback number from = " + ((oldDefaultCallbackNumberItem == null) ? "none" : oldDefaultCallbackNumberItem.phoneNumber) + 
					" to = " + newDefaultCallbackNumberItem.phoneNumber);
			// The new flag is set locally before any request, so both items are briefly flagged;
			// the callbacks below undo this if the first step fails.
			newDefaultCallbackNumberItem.isDefault = true;
			final BBAzureCallAPI callApi = new BBAzureCallAPI(context, false);
			if (oldDefaultCallbackNumberItem != null) {
				oldDefaultCallbackNumberItem.isDefault = false;
				// Only after the server accepts the cleared old default is the new one sent,
				// chained through the same callApi.
				callApi.updateCallbackNumberItem(oldDefaultCallbackNumberItem, new OnAzureAPICompleteListener() {
					@Override
					public void onFailed(BBAzureBaseWebAPI webapi) {
						// Restores both local flags so the list again matches the unchanged server
						// state.
						newDefaultCallbackNumberItem.isDefault = false;
						oldDefaultCallbackNumberItem.isDefault = true;
						if (listener != null) {
							listener.onFailed(webapi);
						}
					}
					
					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						callApi.updateCallbackNumberItem(newDefaultCallbackNumberItem, listener);
					}
					
					@Override
					public void onCanceled(BBAzureBaseWebAPI webapi) {
						newDefaultCallbackNumberItem.isDefault = false;
						oldDefaultCallbackNumberItem.isDefault = true;
						if (listener != null) {
							listener.onCanceled(webapi);
						}
					}
				});
			}
			else {
				// With no previous default there is nothing to clear, so a single update is sent.
				callApi.updateCallbackNumberItem(newDefaultCallbackNumberItem, listener);
			}
		}
	}

	/**
	 * Adds a callback number on the server; the list gains the server's returned item only on
	 * success.
	 */
	public synchronized void addCallbackNumber(Context context, BBCallbackNumberItem callbackNumberItem, boolean sync, boolean showProgress, final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(callbackNumberItem != null);
		
		BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
		callApi.showProgress(showProgress);
		callApi.addCallbackNumber(callbackNumberItem, new OnAzureAPICompleteListener() {
			
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				// Stores the server's resultCallbackNumberItem, not the argument, so the local
				// copy carries whatever the server assigned.
				callbackNumbers.add(((BBAzureCallAPI)webapi).resultCallbackNumberItem);	
				if (listener != null) {
					listener.onCompleted(webapi);
				}
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onFailed(webapi);
				}
			}
			
			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onCanceled(webapi);
				}
			}
		});
	}

	/**
	 * Updates an existing callback number. The item's id must already be in the list, and the
	 * stored instance is changed only after the server accepts the update.
	 */
	public synchronized void updateCallbackNumber(
			final Context context,
			final BBCallbackNumberItem callbackNumberItem,
			final boolean sync,
			final boolean showProgress,
			final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(callbackNumberItem != null);
		final BBCallbackNumberItem oldCallbackNumberItem = getCallbackNumberItem(callbackNumberItem.id);
		Assert.assertTrue(oldCallbackNumberItem != null);
		
		BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
		callApi.showProgress(showProgress);
		callApi.updateCallbackNumberItem(callbackNumberItem, new OnAzureAPICompleteListener() {
			
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				// Applies the new values to the stored instance through set, so the list keeps the
				// same object that other holders reference.
				oldCallbackNumberItem.set(callbackNumberItem);
				if (listener != null) {
					listener.onCompleted(webapi);
				}
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onFailed(webapi);
				}
			}
			
			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onCanceled(webapi);
				}
			}
		});
	}

	/**
	 * Removes a callback number on the server and then locally. If its id is not in the list, no
	 * request is made and the listener is never called.
	 */
	public synchronized void removeCallbackNumber(
			final Context context,
			final BBCallbackNumberItem callbackNumberItem,
			final boolean sync,
			final boolean showProgress,
			final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(callbackNumberItem != null);
		final BBCallbackNumberItem existCallbackNumberItem = getCallbackNumberItem(callbackNumberItem.id);
		if (existCallbackNumberItem != null) {
			BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
			callApi.showProgress(showProgress);
			callApi.removeCallbackNumberItem(callbackNumberItem, new OnAzureAPICompleteListener() {
				
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					// Removes the stored instance found by id, which may be a different object
					// from the argument sent to the server.
					callbackNumbers.remove(existCallbackNumberItem);
					// Re-selects a default after removal. If the removed item was the default and
					// others remain, the first is flagged and updated before the listener
					// completes; otherwise the listener gets onCompleted(null) instead of the
					// removal's webapi.
					getDefaultCallbackNumber(context, true, sync, showProgress, new OnAzureAPICompleteListener() {
						
						@Override
						public void onFailed(BBAzureBaseWebAPI webapi) {
							if (listener != null) {
								listener.onFailed(webapi);
							}
						}
						
						@Override
						public void onCompleted(BBAzureBaseWebAPI webapi) {
							if (listener != null) {
								listener.onCompleted(webapi);
							}
						}
						
						@Override
						public void onCanceled(BBAzureBaseWebAPI webapi) {
							if (listener != null) {
								listener.onCanceled(webapi);
							}
						}
					});
				}
				
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					if (listener != null) {
						listener.onFailed(webapi);
					}
				}
				
				@Override
				public void onCanceled(BBAzureBaseWebAPI webapi) {
					if (listener != null) {
						listener.onCanceled(webapi);
					}
				}
			});
		}
	}

	/**
	 * Returns the live favorites list, not a copy.
	 */
	public synchronized ArrayList<BBCallFavoriteItem> getFavoriteNumbers() {
		return favoriteNumbers;
	}

	/**
	 * Same linear id search as for callback numbers: first match or null, and the id must be
	 * non-empty.
	 */
	public synchronized BBCallFavoriteItem getFavoriteNumberItem(String id) {
		Assert.assertFalse(Utils.isNullOrEmpty(id));
		BBCallFavoriteItem resultFavoriteNumberItem = null;
		for (BBCallFavoriteItem favoriteNumberItem : favoriteNumbers) {
			if (favoriteNumberItem.id.equals(id)) {
				resultFavoriteNumberItem = favoriteNumberItem;
				break;
			}
		}
		return resultFavoriteNumberItem;
	}

	/**
	 * Replaces the whole favorites list with the given instance.
	 */
	public synchronized void setFavoriteNumbers(ArrayList<BBCallFavoriteItem> items) {
		favoriteNumbers = items;
	}

	/**
	 * Adds a favorite on the server and appends it locally only on success.
	 */
	public synchronized void addFavoriteNumber(Context context, BBCallFavoriteItem favoriteNumberItem, boolean sync, boolean showProgress, final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(favoriteNumberItem != null);

		BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
		callApi.showProgress(showProgress);
		callApi.addFavoritePhoneNumber(favoriteNumberItem, new OnAzureAPICompleteListener() {
			
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				// Appends the server's resultFavoriteItem rather than the argument.
				favoriteNumbers.add(((BBAzureCallAPI)webapi).resultFavoriteItem);	
				if (listener != null) {
					listener.onCompleted(webapi);
				}
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onFailed(webapi);
				}
			}
			
			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onCanceled(webapi);
				}
			}
		});	
	}

	/**
	 * Updates a favorite whose id must already be in the list; the local change waits for server
	 * success.
	 */
	public synchronized void updateFavoriteNumber(
			Context context, 
			final BBCallFavoriteItem favoriteNumberItem,
			final boolean sync,
			final boolean showProgress,
			final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(favoriteNumberItem != null);
		final BBCallFavoriteItem oldFavoriteNumberItem = getFavoriteNumberItem(favoriteNumberItem.id);
		Assert.assertTrue(oldFavoriteNumberItem != null);
		
		BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
		callApi.showProgress(showProgress);
		callApi.updateFavoriteItem(favoriteNumberItem,  new OnAzureAPICompleteListener() {
			
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				// Applies the new values onto the stored instance, keeping list identity.
				oldFavoriteNumberItem.set(favoriteNumberItem);
				if (listener != null) {
					listener.onCompleted(webapi);
				}
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onFailed(webapi);
				}
			}
			
			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				if (listener != null) {
					listener.onCanceled(webapi);
				}
			}
		});
	}

	/**
	 * Removes a favorite; an id not in the list makes this a no-op with no listener call.
	 */
	public synchronized void removeFavoriteNumber(
			final Context context,
			final BBCallFavoriteItem favoriteItem,
			final boolean sync,
			final boolean showProgress,
			final OnAzureAPICompleteListener listener) {
		Assert.assertTrue(favoriteItem != null);
		final BBCallFavoriteItem existFavoriteItem = getFavoriteNumberItem(favoriteItem.id);
		if (existFavoriteItem != null) {
			BBAzureCallAPI callApi = new BBAzureCallAPI(context, sync);
			callApi.showProgress(showProgress);
			// Unlike callback removal, the stored instance found by id is what is sent to the
			// server.
			callApi.removeFavoriteItem(existFavoriteItem, new OnAzureAPICompleteListener() {
				
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					favoriteNumbers.remove(existFavoriteItem);
					if (listener != null) {
						listener.onCompleted(webapi);
					}
				}
				
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					if (listener != null) {
						listener.onFailed(webapi);
					}
				}
				
				@Override
				public void onCanceled(BBAzureBaseWebAPI webapi) {
					if (listener != null) {
						listener.onCanceled(webapi);
					}
				}
			});
		}
	}
}
