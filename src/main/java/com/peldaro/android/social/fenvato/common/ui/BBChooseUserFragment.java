/*
 * A dialog fragment that lists the users given through setUsers and, as soon as its view is built,
 * tries to pair the current user with one of them. It asks the point-pair API which listed users
 * are already paired with the current user, picks one unpaired user at random and has the host
 * activity call the bump-prize API and its script. Tapping a row opens a profile dialog whose
 * confirm button hands the user id and card id to the registered listener. The host activity must
 * be a BBAddFriendsActivity, because the code casts getActivity() to it. setUsers must be called
 * before the view is created, since the pairing request reads mUsers at that point.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendDialogBuilder;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureMLMPointAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;

import java.util.ArrayList;
import java.util.Random;

import junit.framework.Assert;

public class BBChooseUserFragment extends DialogFragment {

	private OnChooseUserFragmentListener mListener = null;
	private ArrayList<BBUserItem> mUsers = new ArrayList<BBUserItem>();

	private ListView mLVUser;

	private BBChooseUserListAdapter mFriendsAdapter;

	private static final String TAG = "ChooseUser";

	/**
	 * The position indexes mUsers directly, which matches the list rows because the adapter is
	 * built over this same list.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BBUserItem userItem = mUsers.get(position);
			showFriendProfileDialog(userItem);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chooseuser, container, false);
		initUI(view);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Removes the dialog title bar; this must happen before the dialog's content is set.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every dismissal, including a confirmed choice, is reported to the target fragment as
		// RESULT_CANCELED with no data.
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setListener(OnChooseUserFragmentListener listener) {
		this.mListener = listener;
	}

	/**
	 * Copies the users into the fragment's own list rather than keeping the caller's list; the
	 * adapter and the pairing request both read this list.
	 */
	public void setUsers(ArrayList<BBUserItem> users) {
		mUsers.clear();
		mUsers.addAll(users);
	}

	public void findNotPairedUser() {

		// Without this guard getActivity() could be null when the call arrives before the fragment
		// is attached.
		if (!isAdded()) {
			return;
		}
		((BBAddFriendsActivity) getActivity()).setApiCalling(true);

		final ArrayList<String> userIds = new ArrayList<>();
		// With no users the id list stays empty, the API is still called, and the completion
		// handler takes the "not found" branch.
		if (mUsers.size() > 0) {
			for (int i = 0; i < mUsers.size(); i++) {
				BBUserItem userItem = mUsers.get(i);
				userIds.add(userItem.userId);
			}
		}

		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		final BBAzureMLMPointAPI mlmPointAPI = new BBAzureMLMPointAPI(getActivity(), true);
		mlmPointAPI.showProgress(false);
		// The callbacks may run after the fragment is detached, so each one checks isAdded()
		// before touching the activity.
		mlmPointAPI.getPointPairs(currentUserItem.userId, userIds, new OnAzureAPICompleteListener() {
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				RemoteLogger.e(TAG, String.format("Finding PointPair API: Failed : %s", webapi.errorMsg));

				if (isAdded()) {
					((BBAddFriendsActivity) getActivity()).setApiCalling(false);
				}
			}

			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				RemoteLogger.d(TAG, "Finding PointPair API: Success");

				// If the fragment is gone by now, the api-calling flag is left as it is.
				if (!isAdded()) {
					return;
				}

				// Collect users that are not yet paired with the current user
				ArrayList<String> notUsedIds = new ArrayList<>();
				for (int i = 0; i < userIds.size(); i++) {
					String userId = userIds.get(i);
					boolean bPaired = false;
					for (int j = 0; j < mlmPointAPI.resultPointItems.size(); j++) {
						BBMLMPointItem pointItem = mlmPointAPI.resultPointItems.get(j);

						// A user counts as paired when any returned point item has that user as
						// user2Id. For example, ids [a, b, c] with one result whose user2Id is b
						// leave [a, c].
						if (userId.equals(pointItem.user2Id)) {
							bPaired = true;
							break;
						}
					}

					if (!bPaired) {
						notUsedIds.add(userId);
					}
				}

				int count = notUsedIds.size();
				if (count > 0) {
					RemoteLogger.i(TAG, "Found available point pairs: count = " + count);

					Random random = new Random();
					// nextInt(count) returns 0 to count-1, so any unpaired user can be chosen;
					// with [a, c] the index is 0 or 1.
					int randIndex = random.nextInt(count);
					String userId = notUsedIds.get(randIndex);

					RemoteLogger.i(TAG, String.format("Bump Paring friend id = %s", userId));
					BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
					BBMLMAccount currentMLMAccount = currentUserItem.getMLMMainAccount();
					// Both accounts must exist, because their account codes are passed on; a
					// missing account throws an AssertionFailedError.
					Assert.assertTrue(currentMLMAccount != null);

					BBUserItem friendUserItem = BBUserItem.getUserItemByUserId(userId);
					BBMLMAccount friendMLMAccount = friendUserItem.getMLMMainAccount();
					Assert.assertTrue(friendMLMAccount != null);

					((BBAddFriendsActivity) getActivity()).callBumpPrizeAPI(currentUserItem.userId, currentMLMAccount.accCode,
							currentUserItem.mlmMemberCode, userId, friendMLMAccount.accCode,
							friendUserItem.mlmMemberCode, false, true, 0);

					((BBAddFriendsActivity) getActivity()).callAlexaScript();

				} else {
					// Only this branch and the failure and cancel callbacks clear the api-calling
					// flag here; the success path leaves it set.
					RemoteLogger.d(TAG, "Not found available point pairs");

					((BBAddFriendsActivity) getActivity()).setApiCalling(false);
				}
			}

			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				RemoteLogger.d(TAG, String.format("Finding PointPair API: Canceled : %s", webapi.errorMsg));

				if (isAdded()) {
					((BBAddFriendsActivity) getActivity()).setApiCalling(false);
				}
			}
		});

	}

	private void initUI(View view) {
		mLVUser = (ListView) view.findViewById(R.id.lvUser);
		mFriendsAdapter = new BBChooseUserListAdapter(getActivity(), 0, mUsers);
		mLVUser.setAdapter(mFriendsAdapter);
		mLVUser.setOnItemClickListener(mItemClickListener);

		// The pairing request starts on every view creation, using whatever users were set
		// beforehand.
		findNotPairedUser();
	}

	@SuppressWarnings("deprecation")
	private void showFriendProfileDialog(final BBUserItem resultUserItem) {
		if (!isAdded()) {
			return;
		}

		Activity activity = getActivity();
		BBAddFriendDialogBuilder builder = new BBAddFriendDialogBuilder(activity, resultUserItem);

		AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.mycards_alert_button_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (mListener != null) {
							// The listener is optional; with none set, confirming only closes the
							// dialog.
							mListener.addNearbyUser(resultUserItem.userId, resultUserItem.getDefaultCardId(false));
						}
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.mycards_alert_button_cancel),
				new DialogInterface.OnClickListener() {
					// The empty handler leaves the dialog to close with no further action.
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		dialog.show();
	}

	public interface OnChooseUserFragmentListener {
		public void addNearbyUser(String userId, String cardId);
	}

}
