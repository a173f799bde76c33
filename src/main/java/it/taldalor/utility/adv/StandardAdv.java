/*
 * Treats unitId as an image location, loads it with Picasso into a caller-supplied ImageView and
 * reports success or failure through the callback, passing the ImageView itself. loadBanner shows
 * the image as Picasso delivers it, while loadInterstitial first bounds its size.
 */
package it.taldalor.utility.adv;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StandardAdv<T> extends AdView implements AdvInterface {

    private ImageView banner;

    /**
     * The banner set here is the target view for both load methods.
     */
    public StandardAdv(ImageView banner, Context context, String unitId, List<T> sizeList, AdvCallBack listener) {
        super(context, unitId, sizeList, listener);
        this.banner = banner;
    }

    public StandardAdv(Context context, String unitId, List sizeList, AdvCallBack listener) {
        super(context, unitId, sizeList, listener);
    }

    @Override
    public void loadBanner() {
        Picasso.with(context).load(unitId).into(banner, new Callback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.loadSuccess(banner);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.loadFailed(banner);
                }
            }
        });
    }

    @Override
    public void loadInterstitial() {
        // sizeList must hold at least two Integers, read as target width then height;
        // onlyScaleDown leaves images already smaller than that at their own size.
        Picasso.with(context).load(unitId)
                .resize((Integer)sizeList.get(0), (Integer)sizeList.get(1))
                .onlyScaleDown()
                .into(banner, new Callback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.loadSuccess(banner);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.loadFailed(banner);
                }
            }
        });
    }
}
