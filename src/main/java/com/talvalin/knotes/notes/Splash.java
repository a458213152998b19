/*
 * Runs as the launch screen. On create it turns on the quick-access service unless the user
 * switched it off. It then either forwards to Main after a three-second delay or, when app
 * protection is on, reveals a passcode prompt instead. The passcode and reset-answer checks
 * compare typed text with values kept encrypted in the default shared preferences, decrypted
 * through Cryptography with a fixed key. The prompt frame and the reset-question frame are swapped
 * by paired slide animations, and the delayed task, the back-press flag and onResume work together
 * so that coming back from the home screen restarts the delay.
 */
package com.talvalin.knotes.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class Splash extends Activity {
	private SharedPreferences preference;
	/**
	 * Read once in onCreate from prefkey_app_protection; it chooses between the passcode flow and
	 * the timed forward to Main, and it gates the analytics reports in onStart and onStop, which
	 * run after onCreate has set it.
	 */
	private Boolean appProtection;
	/**
	 * Delay in milliseconds, used both by the first post in onCreate and by the re-post in
	 * onResume.
	 */
	private final int SPLASH_DELAY = 3000; // 3 seconds
	private Handler splashHandler;
	/**
	 * Set by onBackPressed so that the pending splash task does not open Main while the user is on
	 * the home screen; onResume clears it.
	 */
	private boolean mBackPressed;
	/**
	 * Kept so that onResume can remove and re-post the very same task.
	 */
	private Runnable mSplashTask;
	/**
	 * Only created when app protection is on; otherwise it stays null.
	 */
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		preference = PreferenceManager.getDefaultSharedPreferences(getApplication());

		// Start the quick access service, if enabled
		if (!preference.contains("prefkey_quick_access") || preference.getBoolean("prefkey_quick_access", false)) {
			preference.edit().putBoolean("prefkey_quick_access", true).commit();

			startService(new Intent(getBaseContext(), KnoteService.class));
		}

		appProtection = preference.getBoolean("prefkey_app_protection", false);
		// Final so the forgot-passcode listener can capture it; it is read only here, so a
		// question changed later is not picked up while this screen lives.
		final String prefResetQuestion = preference.getString("prefkey_reset_question", "");

		// The banner ad and the tracker are set up only on the protected path.
		if (appProtection) {
			// Create an ad.
			mAdView = new AdView(this);
			mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
			mAdView.setAdSize(AdSize.BANNER);

			// Add the AdView to the view hierarchy. The view will have no size
			// until the ad is loaded.
			LinearLayout layout = (LinearLayout) findViewById(R.id.ads_banner);
			layout.addView(mAdView);

			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Start loading the ad.
			mAdView.loadAd(adRequest);

			((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
		}

		Animation animation;
		View view = findViewById(R.id.app_logo);
		// Orientation and the protection flag together choose one of four logo animations.
		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			if (appProtection) {
				animation = AnimationUtils.loadAnimation(this, R.anim.basic_fade_out);
			} else {
				animation = AnimationUtils.loadAnimation(this, R.anim.basic_fade_in);
			}
		} else {
			if (appProtection) {
				animation = AnimationUtils.loadAnimation(this, R.drawable.splash_logo_scale_down);
			} else {
				animation = AnimationUtils.loadAnimation(this, R.drawable.splash_logo_regular_up);
			}
		}
		view.startAnimation(animation);

		// Loaded up front so the delayed task only has to start it.
		final Animation frameAnimation = AnimationUtils.loadAnimation(this, R.anim.passcode_frame_fade_popup);
		splashHandler = new Handler();
		// Assigning inside the call keeps the runnable in mSplashTask for onResume and onDestroy.
		splashHandler.postDelayed(mSplashTask = new Runnable() {
			@Override
			public void run() {
				// With protection, the timer only reveals the prompt frame, and the screen is left
				// only through the enter button. Without protection, it opens Main unless back was
				// pressed in the meantime.
				if (appProtection) {
					View view = findViewById(R.id.splash_passcode_prompt_frame);
					view.startAnimation(frameAnimation);
				} else {
					if (!mBackPressed) {

						Intent mainIntent = new Intent(Splash.this, Main.class);
						Splash.this.startActivity(mainIntent);
						Splash.this.finish();

					}
				}
			}
		}, SPLASH_DELAY);

		final Button buttonEnter = (Button) findViewById(R.id.splash_passcode_button_enter);
		buttonEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editPasscode = (EditText) findViewById(R.id.splash_passcode);
				String passcode = editPasscode.getText().toString();

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
				String prefpasscode = preference.getString("prefkey_passcode", "");

				TextView passcodeHint = (TextView) findViewById(R.id.splash_passcode_prompt_hint);
				// Checks run in order: empty, shorter than six characters, then a mismatch with
				// the stored passcode. For example, "12345" gets the length hint before any
				// decryption takes place.
				if (passcode.isEmpty()) {
					passcodeHint.setText(R.string.splash_passcode_hint_passcode_empty);
					passcodeHint.setVisibility(View.VISIBLE);
				} else if (passcode.length() < 6) {
					passcodeHint.setText(R.string.splash_passcode_hint_passcode_length);
					passcodeHint.setVisibility(View.VISIBLE);
				} else if (!(passcode.contentEquals(Cryptography.decrypt("KJN4J324NJK", prefpasscode)))) {
					passcodeHint.setText(R.string.splash_passcode_hint_passcode_wrong);
					passcodeHint.setVisibility(View.VISIBLE);
				} else {
					// Passcode entered right: go back to the calling screen,
					// or to the main screen if there is none
					Bundle extras = getIntent().getExtras();
					// Any extras, such as RESUME_BACK_STATE from Write, mean another screen
					// started this one, so finishing returns to it; a launch without extras goes
					// on to Main.
					if (extras != null) {
						finish();
					} else {
						Intent mainIntent = new Intent(Splash.this, Main.class);
						Splash.this.startActivity(mainIntent);
						Splash.this.finish();
					}
				}
			}
		});

		final Button buttonReset = (Button) findViewById(R.id.splash_passcode_button_reset);
		buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editAnswer = (EditText) findViewById(R.id.splash_passcode_reset_answer);
				String answer = editAnswer.getText().toString();

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
				String prefResetAnswer = preference.getString("prefkey_reset_answer", "");

				TextView passcodeHint = (TextView) findViewById(R.id.spash_passcode_reset_hint);
				// Same pattern as the passcode check: an empty answer, then a mismatch with the
				// decrypted stored answer.
				if (answer.isEmpty()) {
					passcodeHint.setText(R.string.splash_passcode_hint_empty_answer);
					passcodeHint.setVisibility(View.VISIBLE);
				} else if (!(answer.contentEquals(Cryptography.decrypt("KJN4J324NJK", prefResetAnswer)))) {
					passcodeHint.setText(R.string.splash_passcode_hint_reset_answer_wrong);
					passcodeHint.setVisibility(View.VISIBLE);
				} else {
					// A correct answer slides the reset frame out to the left and brings the
					// prompt frame back to the middle.
					Animation animationLeft = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.reset_frame_left);
					View viewOne = findViewById(R.id.splash_passcode_reset_frame);
					viewOne.startAnimation(animationLeft);

					Animation animationMiddle = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.passcode_frame_middle);
					View viewTwo = findViewById(R.id.splash_passcode_prompt_frame);
					viewTwo.startAnimation(animationMiddle);

					// Reset the state of the fields
					editAnswer.setText(R.string.empty);
					passcodeHint.setText(R.string.empty);
					passcodeHint.setVisibility(View.GONE);

					// Prompt the message
					String passcode = preference.getString("prefkey_passcode", "");
					Toast toast = Toast.makeText(getApplicationContext(),
							Cryptography.decrypt("KJN4J324NJK", passcode), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		final TextView forgotPasscode = (TextView) findViewById(R.id.splash_passcode_forgot_passcode_frame);
		forgotPasscode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView resetQuestion = (TextView) findViewById(R.id.splash_passcode_reset_question);
				resetQuestion.setText(prefResetQuestion);

				// Slides the prompt frame out to the right and brings the reset frame into the
				// middle, the reverse of the swap in the reset and back handlers.
				Animation animationRight = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.passcode_frame_right);
				View viewOne = findViewById(R.id.splash_passcode_prompt_frame);
				viewOne.startAnimation(animationRight);

				Animation animationMiddle = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.reset_frame_middle);
				View viewTwo = findViewById(R.id.splash_passcode_reset_frame);
				viewTwo.startAnimation(animationMiddle);

				EditText editPasscode = (EditText) findViewById(R.id.splash_passcode);
				TextView passcodeHint = (TextView) findViewById(R.id.splash_passcode_prompt_hint);

				// Reset the state of the passcode frame items
				editPasscode.setText(R.string.empty);
				passcodeHint.setText(R.string.empty);
				passcodeHint.setVisibility(View.GONE);
			}
		});

		final TextView backToPasscode = (TextView) findViewById(R.id.splash_passcode_back_passcode_frame);
		backToPasscode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the prompt with the same animations as a correct answer, but without
				// checking anything.
				Animation animationLeft = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.reset_frame_left);
				View viewOne = findViewById(R.id.splash_passcode_reset_frame);
				viewOne.startAnimation(animationLeft);

				Animation animationMiddle = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.passcode_frame_middle);
				View viewTwo = findViewById(R.id.splash_passcode_prompt_frame);
				viewTwo.startAnimation(animationMiddle);

				TextView passcodeHint = (TextView) findViewById(R.id.spash_passcode_reset_hint);
				EditText editAnswer = (EditText) findViewById(R.id.splash_passcode_reset_answer);

				// Reset the state of the reset frame items
				editAnswer.setText(R.string.empty);
				passcodeHint.setText(R.string.empty);
				passcodeHint.setVisibility(View.GONE);

			}
		});
	}

	@Override
	protected void onStart() {
		if (appProtection) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (appProtection) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		super.onStop();
	}

	/**
	 * Goes to the home screen instead of finishing, and sets the flag so the pending task will not
	 * start Main in the background.
	 */
	@Override
	public void onBackPressed() {
		mBackPressed = true;
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(homeIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// stopWaiting runs on every resume and startWaiting on every pause, so ActivityStatus
		// follows whether a screen is showing.
		ActivityStatus application = (ActivityStatus) getApplication();
		application.stopWaiting();

		// Back from home after a back press: wait out the splash again
		if (mBackPressed) {
			mBackPressed = false;
			// The old task is removed first so only one copy is pending, and the full three-second
			// delay starts again.
			splashHandler.removeCallbacks(mSplashTask);
			splashHandler.postDelayed(mSplashTask, SPLASH_DELAY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		((ActivityStatus) getApplication()).startWaiting();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending splash task so it cannot start Main after this activity is gone.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
