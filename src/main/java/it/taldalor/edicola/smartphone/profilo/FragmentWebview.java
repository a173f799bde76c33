/*
 * Loads a web page in a WebView, either from a direct URL or from a named service resolved through
 * DSApplication. The URL and the title resource travel in the fragment arguments. Before loading,
 * placeholders in the URL are filled with device and app data. A progress bar follows page
 * loading. Close-scheme URLs and one fixed newsstand URL are caught instead of loaded, and the
 * host activity is told to reload, go back or finish. WebView pause, resume and destroy follow the
 * fragment lifecycle.
 */
package it.taldalor.edicola.smartphone.profilo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import it.taldalor.DSApplication;
import it.taldalor.edicola.ActivityEdicola;
import it.taldalor.edicola.ActivityWebview;
import it.taldalor.edicola.R;
import it.taldalor.edicola.smartphone.ActivityProfilo;
import it.taldalor.gele.stats.Stats;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

public class FragmentWebview extends Fragment {

	private static final String TAG = "FragmentWebview";

	private WebView webView;
	
	private ProgressBar progressBar;

	/**
	 * -1 means no title; read from the arguments in onCreateView, which runs before
	 * onActivityCreated uses it.
	 */
	private int activityTitle = -1;
	
	public static Fragment getInstanceByService(Context context, String service, int activityTitle) {
		// The service name is looked up in the application's service table to get the URL
		// template.
		String url = DSApplication.getInstance(context).getService(service);
		return getInstance(url, activityTitle);
	}
	
	public static Fragment getInstance(String url, int activityTitle) {
		Fragment fragment = new FragmentWebview();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putInt("title", activityTitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof ActivityProfilo) {
			ActionBar actionBar = ((ActivityProfilo) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				// With a title, the up arrow is shown too; without one, the title is cleared and
				// the up arrow left as it was.
				if (activityTitle != -1) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setTitle(activityTitle);
				} else {
					actionBar.setTitle(null);
				}
			}
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		// Arguments must be present; fragments built through getInstance always have them.
		String url = getArguments().getString("url");
		activityTitle = getArguments().getInt("title", -1);
		
		webView = view.findViewById(R.id.webview);
		progressBar = view.findViewById(R.id.progress);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);

		Context context = container.getContext();
		if (url != null) {
			// Fill the service URL placeholders with device and app data
			String uniqueIdentifier = UUIDHandler.getDeviceId(context);
			String uuidHash = UUIDHandler.getHash(uniqueIdentifier, "qupzeypugqw");
			// For example, a template "...?d={uuid}&h={hash}" gets the device id and the
			// URL-encoded hash. The publication, issue and memory placeholders are always replaced
			// with empty strings.
			url = url.replace("{uuid}", uniqueIdentifier)
					.replace("{uniqueIdentifier}", uniqueIdentifier)
					.replace("{uuidHash}", Uri.encode(uuidHash))
					.replace("{hash}", Uri.encode(uuidHash))
					.replace("{bundleId}", context.getPackageName())
					.replace("{model}", Build.MODEL)
					.replace("{bundleVersion}", Utility.getAppVersion(context)).replace("{publicationId}", "").replace("{issueId}", "")
					.replace("{timestamp}", String.valueOf(System.currentTimeMillis()))
					.replace("{devicememory}", "")
					.replace("{appmemorypercentual}", "")
					.replace("{appmemoryusage}", "");
		}

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				DSLog.e(TAG, "onConsoleMessage " + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

		};

		webView.setWebChromeClient(chromeClient);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true below keeps the WebView from loading these URLs; every other URL
				// follows the default handling.
				if (url != null && (url.startsWith("paperlit://close") || url.startsWith("http://app.android.example/edicola.php?pub=paperlit"))) {
					if (url.startsWith("paperlit://close/")) {
						String param = url.replace("paperlit://close/", "");
						String[] paramsSplitted = param.split("/");
						// A close URL with more than two path segments after the prefix, such as
						// "close/a/b/c", is recorded as a new subscription.
						if (paramsSplitted.length > 2) {
							Context context = view.getContext();
							Stats.openSubscriptionNew(context);
						}
					}
					// On normal-size screens the host reloads; otherwise the newsstand returns
					// from the login page and any other host simply finishes.
					if (Utility.isNormalScreen(getActivity())) {
						if (getActivity() instanceof ActivityProfilo) {
							((ActivityProfilo) getActivity()).finishReload();
						} else if (getActivity() instanceof ActivityWebview){
							((ActivityWebview) getActivity()).finishReload();
						}
					} else {
						if (getActivity() instanceof ActivityEdicola) {
							((ActivityEdicola) getActivity()).backWebViewLogin();
						} else {
							getActivity().finish();
						}
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
		webView.loadUrl(url);

		DSLog.d(TAG, "loadUrl " + url);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed with the fragment so page scripts and media do not
		// keep running in the background.
		webView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is destroyed with the view, so it cannot be reused after onDestroyView.
		webView.destroy();
	}
}
