// Stand-in for the Branch SDK's LinkProperties (io.branch.referral.util): how a link is tagged.
package io.branch.referral.util;

public class LinkProperties {

    private String feature;

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public String getFeature() {
        return feature;
    }
}
