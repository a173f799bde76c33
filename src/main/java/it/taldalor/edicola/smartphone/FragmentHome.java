/*
 * Shows the cover and descriptions of the first issue of the current edition, plus a banner ad,
 * and opens that issue when the cover is tapped. The issue comes from the application's newsstand
 * container on first creation and from the saved state after recreation. onSaveInstanceState
 * writes it back under SAVE_ISSUE. Loading the ad and wiring the cover click happen only when an
 * issue is available.
 */
package it.taldalor.edicola.smartphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Picasso;

import it.taldalor.DSApplication;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.AbsActivityEdicola;
import it.taldalor.gele.stats.StatsKrux;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.adv.AdvCallBack;
import it.taldalor.utility.adv.AdvType;
import it.taldalor.utility.adv.FactoryAdv;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends Fragment implements View.OnClickListener {
    private static final String SAVE_ISSUE="SAVE_ISSUE";

    private Issue issue;
    /**
     * Kept as a field so the ad callbacks can add the banner view after loading.
     */
    private LinearLayout advContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        ImageView cover = v.findViewById(R.id.cover);
        TextView editionDescription = v.findViewById(R.id.editionDescription);
        TextView issueDescription = v.findViewById(R.id.issueDescription);

        advContainer = v.findViewById(R.id.advContainer);

        // Relies on container being non-null, since its context is used for the application
        // lookups.
        if(savedInstanceState == null) {
            if(DSApplication.getInstance(container.getContext()).getNewsstandContainer() != null) {
                // Takes the first entry of the current edition's issues.
                issue = DSApplication.getInstance(container.getContext()).getNewsstandContainer().getCurrentEdition(container.getContext()).getIssues().getFirst();
            }
        } else {
            // Restores the issue saved in onSaveInstanceState instead of querying the container
            // again.
            issue = (Issue)savedInstanceState.getSerializable(SAVE_ISSUE);
        }

        // With no newsstand container or no saved issue, the view stays empty, with no ad and no
        // click handling.
        if(issue != null) {
            editionDescription.setText(issue.getEditionDescription());
            issueDescription.setText(issue.getIssueDescription());

            // The cover URL is a fixed base path followed by the issue's high-resolution cover
            // name; Picasso loads it asynchronously into the ImageView.
            Picasso.with(container.getContext()).load("https://download.newsstand.example/covers/"+issue.getCoverHigh2x()).into(cover);

            loadAdv();

            cover.setOnClickListener(this);
        }

        return v;
    }

    public void loadAdv() {
        // A null unit id means no banner is configured, so no request is made and the container
        // keeps its layout visibility.
        String idUnit = DSApplication.getInstance(getContext()).getService("dfp_banner_edicola_unitid");

        if(idUnit != null) {
            // The advertising identifier and segments are handed to the ad request for targeting.
            String device_code = StatsKrux.getIdentifierForAdvertising();
            String segments = StatsKrux.getSegments();

            // Two accepted banner sizes, 320x50 and 300x50; the 50 dp height is the distance the
            // container slides up on success.
            List<AdSize> sizes = new ArrayList<>();
            sizes.add(new AdSize(320, 50));
            sizes.add(new AdSize(300, 50));

            FactoryAdv.getAdv(AdvType.GOOGLE, getContext(), idUnit, sizes, device_code, segments, new AdvCallBack<PublisherAdView>() {

                @Override
                public void loadSuccess(PublisherAdView view) {
                    advContainer.addView(view);
                    advContainer.setVisibility(View.VISIBLE);
                    // Slides the container in from the bottom by 50 dp converted to pixels.
                    AnimationUtils.showBottom(advContainer, AnimationUtils.convertDpToPixel(50));
                }

                @Override
                public void loadFailed(PublisherAdView view) {
                    // INVISIBLE rather than GONE, so the container keeps its space in the layout.
                    advContainer.setVisibility(View.INVISIBLE);
                }
            }).loadBanner();

            // The container is hidden right after the request is issued; the success callback
            // makes it visible again.
            advContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Issue is stored as a Serializable so onCreateView can restore it without the newsstand
        // container.
        outState.putSerializable(SAVE_ISSUE,issue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Fades the cover as feedback, then asks the host, cast to AbsActivityEdicola, to open the
        // issue by newspaper, issue and edition.
        AnimationUtils.fadeIn(v);

        ((AbsActivityEdicola)getActivity()).apriIssue(issue.getNewspaper(),issue.getIssue(),issue.getEdition());
    }
}
