// Stand-in for the image chooser library's ChooserType (com.kbeanie.imagechooser.api): the kinds of
// choice, used also as the request codes of the activities ImageChooserManager starts (they fit in
// 16 bits, as FragmentActivity requires).
package com.kbeanie.imagechooser.api;

public final class ChooserType {

    public static final int REQUEST_PICK_PICTURE = 301;
    public static final int REQUEST_CAPTURE_PICTURE = 302;

    private ChooserType() {
    }
}
