/*
 * Shows the profile menu screen as the root of the profile activity. It clears the action-bar
 * title and up arrow, and sends each button tap to the host ActivityProfilo. The host opens a
 * service web page, the memory manager or the favorites list. When the "ARG_OFFLINE" argument is
 * true, every entry except favorites is hidden, together with the memory label.
 */
package it.taldalor.edicola.smartphone.profilo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import it.taldalor.edicola.R;
import it.taldalor.edicola.smartphone.ActivityProfilo;

public class FragmentProfilo extends Fragment {
	
	private boolean offline = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the top-level screen, so the title is cleared and the up arrow hidden; the host
		// must be ActivityProfilo.
		ActionBar actionBar = ((ActivityProfilo) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(null);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
    }
	
	private View.OnClickListener onClickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The three web entries pass a service name and a title resource; the host activity
			// resolves and opens them.
			int id = v.getId();
			if (id == R.id.btn_profile) {
				((ActivityProfilo) getActivity()).openWebview("sso_profile", R.string.profilo);
			} else if (id == R.id.btn_contattaci) {
				((ActivityProfilo) getActivity()).openWebview("sso_contattaci", R.string.contattaci);
			} else if (id == R.id.btn_info) {
				((ActivityProfilo) getActivity()).openWebview("sso_info", R.string.info);
			} else if (id == R.id.btn_gestionememoria) {
				((ActivityProfilo) getActivity()).openGestioneMemoria();
			} else if (id == R.id.btn_preferiti) {
				((ActivityProfilo) getActivity()).openPreferiti();
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profilo, container, false);
		
		// Without arguments, offline stays false and every entry is shown.
		if (getArguments() != null) {
			offline = getArguments().getBoolean("ARG_OFFLINE");
		}
		
		Button btnInfo = view.findViewById(R.id.btn_info);
		Button btnProfile = view.findViewById(R.id.btn_profile);
		Button btnContattaci = view.findViewById(R.id.btn_contattaci);
		Button btnGestioneMemoria = view.findViewById(R.id.btn_gestionememoria);
		Button btnPreferiti = view.findViewById(R.id.btn_preferiti);
		View lblGestioneMemoria = view.findViewById(R.id.lblGestioneMemoria);
		
		btnInfo.setOnClickListener(onClickHandler);
		btnProfile.setOnClickListener(onClickHandler);
		btnContattaci.setOnClickListener(onClickHandler);
		btnGestioneMemoria.setOnClickListener(onClickHandler);
		btnPreferiti.setOnClickListener(onClickHandler);
		
		setHasOptionsMenu(true);
		
		// Offline only the favorites button stays visible, since the others rely on online pages
		// or the memory section.
		if (offline) {			
			btnInfo.setVisibility(View.GONE);
			btnProfile.setVisibility(View.GONE);
			btnContattaci.setVisibility(View.GONE);
			btnGestioneMemoria.setVisibility(View.GONE);
			lblGestioneMemoria.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.context_profilo, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}	
}
