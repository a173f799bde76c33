/*
 * Hosts the profile area in one fragment container. The profile fragment is the root, shown
 * without a back-stack entry, and the open methods swap in the webview, storage management,
 * storage detail and favorites fragments on the back stack with slide animations. The offline flag
 * goes from the launching intent into the profile fragment's arguments. Back and the toolbar home
 * button pop the back stack before they finish the activity, and a back-stack listener shows the
 * up arrow only while an entry exists.
 */
package it.taldalor.edicola.smartphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.taldalor.edicola.R;
import it.taldalor.edicola.gestionememoria.FragmentDetailMemory;
import it.taldalor.edicola.smartphone.profilo.FragmentGestioneMemoria;
import it.taldalor.edicola.smartphone.profilo.FragmentPreferiti;
import it.taldalor.edicola.smartphone.profilo.FragmentProfilo;
import it.taldalor.edicola.smartphone.profilo.FragmentWebview;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.gele.stats.Stats;

public class ActivityProfilo extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Public request code; this class never reads it, and finishReload is the only place here that
     * sets a result.
     */
    public static final int REQUEST_CODE = 40001;
    private boolean offline = false;

    /**
     * The "ARG_OFFLINE" key must match the one read in onCreate, or the flag silently falls back
     * to false.
     */
    public static Intent getIntent(Context context, boolean offline) {
        Intent i = new Intent(context, ActivityProfilo.class);
        i.putExtra("ARG_OFFLINE", offline);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same bottom slide animation is used for both the entering and exiting side of the
        // opening transition.
        overridePendingTransition(R.anim.move_in_bottom,R.anim.move_in_bottom);
        offline = getIntent().getBooleanExtra("ARG_OFFLINE",false);

        setContentView(R.layout.activity_profilo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment and back stack, and opening again would add a second profile.
        if (savedInstanceState == null)
            openProfilo();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Calling this after super.finish makes the bottom slide-out animation apply to this exit.
        overridePendingTransition(R.anim.move_out_bottom,R.anim.move_out_bottom);
    }

    public void openProfilo() {
        Fragment fragment = new FragmentProfilo();
        Bundle args = new Bundle();
        args.putBoolean("ARG_OFFLINE",offline);
        fragment.setArguments(args);

        // The root is not back-stacked, so back from the profile finishes the activity instead of
        // showing an empty container.
        openFragment(fragment,false);
        Stats.openProfile(this);
    }

    public void openWebview(final String service, final int titleResourceId) {
        Fragment fragment = FragmentWebview.getInstanceByService(this,service,titleResourceId);
        openFragment(fragment, true);
    }

    public void openWebview(final String service) {
        // Same as the two-argument overload, but passes -1 as the title resource id.
        Fragment fragment = FragmentWebview.getInstanceByService(this,service,-1);
        openFragment(fragment, true);
    }

    public void openGestioneMemoria() {
        openFragment(new FragmentGestioneMemoria(), true);
    }

    public void openDettaglioGestioneMemoria(final MemoryItem item) {
        openFragment(FragmentDetailMemory.getInstance(item), true);
    }

    public void openPreferiti() {
        openFragment(new FragmentPreferiti(), true);
        Stats.openFavorites(this);
    }

    /**
     * Shorthand for a replace that adds no back-stack entry.
     */
    private void openFragment(Fragment fragment) {
        openFragment(fragment, false);
    }

    private void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fTransaction=getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            // Enter and exit animations play on push; the last two play when the entry is popped.
            fTransaction.setCustomAnimations(
                    R.anim.move_in_right,
                    R.anim.move_out_left,
                    R.anim.move_in_left,
                    R.anim.move_out_right
            );
            // Every pushed entry shares the name "Profile"; popBackStack without a name removes
            // only the top one.
            fTransaction.replace(R.id.fragment_container,fragment).addToBackStack("Profile");
        } else
            fTransaction.replace(R.id.fragment_container,fragment);
        // commit is asynchronous, and the fragment manager throws IllegalStateException if it is
        // called after the state has been saved.
        fTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item ends the whole activity whatever the back stack holds, while home behaves
        // like back.
        switch (item.getItemId()) {
            case R.id.menu_chiudi:
                this.finish();
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // For example, after profile, then storage management, then detail, the count is 2: two
        // backs pop to the profile and a third finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    @Override
    public void onBackStackChanged() {
        if (getSupportActionBar() != null) {
            // Keeps the up arrow in step with the back stack, hidden on the root profile.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            else
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void finishReload() {
        // The result is set before finish so it is delivered to the activity that started this
        // one.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
