package it.taldalor.edicola;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.taldalor.edicola.smartphone.profilo.FragmentWebview;

/**
 * Shows a web page (paywall, links of the newsstand page) in FragmentWebview. The page's close URL
 * calls finishReload, which reports RESULT_OK so the caller reloads.
 */
public class ActivityWebview extends AppCompatActivity {

    public static final int REQUEST_CODE = 30001;
    public static final String ARG_URL = "ARG_URL";

    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, ActivityWebview.class);
        intent.putExtra(ARG_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, FragmentWebview.getInstance(getIntent().getStringExtra(ARG_URL), -1))
                    .commit();
        }
    }

    public void finishReload() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
