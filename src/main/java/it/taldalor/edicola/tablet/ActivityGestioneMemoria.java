/*
 * Hosts the memory-management screens in a full-screen activity: it starts on the list fragment
 * and swaps in a detail fragment for a chosen MemoryItem, pushing that onto the back stack with
 * slide animations. Back, from either the hardware button or the toolbar home item, pops the
 * detail back to the list and finishes the activity once the stack is empty. Tapping the outer
 * container also finishes it. The opening stat is sent only on first creation, not after a
 * rotation.
 */
package it.taldalor.edicola.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.taldalor.edicola.R;
import it.taldalor.edicola.gestionememoria.FragmentDetailMemory;
import it.taldalor.edicola.smartphone.profilo.FragmentGestioneMemoria;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.gele.stats.Stats;
import it.taldalor.utility.FullScreenActivity;

public class ActivityGestioneMemoria extends FullScreenActivity {


    public static Intent getInstance(Context context){
        return new Intent(context, ActivityGestioneMemoria.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_memoria);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // After a rotation the restored fragments and back stack stay as they were.
        if (savedInstanceState == null)
            openGestioneMemoria();
        hide();
        if (savedInstanceState == null) {
            Stats.openGestioneMemoria(this);
        }
        findViewById(R.id.containerGestioneMemoria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void openGestioneMemoria() {
        // Not added to the back stack, so this is the base screen that back cannot pop and instead
        // finishes the activity.
        openFragment(new FragmentGestioneMemoria(), false);
    }

    public void openDettaglioGestioneMemoria(MemoryItem item) {
        openFragment(FragmentDetailMemory.getInstance(item), true);
    }



    private void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            // The four animations are enter, exit, pop-enter and pop-exit, so going back slides in
            // the opposite direction.
            ft.setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left, R.anim.move_in_left, R.anim.move_out_right);
            ft.replace(R.id.fragment_container, fragment).addToBackStack("Profile");
        }
        else {
            ft.replace(R.id.fragment_container, fragment);
        }
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing through onBackPressed makes the home arrow pop the detail or finish exactly
            // like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            finish();
        }
    }

}
