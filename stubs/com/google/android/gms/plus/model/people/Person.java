// Stand-in for Google+'s Person (com.google.android.gms.plus.model.people) and its Image: the
// signed-in account's profile (see common.api.SignInActivity). An account has no nickname.
package com.google.android.gms.plus.model.people;

public class Person {

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;
    private final Image image;

    public Person(String id, String displayName, Image image) {
        this.id = id;
        this.displayName = displayName;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNickname() {
        return null;
    }

    public Image getImage() {
        return image;
    }
}
