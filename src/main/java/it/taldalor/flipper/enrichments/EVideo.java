/*
 * Plays the first item's URL of the intent's Enrichment in a full-screen VideoView with media
 * controls. A non-cancelable loading dialog appears first; onCreate then starts a thread running
 * this activity's run(), which hands the player setup to the UI thread. The dialog goes once the
 * player is prepared or, on error, is replaced by an alert whose Ok closes the screen.
 * chiudiMaschera interrupts the thread, dismisses the dialog and finishes; close, back, the error
 * alert and empty enrichments all use it.
 */
package it.taldalor.flipper.enrichments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FullScreenActivity;

public class EVideo extends FullScreenActivity implements Runnable {

    private static final String TAG = "ELink";
    private VideoView media_video;
    private ImageView btn_close;
    private ProgressDialog progressDialog;

    private String url;
    private Thread videoThread;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        // The second setMessage replaces this one, so the dialog reads "Loading...".
        progressDialog.setMessage("Video");
        progressDialog.setMessage("Loading...");
        // Non-cancelable, so the back key does not dismiss it and onCancel below runs only if
        // cancel() is called on it.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                chiudiMaschera();
            }
        });
        progressDialog.show();

        Intent intent = getIntent();
        Enrichment enrichment = (Enrichment) intent.getSerializableExtra("enrichment");
        setContentView(R.layout.activity_evideo);
        media_video = (VideoView) findViewById(R.id.media_video);
        btn_close = (ImageView) findViewById(R.id.btn_close);
        // Going through chiudiMaschera also dismisses the dialog shown above.
        if (enrichment.getItemCount() == 0) {
            chiudiMaschera();
            return;
        }

        // Set before videoThread.start(), so the new thread sees this value.
        url = enrichment.getItem(0).getUrl();

        btn_close.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_in);
                                             v.startAnimation(animation);
                                             chiudiMaschera();
                                         }
                                     }
        );
        // The activity is itself the Runnable, so the thread executes run() below.
        videoThread = new Thread(this);
        videoThread.start();
        hide();
    }

    @Override
    public void onBackPressed() {
        chiudiMaschera();
    }

    private void chiudiMaschera() {
        if (videoThread != null) {
            // Matters only before run() reaches its interrupted check; once the setup is posted to
            // the UI thread, the interrupt no longer stops it.
            videoThread.interrupt();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    public void run() {
        // With no URL, nothing plays: the dialog goes (dismiss may be called from any thread), so
        // that the close button and back work.
        if (url == null || url.equals("")) {
            progressDialog.dismiss();
            return;
        }
        // Thread.interrupted() also clears the flag; an early close stops here before touching the
        // player.
        if (Thread.interrupted()) {
            return;
        }
        // VideoView is a view, so it is configured on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaController mediaController = new MediaController(EVideo.this);
                // Places the controls relative to the video view.
                mediaController.setAnchorView(media_video);
                media_video.setMediaController(mediaController);
                media_video.setVideoURI(Uri.parse(url));
                media_video.requestFocus();
                media_video.start();
                // Returning true below marks the error as handled, so the player does not also
                // report completion.
                media_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        DSLog.e(TAG, "Error Listener Media Video");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog.Builder dialog = new AlertDialog.Builder(EVideo.this);
                                dialog.setMessage("Error.");
                                // The alert cannot be cancelled; only Ok leaves, and it closes the
                                // activity.
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        chiudiMaschera();
                                    }
                                });
                                dialog.show();
                            }
                        });
                        return true;
                    }
                });
                // Removes the loading dialog once the video is ready to play.
                media_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                    }
                });
                DSLog.e(TAG, "URL: " + url);
            }
        });
    }
}
