/*
 * Base holder for ad loaders: keeps the context, unit ID, size list and callback that GoogleAdv
 * and StandardAdv read when loading.
 */
package it.taldalor.utility.adv;

import android.content.Context;

import java.util.List;

public class AdView<T> {

    protected Context context;
    protected String unitId;
    protected List<T> sizeList;
    protected AdvCallBack listener;

    public AdView(Context _context, String _unitId, List<T> sizeList, AdvCallBack _listener) {
        this.context = _context;
        this.unitId = _unitId;
        this.sizeList = sizeList;
        this.listener = _listener;
    }

}
