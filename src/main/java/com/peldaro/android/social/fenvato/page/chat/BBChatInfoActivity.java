/*
 * Shows and edits the settings of one chat conversation, whose id must arrive as the
 * "conversationId" intent extra. onCreate stores that id and sets the layout. initUI uses the id
 * to fill a member grid and to load the sticky and mute switches, and it wires a background button
 * to a context menu. Changes go straight to BBMessagingEngine. Results from other screens come
 * back through onActivityResult: newly added contacts are placed into the member list, and camera
 * or gallery results go to PickPicture, which was handed mPickCompletedListener when the pick
 * started. mUserList is the same list the grid adapter shows, so each edit to it is followed by
 * notifyDataSetChanged.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBExpandableTouchGridView;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatBackground;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBChatInfoActivity extends BBCommonActivity {

	// activity request code
	private static final int REQUEST_CODE_ADDED_USER_LIST = 1000;
	private static final int REQUEST_CODE_GROUP_NAME = 1001;

	/* ### UI controls ### */
	
	// header
	private ImageButton mIBBack;
	
	
	// content
	private BBExpandableTouchGridView mGVPhotos;
	
	private Switch mSWSticky;
	
	private Switch mSWMute;
	
	private Button mBTBackground;
	
	private ViewGroup mVGGroupName;
	
	private TextView mTVGroupName;
	
	private ViewGroup mVGClearChatHistory;
	
	private Button mBTLeaveGroup;
	

	/* ### Data Fields ### */

	
	// group photos adapter
	private BBGroupPhotosAdapter mGroupPhotosAdapter;
	
	// parameter from previous screen
	private String mConversationId;
	
	/**
	 * Ids of the conversation's members. They are also sent to the add-contacts screen as the list
	 * of users already in the group.
	 */
	private ArrayList<String> mUserIdList;
	
	/**
	 * Backing list of mGroupPhotosAdapter, so grid positions index straight into it. It holds
	 * member items and may end with "item_add" and "item_remove" placeholder tiles.
	 * mEditOptionCount is how many such tiles sit at the tail.
	 */
	private ArrayList<BBUserItem> mUserList = new ArrayList<BBUserItem>();
	
	// number of custom button items in group photo grid view  
	private int mEditOptionCount = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mConversationId = getIntent().getStringExtra("conversationId");
		// junit's Assert throws at once if the screen was started without a conversation id. Every
		// engine call below needs that id.
		Assert.assertTrue(mConversationId != null);

		setContentView(R.layout.activity_chat_info);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.setHeaderTitle(R.string.chat_background);
	    // Fills the menu that mBTBackground opens, with the choices camera, gallery and clear.
	    getMenuInflater().inflate(R.menu.menu_chat_background, menu);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // Camera and gallery picks finish asynchronously through onActivityResult and then
	    // mPickCompletedListener. Clearing takes effect immediately.
	    if (id == R.id.item_camera) {
	    	PickPicture.getInstance(this).pickPictureFromCamera(mPickCompletedListener);
	    }
	    else if (id == R.id.item_gallery) {
	    	PickPicture.getInstance(this).pickPictureFromGallery(mPickCompletedListener);
	    }
	    else if(id == R.id.item_clear ) {
	    	// A null background removes any custom background for this conversation. Compare
	    	// onCompleted, which stores a BBChatBackground built from the picked path.
	    	BBMessagingEngine.getInstance(this).setConversationBackground(mConversationId, null);
	    	Toast.makeText(this, this.getString(R.string.clear_chat_background), Toast.LENGTH_LONG).show();
	    }
        // Returns true for every item, including unknown ids, so the selection always counts as
        // handled here.
        return true;
	}

	@Override
	protected void initUI() {
		// header
		mIBBack = (ImageButton)this.findViewById(R.id.ibBack);
		mIBBack.setOnClickListener(mIBBackClickListener);

		mGVPhotos = (BBExpandableTouchGridView)this.findViewById(R.id.gvPhotos);
		mGVPhotos.setExpanded(true);
		mGVPhotos.setOnItemClickListener(mGVPhotosItemClickListener);
		mGVPhotos.setOnNoItemClickListener(mGVPhotosNoItemClickListener);
		
		// get user id list from conversation id
		mUserIdList = BBSignalMessageHandler.getFriendsInConversation(this, mConversationId);
		// Builds one BBUserItem per member id, in the same order, so mUserList and mUserIdList
		// line up index for index at this point.
		for (int i = 0; i < mUserIdList.size(); i++) {
			BBUserItem userItem = BBUserItem.getUserItemByUserId(mUserIdList.get(i));
			mUserList.add(userItem);
		}

		// set group photos adapter to grid view
		mGroupPhotosAdapter = new BBGroupPhotosAdapter(this, 0, mUserList);
		// The listener gets user-removal callbacks from the adapter's remove mode.
		mGroupPhotosAdapter.setListener(mGroupPhotosAdapterListener);
		mGVPhotos.setAdapter(mGroupPhotosAdapter);
		
		mSWSticky = (Switch)this.findViewById(R.id.switchSticky);
	    // The listener is attached before the stored state is loaded. If the stored state is
	    // sticky, setChecked(true) fires the listener, which writes that same value back through
	    // makeStickyOnTopConversation.
	    mSWSticky.setOnCheckedChangeListener(mTBStickyCheckChangedListener);
	    mSWSticky.setChecked(BBMessagingEngine.getInstance(this).isStickyConversation(mConversationId));
	    
	    mSWMute = (Switch)this.findViewById(R.id.switchMute);
	    // Here the stored state is loaded before the listener is attached, so restoring it does
	    // not call muteConversationNotification.
	    mSWMute.setChecked(BBMessagingEngine.getInstance(this).isMutedConversation(mConversationId));
	    mSWMute.setOnCheckedChangeListener(mTBMuteCheckChangedListener);
	    
	    mBTBackground = (Button)this.findViewById(R.id.btBackground);
	    mBTBackground.setOnClickListener(mBTBackgroundClickListener);
	    // Registering lets the button's click handler open this menu with openContextMenu, not
	    // only with a long press.
	    registerForContextMenu(mBTBackground);
	    
	    mVGGroupName = (ViewGroup)this.findViewById(R.id.vgGroupName);
	    mVGGroupName.setOnClickListener(mVGGroupNameClickListener);
	    mVGGroupName.setVisibility(View.GONE);
	    
	    mVGClearChatHistory = (ViewGroup)this.findViewById(R.id.vgClearChatHistory);
	    mVGClearChatHistory.setOnClickListener(mVGClearChatHistoryClickListener);
	    mVGClearChatHistory.setVisibility(View.GONE);
	    
	    mBTLeaveGroup = (Button)this.findViewById(R.id.btLeaveGroup);
	    mBTLeaveGroup.setVisibility(View.GONE);
	}

	/**
	 * Add feature buttons to list view and user photo list
	 * @param add if false, remove feature buttons
	 */
	private void addGroupEditOptions(boolean add) {
		// When adding, the "item_add" tile is always appended, and "item_remove" only when
		// mEditOptionCount is 2. Both are placeholder BBUserItems told apart from members only by
		// userId.
		if (add) {
			BBUserItem addItem = new BBUserItem();
			addItem.userId = "item_add";
			mUserList.add(addItem);
			if (mEditOptionCount == 2) {
				BBUserItem removeItem = new BBUserItem();
				removeItem.userId = "item_remove";
				mUserList.add(removeItem);
			}
		}
		else {
			if (mUserList != null) {
				// Walks backward so that removing an entry does not shift the indexes still to be
				// visited.
				for (int i = mUserList.size() - 1; i >= 0; i--) {
					if (mUserList.get(i).userId.equals("item_add") || mUserList.get(i).userId.equals("item_remove")) {
						mUserList.remove(i);
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results stop here, so PickPicture only ever sees RESULT_OK results
		// for the camera and gallery codes.
		if (resultCode != RESULT_OK) {
			// canceled activity or error
			return;
		}
		switch (requestCode) {
			case REQUEST_CODE_ADDED_USER_LIST :
				ArrayList<String> addedUserIdList = data.getStringArrayListExtra("extra_added_user_list");
				if (addedUserIdList != null && addedUserIdList.size() > 0) {
					for (int i = 0; i < addedUserIdList.size(); i++) {
						String userId = addedUserIdList.get(i);
						Assert.assertTrue(!Utils.isNullOrEmpty(userId));
						BBUserItem userItem = BBUserItem.getUserItemByUserId(userId);
						// Assumes the last mEditOptionCount entries are the option tiles and puts
						// each new user just before them. For example, with 3 members and 2 tiles
						// the size is 5, so the new user goes in at index 3.
						mUserList.add(mUserList.size() - mEditOptionCount, userItem);
					}
					mGroupPhotosAdapter.notifyDataSetChanged();
				}
				break;
			case PickPicture.REQUEST_CODE_CAMERA: 
	            // Passes the result back to the PickPicture singleton that started the pick. It
	            // then reports the outcome to mPickCompletedListener.
	            PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, data);
                break;
			case PickPicture.REQUEST_CODE_GALLERY: 
				PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, data);
				break;
			case REQUEST_CODE_GROUP_NAME:
				break;
			default :
				break;
		}
	}
	
	private View.OnClickListener mIBBackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			finish();	
		}
	};
	
	private AdapterView.OnItemClickListener mGVPhotosItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
        	// The adapter shows mUserList directly, so position picks out the same item the user
        	// tapped, placeholder tiles included.
        	BBUserItem userItem = mUserList.get(position);

        	if (userItem.userId.equals("item_add")) {
        		// While remove mode is on, tapping the add tile only leaves that mode and does not
        		// open the contact picker.
        		if (mGroupPhotosAdapter.isShowingRemove()) {
        			mGroupPhotosAdapter.showRemove(false);
        			mGroupPhotosAdapter.notifyDataSetChanged();
        		}
        		else {
		    		// Opens the contact picker with the current member ids. The chosen users come
		    		// back under REQUEST_CODE_ADDED_USER_LIST.
		    		Intent intent = new Intent(BBChatInfoActivity.this, BBAddContactsActivity.class);
		            intent.putExtra("extra_already_added_user_list", mUserIdList);
		    		startActivityForResult(intent, REQUEST_CODE_ADDED_USER_LIST);
        		}
        	}
        	else if (userItem.userId.equals("item_remove")) {
        		// The remove tile switches the adapter's remove mode on or off. The grid is then
        		// redrawn to show or hide the removal controls.
        		if (mGroupPhotosAdapter.isShowingRemove()) {
        			mGroupPhotosAdapter.showRemove(false);
        		}
        		else {
        			mGroupPhotosAdapter.showRemove(true);
        		}
    			mGroupPhotosAdapter.notifyDataSetChanged();
        	}
        }
    };
    
    private BBExpandableTouchGridView.BBTouchGridViewListener mGVPhotosNoItemClickListener = new BBExpandableTouchGridView.BBTouchGridViewListener() {
		@Override
		public void onNoItemClick() {
			// A tap on empty grid space cancels remove mode, and only redraws when the mode was
			// actually on.
			if (mGroupPhotosAdapter.isShowingRemove()) {
				mGroupPhotosAdapter.showRemove(false);
				mGroupPhotosAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private BBGroupPhotosAdapter.BBGroupPhotosAdapterListener mGroupPhotosAdapterListener = new BBGroupPhotosAdapter.BBGroupPhotosAdapterListener() {
		@Override
		public void onRemoveUserFromGroup(String userId) {
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mTBStickyCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 BBMessagingEngine.getInstance(BBChatInfoActivity.this).makeStickyOnTopConversation(mConversationId, isChecked);
			}
		 };
		 
	private CompoundButton.OnCheckedChangeListener mTBMuteCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 BBMessagingEngine.getInstance(BBChatInfoActivity.this).muteConversationNotification(mConversationId, isChecked);
			}
		 };
		 
	private View.OnClickListener mBTBackgroundClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	BBChatInfoActivity.this.openContextMenu(v);
		}
    };
		 
    private View.OnClickListener mVGGroupNameClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent(BBChatInfoActivity.this, BBSetGroupNameActivity.class);
            String groupName = mTVGroupName.getText().toString();
            intent.putExtra("extra_group_name", groupName);
    		startActivityForResult(intent, REQUEST_CODE_GROUP_NAME);
		}
    };
    
    private View.OnClickListener mVGClearChatHistoryClickListener = new View.OnClickListener() {
        public void onClick(View v) {

		}
    };
    private OnPickPictureCompleteListener mPickCompletedListener = new OnPickPictureCompleteListener() {
		
		public void onFailed(Exception ex) {
			RemoteLogger.e("Pick Picture", "Failed to pick picture from gallery or camera");
		}
		
		@Override
		public void onCompleted(String path) {
			// Wraps the picked file path as the conversation's local background image and saves it
			// through the engine. A toast then confirms the change.
			BBChatBackground background = new BBChatBackground();
			background.localImageUrl = path;
			BBMessagingEngine.getInstance(BBChatInfoActivity.this).setConversationBackground(mConversationId, background);
	    	Toast.makeText(BBChatInfoActivity.this, BBChatInfoActivity.this.getString(R.string.change_chat_background), Toast.LENGTH_LONG).show();
		}
	};
}
