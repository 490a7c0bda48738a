/*
 * Parcelable value that also reports an integer kind through type().
 */
package app.util;

import android.os.Parcelable;

public interface ParcelableType extends Parcelable {

    int type();

}
