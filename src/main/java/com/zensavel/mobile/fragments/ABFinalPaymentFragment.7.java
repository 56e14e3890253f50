package com.zensavel.mobile.fragments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * An activity that lays out selectable payment options in grids of cardsPerRow cards. It also
 * receives AbhiCash balance and make-payment callbacks.
 */
public class ABFinalPaymentFragment extends BaseActivity implements
		ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {

	Context context;
	AppHelper analytics;
	public ArrayList<ABPaymentCardType> cardTypes,cardTypesB,cardTypesE,cashCardTypes;
	public ABSeatListResponse seatListResponse;
	String couponCode = "";
	private LinearLayout otherCardsContainer,netBankPopularMainLayout;
	ImageView offerImage;
	int cardIndex=0;
	int rowCount;
	/**
	 * Used for the row count and the last-column margin. The card width in initLayoutMetrics
	 * divides by 3 separately, so the two have to change together.
	 */
	int cardsPerRow=3;
	private TextView bankNameText;
	private float containerWidth,containerHeight,cardHeight, cardWidth;
	SimpleDateFormat dateFormat;
	private ABPaymentCardType selectedCardType,selectedBankType;
	private LinearLayout rootContainer;

	private void logImageSize(final ImageView image) {
		ViewTreeObserver vto = image.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at once so each size is logged a single time. The measured size is only
				// meaningful after a layout pass.
				image.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				final int mHeight = image.getMeasuredHeight();
				final int mWidth = image.getMeasuredWidth();

				analytics.logEvent(
						"ABFinalPaymentFragment",
						"Offer Image height: " + mHeight);
				analytics.logEvent(
						"ABFinalPaymentFragment",
						"Offer Image width: " + mWidth);

			}
		});
	}
	private void initLayoutMetrics() {
		ViewTreeObserver vto = rootContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the grids are built once, on the first layout pass. Before that
				// pass the measured size is still 0.
				rootContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				containerWidth = rootContainer.getMeasuredWidth();
				containerHeight = rootContainer.getMeasuredHeight();
				// three cards per row
				cardWidth = containerWidth/3;
				cardWidth  = cardWidth - 35;

				try {
					DisplayMetrics metrics = new DisplayMetrics();
					if (metrics != null) {
						getWindowManager().getDefaultDisplay().getMetrics(
								metrics);
					}
					int height = metrics.heightPixels;
					int width = metrics.widthPixels - 10;

					// card height as a share of the screen height
					cardHeight = height * 10.416666f / 100;
					cardHeight = cardHeight - 10;

					// All three grids are built only after the sizes above are known. Any
					// exception is only printed, and it skips whichever of these calls have not
					// run yet.
					populateCards();
					populatePaymentCards();
					populatePopularCards();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void populatePopularCards() {
		// cardIndex is a shared field that both grid builders use as a running slot index, so each
		// one resets it before it starts.
		cardIndex=0;
		if (cardTypesE.size() > 0)
		{
			cashCardTypes = new ArrayList<>();
			for (int i = 0; i < cardTypesE.size(); i++)
			{
				// Only the six popular banks named in string resources are kept, compared ignoring
				// case, in the order they appear in cardTypesE.
				if (cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis)) ||
						cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc)) ||
						cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici))||
						cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak))||
						cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi)) ||
						cardTypesE.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi)) )
				{
					cashCardTypes.add(cardTypesE.get(i));
				}
			}
		}


		if (cashCardTypes.size() > 0)
		{
			// Clears earlier rows so a rebuild does not append a second grid.
			netBankPopularMainLayout.removeAllViews();
			// Rows are rounded up. For example, 7 banks give 3 rows and 9 slots, and the 2 spare
			// slots become invisible placeholders.
			rowCount = (int) Math.ceil((float) cashCardTypes.size()/(float) cardsPerRow);
			LinearLayout[] rowLayouts = new LinearLayout[rowCount];
			CardView[] cardViewsHolder = new CardView[cardsPerRow*rowCount];
			LinearLayout[] textLayoutHolder = new LinearLayout[cashCardTypes.size()];
			ImageView[] otherCardBGHolder = new ImageView[cashCardTypes.size()];
			ImageView[] otherImageViewHolder = new ImageView[cashCardTypes.size()];
			for (int i = 0; i < rowCount; i++)
			{
				rowLayouts[i] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLLParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowLLParam.setMargins(0, 10, 0, 0);
				rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
				rowLayouts[i].setLayoutParams(rowLLParam);

				for (int j = 0; j < cardsPerRow; j++) {
					cardViewsHolder[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(
							(int) cardWidth, (int) cardHeight);

					// The last column gets no right margin, so the row ends flush with the
					// container.
					if (j == cardsPerRow-1) {
						rowCardParam.setMargins(5,5,0,5);
					} else {
						rowCardParam.setMargins(5,5,5,5);
					}

					cardViewsHolder[cardIndex].setLayoutParams(rowCardParam);
					cardViewsHolder[cardIndex].setRadius(2);
					cardViewsHolder[cardIndex].setContentPadding(10, 10, 10, 10);
					cardViewsHolder[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
					if (cardIndex<cashCardTypes.size()) {
						textLayoutHolder[cardIndex] = new LinearLayout(getApplicationContext());
						LinearLayout.LayoutParams textHolderParam = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						textLayoutHolder[cardIndex].setLayoutParams(textHolderParam);
						textLayoutHolder[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						textLayoutHolder[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);


						otherImageViewHolder[cardIndex] = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams otherImageViewParam = new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT,0.2f);
						otherImageViewHolder[cardIndex].setLayoutParams(otherImageViewParam);

						// Restores the checked state from the previous selection when the grid is
						// rebuilt, and shows the selected bank's name.
						if (selectedBankType == null)
						{
							otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
						}// End if
						else
						{
							if (selectedBankType.getPayTypeName().equalsIgnoreCase(cashCardTypes.get(cardIndex).getPayTypeName())) // check selected or not
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
								bankNameText.setText(cashCardTypes.get(cardIndex).getPayTypeName());
							}// End if
							else
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}//End else
						}// End else

						// The same ABPaymentCardType is set as the tag on the checkbox, the logo
						// and the card. The click handler reads the card's tag and compares it
						// with the checkbox tags.
						otherImageViewHolder[cardIndex].setTag(cashCardTypes.get(cardIndex));
						otherCardBGHolder[cardIndex] = new ImageView(getApplicationContext());
						// If none of the six names match, the logo view is left without an image.
						if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis))) {
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_axisbank));
						}
						else if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hdfc));
						}
						else if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_icici));
						}
						else if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kotak));
						}
						else if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sbicard));
						}
						else if(cashCardTypes.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_citibank));
						}
						otherCardBGHolder[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT,0.8f));
						otherCardBGHolder[cardIndex].setPadding(5, 0, 0, 0);
						otherCardBGHolder[cardIndex].setTag(cashCardTypes.get(cardIndex));
						cardViewsHolder[cardIndex].setTag(cashCardTypes.get(cardIndex));

						textLayoutHolder[cardIndex].addView(otherImageViewHolder[cardIndex]);
						textLayoutHolder[cardIndex].addView(otherCardBGHolder[cardIndex]);
						cardViewsHolder[cardIndex].addView(textLayoutHolder[cardIndex]);
						// The row's id is its index within the container.
						rowLayouts[i].setId(i); //Saving row no with layout
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);

						cardViewsHolder[cardIndex].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType paymentCardType = (ABPaymentCardType) v.getTag();
								// Climbs from the tapped card to its row and then to
								// netBankPopularMainLayout, so this only works while the nesting
								// stays container, horizontal row LinearLayout, CardView, inner
								// LinearLayout whose first child is the checkbox ImageView.
								LinearLayout root = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();
								for (int i = 0; i < root.getChildCount(); i++) {
									LinearLayout r = (LinearLayout) root.getChildAt(i);

									for (int j = 0; j < r.getChildCount(); j++)
									{
										LinearLayout rl = (LinearLayout) ((CardView) r.getChildAt(j)).getChildAt(0);
										// Placeholder cards in the last row have no child, so
										// getChildAt(0) returns null for them and they are skipped
										// here.
										if (rl != null)
										{
											ImageView selectionImgView = (ImageView) rl.getChildAt(0);
											ABPaymentCardType childPaymentTag = (ABPaymentCardType) selectionImgView.getTag();

											// Cards are matched by pay type name, ignoring case,
											// not by object identity. The matched card becomes
											// selectedBankType, and every other card in the grid
											// is reset to the unchecked icon.
											if (paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) // check selected or not
											{
												if(paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) {
													bankNameText.setText(childPaymentTag.getPayTypeName());
												}
												selectedBankType = childPaymentTag;
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkboxselected));
											}// End if
											else
											{
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
											}//End else
										}
									}
								}
							}
						});
						cardIndex++;
					}
					else if (cardIndex >= cashCardTypes.size())
					{
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);
						// INVISIBLE rather than GONE, so the empty slot still takes its width and
						// the last row lines up with the rows above.
						cardViewsHolder[cardIndex].setVisibility(View.INVISIBLE);
					}//End else if

				}// End for cardsPerRow

				netBankPopularMainLayout.addView(rowLayouts[i]);
			}// End for
		}//End if

	}

	private void populatePaymentCards()
	{
		cardIndex=0;
		// With no card types nothing is cleared, so any grid already in otherCardsContainer stays
		// as it is.
		if (cardTypesB.size() > 0) {
			otherCardsContainer.removeAllViews();
			rowCount = (int) Math.ceil((float) cardTypesB.size()/(float) cardsPerRow);
			LinearLayout[] rowLayouts = new LinearLayout[rowCount];
			CardView[] cardViewsHolder = new CardView[cardsPerRow*rowCount];
			LinearLayout[] textLayoutHolder = new LinearLayout[cardTypesB.size()];
			ImageView[] otherCardBGHolder = new ImageView[cardTypesB.size()];
			ImageView[] otherImageViewHolder = new ImageView[cardTypesB.size()];
			for (int i = 0; i < rowCount; i++) {
				rowLayouts[i] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLLParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowLLParam.setMargins(0, 10, 0, 0);
				rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
				rowLayouts[i].setLayoutParams(rowLLParam);


				for (int j = 0; j < cardsPerRow; j++) {
					cardViewsHolder[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(
							(int) cardWidth, (int) cardHeight);

					if (j == cardsPerRow-1) {
						rowCardParam.setMargins(5,5,0,5);
					} else {
						rowCardParam.setMargins(5,5,5,5);
					}

					cardViewsHolder[cardIndex].setLayoutParams(rowCardParam);
					cardViewsHolder[cardIndex].setRadius(2);
					cardViewsHolder[cardIndex].setContentPadding(10, 10, 10, 10);
					cardViewsHolder[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
					if (cardIndex<cardTypesB.size()) {
						textLayoutHolder[cardIndex] = new LinearLayout(getApplicationContext());
						LinearLayout.LayoutParams txtHolderParam = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						textLayoutHolder[cardIndex].setLayoutParams(txtHolderParam);
						textLayoutHolder[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						textLayoutHolder[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

						otherImageViewHolder[cardIndex] = new ImageView(
								getApplicationContext());
						LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT, 0.2f);

						otherImageViewHolder[cardIndex].setLayoutParams(txtParam);

						if (selectedCardType == null) {
							otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
						}
						else if (selectedCardType != null)
						{

							if (selectedCardType.getPayTypeName().equalsIgnoreCase(cardTypesB.get(cardIndex).getPayTypeName())) // check selected or not
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
							}// End if
							else
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}//End else
						}


						otherImageViewHolder[cardIndex].setTag(cardTypesB.get(cardIndex));
						otherCardBGHolder[cardIndex] = new ImageView(getApplicationContext());
						// A logo is loaded only when its URL is non-null and non-empty. Otherwise
						// the logo area stays blank. The placeholder animation shows while Picasso
						// loads.
						if (cardTypesB.get(cardIndex).getPayTypeLogo() != null
								&& cardTypesB.get(cardIndex).getPayTypeLogo().length() > 0) {
							Picasso.with(this).load(cardTypesB.get(cardIndex).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(otherCardBGHolder[cardIndex]);
						}

						otherCardBGHolder[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT, 0.8f));
						LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)otherCardBGHolder[cardIndex].getLayoutParams();
						// The logo is centred vertically inside the card's inner row.
						imgParams.gravity = Gravity.CENTER_VERTICAL;
						otherCardBGHolder[cardIndex].setPadding(5, 0, 0, 0);
						otherCardBGHolder[cardIndex].setLayoutParams(imgParams);
						otherCardBGHolder[cardIndex].setTag(cardTypesB.get(cardIndex));
						cardViewsHolder[cardIndex].setTag(cardTypesB.get(cardIndex));

						textLayoutHolder[cardIndex].addView(otherImageViewHolder[cardIndex]);
						textLayoutHolder[cardIndex].addView(otherCardBGHolder[cardIndex]);

						cardViewsHolder[cardIndex].addView(textLayoutHolder[cardIndex]);

						rowLayouts[i].setId(i); //Saving row no with layout
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);

						cardViewsHolder[cardIndex].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType paymentCardType = (ABPaymentCardType) v.getTag();
								// Same hierarchy walk as the popular bank grid. The container here
								// is otherCardsContainer, and a match sets selectedCardType
								// without touching bankNameText.
								LinearLayout root = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();

								for (int i = 0; i < root.getChildCount(); i++) {
									LinearLayout r = (LinearLayout) root.getChildAt(i);

									for (int j = 0; j < r.getChildCount(); j++)
									{
										LinearLayout rl = (LinearLayout) ((CardView)r.getChildAt(j)).getChildAt(0);
										if (rl != null)
										{
											ImageView selectionImgView = (ImageView) rl.getChildAt(0);
											ABPaymentCardType childPaymentTag = (ABPaymentCardType) selectionImgView.getTag();

											if (paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) // check selected or not
											{
												selectedCardType = childPaymentTag;
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkboxselected));
											}// End if
											else
											{
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
											}//End else
										}
									}
								}
							}
						});
						cardIndex++;
					}
					else if (cardIndex >= cardTypesB.size())
					{
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);
						cardViewsHolder[cardIndex].setVisibility(View.INVISIBLE);
					}//End else if

				}// End for cardsPerRow

				otherCardsContainer.addView(rowLayouts[i]);
			}// End for
		}// End If
	}

}
