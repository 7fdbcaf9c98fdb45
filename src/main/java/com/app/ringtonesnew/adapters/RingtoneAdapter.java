/*
 * Feeds a RecyclerView with one row per melody name from UIApplication and, once setNativeAds has
 * run, with native ad rows spread between them. getItemViewType picks each row's kind, getPosition
 * maps a list row back to its ringtone index, and onBindViewHolder draws ringtone rows as locked
 * or open and forwards taps to an OnRingtoneClickListener after a short delay. After construction,
 * size, nativeStart, nativeSkip, nativeNo and nativeAds change only inside setNativeAds, and the
 * other methods read them.
 */
package com.app.ringtonesnew.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.ringtonesnew.R;
import com.app.ringtonesnew.helpers.UIApplication;
import com.app.ringtonesnew.start.AdHelper;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ItemHolder> {

    private OnRingtoneClickListener onRingtoneClickListener;
    private String[] titles;
    private LayoutInflater mInflater;
    /**
     * Row count reported to RecyclerView; it starts as the title count and grows by the number of
     * ad rows in setNativeAds.
     */
    private int size;
    private int padding;
    /**
     * Ringtones with an index below this are open; higher ones are open only if listed in
     * UIApplication.UNLOCKED_RNGS.
     */
    private int unlocked;
    /**
     * nativeStart is the first ad row and nativeSkip the spacing between ad rows. Both stay zero
     * until setNativeAds reads them, which is why getItemViewType tests nativeAds before taking
     * the modulo.
     */
    private int nativeStart;
    private int nativeSkip;
    private int nativeNo;
    private Typeface typeface;
    private Activity activity;

    private ArrayList<UnifiedNativeAd> listOfNativeAds;
    private boolean nativeAds = false;

    public RingtoneAdapter(Activity activity, int nativeNo, int unlocked) {
        this.activity = activity;
        this.titles = UIApplication.arrayOfMelodyNames;
        this.size = titles.length;
        this.typeface = UIApplication.getTypeface(activity, 2);
        this.padding = (int) UIApplication.PADDING;
        this.unlocked = unlocked;
        this.nativeNo = nativeNo;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // With nativeStart 2 and nativeSkip 5, rows 2, 7, 12 and so on are ads (type 1); every
        // other row is a ringtone (type 0).
        if (nativeAds && position % nativeSkip == nativeStart)
            return 1;
        return 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemHolder holder = null;

        // getItemViewType returns only 0 or 1, and each value gets its own layout and holder
        // class.
        switch (viewType) {
            case 0: {
                holder = new RingtoneHolder(mInflater.inflate(R.layout.ringtone_item, parent, false));
                break;
            }

            case 1: {
                holder = new NativeHolder(mInflater.inflate(R.layout.native_item, parent, false));
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int i) {
        // The same size from UIApplication is applied to both row kinds, so ads and ringtones line
        // up.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams
                (UIApplication.ITEM_WIDTH, UIApplication.ITEM_HEIGHT);

        if (holder.getItemViewType() == 0) {
            // Converts the list row to the ringtone index by skipping the ad rows above it.
            final int pos = getPosition(i);
            final RingtoneHolder ringtoneHolder = (RingtoneHolder) holder;
            // A row is locked when its index is at or beyond unlocked and that index, as a string,
            // is not in UNLOCKED_RNGS; with unlocked 20, row 25 shows the lock unless "25" is in
            // the set. Both branches set every style because holders are recycled between rows.
            if (pos > unlocked - 1 && !UIApplication.UNLOCKED_RNGS.contains(String.valueOf(pos))) {
                ringtoneHolder.container.getChildAt(0).setBackground(ContextCompat.getDrawable(activity, R.drawable.title_bg_locked));
                ringtoneHolder.container.getChildAt(1).setBackground(ContextCompat.getDrawable(activity, R.drawable.ringtone_options_bg_locked));
                ringtoneHolder.listen.setImageResource(R.drawable.lock);
                ringtoneHolder.options.setAlpha(0.7f);
            } else {
                ringtoneHolder.container.getChildAt(0).setBackground(ContextCompat.getDrawable(activity, R.drawable.title_bg));
                ringtoneHolder.container.getChildAt(1).setBackground(ContextCompat.getDrawable(activity, R.drawable.ringtone_options_bg));
                ringtoneHolder.listen.setImageResource(R.drawable.play);
                ringtoneHolder.options.setAlpha(1.0f);
            }

            // Titles are file names, so the .mp3 suffix is removed for display.
            ringtoneHolder.title.setText(titles[pos].replace(".mp3", ""));
            ringtoneHolder.title.setTypeface(typeface);
            ringtoneHolder.size.setText(UIApplication.arrayOfRingtoneSize[pos]);
            ringtoneHolder.size.setTypeface(typeface);
            // Each tap plays its animation first and calls the listener 120 ms later. The listener
            // must be set before any tap, since it is read when the delayed call runs.
            ringtoneHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ringtoneHolder.container.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.click_out));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRingtoneClickListener.onRingtoneClicked(pos);
                        }
                    }, 120);
                }
            });

            ringtoneHolder.listen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ringtoneHolder.listen.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.click_effect));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRingtoneClickListener.onPlayClicked(pos);
                        }
                    }, 120);
                }
            });

            ringtoneHolder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ringtoneHolder.options.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.click_effect));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRingtoneClickListener.onOptionsClicked(pos);
                        }
                    }, 120);
                }
            });

            ringtoneHolder.container.setLayoutParams(rlparams);
            ringtoneHolder.container.setPadding(padding, padding, padding, padding);
        } else {
            NativeHolder nativeHolder = (NativeHolder) holder;
            // Ad rows cycle through the loaded ads: the row's ordinal among ad rows is taken
            // modulo the ad count. With nativeStart 2, nativeSkip 5 and 3 ads, row 32 gives (32 −
            // 2) / 5 = 6, and 6 % 3 = 0.
            int index = ((i - nativeStart) / nativeSkip) % listOfNativeAds.size();
            UnifiedNativeAd nativeAd = listOfNativeAds.get(index);
            nativeHolder.title.setText(nativeAd.getHeadline());
            nativeHolder.button.setText(nativeAd.getCallToAction());
            // The views are registered on the UnifiedNativeAdView before setNativeAd binds the ad
            // to them.
            nativeHolder.container.setHeadlineView(nativeHolder.title);
            nativeHolder.container.setCallToActionView(nativeHolder.button);
            nativeHolder.container.setMediaView(nativeHolder.cover);
            nativeHolder.container.setLayoutParams(rlparams);
            nativeHolder.container.setPadding(padding, padding, padding, padding);
            nativeHolder.container.setNativeAd(nativeAd);
        }
    }

    /**
     * Common base type, so one adapter can hold both row kinds.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return size;
    }

    public interface OnRingtoneClickListener {
        void onRingtoneClicked(int index);

        void onPlayClicked(int index);

        void onOptionsClicked(int index);
    }

    public void setOnRingtoneClickListener(OnRingtoneClickListener onRingtoneClickListener) {
        this.onRingtoneClickListener = onRingtoneClickListener;
    }

    class RingtoneHolder extends ItemHolder {
        LinearLayout container;
        TextView title;
        TextView size;
        ImageView listen;
        ImageView options;
        ImageView lock;
        View textLayout;

        public RingtoneHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            title = (TextView) itemView.findViewById(R.id.itemTitle);
            size = (TextView) itemView.findViewById(R.id.size);
            listen = (ImageView) itemView.findViewById(R.id.listen);
            options = (ImageView) itemView.findViewById(R.id.options);
            lock = (ImageView) itemView.findViewById(R.id.lock);
            textLayout = itemView.findViewById(R.id.textLayout);
        }
    }

    class NativeHolder extends ItemHolder {
        UnifiedNativeAdView container;
        MediaView cover;
        TextView title;
        TextView button;

        public NativeHolder(View holder) {
            super(holder);
            container = (UnifiedNativeAdView) holder.findViewById(R.id.native_layout);
            cover = (MediaView) holder.findViewById(R.id.nativeCovr);
            title = (TextView) holder.findViewById(R.id.nativeTitl);
            button = (TextView) holder.findViewById(R.id.nativeBtn);
        }
    }

    /**
     * Takes effect only once: the nativeAds flag and the check that size still equals the title
     * count stop a later call from adding ad rows again.
     */
    public void setNativeAds() {
        if (!this.nativeAds && size == titles.length) {
            this.listOfNativeAds = AdHelper.getInstance(activity).getAdMobNativeAds();
            this.nativeSkip = activity.getResources().getInteger(R.integer.nativeSkip);
            this.nativeStart = activity.getResources().getInteger(R.integer.nativeStart);

            // Without loaded ads no ad rows are made, since binding one would divide by zero.
            if (listOfNativeAds.isEmpty())
                return;

            // nativeNo is capped at the number of ads actually loaded.
            if (listOfNativeAds.size() <= nativeNo)
                nativeNo = listOfNativeAds.size();

            // This adds an ad row after the first nativeStart ringtones and after every
            // nativeSkip - 1 ringtones from there, each with a ringtone after it. For 30 titles and
            // nativeSkip 5 the count becomes 30 + 7 = 37, and with nativeStart 2 those 7 ads sit
            // at rows 2, 7, …, 32.
            this.size += ((size - nativeStart - 1) / (nativeSkip - 1)) + 1;
            this.nativeAds = true;
            refreshView();
        }
    }

    /**
     * Subtracts the ad rows above the given row. With nativeStart 2 and nativeSkip 5, rows 0 to 2
     * are returned as they are, row 3 becomes 3 − 1 = 2, and row 8 has diff 6, so it becomes 8 − 2
     * = 6. onBindViewHolder calls this only for ringtone rows.
     */
    public int getPosition(int location) {
        if (this.nativeAds && location > nativeStart) {
            int diff = location - nativeStart;
            location -= (diff / nativeSkip) + 1;
        }
        return location;
    }

    /**
     * Rebinds every row, which setNativeAds needs after it changes the row count and row kinds.
     */
    public void refreshView() {
        this.notifyDataSetChanged();
    }
}
