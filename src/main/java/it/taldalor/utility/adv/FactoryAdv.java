/*
 * Builds an AdvInterface from an AdvType: GOOGLE yields a GoogleAdv that creates its own ad view,
 * and STANDARD yields a StandardAdv that loads an image into an ImageView. The overloads differ
 * only in which extra arguments reach the constructors, and each overload ignores the arguments
 * its chosen type does not take. A null type throws NullPointerException from the switch before
 * any case is reached.
 */
package it.taldalor.utility.adv;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

public class FactoryAdv {

    public static AdvInterface getAdv(final AdvType type, final ImageView banner, final Context context,
                                      final String unitId, final List<?> sizeList, final AdvCallBack listener) {
        switch (type) {
            case GOOGLE:
                return new GoogleAdv(context, unitId, sizeList, listener);
            case STANDARD:
                // Only this overload hands the ImageView to StandardAdv; the other two build it
                // without one.
                return new StandardAdv(banner, context, unitId, sizeList, listener);
            default:
                throw new IllegalArgumentException("unknown adv type");
        }
    }

    public static AdvInterface getAdv(final AdvType type, final Context context,
                                      final String unitId, final List<?> sizeList, final AdvCallBack listener) {
        switch (type) {
            case GOOGLE:
                return new GoogleAdv(context, unitId, sizeList, listener);
            case STANDARD:
                return new StandardAdv(context, unitId, sizeList, listener);
            default:
                throw new IllegalArgumentException("unknown adv type");
        }
    }

    public static AdvInterface getAdv(final AdvType type, final Context context,
                                      final String unitId, final List<?> sizeList,
                                      final String identifier, final String segments,
                                      final AdvCallBack listener) {
        switch (type) {
            case GOOGLE:
                // Identifier and segments reach only the Google implementation; STANDARD drops
                // them.
                return new GoogleAdv(context, unitId, sizeList, identifier, segments, listener);
            case STANDARD:
                return new StandardAdv(context, unitId, sizeList, listener);
            default:
                throw new IllegalArgumentException("unknown adv type");
        }
    }

}
