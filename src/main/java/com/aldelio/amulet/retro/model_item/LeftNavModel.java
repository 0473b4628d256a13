package com.aldelio.amulet.retro.model_item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Items of the left navigation drawer. The app keeps a copy in its preferences as JSON.
 */
public class LeftNavModel {

    @Expose
    @SerializedName("navItems")
    private List<NavItems> navItems;

    /**
     * @return The navItems
     */
    public List<NavItems> getNavItems() {
        return navItems;
    }

    /**
     * One drawer item. The drawer acts on its position, not on its title.
     */
    public static class NavItems {

        @Expose
        @SerializedName("title")
        private String title;

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

    }

}
