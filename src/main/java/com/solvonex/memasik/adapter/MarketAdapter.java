/*
 * Builds the store list for the market screen: a free-reward row first, then up to three coin
 * packs found among the billing SKUs, then the VIP subscriptions from the server price list. Each
 * element type maps to its own holder over the same item_market layout. Holders read the shared
 * preferences and the activity back out of the adapter's stored data. The reward row stays at
 * index 0, which rewarded and setReward rely on. When its wait ends, the reward holder's countdown
 * refetches the reward and puts it back in that slot.
 */
package com.solvonex.memasik.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.api.response.SubscriptionData;
import com.solvonex.memasik.data.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;

import storage.AppPreferences;

public class MarketAdapter extends BindAdapter {

	/**
	 * setData must run before any binding, because every holder pulls AppPreferences and
	 * BaseMediaActivity back out of the adapter by class.
	 */
	public MarketAdapter(List<SkuDetails> products, List<SubscriptionData> prices, AppPreferences prefs, BaseMediaActivity activity) {
		setData(prefs, activity);

		List offers = new ArrayList();
		SkuDetails noPremium = getSkuById(products, "no_ads_300");
		SkuDetails memecoins = getSkuById(products, "");
		// The reward placeholder is added first, so index 0 holds an AvailableReward until
		// setReward replaces it.
		offers.add(new AvailableReward());

		SkuDetails smallCoinPackage = getSkuById(products, "coins_small_amount");
		// A pack absent from products is skipped, so zero to three coin rows follow the reward, in
		// small, medium, big order.
		if (smallCoinPackage != null) offers.add(new Product(smallCoinPackage, "coins"));

		SkuDetails mediumCoinPackage = getSkuById(products, "coins_medium_amount");
		if (mediumCoinPackage != null) offers.add(new Product(mediumCoinPackage, "coins"));

		SkuDetails bigCoinPackage = getSkuById(products, "coins_big_amount");
		if (bigCoinPackage != null) offers.add(new Product(bigCoinPackage, "coins"));

		// A null price list adds no subscriptions; otherwise only entries whose type name is
		// exactly VIP are kept, in the order the server gave them.
		if (prices != null){
			List<SubscriptionData> subs = new ArrayList<>();
			for (SubscriptionData data : prices){
				if (data.getType_name().equals("VIP")){
					subs.add(data);
				}
			}
			offers.addAll(subs);
		}
		setList(offers);
	}

	/**
	 * Linear search that returns the first SKU whose id equals skuId, or null when none matches;
	 * products itself must not be null.
	 */
	private SkuDetails getSkuById(List<SkuDetails> skuDetails, String skuId){
		for (SkuDetails details : skuDetails){
			if (details.getSku().equals(skuId)){
				return details;
			}
		}
		return null;
	}

	/**
	 * Scans the current list for a Product wrapping the no_ads_300 SKU and returns its SkuDetails,
	 * or null when no such row is present.
	 */
	public SkuDetails getNoAds(){
		for (Object object : getList()){
			if (object instanceof Product){
				Product product = (Product) object;
				if (product.getSkuDetails().getSku().equals("no_ads_300")) return product.getSkuDetails();
			}
		}
		return null;
	}

	@Override
	public ArrayList<Binder> map(ArrayList<Binder> map) {
		// All three types share item_market; each holder shows or hides the parts of that layout
		// it needs.
		map.add(new Binder(Product.class, MarketAdapter.ViewHolder.class, R.layout.item_market));
		map.add(new Binder(AvailableReward.class, MarketAdapter.RewardHolder.class, R.layout.item_market));
		map.add(new Binder(SubscriptionData.class, MarketAdapter.ProductViewHolder.class, R.layout.item_market));
		return map;
	}

	public AvailableReward rewarded(){
		// Needs a non-empty list and acts only when the first row is the reward. Remaining 1
		// becomes 0, while 0 would become -1 and is clamped back to 0. The row is redrawn and the
		// same object is returned.
		if (getList().get(0) instanceof AvailableReward){
			AvailableReward availableReward = (AvailableReward) getList().get(0);
			availableReward.setRemaining(availableReward.getRemaining() - 1);
			if (availableReward.getRemaining() < 0){
				availableReward.setRemaining(0);
			}
			notifyDataSetChanged();
			return availableReward;
		}
		return null;
	}

	public void setReward(AvailableReward reward){
		if (getList().get(0) instanceof AvailableReward){
			// Does not notify; the caller must refresh the list, as onFinish does right after
			// calling this.
			getList().set(0, reward);
		}else{
			getList().add(0, reward);
		}
	}

