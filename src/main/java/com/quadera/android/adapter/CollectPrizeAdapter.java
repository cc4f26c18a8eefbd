/*
 * Builds one list row per MyPrize, showing its value and date in a title, plus a claim button for
 * each method the prize allows and an optional donation block. Every visible button gets the same
 * click listener with the prize as its tag, so the listener tells methods apart by the view and
 * prizes by the tag. Button styling depends on tints read once from the button styles in the
 * constructor.
 */
package com.quadera.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.adapter.base.BaseListAdapter;
import com.quadera.android.lite.R;
import com.quadera.android.model.MyPrize;
import com.quadera.android.util.PreferenceUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CollectPrizeAdapter extends BaseListAdapter<MyPrize> {
   private View.OnClickListener clickListener;
   private DecimalFormat priceFormat;
   private SimpleDateFormat dateFormat;
   private int blueStyle;
   private ColorStateList blueTint;
   private int whiteStyle;
   private ColorStateList whiteTint;

   public CollectPrizeAdapter(Context context, View.OnClickListener clickListener) {
      super(context);
      this.clickListener = clickListener;
      // Both formats are made once per adapter and reused for every row. The price pattern groups
      // digits by thousands with no decimals, e.g. 1234567 gives "1,234,567" in an English locale.
      this.dateFormat = new SimpleDateFormat("d MMMM yyyy");
      this.priceFormat = new DecimalFormat("###,###,###,###,###");
      this.blueStyle = R.style.Button_Blue;
      this.whiteStyle = R.style.Button_White;
      // Reads colorButtonNormal from each button style; a missing attribute gives
      // Color.WHITE. Any exception leaves both tints null, which turns styleButton into a no-op.
      try {
         TypedArray buttonArray = context.obtainStyledAttributes(blueStyle, new int[]{R.attr.colorButtonNormal});
         blueTint = new ColorStateList(new int[][]{{0}}, new int[]{buttonArray.getColor(0, Color.WHITE)});
         buttonArray.recycle();
         buttonArray = context.obtainStyledAttributes(whiteStyle, new int[]{R.attr.colorButtonNormal});
         whiteTint = new ColorStateList(new int[][]{{0}}, new int[]{buttonArray.getColor(0, Color.WHITE)});
         buttonArray.recycle();
      } catch (Exception e) {
         blueTint = null;
         whiteTint = null;
      }
   }

   /**
    * Gives AppCompat buttons the white tint and white text appearance. Plain Buttons, or a failed
    * tint read in the constructor, keep the layout's styling.
    */
   private void styleButton(Button button) {
      if ((button instanceof AppCompatButton) &&
          blueTint != null & whiteTint != null) {
         ((AppCompatButton) button).setSupportBackgroundTintList(whiteTint);
         ((AppCompatButton) button).setTextAppearance(App.getInstance().getApplicationContext(), whiteStyle);
      }
   }

   @Override
   public final View getView(int position, View view, ViewGroup viewGroup) {
      // Rows are recycled, and each block below sets visibility in both branches so no button from
      // a previous prize stays shown.
      if (view == null) {
         view = LayoutInflater.from(this.context).inflate(R.layout.list_item_collect_prize, viewGroup, false);
      }
      TextView collectPrizeTitle = (TextView) ViewFinder.find(view, R.id.collectPrizeTitle);
      Button collectPrizeAmazon = (Button) ViewFinder.find(view, R.id.collectPrizeAmazon);
      Button bankButton = (Button) ViewFinder.find(view, R.id.collectPrizeBank);
      Button manualButton = (Button) ViewFinder.find(view, R.id.collectPrizeManual);
      Button paypalButton = (Button) ViewFinder.find(view, R.id.collectPrizePaypal);
      Button collectPrizeGiftVoucher = (Button) ViewFinder.find(view, R.id.collectPrizeGiftVoucher);
      Button btCollectPrizeDonate = (Button) ViewFinder.find(view, R.id.btCollectPrizeDonate);
      View llCollectPrizeDonate = ViewFinder.find(view, R.id.llCollectPrizeDonate);
      TextView tvCollectPrizeDonate = (TextView) ViewFinder.find(view, R.id.tvCollectPrizeDonate);
      ImageView ivCollectPrizeDonate = (ImageView) ViewFinder.find(view, R.id.ivCollectPrizeDonate);
      MyPrize item = getItem(position);
      // An empty prize country stores "gb" as the registration prize country preference; the item
      // itself is not changed.
      if (TextUtils.isEmpty(item.getCountry())) {
         PreferenceUtils.putString("registration_prize_country", "gb");
      }

      if (item.getGiftVoucherPrize() != null) {
         collectPrizeGiftVoucher.setVisibility(View.VISIBLE);
         collectPrizeGiftVoucher.setOnClickListener(this.clickListener);
         collectPrizeGiftVoucher.setTag(item);
         collectPrizeGiftVoucher.setText(item.getGiftVoucherPrize().getClaimLabel());
         styleButton(collectPrizeGiftVoucher);
      } else {
         collectPrizeGiftVoucher.setVisibility(View.GONE);
      }
      // Claim flags are strings and count only when exactly "1". The Amazon and gift voucher
      // buttons take their text from the prize; the other buttons keep the layout's text.
      if ("1".equals(item.getAmazon())) {
         collectPrizeAmazon.setVisibility(View.VISIBLE);
         collectPrizeAmazon.setOnClickListener(this.clickListener);
         collectPrizeAmazon.setTag(item);
         collectPrizeAmazon.setText(item.getButtonText());
         styleButton(collectPrizeAmazon);
      } else {
         collectPrizeAmazon.setVisibility(View.GONE);
      }
      if ("1".equals(item.getBank())) {
         bankButton.setVisibility(View.VISIBLE);
         bankButton.setOnClickListener(this.clickListener);
         bankButton.setTag(item);
         styleButton(bankButton);
      } else {
         bankButton.setVisibility(View.GONE);
      }
      if ("1".equals(item.getManual())) {
         manualButton.setVisibility(View.VISIBLE);
         manualButton.setOnClickListener(this.clickListener);
         manualButton.setTag(item);
         styleButton(manualButton);
      } else {
         manualButton.setVisibility(View.GONE);
      }
      if ("1".equals(item.getPayPal())) {
         paypalButton.setVisibility(View.VISIBLE);
         paypalButton.setOnClickListener(this.clickListener);
         paypalButton.setTag(item);
         styleButton(paypalButton);
      } else {
         paypalButton.setVisibility(View.GONE);
      }
      // Donation colours go through Color.parseColor, which throws on a format it does not
      // recognise. The logo is Base64 image data; bytes that are not an image make decodeByteArray
      // return null, which clears the image.
      if (item.getDonation() != null) {
         llCollectPrizeDonate.setVisibility(View.VISIBLE);
         btCollectPrizeDonate.setOnClickListener(this.clickListener);
         btCollectPrizeDonate.setTag(item);
         btCollectPrizeDonate.setText(item.getDonation().getDonateButtonText());
         // A single-entry list with an empty state set, so the donate colour applies in every
         // button state.
         ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{
            Color.parseColor(item.getDonation().getDonateButtonColor())});
         btCollectPrizeDonate.setTextColor(Color.parseColor(item.getDonation().getDonateButtonTextColor()));
         ViewCompat.setBackgroundTintList(btCollectPrizeDonate, colorStateList);
         tvCollectPrizeDonate.setText(Html.fromHtml(item.getDonation().getDonateCharityText()));
         byte[] bytes = Base64.decode(item.getDonation().getDonateCharityLogo(), Base64.DEFAULT);
         ivCollectPrizeDonate.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
      } else {
         llCollectPrizeDonate.setVisibility(View.GONE);
      }
      // The currency string is prefixed to the grouped value, e.g. "$" and 1500 give "$1,500".
      // getTime is treated as seconds and multiplied into milliseconds for Date.
      String formattedItemValue = item.getCurrency() + priceFormat.format(item.getValueNumber());
      Date valueDate = new Date(Long.valueOf(item.getTime()) * 1000L);
      String dateText = dateFormat.format(valueDate);
      collectPrizeTitle.setText(String.format(this.context.getString(R.string.collect_prize_item_text), formattedItemValue, dateText));
      return view;
   }
}
