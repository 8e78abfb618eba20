/*
 * Backs a RecyclerView chat list of ChatMessage rows, picking the send or receive layout by
 * comparing each message's userId with the user id read once at construction, and text or voice by
 * the message's duration. The adapter keeps a reference to the caller's message list, and each
 * mutator edits that list and then issues the matching notify call. A selected position, a playing
 * position and a voice state decide what voice rows show at bind time: the translation on the
 * playing row, and the voice symbol plus an animated bubble driven by AudioPlayer progress on the
 * selected row. View holders reset every optional view on each bind, load avatars from a drawable
 * name, a local file or a background download, and load images through Fresco. Holders forward
 * clicks to the MessageClickListener they got when created, so the listener must be set before
 * rows are built.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import analytics.CacheHolder;
import analytics.SyncManagerHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * The context must be an Activity, because widths here and in the view holders are computed by
 * casting it to Activity to read the screen width.
 */
public class MatchChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Number of equal segments the free width is split into in getBubbleWidth; each unit of the
	 * percentage argument adds one segment.
	 */
	private static final int MAX_BUBBLE_STEPS = 60;
	
	/**
	 * Ordinals are what getMessageType returns; shown code there yields only TEXT or VOICE.
	 */
	public static enum MSG_TYPE {
		TEXT,
		VOICE,
		IMAGE
    }
	/**
	 * Ordinals serve as RecyclerView view type ints; send and receive variants differ only in the
	 * inflated layout.
	 */
	public static enum VIEW_TYPE {		
		TEXT_RECEIVE,
		TEXT_SEND,
		VOICE_RECEIVE,
		VOICE_SEND,
		IMAGE_RECEIVE,
		IMAGE_SEND,
    }
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Defaults to 300; setMessageLimit replaces it only with a positive value.
	 */
	private int mMessageLimit = 300;
	/**
	 * Held by reference, so add and remove calls change the caller's list directly; a null list
	 * makes getItemCount report 0.
	 */
	private ArrayList<ChatMessage> mMessages;
	/**
	 * Handed to each holder at creation, so a listener set later reaches only holders created
	 * afterwards.
	 */
	private MessageClickListener mListener;
	/**
	 * Current user's id; a message whose userId equals it is drawn with the send layout.
	 */
	private int mSelf = -1;
	private int mTopMargin = 0;
	
	/**
	 * Row that shows the voice symbol and playback bubble; NO_POSITION when no row is selected.
	 */
	private int mSelectedPosition = RecyclerView.NO_POSITION;
	/**
	 * Row whose translation is shown under the message; NO_POSITION when none.
	 */
	private int mPlayingPosition = RecyclerView.NO_POSITION;
	
	// -1 means no voice state is shown
	private int mVoiceState = -1;
	// The row that showLoadingItem adds: an empty message (user id 0) with its progress wheel on.
	private ChatMessage mLoadingItem;
	
	public MatchChatListAdapter( Context context, ArrayList<ChatMessage> messages ) {
		mContext = context;
		mMessages = messages;
		mInflater = LayoutInflater.from( context );
		mSelf = SyncManagerHolder.getInstance().getUserId();
		// Extra space added above the first row only, applied in onBindViewHolder.
		mTopMargin = (int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_list_base_top_margin );
	}

	// ----------------------------RecyclerView.Adapter override [Start] ------------------------
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
    	// 新建的 ViewHolder 均是默认隐藏的

		if( viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal() ) {
			// Text rows for both directions use the same holder class; only the inflated layout
			// differs.
			return new TextMessageViewHolder(
					mInflater.inflate( R.layout.item_talk_room_dialog_chat_receive, parent, false ), mListener );
		}
		if( viewType == VIEW_TYPE.TEXT_SEND.ordinal() ) {
			return new TextMessageViewHolder(
					mInflater.inflate( R.layout.item_talk_room_dialog_chat_send, parent, false ), mListener );
		}
		// Voice rows reuse the text layouts; what sets them apart is the voice branch of
		// onBindViewHolder, chosen by holder class.
		if( viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal() ) {
			return new VoiceMessageViewHolder(
					mInflater.inflate( R.layout.item_talk_room_dialog_chat_receive, parent, false ), mListener );
		}
		if( viewType == VIEW_TYPE.VOICE_SEND.ordinal() ) {
			return new VoiceMessageViewHolder(
					mInflater.inflate( R.layout.item_talk_room_dialog_chat_send, parent, false ), mListener );
		}
		return null;
    }
	
	/**
	 * Maps a step count to a pixel width. Example: screen 720, reserved width 120, min 100 gives
	 * available 600 and 10 px per step, so percentage 30 yields 100 + 300 = 400.
	 */
	private int getBubbleWidth( int percentage ) {
		final int screenWidth = AppUtils.getScreenWidth( (Activity) mContext );
		final float styleWidth = mContext.getResources().getDimension( R.dimen.chat_bubble_cannot_use_width );
				
		final int minWidth = (int) mContext.getResources().getDimension( R.dimen.chat_bubble_min_length );
		// Screen width minus the width the bubble style reserves; this is the range the steps
		// spread across.
		final int availableWidth = (int) ( screenWidth - styleWidth );
		
		final int numberOfSegments = MAX_BUBBLE_STEPS;
		// Integer division drops the remainder, so 610 px available still gives 10 px per step and
		// 60 steps reach only 600.
		final int pixelsPerSegment = availableWidth / numberOfSegments;
		
		int currentWidth = minWidth + percentage * pixelsPerSegment;
		
		// Caps the width at min plus available, so percentages above the step count cannot push
		// the bubble past the screen.
		if( currentWidth > ( minWidth + availableWidth ) ) {
			currentWidth = minWidth + availableWidth;
		}
		return currentWidth;
	}

    /**
     * Duplicates are found by identity through containsMessage; the new row always goes at the
     * end.
     */
    public void addMessage( ChatMessage message ) {
    	
    	// A message already in the list is dropped without any notification.
    	if( containsMessage( message ) ) return;
    	
    	if( message == null || mMessages == null ) return;
    	
    	mMessages.add( message );

        // After the add, the new message sits at index size - 1, which is the position notified.
        notifyItemInserted( mMessages.size() - 1 );
    }
    
    /**
     * The loading row is built once and reused, so identity checks match it and a second call
     * while it is shown adds nothing. sendState 1 makes onBindViewHolder show the progress wheel
     * on it.
     */
    public void showLoadingItem() {
    	if( mLoadingItem == null ) {
    		mLoadingItem = new ChatMessage();
    		mLoadingItem.sendState = 1;
    	}
    	addMessage( mLoadingItem );
    }

    public void hideLoadingItem() {
    	// If showLoadingItem was never called the item is null and removeMessage returns at once.
    	removeMessage( mLoadingItem );
    }

    /**
     * Unlike addMessage, this does no identity check. Example: a list of 10 plus 3 messages grows
     * to 13, and the range notified starts at 13 - 3 = 10 with count 3.
     */
    public void addMessages( ArrayList<ChatMessage> messages ) {
    	if( messages == null || messages.isEmpty() ) return;
    	
    	mMessages.addAll( messages );
    	
        notifyItemRangeInserted( mMessages.size() - messages.size(), messages.size() );
    }

    /**
     * Captures the old selection before clearing it, so that row can be rebound without its voice
     * symbol and bubble; the voice state is cleared too.
     */
    public void resetSelection()
	{
		if( mMessages == null ) return;

		final int selected = mSelectedPosition;

		clearSelection();

		if( selected >= 0 && selected < mMessages.size() ) {
			notifyItemChanged( selected );
		}
	}

    /**
     * The index is taken before removal so the notify call uses the row's old position.
     */
    public void removeMessage( ChatMessage message ) {
    	if( message == null || mMessages == null ) return;
    	
    	final int position = mMessages.indexOf( message );
    	
		if( position >= 0 && position < mMessages.size() ) {			
			mMessages.remove( message );
			notifyItemRemoved( position );
		}
    }

    /**
     * Each removal is notified on its own, and indexOf is recomputed each time, so positions that
     * shift after earlier removals are still correct.
     */
    public void removeMessages( ArrayList<ChatMessage> messages ) {
    	if( messages == null || messages.isEmpty() ) {
    		return;
    	}
    	for( ChatMessage message : messages ) {
    		removeMessage( message );
    	}
    }

    /**
     * Rebinds only the selected row, for when the voice state or playback progress shown on it has
     * changed.
     */
    public void notifySelectedChanged()
	{
		if( mMessages == null ) return;

		if( mSelectedPosition >= 0 && mSelectedPosition < mMessages.size() ) {
			notifyItemChanged( mSelectedPosition );
		}
	}

	public ChatMessage getMessage( int position ) {
		if( mMessages == null || position >= mMessages.size() ) return null;
		
		return mMessages.get( position );
	}

    // 与 recyclerView 子项数据相关
    private int getMessageType( int position ) {
    	// A duration of 0 means a text message; any other duration means voice.
    	ChatMessage message = getMessage( position );
    	if( message.duration == 0 ) {
    		return MSG_TYPE.TEXT.ordinal();
    	}
    	return MSG_TYPE.VOICE.ordinal();
    }
    
    private boolean isSelfMessage( int position ) {
    	ChatMessage message = mMessages.get( position );
    	return message.userId == mSelf;
    }

	public int getListTopMargin() {
		return mTopMargin;
	}
    
    /**
     * Skips the call when unchanged; otherwise rebinds everything, even though only the first row
     * uses the margin.
     */
    public void setListTopMargin( int topMargin ) {
    	if( topMargin == mTopMargin ) {
    		return;
    	}
    	mTopMargin = topMargin;
    	notifyDataSetChanged();
    }
    
    public int getSelectedPosition() {
    	return mSelectedPosition;
    }
    
    /**
     * Same pattern as resetSelection: remember the row, clear the field, then rebind that row so
     * its translation goes away.
     */
    public void clearPlayingPosition() {
    	final int position = mPlayingPosition;
    	clearPlaying();
    	
    	if( position >= 0 && position < getItemCount() ) {
    		notifyItemChanged( position );
    	}
    }
    
    /**
     * position must lie in 0..size, as ArrayList.add requires; duplicates are found by identity as
     * in addMessage.
     */
    public void insertMessage( ChatMessage message, int position ) {
    	if( containsMessage( message ) ) {
    		return;
    	}
    	if( message == null || mMessages == null ) {
    		return;
    	}
    	
    	mMessages.add( position, message );
        notifyItemInserted( position );
    }
    
    /**
     * Compares references, not equals, and scans from the end, where newly added messages sit.
     */
    public boolean containsMessage( ChatMessage message ) {
    	for( int i = mMessages.size() - 1; i >= 0; --i ) {
    		if( mMessages.get(i) == message ) {
    			return true;
    		}
    	}
    	return false;
    }
   
    /**
     * Only resets the field; callers rebind the affected row themselves, as clearPlayingPosition
     * does.
     */
    public void clearPlaying() {
    	mPlayingPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Also sets the voice state to -1, so no row shows the voice symbol until a state is set
     * again. No notify here.
     */
    public void clearSelection() {
    	mSelectedPosition = RecyclerView.NO_POSITION;
    	mVoiceState = -1;
    }
    
    /**
     * Swaps the list and rebinds all rows; the selected and playing positions are kept and now
     * index into the new list.
     */
    public void setMessages( ArrayList<ChatMessage> messages ) {
    	mMessages = messages;

        notifyDataSetChanged();
    }

    public void setMessageLimit( int limit ) {
    	if( limit > 0 ) {
    		mMessageLimit = limit;
    	}
    }

    public void setMessageClickListener( MessageClickListener l ) {
    	mListener = l;
    }

    /**
     * resetSelection rebinds the previously selected row. The new row is not notified here and,
     * with the voice state at -1, shows no symbol until showStandardVoice or showPlayingVoice sets
     * a state and rebinds it.
     */
    public void selectItem( int position ) {
    	
    	// 最多只显示一个已选消息
    	resetSelection();
    	
		mSelectedPosition = position;
		mVoiceState = -1;
    }
    
	@Override
	public int getItemCount() {
		return mMessages != null ? mMessages.size() : 0;
	}

	/**
	 * Stores the state without rebinding; notifySelectedChanged or refreshVoiceStateAt makes it
	 * visible.
	 */
	public void setVoiceState( int voiceState ) {
		mVoiceState = voiceState;
	}
	
	private void refreshVoiceState( int voiceState ) {
		refreshVoiceStateAt( getSelectedPosition(), voiceState );
	}
	
	/**
	 * Both bounds checks must pass before the state is stored, so an out-of-range selection leaves
	 * the voice state unchanged.
	 */
	private void refreshVoiceStateAt( int position, int voiceState ) {
		
		if( position < 0 || position >= getItemCount() ) {
			return;
		}
		
		if( mSelectedPosition < 0 || mSelectedPosition >= getItemCount() ) {
			return;
		}
		
		setVoiceState( voiceState );
		notifyItemChanged( mSelectedPosition );
	}
	
	/**
	 * Shows the standard voice icon on the selected row and rebinds it.
	 */
	public void showStandardVoice() {
		refreshVoiceState( BaseMessageViewHolder.STATE_STANDARD );
	}
	
	/**
	 * Only a message with a non-empty translation can become the playing row. Any other message
	 * clears the playing row and rebinds the row that was playing.
	 */
	public void setPlayingPosition( int position ) {
		
		// Out-of-range positions are ignored and leave the current playing row as it is.
		if( position < 0 || position >= mMessages.size() ) {
			return;
		}

		ChatMessage message = mMessages.get( position );

		if( message == null || TextUtils.isEmpty( message.translation ) ) {
			clearPlayingPosition();
			return;
		}

		mPlayingPosition = position;
		
		// Rebinds every row so the previously playing row also drops its translation.
		notifyDataSetChanged();
	}
	
	/**
	 * Shows the playing icon on the selected row and rebinds it.
	 */
	public void showPlayingVoice() {
		refreshVoiceState( BaseMessageViewHolder.STATE_PLAYING );
	}

	@Override
    public int getItemViewType( int position ) {

    	// Example: a message with duration 0 whose userId equals the current user maps to TEXT and
    	// then TEXT_SEND, ordinal 1.
    	final int msgType = getMessageType( position );
    	
    	if( msgType == MSG_TYPE.TEXT.ordinal() ) {
    		return isSelfMessage( position ) ? 
    				VIEW_TYPE.TEXT_SEND.ordinal() : VIEW_TYPE.TEXT_RECEIVE.ordinal();
    	}
    	if( msgType == MSG_TYPE.VOICE.ordinal() ) {
    		return isSelfMessage( position ) ? 
    				VIEW_TYPE.VOICE_SEND.ordinal() : VIEW_TYPE.VOICE_RECEIVE.ordinal();
    	}
    	if( msgType == MSG_TYPE.IMAGE.ordinal() ) {
    		return isSelfMessage( position ) ? 
    				VIEW_TYPE.IMAGE_SEND.ordinal() : VIEW_TYPE.IMAGE_RECEIVE.ordinal();
    	}
    	
    	// 正常情况下，不应该走到这个分支
    	return isSelfMessage( position ) ? 
				VIEW_TYPE.VOICE_SEND.ordinal() : VIEW_TYPE.VOICE_RECEIVE.ordinal();
    }
	
	/**
	 * Holders are recycled, so the shared part first hides every optional view and then shows only
	 * what this message needs; the holder class then picks the text or voice branch.
	 */
	@Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
		
		// 通用
		if( holder instanceof BaseMessageViewHolder ) {
			BaseMessageViewHolder viewHolder = (BaseMessageViewHolder) holder;
			// Only the first row gets the extra top margin; every other row is set back to 0 so a
			// recycled first-row holder loses it.
			viewHolder.setTopMargin( 0 == position ? mTopMargin : 0 );
			
			final ChatMessage message = mMessages.get( position );
			viewHolder.loadAvatar( message.avatarRes, message.avatarUrl );
			
			viewHolder.voicePrompt.setVisibility( View.GONE );
			viewHolder.imageMessage.setVisibility( View.GONE );
			viewHolder.messageContainer.setVisibility( View.GONE );
			viewHolder.borderLine.setVisibility( View.GONE );
			viewHolder.translationText.setVisibility( View.GONE );
			viewHolder.voiceSymbol.setVisibility( View.GONE );
			
			// An image takes precedence over text, and zero padding lets the image fill its
			// bubble; text rows get padding from dimension resources.
			if( !TextUtils.isEmpty( message.imageUrl ) ) {
				viewHolder.loadImage( message.imageUrl );
				viewHolder.contentGroup.setPadding( 0, 0, 0, 0 );
			}
			else if( !TextUtils.isEmpty( message.text ) ) {
				viewHolder.showFurigana( message.text );
				viewHolder.contentGroup.setPadding(
						(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_item_padding_left ),
						(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_item_padding_top ),
						(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_item_padding_right ),
						(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_item_padding_bottom ) );
			}
			
			// sendState 1 shows the progress wheel, 2 shows the error icon, and any other value
			// hides both.
			final int sendStatus = message.sendState;
			
			switch( sendStatus ) {
			
			case 1: {
				viewHolder.showSendProgress();
				break;
			}
			case 2: {
				viewHolder.showSendError();
				break;
			}
			default : {
		    	viewHolder.hideSendError();
				viewHolder.hideSendProgress();
				break;
			}
			}
		}
		
		final ChatMessage message = mMessages.get( position );
		
    	if( holder instanceof TextMessageViewHolder ) {
    		BaseMessageViewHolder viewHolder = (BaseMessageViewHolder) holder;
    		if( !TextUtils.isEmpty( message.text ) ) {
	    		viewHolder.showFurigana( message.text );
	    	}
    	}
    	else if( holder instanceof VoiceMessageViewHolder ) {
    		BaseMessageViewHolder viewHolder = (VoiceMessageViewHolder) holder;
    		
    		// Translation shows only on a row without an image that is the playing row and has
    		// non-empty translation text.
    		if( TextUtils.isEmpty( message.imageUrl ) && 
    				position == mPlayingPosition && !TextUtils.isEmpty( message.translation ) ) {

	    		viewHolder.showTranslation( message.translation );
	    	}
	    	else {
	    		viewHolder.hideTranslation();
	    	}
	    	// The selected row shows the symbol and bubble only once a voice state is set.
	    	// Example: player at 2000 ms of 5000 ms animates the bubble with 3000 ms remaining.
	    	if( position == mSelectedPosition && mVoiceState != -1 ) {

	    		if( message.unread ) {
	    			viewHolder.voicePrompt.setVisibility( View.VISIBLE );
	    		}
	    		viewHolder.setVoiceSymbolState( mVoiceState );
	    		viewHolder.animateBubble( AudioPlayer.getInstance().getPosition(), AudioPlayer.getInstance().getDuration() );

	    	}
	    	else {
	    		// Every other voice row has its symbol and bubble cleared, which undoes what a
	    		// recycled holder showed before.
	    		viewHolder.hideVoiceSymbol();
	    		
	    		viewHolder.hideBubble();
	    	}
    	}
	}
	
    /**
     * Positions come from getAdapterPosition, which RecyclerView reports as NO_POSITION while the
     * row is being removed or updated.
     */
    public static interface MessageClickListener {
        void onContentClick( RecyclerView.ViewHolder holder, int position );
        void onSendErrorClick( RecyclerView.ViewHolder holder, int position );
        void onContentLongClick( RecyclerView.ViewHolder holder, int position );
        void onAvatarClick( RecyclerView.ViewHolder holder, int position );
        void onUserNameClick( RecyclerView.ViewHolder holder, int position );
    }
    

	// ----------------------------RecyclerView.Adapter override [End] ------------------------

	// ----------------------------RecyclerView.ViewHolder override [Start] ------------------------

	// --------------View Holder class Base [Start] -------------
    public class BaseMessageViewHolder extends RecyclerView.ViewHolder
    	implements View.OnClickListener, View.OnLongClickListener {

		/**
		 * Values stored in the adapter's voice state; any value other than these two shows the
		 * play icon.
		 */
		public static final int STATE_STANDARD = 0;
		public static final int STATE_PLAYING = 1;
    	
    	/**
    	 * Layout params captured at construction and mutated in place by setTopMargin.
    	 */
    	private RecyclerView.LayoutParams mParams;
    	
    	public ImageView avatarImage;
		public ProgressWheel sendProgress;
    	public ImageView sendErrorIcon;
		public LinearLayout contentGroup;
		public BubbleLayout textBubble;
		public BubbleLayout imageBubble;
		public TextView voicePrompt;
		public SimpleDraweeView imageMessage;
		public LinearLayout messageContainer;
    	public SentenceFuriganaView furiganaView;
    	public View borderLine;
    	public TextView translationText;
    	public ImageView voiceSymbol;
    	private MessageClickListener listener;

        
        /**
         * Looks up the shared child views, hides all optional ones, and registers this holder as
         * click handler for the error icon, avatar and content group, plus long click on the
         * content group.
         */
        public BaseMessageViewHolder( View itemView, MessageClickListener msgClickListener ) {
            super( itemView );
            
            listener = msgClickListener;
            
            avatarImage = (ImageView) itemView.findViewById( R.id.userAvatar_ImageView );
            sendProgress = (ProgressWheel) itemView.findViewById( R.id.msgSendProgressWheel );
			sendErrorIcon = (ImageView) itemView.findViewById( R.id.msgSendError );
			contentGroup = (LinearLayout) itemView.findViewById( R.id.msgContentGroup );
			textBubble = (BubbleLayout) itemView.findViewById( R.id.msgContentBubbleLayout );
			imageBubble = (BubbleLayout) itemView.findViewById( R.id.imageContentBubbleLayout );

			voicePrompt = (TextView) itemView.findViewById( R.id.voicePrompt_TextView );
			imageMessage = (SimpleDraweeView) itemView.findViewById( R.id.imageMessage_DraweeView );
			messageContainer = (LinearLayout) itemView.findViewById( R.id.chatMessageContainer );
	    	furiganaView = (SentenceFuriganaView) itemView.findViewById( R.id.chatMessage_FuriganaView );

	    	borderLine = itemView.findViewById( R.id.borderLine_View );
	    	translationText = (TextView) itemView.findViewById( R.id.translationText_TextView );
	    	voiceSymbol = (ImageView) itemView.findViewById( R.id.voice_symbol_ImageView );

            voicePrompt.setVisibility( View.GONE );
            imageMessage.setVisibility( View.GONE );
            messageContainer.setVisibility( View.GONE );

            borderLine.setVisibility( View.GONE );
	    	translationText.setVisibility( View.GONE );
	    	voiceSymbol.setVisibility( View.GONE );
	    	
	    	imageBubble.setVisibility( View.GONE );
	    	
	    	sendProgress.setVisibility( View.GONE );
	    	sendErrorIcon.setVisibility( View.GONE );
            
            sendErrorIcon.setOnClickListener( this );

            avatarImage.setOnClickListener( this );
        	contentGroup.setOnClickListener( this );
        	contentGroup.setOnLongClickListener( this );

            // Inflating with a parent gives the root RecyclerView layout params, which this cast
            // relies on.
            mParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            final Context context = mContext;
    		// Text and translation share one maximum width: screen width minus a reserved
    		// dimension.
    		final int maxWidth = AppUtils.getScreenWidth( (Activity) context ) - 
    				(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width );

            furiganaView.setMaxWidth( maxWidth );
    		translationText.setMaxWidth( maxWidth );
    		
        }

    	// 设置图片长宽比
    	private void setImageAspectRatio( SimpleDraweeView view, int width, int height )	{
			// The ratio is at least 1.4. Example: 800 by 400 gives 2.0, while 300 by 600 gives 0.5
			// and is raised to 1.4.
			float ratio = Math.max( 1.4f, 1.0f * width / height );
			if( view == null || ratio <= 0f ) {
				return;
			}
			view.setAspectRatio( ratio );
		}

    	public void hideSendProgress() {
    		sendProgress.setVisibility( View.GONE );
    	}

    	public void hideSendError() {
    		sendErrorIcon.setVisibility( View.GONE );
    	}

		public void hideTranslation() {
			borderLine.setVisibility( View.GONE );
			translationText.setVisibility( View.GONE );
		}

		public void hideVoiceSymbol() {
			voiceSymbol.setVisibility( View.GONE );
		}

        @Override
        public void onClick( View view )
        {
            // Without a listener clicks are dropped; otherwise the clicked view's id decides which
            // callback runs.
            if( listener == null ) return;

            final int position = getAdapterPosition();
            
            switch( view.getId() ) {
            case (R.id.msgSendError): {
            	listener.onSendErrorClick( this, position );
            	break;
            }
            case (R.id.msgContentGroup): {

            	listener.onContentClick( this, position );
            	break;
            }
            case (R.id.userAvatar_ImageView): {

            	listener.onAvatarClick( this, position );
            	break;
            }
            case (R.id.userName_TextView): {

            	listener.onUserNameClick( this, position );
            	break;
            }
            default : {
            	break;
            }
            }

        }

        @Override
        public boolean onLongClick( View view ) {
            // With a listener present, every long click is consumed, though only the content group
            // forwards one.
            if( listener == null ) return false;

            final int position = getAdapterPosition();
            
            if( view.getId() == R.id.msgContentGroup ) {
            	listener.onContentLongClick( this, position );
            }

            return true;
        }

        public void setTopMargin( int topMargin ) {
            // Adjust layout top margin for first child
        	mParams.topMargin = topMargin;
        	// Setting the params again makes the view request layout with the new margin.
        	itemView.setLayoutParams( mParams );
        }


		/**
		 * A drawable resource name wins over a URL, and both empty gives the default avatar. The
		 * tag is cleared first so an earlier download for this recycled holder no longer matches.
		 */
		public void loadAvatar( String avatarRes, String avatarUrl ) {
			avatarImage.setTag( null );
			
			if( TextUtils.isEmpty( avatarRes ) && TextUtils.isEmpty( avatarUrl ) ) {
				avatarImage.setImageResource( R.drawable.ic_default_avatar );
				return;
			}
			
			if( !TextUtils.isEmpty( avatarRes ) ) {

				// A zero id is treated as not found and falls back to the default avatar.
				final int resId = AppUtils.getDrawableId( avatarRes );
				
				if( resId != 0 ) {
					avatarImage.setImageResource( resId );
				} else {
					avatarImage.setImageResource( R.drawable.ic_default_avatar );
				}
				return;
			}

    		if( !TextUtils.isEmpty( avatarUrl ) ) {

    			// The local path is derived from the URL by AudioPlayer.toLocalPath; an existing
    			// file is decoded right here on the calling thread.
    			final String fpath = AudioPlayer.toLocalPath( avatarUrl );
    			final File file = new File( fpath );
    			
    			// if file exists, load the avatar
    			if( file.exists() ) {

    				Bitmap myBitmap = BitmapFactory.decodeFile( file.getAbsolutePath() );
    				
    				avatarImage.setImageBitmap( myBitmap );
    				return;
    			}
    			
				// The default shows while downloading, and the tag records which URL this holder
				// now expects.
				avatarImage.setImageResource( R.drawable.ic_default_avatar );
    			avatarImage.setTag( avatarUrl );
    			// else download the avatar and load
    			new ActivityTalkRoomDialog.AvatarDownloadTask( avatarUrl, fpath, new Runnable() {

    				@Override
					public void run() {
						// If the holder was rebound to another avatar meanwhile, the tag no longer
						// equals this URL and the result is ignored.
						if( !avatarUrl.equals( avatarImage.getTag() ) ) return;
						
    	    			final File file = new File( fpath );
    					if( file.exists() ) {
    	    				Bitmap myBitmap = BitmapFactory.decodeFile( file.getAbsolutePath() );
    	    				avatarImage.setImageBitmap( myBitmap );
    					}
    					else {

    	    				avatarImage.setImageResource( R.drawable.ic_default_avatar );
    					}
					}
    				
    			}).execute();
    		}
		}

		/**
		 * Uses the local file when present, otherwise the URL CacheHolder maps the image URL to. A
		 * fresh hierarchy with fit-center scaling and 5 dp corners is built on each call.
		 */
		public void loadImage( String imageUrl ) {
			
		    if( TextUtils.isEmpty( imageUrl ) || imageMessage == null ) return;

		    imageMessage.setVisibility( View.VISIBLE );
		    
		    final String fpath = AudioPlayer.toLocalPath( imageUrl );
			final File file = new File( fpath );

			Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse( CacheHolder.getCache().getCachedUrl( imageUrl ) );
			
			GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder( mContext.getResources() )
				        .setActualImageScaleType( ScalingUtils.ScaleType.FIT_CENTER )
				        .setRoundingParams( new RoundingParams().setCornersRadius( AppUtils.dpToPx( mContext, 5.0f ) ) )
				        .build();

			imageMessage.setHierarchy( hierarchy );
			final BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>()
			{
				@Override
				public void onFinalImageSet(
						String id,
						@Nullable ImageInfo imageInfo,
						@Nullable Animatable animatable) {

					// No image info means no size to apply, so width and ratio stay as they were.
					if( imageInfo == null ) {
						return;
					}
					
					// Once the image arrives, its width is set to screen width minus the image
					// reserve, and its height follows from setImageAspectRatio.
					final int maxWidth = AppUtils.getScreenWidth( (Activity) mContext ) - 
		    				(int) mContext.getResources().getDimension( R.dimen.talk_room_dialog_chat_bubble_image_msg_cannot_use_width );

		    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageMessage.getLayoutParams();
		    		params.width = maxWidth;
		    		imageMessage.setLayoutParams( params );
		    		setImageAspectRatio( imageMessage, imageInfo.getWidth(), imageInfo.getHeight() );
				}
			};

			AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
			        .setControllerListener( listener )
			        .setUri( uri )
			        .build();

			imageMessage.setController( controller );
    	}

        /**
         * Progress and error icon are kept mutually exclusive.
         */
        public void showSendProgress() {
    		sendProgress.setVisibility( View.VISIBLE );
        	sendErrorIcon.setVisibility( View.GONE );
    	}

        public void showSendError() {
        	sendErrorIcon.setVisibility( View.VISIBLE );
    		sendProgress.setVisibility( View.GONE );
    	}
    	
    	/**
    	 * The text is converted by FuriganaUtils and drawn with the translation view's paint, so
    	 * both lines share text styling; the message container becomes visible only when text is
    	 * given.
    	 */
    	public void showFurigana( String furiganaText ) {

    		if( TextUtils.isEmpty( furiganaText ) || furiganaView == null ) {
    			return;
    		}
    		
	    	final String parsed = FuriganaUtils.toFuriganaText( furiganaText );
	        furiganaView.setTextWithSpan(
	        		translationText.getPaint(),
	        		parsed, -1, -1 );
	        
	        messageContainer.setVisibility( View.VISIBLE );
    	}
    	
    	/**
    	 * Empty translations are ignored, leaving the views as they were.
    	 */
    	public void showTranslation( String translation ) {

    		if( TextUtils.isEmpty( translation ) ) {
    			return;
    		}
        	
        	translationText.setText( translation );
	    	borderLine.setVisibility( View.VISIBLE );
	    	translationText.setVisibility( View.VISIBLE );
    	}

    	/**
    	 * Always makes the symbol visible; only STATE_STANDARD gets the standard icon.
    	 */
    	public void setVoiceSymbolState( int voiceState ) {
			voiceSymbol.setVisibility( View.VISIBLE );

			if( voiceState == STATE_STANDARD ) {
				voiceSymbol.setImageResource( R.drawable.ic_standard_voice_symbol );
			}
			else if( voiceState == STATE_PLAYING ) {
				voiceSymbol.setImageResource( R.drawable.ic_voice_play );
			}
			else {
				voiceSymbol.setImageResource( R.drawable.ic_voice_play );
			}
    	}

    	/**
    	 * If the image bubble is visible it is hidden and removed from layout; otherwise the text
    	 * bubble is hidden.
    	 */
    	public void hideBubble()
    	{
    		if( imageBubble.getVisibility() == View.VISIBLE ) {

    			imageBubble.hide();
    			
    			imageBubble.setVisibility( View.GONE );
	    	}
    		else {
    			textBubble.hide();
	    	}
		}

    	/**
    	 * A visible image message picks the image bubble; the third argument is the time
    	 * remaining, total minus millis.
    	 */
    	public void animateBubble( int millis, int total ) {
			if( imageMessage.getVisibility() == View.VISIBLE ) {

				imageBubble.showWithAnimation( millis, total, total - millis );
				
				imageBubble.setVisibility( View.VISIBLE );
			}
			else {
				textBubble.animateTo( millis, total, total - millis );
			}
		}
		
    }
    // --------------View Holder class Base [End] -------------
	
	// --------------View Holder class Text [Start] -------------
    public class TextMessageViewHolder extends BaseMessageViewHolder {

        /**
         * Text rows hide the voice and image views again at creation; bind time still resets them
         * for each message.
         */
        public TextMessageViewHolder( View itemView, MessageClickListener msgClickListener ) {
            super( itemView, msgClickListener );

            voicePrompt.setVisibility( View.GONE );
            voiceSymbol.setVisibility( View.GONE );
        	imageMessage.setVisibility( View.GONE );
        }
    }

    // --------------View Holder class Text [End] -------------

	// --------------View Holder class Voice [Start] -------------

    public class VoiceMessageViewHolder extends BaseMessageViewHolder {

        /**
         * Adds nothing to the base class; its type alone sends onBindViewHolder down the voice
         * branch.
         */
        public VoiceMessageViewHolder( View itemView, MessageClickListener msgClickListener ) {
            super( itemView, msgClickListener );
        }
    }

    // --------------View Holder class Voice [End] -------------

	// ----------------------------RecyclerView.ViewHolder override [End] ------------------------
}