	/**
	 * Binds Product rows: coin packs and the premium card share one layout, and rlProduct and
	 * rlPremium are swapped in and out.
	 */
	public static class ViewHolder extends BindAdapter.BindViewHolder<Product> {

		TextView priceMoney;
		View priceMemecoinsLayout;
		TextView priceMemecoinsText;
		ImageView image;
		TextView header;
		View description;

		TextView premiumPrice;
		View rlPremium;
		View rlProduct;
		TextView premiumTitle;
		TextView premiumDescription;

		View alreadyBought;

		public ViewHolder(View itemView) {
			super(itemView);
			rlPremium = itemView.findViewById(R.id.rl_premium);
			rlProduct = itemView.findViewById(R.id.rl_product);
			premiumPrice = itemView.findViewById(R.id.premium_market_item_price_money);
			premiumTitle = itemView.findViewById(R.id.premium_market_item_title_text);
			premiumDescription = itemView.findViewById(R.id.premium_market_item_description_text);
			priceMoney = itemView.findViewById(R.id.market_item_price_money);
			priceMemecoinsLayout = itemView.findViewById(R.id.market_item_price_memecoins_layout);
			priceMemecoinsText = itemView.findViewById(R.id.market_item_price_memecoins_text);
			image = itemView.findViewById(R.id.market_item_image);
			header = itemView.findViewById(R.id.market_item_header);
			alreadyBought = itemView.findViewById(R.id.premium_market_item_already_bought);
			description = itemView.findViewById(R.id.market_item_description_layout);
		}

