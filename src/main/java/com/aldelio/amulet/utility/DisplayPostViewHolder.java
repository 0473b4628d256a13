/*
 * Caches every view of one post row, looked up once from the inflated root view, together with the
 * row's layout variant. Two variants exist, with and without an image, and the VIEW_TYPE constants
 * identify them. The creator passes the variant so later code can check which layout a reused row
 * holds. Each of the three numbered action slots is looked up as a label, an icon and a container
 * layout with matching ids.
 */
package com.aldelio.amulet.utility;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelio.amulet.R;

public class DisplayPostViewHolder {

    /**
     * Distinct values for the constructor's type argument; nothing here checks that a passed value
     * is one of them.
     */
    public static final int VIEW_TYPE_WITH_IMAGE = 0;
    public static final int VIEW_TYPE_WITHOUT_IMAGE = 1;

    public final TextView userName;
    public final TextView helpTextView;
    public final TextView dateView;
    public final TextView locationView;
    public final TextView actions_1;
    public final TextView actions_2;
    public final TextView actions_3;
    public final TextView txtResponseCount;
    public final TextView img_btn;
    public final TextView urgencyView;
    public final LinearLayout layout_action1;
    public final LinearLayout layout_action2;
    public final LinearLayout layout_action3;
    public final View actionvertical1;
    public final View actionvertical2;

    public final ImageView imageview;
    public final ImageView userImage;
    public final ImageView imageAction1;
    public final ImageView imageAction2;
    public final ImageView imageAction3;
    public final Button btn_del;
    public final Button btn_share;

    /**
     * Set from the constructor argument but not final, so code holding the row can overwrite it.
     */
    public int type;

    /**
     * Lookups run against the given root only. Any id the inflated layout lacks leaves its field
     * null, so callers must check such fields before use.
     */
    public DisplayPostViewHolder(View rootView, int type) {
        this.type = type;
        this.helpTextView = (TextView) rootView.findViewById(R.id.text_request);
        this.locationView = (TextView) rootView.findViewById(R.id.text_location);
        this.txtResponseCount = (TextView) rootView.findViewById(R.id.txt_response_count);
        this.urgencyView = (TextView) rootView.findViewById(R.id.user_post_help_urgency);
        this.dateView = (TextView) rootView.findViewById(R.id.text_created_dt);
        this.actions_1 = (TextView) rootView.findViewById(R.id.text_action_1);
        this.actions_2 = (TextView) rootView.findViewById(R.id.text_action_2);
        this.actions_3 = (TextView) rootView.findViewById(R.id.text_action_3);
        this.imageview = (ImageView)rootView.findViewById(R.id.imageView);
        this.btn_share = (Button) rootView.findViewById(R.id.btn_share);
        this.imageAction1=(ImageView)rootView.findViewById(R.id.image_action_1);
        this.imageAction2=(ImageView)rootView.findViewById(R.id.image_action_2);
        this.imageAction3=(ImageView)rootView.findViewById(R.id.image_action_3);
        this.userName = (TextView) rootView.findViewById(R.id.text_user_name);
        this.userImage = (ImageView)rootView.findViewById(R.id.image_user);
        this.btn_del = (Button) rootView.findViewById(R.id.btn_del);
        this.img_btn = (TextView) rootView.findViewById(R.id.img_btn);
        this.layout_action1 = (LinearLayout) rootView.findViewById(R.id.layout_action1);
        this.layout_action2 = (LinearLayout) rootView.findViewById(R.id.layout_action2);
        this.layout_action3 = (LinearLayout) rootView.findViewById(R.id.layout_action3);
        this.actionvertical1 = rootView.findViewById(R.id.actionvertical1);
        this.actionvertical2 = rootView.findViewById(R.id.actionvertical2);
    }

}
