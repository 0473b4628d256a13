/*
 * Feeds a RecyclerView navigation menu. setNavItems replaces the list and refreshes every row, and
 * each row shows its item's title. A tap on a row calls onListItemClicked with the row position on
 * the adapter's context, which must implement LeftNavClickListner.
 */
package com.aldelio.amulet.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelio.amulet.R;
import com.aldelio.amulet.retro.model_item.LeftNavModel;

import java.util.ArrayList;
import java.util.List;

public class LeftNavListAdapter extends RecyclerView.Adapter<LeftNavListAdapter.GroupViewHolder> {

    /**
     * The list starts empty, so getItemCount is 0 before setNavItems runs. setNavItems keeps the
     * list it is given, and passing null makes getItemCount throw.
     */
    private List<LeftNavModel.NavItems> navMenuList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    Context context;

    public LeftNavListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setNavItems(List<LeftNavModel.NavItems> navItems) {
        navMenuList = navItems;
        notifyDataSetChanged();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_left_nav, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {
        LeftNavModel.NavItems navMenuItem = navMenuList.get(position);
        holder.txtNavName.setText(navMenuItem.getTitle());
        // The position is captured at bind time, and the context is cast on each click, which
        // throws if the context does not implement LeftNavClickListner.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LeftNavClickListner) context).onListItemClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return navMenuList.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView txtNavName;
        ImageView imgNavIcon;
        TextView txtNavCount;
        View view;

        public GroupViewHolder(View view) {
            super(view);
            this.view = view;
            txtNavName = (TextView) view.findViewById(R.id.txt_nav_name);
            imgNavIcon = (ImageView) view.findViewById(R.id.img_nav_icon);
            txtNavCount = (TextView) view.findViewById(R.id.txt_nav_count);
        }
    }


    /**
     * The adapter's context implements this to react to menu taps by position.
     */
    public interface LeftNavClickListner {
        public void onListItemClicked(int pos);
    }
}
