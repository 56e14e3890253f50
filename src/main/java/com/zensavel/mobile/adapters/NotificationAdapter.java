/*
 * Lists stored ABNotification records; each row shows a title, subtitle and expiry date and has a
 * delete button. Tapping a row opens a dialog with the notification's description and an optional
 * image. Tapping delete asks for confirmation, deletes the matching records from the store and the
 * in-memory list, then reloads the list through the fragment or resets it to every stored record.
 * The holder field is shared: getView sets it for the row being bound, and the layout listener
 * copies it when created so that later binds cannot redirect it.
 */
package com.zensavel.mobile.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.fragments.ABNotificationListFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<ABNotification> {
	/**
	 * Scratch result of the delete query; after a delete it holds every remaining record.
	 */
	ArrayList<ABNotification> deleteResults;

	Context context;
	Activity activity;
	private int selectedPosition = -1;
	
	NotificationAdapter.NotificationViewHolder holder = null;
	
	public ArrayList<ABNotification> notifications;
	private ABNotification selectedNotification;
	private AppHelper fontManager;
	private Dialog popupDialog;
	/**
	 * Position passed to the most recent confirmDelete; read when OK is pressed.
	 */
	private int deletePosition;
	ABNotificationListFragment listFragment;

   
	public NotificationAdapter(Activity activity,Context context, int resource,
			ArrayList<ABNotification> objects) {
		
		super(context, resource, objects);
		notifications = objects;
		
		this.context = context;
		this.activity = activity;
		// The context must be an ABNotificationListFragment, or this cast throws
		// ClassCastException.
		this.listFragment = (ABNotificationListFragment)context; 
		this.fontManager = AppHelper.getInstance();
		
	}
	
	/**
	 * Replaces the shown list and redraws at once.
	 */
	public void setNotifications(ArrayList<ABNotification> objects){
		this.notifications = objects;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	
		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_notificationlist, null);

			holder = new NotificationViewHolder();

			holder.completeDetailLayout = (RelativeLayout) convertView.findViewById(R.id.completeDetailLayout);
			holder.detailLayout = (LinearLayout)convertView.findViewById(R.id.detailLayout);
			holder.mainLayout = (LinearLayout)convertView.findViewById(R.id.notificationmainLayout);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.notificationTitleTextView);
			holder.subTitleTextView = (TextView)convertView.findViewById(R.id.notificationsubTitleTextView);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.deleteNotificationButton);
			holder.expiryDateTextView = (TextView)convertView.findViewById(R.id.expirydateTextView);
			holder.expiryTextView = (TextView)convertView.findViewById(R.id.expiryTextView);
			
			holder.titleTextView.setTypeface(fontManager.getRegularTypeface());
			holder.subTitleTextView.setTypeface(fontManager.getLightTypeface());
			holder.expiryDateTextView.setTypeface(fontManager.getLightTypeface());
			holder.expiryTextView.setTypeface(fontManager.getLightTypeface());
			
			convertView.setTag(holder);

		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}
			
		this.selectedNotification = notifications.get(position);
		
		// Once measured, give the outer layout the height of the detail layout
		holder.detailLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()	{
		// Pins this row's holder when the listener is created, because the shared field is
		// overwritten by the next bind before layout runs.
		private final NotificationViewHolder holder = NotificationAdapter.this.holder;
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() 
		{
			// Removed on its first call, so the height is copied once per bind and not on every
			// later layout pass.
			holder.detailLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			int width = holder.detailLayout.getMeasuredWidth();
			int height = holder.detailLayout.getMeasuredHeight();
			
			// The cast requires completeDetailLayout to sit inside a LinearLayout. The params are
			// edited in place and set back so that a new layout pass uses them.
			LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)holder.completeDetailLayout.getLayoutParams();
			
			LinearLayout.LayoutParams layoutParams = params;
			
			// Example: a detail layout measured at 240 px makes the outer layout 240 px tall.
			layoutParams.height = height;
			
			holder.completeDetailLayout.setLayoutParams(layoutParams);
			
		}
		
		});
		
		
		holder.titleTextView.setTag(position);
		holder.deleteButton.setTag(position);
		holder.mainLayout.setTag(position);
		
		
		// Missing dates and subtitles are cleared rather than skipped, because a recycled row
		// would otherwise keep the previous row's text.
		if( notifications.get(position).getExpDate() != null)
		holder.expiryDateTextView.setText(notifications.get(position).getExpDate());
		else 
		holder.expiryDateTextView.setText("");	
		
		holder.titleTextView.setText(notifications.get(position).getTitle());
		
		if(notifications.get(position).getSubTitle() != null)
		holder.subTitleTextView.setText(notifications.get(position).getSubTitle());
		else
		holder.subTitleTextView.setText("");
		
				
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Reads the position from the tag that is set on each bind, so the handler uses
				// the row's current position.
				int position = Integer.parseInt(arg0.getTag().toString());
				
				showOfferPopup(notifications.get(position));
			}
		});		
	
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				int position = Integer.parseInt(arg0.getTag().toString());
				
				confirmDelete(position);
			}
		});
		
		return convertView;
	}
		
		
	/**
	 * Asks before deleting. The OK handler reads deletePosition rather than the parameter, so it
	 * acts on the position from the most recent call. Every record with that row's notification id
	 * is deleted. Only when at least one record was found is the row removed from the list and the
	 * list reloaded; otherwise the list is left as it is.
	 */
	private void confirmDelete(final int position) {
		deletePosition = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(context.getString(R.string.confirmation_delete));
		builder.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String notificationId = notifications.get(deletePosition).getNotificationId();
				
				deleteResults = (ArrayList<ABNotification>) ABNotification.find(ABNotification.class, "notification_id=?",notificationId );
				
				if(deleteResults != null && deleteResults.size() > 0){
					for(int i=0; i<deleteResults.size(); i++){
						selectedNotification = new ABNotification();
						selectedNotification = deleteResults.get(i);
						selectedNotification.delete();
					}
					
					deleteResults = (ArrayList<ABNotification>) ABNotification.listAll(ABNotification.class);
					// The in-memory list is what getCount and getView read, so the entry is
					// removed there too.
					notifications.remove(deletePosition);
					// Reload failures are printed and swallowed, which leaves the list with the
					// row already removed.
					try{
					
						// listFragment comes from the constructor cast; the fallback shows every
						// stored notification.
						if(listFragment != null){
							listFragment.loadNotifications();
						}else {
							setNotifications(deleteResults);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});

	
		
		builder.setNegativeButton(context.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();	
	}

	@Override
	public int getCount() {
		return notifications.size();
	}
	
	
	
	/**
	 * Opens a full-width dialog for one notification. Fields whose values are null keep the
	 * layout's default text, and the image appears only for a non-empty URL.
	 */
	void showOfferPopup(ABNotification notification){
		// Marks the offer as viewed; a failed cast is caught and ignored, so the popup still
		// opens.
		try{
			if(activity!=null){
				((ABNotificationListFragment)activity).offerViewed = true;
			}
		}catch (Exception e) {
		}
		
		popupDialog = new Dialog(context);
		popupDialog.setContentView(R.layout.pop_offer);

		
		// Set Dialog Width
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(); 
				Window window = popupDialog.getWindow();
				// Copies the current window attributes first, so only the width and height change.
				params.copyFrom(window.getAttributes());
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(params);
		
		final ImageView offerImageView = (ImageView) popupDialog.findViewById(R.id.offerImageView);
		TextView offerTitleTextView = (TextView) popupDialog.findViewById(R.id.offerTitleTextView);
		TextView offerSubTitleTextView = (TextView) popupDialog.findViewById(R.id.offerSubTitleTextView);
		TextView offerDescriptionTextView = (TextView) popupDialog.findViewById(R.id.offerDescriptionTextView);
		Button closeBtn = (Button)popupDialog.findViewById(R.id.closebtn_popoffer);
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupDialog!=null && popupDialog.isShowing()){
					popupDialog.dismiss();
				}
			}
		});
		offerImageView.setVisibility(View.GONE);
		if(fontManager!=null){
			offerTitleTextView.setTypeface(fontManager.getRegularTypeface());
			offerSubTitleTextView.setTypeface(fontManager.getRegularTypeface());
			offerDescriptionTextView.setTypeface(fontManager.getLightTypeface());
			// Lets a long description scroll inside its TextView.
			offerDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());
		}
		if(notification!=null && notification.getDescription()!=null){
			offerDescriptionTextView.setText(notification.getDescription());
		}
		
		if (notification.getTitle() != null) {
            offerTitleTextView.setText(notification.getTitle());
        }
		if (notification.getSubTitle() != null) {
            offerSubTitleTextView.setText(notification.getSubTitle());
        }
		
		if (notification.getImageUrl() != null) {
			
			if(notification.getImageUrl()!=null&& !notification.getImageUrl().equals("")){
				
			   // Picasso shows the logo placeholder while the image loads.
			   Picasso.with(context).load(notification.getImageUrl()).placeholder(R.drawable.abhibus_logo).into(offerImageView);
			   offerImageView.setVisibility(View.VISIBLE);
			   
			} else	{
				
            	offerImageView.setVisibility(View.GONE);
            }
        }
		
		
		
		// A transparent window background means only the layout's own background is drawn.
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupDialog.setCancelable(true);
		popupDialog.show();
	}
	class NotificationViewHolder {

		RelativeLayout completeDetailLayout;
		LinearLayout detailLayout;
		LinearLayout mainLayout;
		public TextView titleTextView;
		public TextView subTitleTextView;
		public ImageView deleteButton;
		public TextView expiryDateTextView;
		public TextView expiryTextView;
		
	}

}
