package it.taldalor.edicola.smartphone.profilo.preferiti;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.edicola.R;
import it.taldalor.gele.GifSpeech;

/**
 * Looks up the row's views once per holder. The fields require the layout to use these view types.
 */
public class ViewHolderPreferiti extends RecyclerView.ViewHolder {
    public TextView txtIssue;
    public TextView txtTitle;
    public View arrowRight;
    public GifSpeech gifSpeech;

    public ViewHolderPreferiti(View view) {
        super(view);
        txtIssue = view.findViewById(R.id.txtIssue);
        txtTitle = view.findViewById(R.id.txtTitle);
        arrowRight = view.findViewById(R.id.arrow_right);
        gifSpeech = view.findViewById(R.id.preferiti_speech);
    }
}
