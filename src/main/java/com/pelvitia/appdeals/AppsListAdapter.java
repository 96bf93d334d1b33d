/*
 * Supplies rows for a deals list backed by a list of AppItem. Each item's getAd value chooses
 * between two layouts: 1 gives the ad row, and any other value gives the priced row. Rows are
 * recycled by keeping a holder in the view's tag. ViewHolder extends ViewHolderAd, so both row
 * kinds share the icon, rating, downloads, title and discount binding. Priced rows then overwrite
 * the discount and add the current price and the struck-through old price.
 */
package com.pelvitia.appdeals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class AppsListAdapter extends BaseAdapter {

    /**
     * Kept as passed, not copied; getAppsList hands back this same list.
     */
    private List<AppItem> mAppsList;
    private LayoutInflater inflater;

    AppsListAdapter(Context context, List<AppItem> list) {
        mAppsList = list;
        inflater = LayoutInflater.from(context);
    }

    List<AppItem> getAppsList() {
        return mAppsList;
    }

    @Override
    public int getCount() {
        return mAppsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Used directly as the view type. ListView needs it to fall between 0 and
        // getViewTypeCount() - 1, so getAd must return 0 or 1.
        return mAppsList.get(position).getAd();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            AppItem item = mAppsList.get(position);

            // ListView recycles views only within the same type, so the tag cast below matches the
            // holder class created for that type.
            if (getItemViewType(position) == 1) {
                ViewHolderAd viewHolder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.app_item_ad, parent, false);
                    viewHolder = new ViewHolderAd(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderAd) convertView.getTag();
                }

                viewHolder.setItem(item);
            } else {
                ViewHolder viewHolder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.app_item, parent, false);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // setItem sets the discount label to the "free" text first, and setDiscount then
                // overwrites it for priced rows, so these calls must stay in this order.
                viewHolder.setItem(item);
                viewHolder.setCurrent(item.getCurrent());
                viewHolder.setPrice(item.getPrice());
                viewHolder.setDiscount(item.getPrice(), item.getCurrent());
            }
        } catch (IndexOutOfBoundsException ignore) {
            // For a position outside the list, the recycled view is returned as is and may be
            // null.
            return convertView;
        }

        return convertView;
    }

    private static class ViewHolderAd {

        final Context context;
        final RelativeLayout itemLayout;
        final ImageView itemIcon;
        final ImageView itemRatingImage;
        final ImageView itemDownloadsImage;
        final TextView itemTitle;
        final TextView itemDescr;
        final TextView itemRating;
        final TextView itemDownloads;
        final TextView itemDiscount;

        ViewHolderAd(View view) {
            context = view.getContext();
            itemLayout = view.findViewById(R.id.itemLayout);

            itemIcon = view.findViewById(R.id.imageIcon);
            itemRatingImage = view.findViewById(R.id.imageRating);
            itemDownloadsImage = view.findViewById(R.id.imageDownloads);
            itemTitle = view.findViewById(R.id.itemTitle);
            itemDescr = view.findViewById(R.id.itemDescr);
            itemRating = view.findViewById(R.id.textRating);
            itemDownloads = view.findViewById(R.id.textDownloads);
            itemDiscount = view.findViewById(R.id.itemDiscount);
        }

        void setItem(AppItem item) {
            // The placeholder is set before Picasso loads, so a recycled row does not show the
            // previous app's icon while the new one loads.
            itemIcon.setImageResource(R.drawable.placeholder);
            itemDownloadsImage.setImageResource(R.drawable.icon_download);
            itemRatingImage.setImageResource(R.drawable.icon_rating);
            // Ratings of 4.0 and above get the alternate rating icon.
            if (item.getRating() >= 4.0f) {
                itemRatingImage.setImageResource(R.drawable.icon_rating_2);
            }
            itemRating.setText(String.format(Locale.US, "%.1f", item.getRating()));
            itemTitle.setText(item.getTitle());
            itemDescr.setText(item.getDescr());

            itemDownloads.setText(String.format(Locale.US, "%,d", item.getDownloads()));
            // Shade grows with downloads and is capped at 200. After inversion, 0 downloads give
            // grey 205 (light), 50,000 give 105, and 75,000 or more give 55 (darkest).
            float grey = 50 + item.getDownloads() / 500f;
            if (grey > 200) {
                grey = 200;
            }
            grey = 255 - grey;
            itemDownloads.setTextColor(Color.rgb((int) grey, (int) grey, (int) grey));

            itemDiscount.setText(context.getResources().getString(R.string.free));

            Picasso.with(context).load(item.getIcon()).into(itemIcon);

        }

    }

    private static class ViewHolder extends ViewHolderAd {

        final TextView itemCurrent;
        final TextView itemPrice;

        ViewHolder(View view) {
            super(view);
            itemCurrent = view.findViewById(R.id.itemCurrent);
            itemPrice = view.findViewById(R.id.itemPrice);
        }

        void setCurrent(float price) {
            // The pattern shows at most two decimals and drops trailing zeros, so 1.5 gives "$1.5"
            // and 2.0 gives "$2".
            DecimalFormat currency = new DecimalFormat("$#.##");
            // A current price of zero or less shows the literal "FREE".
            itemCurrent.setText(price > 0.0f ? currency.format(price) : "FREE");
        }

        void setPrice(float price) {
            DecimalFormat currency = new DecimalFormat("$#.##");
            itemPrice.setText(currency.format(price));
            // Adds strike-through on top of the title's paint flags, so the old price looks
            // crossed out.
            itemPrice.setPaintFlags(itemTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        void setDiscount(float price, float current) {
            // Rounded percent off the old price. For example, price 2.0 and current 0.5 give 100 -
            // 25 = 75, shown as "• 75%".
            itemDiscount.setText("\u2022 " + Math.round(100.0f - current / price * 100.0f) + "%");
        }

    }

}