		@Override
		public void bind(final Product product, final int position, final ItemClickListener listener, BindAdapter adapter) {
			AppPreferences prefs = adapter.getData(AppPreferences.class);
			// Type is the string given to Product when it was built, and this adapter passes coins
			// for every pack. A type other than coins or no_ads_300 only gets the click listener.
			if (product.getType().equals("coins")){
				//price
				rlPremium.setVisibility(View.GONE);
				rlProduct.setVisibility(View.VISIBLE);
				premiumPrice.setVisibility(View.GONE);
				priceMemecoinsLayout.setVisibility(View.GONE);
				priceMoney.setVisibility(View.VISIBLE);
				priceMoney.setText(product.getSkuDetails().getPrice());
				description.setVisibility(View.GONE);
				// Takes the first run of digits from getTitle(): for "Pack of 500" the header becomes
				// "500" plus the coin word.
				Pattern pattern = Pattern.compile("(\\d+)");
				Matcher matcher = pattern.matcher(product.getSkuDetails().getTitle());
				String result = "";
				if (matcher.find()) {
					result = matcher.group(0);
				}
				// When the title has no digits, each SKU falls back to a fixed count: 200 for
				// small, 1000 for medium and 4000 for big.
				if (product.getSkuDetails().getSku().equals("coins_small_amount")){
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_small_amount));
					if (result.isEmpty()){
						header.setText("200" + " " + context.getResources().getString(R.string.Memecoins_str));
					}else{
						header.setText(result + " " + context.getResources().getString(R.string.Memecoins_str));
					}
				}else if (product.getSkuDetails().getSku().equals("coins_medium_amount")){
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_medium_amount));
					if (result.isEmpty()){
						header.setText("1000" + " " + context.getResources().getString(R.string.Memecoins_str));
					}else{
						header.setText(result + " " + context.getResources().getString(R.string.Memecoins_str));
					}
				}else if (product.getSkuDetails().getSku().equals("coins_big_amount")){
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_big_amount));
					if (result.isEmpty()){
						header.setText("4000" + " " + context.getResources().getString(R.string.Memecoins_str));
					}else{
						header.setText(result + " " + context.getResources().getString(R.string.Memecoins_str));
					}
				}
			}else if (product.getType().equals("no_ads_300")){
				//premium
				rlPremium.setVisibility(View.VISIBLE);
				rlProduct.setVisibility(View.GONE);
				premiumPrice.setVisibility(View.VISIBLE);
				priceMoney.setVisibility(View.GONE);
				// A subscriber sees the already-bought mark and no price; the price text is still
				// set below but stays hidden.
				if (prefs.isBaseFeatureEnabled()){
					premiumTitle.setText(getString(R.string.You_are_premium_subscriber));
					premiumDescription.setText("");
					alreadyBought.setVisibility(View.VISIBLE);
					premiumPrice.setVisibility(View.GONE);
				}else{
					premiumTitle.setText(getString(R.string.Go_Premium));
					premiumDescription.setText(R.string.Access_everything_for);
					premiumPrice.setVisibility(View.VISIBLE);
					alreadyBought.setVisibility(View.GONE);
				}
				priceMemecoinsLayout.setVisibility(View.GONE);
				premiumPrice.setText(getString(R.string.Become_Premium_for) + " " + product.getSkuDetails().getPrice());
			}
			// A click passes the bound item and its position to the listener through the base
			// holder's onClick.
			root.setOnClickListener(v -> onClick(product, position, listener));
		}
	}

	/**
	 * Binds SubscriptionData rows: the price goes into the memecoin badge rather than the money
	 * field, and the title is built from the term in milliseconds.
	 */
	public static class ProductViewHolder extends BindAdapter.BindViewHolder<SubscriptionData> {

		TextView priceMoney;
		View priceMemecoinsLayout;
		TextView priceMemecoinsText;
		ImageView image;
		TextView header;
		View description;
		View alreadyBought;

		public ProductViewHolder(View itemView) {
			super(itemView);
			priceMoney = itemView.findViewById(R.id.market_item_price_money);
			priceMemecoinsLayout = itemView.findViewById(R.id.market_item_price_memecoins_layout);
			priceMemecoinsText = itemView.findViewById(R.id.market_item_price_memecoins_text);
			image = itemView.findViewById(R.id.market_item_image);
			header = itemView.findViewById(R.id.market_item_header);
			description = itemView.findViewById(R.id.market_item_description_layout);
			alreadyBought = itemView.findViewById(R.id.market_item_already_bought);
		}

		@Override
		public void bind(SubscriptionData subscriptionData, final int position, final ItemClickListener listener, BindAdapter adapter) {
			priceMoney.setVisibility(View.GONE);
			priceMemecoinsLayout.setVisibility(View.VISIBLE);
			priceMemecoinsText.setText(subscriptionData.getPrice() + "");

			String title;
			// Here 604800000 ms is seven days and 86400000 ms is one day. A term of a day or less
			// gives 1 Day, and 3 days (259200000) gives 3 Days.
			if (subscriptionData.getTerm() < 604800000L){
				//less than a week
				if (subscriptionData.getTerm() <= 86400000L){
					//up to a day
					title = 1 + " " + getString(R.string.Day_str);
				}else{
					title = (subscriptionData.getTerm()/86400000L) + " " + getString(R.string.Days_str);
				}
			}else if (subscriptionData.getTerm() <= 2419200000L){
				//up to four weeks
				if (subscriptionData.getTerm() <= 604800000L){
					title = "1 " + getString(R.string.week_str);
				}else{
					// From seven to 28 days: exactly seven days gives 1 week above, and 14 days
					// (1209600000) gives 2 weeks. The division truncates, so 10 days also yields
					// 1.
					title = (subscriptionData.getTerm()/604800000L) + " " + getString(R.string.weeks_str);
				}
			}else if (subscriptionData.getTerm() < 5184000000L){
				// More than 28 days and less than 60 days counts as one month.
				title = 1 + " " + getString(R.string.Month_str);
			}else {
				// From 60 days up, the term is counted in whole 30-day months, so 90 days
				// (7776000000) gives 3 Months.
				title = (subscriptionData.getTerm()/2592000000L) + " " + getString(R.string.Months_str);
			}

			// Only VIP and NO_WATERMARK add an icon and a title suffix; any other type name gets
			// neither.
			if (subscriptionData.getType_name().equals("VIP")){
				image.setImageDrawable(getDrawable(R.drawable.vip_star));
				title += " " + getString(R.string.VIP);
			}else if (subscriptionData.getType_name().equals("NO_WATERMARK")){
				image.setImageDrawable(getDrawable(R.drawable.no_watermark));
				title += " " + getString(R.string.without_watermark);
			}

			root.setOnClickListener(v -> onClick(subscriptionData, position, listener));

			header.setText(title);
			description.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the free-reward row: a free button while rewards remain, otherwise a red countdown to
	 * the next one. The holder keeps a single timer and cancels it before starting another or when
	 * the row turns free, so a reused view does not run two countdowns.
	 */
	public static class RewardHolder extends BindAdapter.BindViewHolder<AvailableReward> {

		TextView priceMoney;
		View priceMemecoinsLayout;
		TextView priceMemecoinsText;
		ImageView image;
		TextView header;
		View description;
		View alreadyBought;
		TextView tryAgain;
		CountDownTimer timer;

		public RewardHolder(View itemView) {
			super(itemView);
			priceMoney = itemView.findViewById(R.id.market_item_price_money);
			priceMemecoinsLayout = itemView.findViewById(R.id.market_item_price_memecoins_layout);
			priceMemecoinsText = itemView.findViewById(R.id.market_item_price_memecoins_text);
			image = itemView.findViewById(R.id.market_item_image);
			header = itemView.findViewById(R.id.market_item_header);
			description = itemView.findViewById(R.id.market_item_description_layout);
			alreadyBought = itemView.findViewById(R.id.market_item_already_bought);
			tryAgain = itemView.findViewById(R.id.market_info_tv);
		}

		public void startTimer(Long earn, final BaseMediaActivity activity, AppPreferences prefs, final int pos, final ItemClickListener listener){
			if (timer != null) timer.cancel();
			// The extra second is added to the wait, so a wait of 0 still counts for about a
			// second before onFinish triggers the refetch.
			timer = new CountDownTimer(earn + 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Example: 3725000 ms is 62 minutes, which splits into 1 hour and 2 minutes.
					// 3725000 % 60000 is 5000, so seconds is 5 and the display reads 01:02:05.
					int millis = (int) millisUntilFinished;
					int minutes = millis / 60000;
					int hours = minutes / 60;
					minutes = minutes % 60;
					int seconds = millis % 60000 / 1000;
					// Hours below 10 get one leading zero: 2 h 5 min 9 s shows as 02:05:09, and 12
					// hours as 12:00:00.
					String diferenceHours = hours < 10 ? "0" + hours + ":" : hours + ":";
					String diferenceMinutes = minutes < 10 ? diferenceHours + "0" + minutes : diferenceHours + minutes;
					String difference = seconds < 10 ? diferenceMinutes + ":" + "0" + seconds : diferenceMinutes + ":" + seconds;
					priceMemecoinsText.setText(difference);
				}

				@Override
				public void onFinish() {
					// Skips the refetch once the activity is gone or finishing, because the
					// request goes through that activity's request manager.
					if (activity == null || activity.isFinishing()) return;
					priceMemecoinsText.setText("00:00:00");
					// Asks the server for the current reward using the account token. The response
					// replaces row 0 and redraws the list, which rebinds this holder with the new
					// remaining count. Errors are only printed, and the display stays at 00:00:00.
					activity.getRequestManager().availableRewards(prefs.getAccount().getToken(), new LogListener<AvailableReward>(AvailableReward.class) {
						@Override
						public void response(AvailableReward response) {
							((MarketAdapter)adapter).setReward(response);
							adapter.notifyDataSetChanged();
						}

						@Override
						public void error(VolleyError volleyError, String errorResponse) {
							volleyError.printStackTrace();
						}
					});
				}
			}.start();
		}

		@Override
		public void bind(final AvailableReward reward, final int position, final ItemClickListener listener, BindAdapter adapter) {
			AppPreferences prefs = adapter.getData(AppPreferences.class);
			BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
			// Global data stored under Boolean.class gates the free button, and an absent value
			// counts as allowed.
			Boolean show = (Boolean) adapter.getGlobalData().get(Boolean.class);
			priceMemecoinsLayout.setVisibility(View.VISIBLE);
			priceMemecoinsText.setTextColor(Color.parseColor("#272727"));
			priceMemecoinsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			priceMoney.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_small_amount));
			// Under a Russian default locale the header uses a fixed Russian word in place of
			// Memecoins_str.
			if (Locale.getDefault().getLanguage().equals("ru")){
				header.setText(reward.getAmount() + " Мемкоина");
			}else{
				header.setText(reward.getAmount() + " " + context.getResources().getString(R.string.Memecoins_str));
			}
			// The row is free only when at least one reward remains and the gate allows it;
			// otherwise the countdown runs even if remaining is positive.
			if (reward.getRemaining() > 0 && (show == null || show)){
				priceMemecoinsLayout.setBackground(context.getResources().getDrawable(R.drawable.btn_rounded_bright_yellow_24));
				priceMemecoinsText.setText(context.getString(R.string.free_));
				tryAgain.setVisibility(View.GONE);
				if (timer != null) timer.cancel();
			}else {
				tryAgain.setVisibility(View.VISIBLE);
				priceMemecoinsText.setTextColor(getColor(R.color.timer_red));
				// The wait is waitUntil, parsed as ISO time, minus now. Without waitUntil it is 0,
				// so the timer ends almost at once and refetches.
				long waitMillis = reward.getWaitUntil() != null ? MemeUtils.parseIsoDate(reward.getWaitUntil()) - System.currentTimeMillis() : 0L;
				startTimer(waitMillis, activity, prefs, position, listener);
				priceMemecoinsLayout.setBackground(context.getResources().getDrawable(R.drawable.btn_rounded_light_gray_24));
			}

			root.setOnClickListener(v -> onClick(reward, position, listener));
		}
	}
}
