/*
 * Shows notifications in a RecyclerView and asks for more as the user nears the end. The
 * constructor adds a scroll listener that reports each scroll's direction. Once the last visible
 * row is within visibleThreshold of the item count, it calls onLoadMore and sets loading, and no
 * further request fires until the caller calls setLoaded. setNotifs replaces the list, and
 * onBindViewHolder builds each row's HTML text by notification type. A click hands the item to the
 * calling fragment, which must implement NotifListClickListner, then marks it read.
 */
package com.aldelio.amulet.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.aldelio.amulet.R;
import com.aldelio.amulet.model.NotificationModel;
import com.aldelio.amulet.utility.CircularTransform;
import com.aldelio.amulet.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * With 20 items, a last visible position of 11 triggers a load (20 <= 11 + 9), while 10 does
     * not (20 > 19).
     */
    private final int visibleThreshold = 9;
    private int lastVisibleItem, totalItemCount;
    /**
     * Starts false, is set true after each load request and is cleared only by setLoaded.
     */
    private boolean loading;
    iNotificationLoadMoreListner onLoadMoreListener;
    Typeface myTypefaceRegular,myTypefaceMedium;
    Context context;
    Fragment callingFrg;
    List<NotificationModel.ResData> notifs;

    /**
     * The RecyclerView must already have a LinearLayoutManager; otherwise no scroll listener is
     * added and neither the load-more nor the direction callbacks fire.
     */
    public NotificationsAdapter(Activity act, final Fragment frg, RecyclerView recyclerView) {
        this.context = act;
        setScrollListner(recyclerView);
        this.callingFrg = frg;
        // Typefaces are loaded once here and applied in each NotifViewHolder's constructor.
        myTypefaceRegular = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Regular.ttf");
        myTypefaceMedium = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Roboto-Medium.ttf");
    }

    public void setLoaded() {
        loading = false;
    }

    void setScrollListner(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            if (onLoadMoreListener != null) {
                                // A dy of 0 counts as scrolling up.
                                if (dy > 0) {
                                    onLoadMoreListener.onScrollDown();
                                } else {
                                    onLoadMoreListener.onScrollUp();
                                }
                            }

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // loading is set even when no listener is attached, so a listener set
                            // later gets no onLoadMore until setLoaded is called.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // Close to the end of the list: request more items
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                            }
                        }
                    });
        }
    }

    /**
     * The whole list is swapped and every row redrawn; a null list shows zero rows through
     * getItemCount.
     */
    public void setNotifs(List<NotificationModel.ResData> notifs) {
        this.notifs = notifs;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(iNotificationLoadMoreListner onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notifications, parent, false);
        return new NotifViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NotifViewHolder) {
            NotifViewHolder notifHolder = (NotifViewHolder) holder;
            final NotificationModel.ResData notifData = notifs.get(position);
            String txtAlert = "";
            // Types 1, 2 and 3 each get a sentence with the request text in i tags, which
            // Html.fromHtml renders in italics; any other type leaves the text empty.
            if (notifData.getNotificationType().equals("1"))
                txtAlert = notifData.getUserName() + " has sent you a message on \"<i>" + notifData.getRequestText() + "</i>\"";
            else if (notifData.getNotificationType().equals("2"))
                txtAlert = notifData.getUserName() + " has shared a contact on your request \"<i>" + notifData.getRequestText() + "</i>\"";
            else if (notifData.getNotificationType().equals("3"))
                txtAlert = notifData.getUserName() + " has thanked you for your help on request \"<i>" + notifData.getRequestText() + "</i>\"";

            notifHolder.txtContent.setText(Html.fromHtml(txtAlert));
            notifHolder.txtDateTime.setText(Utility.getReadableDateString(Utility.parseLong(notifs.get(position).
                    getCreatedDt(),-1L)));
            // Unread rows are shown in the activated state.
            holder.itemView.setActivated(!notifs.get(position).getIsRead());

            // The click forwards the item to the fragment, stores the read flag as the string
            // "true" and redraws all rows so this one is rebound with its new read state.
            notifHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NotifListClickListner) callingFrg).onItemClicked(notifData);

                    notifs.get(position).setIsRead(String.valueOf(true));
                    notifyDataSetChanged();
                }
            });
            // No load is made for an empty or null URL; the row's earlier load is cancelled and the
            // default image shown.
            if (!TextUtils.isEmpty(notifs.get(position).getUserImageUrl())){
                Picasso.with(context).load(notifs.get(position).getUserImageUrl())
                        .transform(new CircularTransform()).into(notifHolder.imageView);
            } else {
                Picasso.with(context).cancelRequest(notifHolder.imageView);
                notifHolder.imageView.setImageResource(R.drawable.logo_144_purple_nobg);
            }

        }
    }

    /**
     * Multiplies seconds by 1000 and formats month then day in the US locale and the default time
     * zone; 86400 gives 86,400,000 ms, which prints as "Jan 02" when that zone is UTC.
     */
    public static String getDDMMM(long seconds) {
        String dateString = "";
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd", Locale.US);
        long miliseconds = seconds * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(miliseconds);

        dateString = formatter.format(calendar.getTime());

        return dateString;

    }

    @Override
    public int getItemCount() {
        // Returns 0 until setNotifs supplies a non-null list.
        return notifs == null ? 0 : notifs.size();
    }

    /**
     * onLoadMore fires near the list's end, and onScrollUp or onScrollDown on each scroll event.
     */
    public interface iNotificationLoadMoreListner {
        void onLoadMore();

        void onScrollUp();

        void onScrollDown();
    }

    /**
     * An inner class, so its constructor can apply the adapter's typefaces once per holder rather
     * than on each bind.
     */
    public class NotifViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtContent, txtDateTime;
        public final ImageView imageView;

        public NotifViewHolder(View view) {
            super(view);
            mView = view;
            txtContent=(TextView) view.findViewById(R.id.txt_content);
            txtContent.setTypeface(myTypefaceMedium);
            txtDateTime =(TextView) view.findViewById(R.id.txt_datetime);
            txtDateTime.setTypeface(myTypefaceRegular);
            imageView= (ImageView) view.findViewById(R.id.iv_userPic);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * The calling fragment is cast to this type when a row is clicked.
     */
    public interface NotifListClickListner {
        public void onItemClicked(NotificationModel.ResData item);
    }
}
