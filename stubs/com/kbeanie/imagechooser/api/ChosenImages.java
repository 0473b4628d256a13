// Stand-in for the image chooser library's ChosenImages (com.kbeanie.imagechooser.api): the images of
// one multiple choice.
package com.kbeanie.imagechooser.api;

import java.util.List;

public class ChosenImages {

    private final List<ChosenImage> images;

    ChosenImages(List<ChosenImage> images) {
        this.images = images;
    }

    public int size() {
        return images.size();
    }

    public ChosenImage getImage(int index) {
        return images.get(index);
    }
}
