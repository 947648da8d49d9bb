/*
 * Lets the user search for other users by a typed key and send a friend request to one picked from
 * the results. Pressing the keyboard's search action calls searchUsers, which shows the host's
 * progress bar and runs a BBAzureProfileAPI search. On success, refreshUserList puts the results,
 * minus the current user, into mUsers, the list backing the adapter. Tapping a row opens an
 * add-friend dialog whose confirm button calls addNearbyUser on the host. The host activity has to
 * be a BBAddFriendsActivity, as the progress and add calls cast to it.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBChooseUserListAdapter;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBSearchFragment extends Fragment {
	
	/**
	 * Tag for the RemoteLogger entries written by the search callbacks.
	 */
	private static final String	TAG								= "User Search";
	private EditText			mETSearchUser;
	private TextView			mTVCurrentUserId;
	private ListView			mLVUsers;
	private BBChooseUserListAdapter	mUsersAdapter;
	/**
	 * Given to the adapter as its data, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<BBUserItem> mUsers							= new ArrayList<BBUserItem>();
	private TextView			mTVUserNotFound;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
		initUI(rootViewGroup);
		return rootViewGroup;
	}
	
	private void initUI(View rootView) {
		mETSearchUser = (EditText) rootView.findViewById(R.id.etSearchUser);
		mETSearchUser.setOnEditorActionListener(mETSearchUserEditorActionListener);
		mTVCurrentUserId = (TextView) rootView.findViewById(R.id.tvCurrentUser);
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		// Fails with a JUnit assertion error when there is no current user; that user's id fills
		// the friends_search_my_bombomid format string.
		Assert.assertTrue(userItem != null);
		mTVCurrentUserId.setText(String.format(getResources().getString(R.string.friends_search_my_bombomid), userItem.userId));
		mLVUsers = (ListView) rootView.findViewById(R.id.lvUsers);
		mLVUsers.setOnItemClickListener(mLVUsersItemClickListener);
		mUsersAdapter = new BBChooseUserListAdapter(this.getActivity(), 0, mUsers);
		mLVUsers.setAdapter(mUsersAdapter);
		
		mTVUserNotFound = (TextView) rootView.findViewById(R.id.tvUserNotFound);
		mTVUserNotFound.setVisibility(View.INVISIBLE);
	}
	
	private void refreshUserList(ArrayList<BBUserItem> users) {
		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		Assert.assertTrue(currentUserItem != null);
		mUsers.clear();
		for (int i = 0; i < users.size(); i++) {
			// Entries are compared by userId, so results A, Me, B leave only A and B in the list.
			if (!users.get(i).userId.equals(currentUserItem.userId)) {
				mUsers.add(users.get(i));
			}
		}
		// The adapter reads mUsers directly and must be told its contents changed before the list
		// redraws.
		mUsersAdapter.notifyDataSetChanged();
	}
	
	private TextView.OnEditorActionListener	mETSearchUserEditorActionListener	= new TextView.OnEditorActionListener() {
																					
																					@Override
																					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
																						boolean done = false;
																						
																						// Only the search action is consumed; other actions
																						// return false and keep their default handling.
																						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
																							searchUsers(mETSearchUser.getText().toString());
																							done = true;
																						}
																						return done;
																					}
																				};
	
	private void searchUsers(String key) {
		// A detached fragment has no host to show progress on, so the search is skipped.
		if (getActivity() != null) {
			((BBAddFriendsActivity) getActivity()).showProgressBar();
			final BBAzureProfileAPI api = new BBAzureProfileAPI(this.getActivity(), true);
			api.showProgress(false);
			api.searchUsers(key, new OnAzureAPICompleteListener() {
				@Override
				public void onFailed(BBAzureBaseWebAPI webAPI) {
					// Each callback checks isAdded because the response can arrive after the
					// fragment left its activity, when getActivity would return null.
					if (BBSearchFragment.this.isAdded()) {
						((BBAddFriendsActivity) BBSearchFragment.this.getActivity()).hideProgressBar();
						// An empty error message is treated as a connection problem and shown as
						// the timeout text; otherwise the server's message is shown and logged.
						if (Utils.isNullOrEmpty(webAPI.errorMsg)) {
							Toast.makeText(BBSearchFragment.this.getActivity(), R.string.friends_connection_timeout, Toast.LENGTH_LONG).show();
							RemoteLogger.e(TAG, "User Search Failed : Server Connection Error");
						} else {
							Toast.makeText(BBSearchFragment.this.getActivity(), webAPI.errorMsg, Toast.LENGTH_LONG).show();
							RemoteLogger.e(TAG, String.format("User Search Failed : %s", webAPI.errorMsg));
						}
					}
				}
				
				@Override
				public void onCompleted(BBAzureBaseWebAPI webAPI) {
					if (BBSearchFragment.this.isAdded()) {
						((BBAddFriendsActivity) BBSearchFragment.this.getActivity()).hideProgressBar();
						
						// The label follows the unfiltered result count, so a result holding only
						// the current user hides the label while the list ends up empty.
						mTVUserNotFound.setVisibility((api.resultUserItems.size() > 0) ? View.INVISIBLE : View.VISIBLE);
						refreshUserList(api.resultUserItems);
					}
				}
				
				@Override
				public void onCanceled(BBAzureBaseWebAPI webAPI) {
					// A cancel only logs and leaves the host's progress bar as it was.
					if (BBSearchFragment.this.isAdded()) {
						RemoteLogger.d(TAG, "Search User: Canceled");
					}
				}
			});
		}
	}
	
	private AdapterView.OnItemClickListener mLVUsersItemClickListener = new AdapterView.OnItemClickListener() {
															  @Override
															  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
																  if (position < mUsers.size()) {
																	  
																	  // The dialog and confirm callback work from this
																	  // separate item filled by set, rather than indexing
																	  // mUsers again, which a later search clears.
																	  final BBUserItem selectedUserItem = new BBUserItem();
																	  selectedUserItem.set(mUsers.get(position));
																	  
																	  AlertDialog.Builder alertDialog = new BBAddFriendDialogBuilder(BBSearchFragment.this.getActivity(), selectedUserItem);
																	  AlertDialog dialog = alertDialog.create();
																	  // Confirm sends the request through the host, using
																	  // the chosen user's id and getDefaultCardId(false).
																	  dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.mycards_alert_button_confirm), new DialogInterface.OnClickListener() {
																		  
																		  @Override
																		  public void onClick(DialogInterface dialog, int which) {
																			  ((BBAddFriendsActivity) BBSearchFragment.this.getActivity()).addNearbyUser(selectedUserItem.userId, selectedUserItem.getDefaultCardId(false));
																		  }
																	  });
																	  
																	  // Cancel does nothing beyond the dialog's default
																	  // dismissal.
																	  dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.mycards_alert_button_cancel), new DialogInterface.OnClickListener() {
																		  
																		  @Override
																		  public void onClick(DialogInterface dialog, int which) {
																		  }
																	  });
																	  
																	  dialog.show();
																  }
															  }
														  };
}
