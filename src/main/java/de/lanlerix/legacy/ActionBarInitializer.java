/*
 * Builds the action bar for each screen state of the consumer and provider flows. Each public
 * enter method resets the bar through initActionBar, which also inflates a custom layout. It then
 * wires that layout's buttons and any tabs to ConsumerFlow or ProviderFlow callbacks, and installs
 * the view with setCustomView as its last step. States with a countdown start a CountDownTimer
 * that writes minutes and seconds into the layout's countdown text. That timer is returned to the
 * caller, because nothing in this class stops it when another state replaces the view.
 */
package de.lanlerix.legacy;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;

import de.lanlerix.R;
import de.lanlerix.utilities.TimeService;

import java.util.Date;

/**
 * Initializes the action bar.
 * 
 */
public final class ActionBarInitializer {

	/**
	 * Construct a new decoupled callback for the countdown.
	 * 
	 */
	public interface OnTimerFinished {

		/**
		 * if the countdown is finished this method is called.
		 */
		public void timerFinished();
	}

	/**
	 * Only static methods are offered, so instances are never created.
	 */
	private ActionBarInitializer() {

	}

	/**
	 * Shared first step of every enter method. Removing all tabs first means each state starts
	 * with no tabs, even when the previous state added some. The inflated view is not yet
	 * attached; the caller must pass it to setCustomView after wiring it.
	 */
	private static View initActionBar(final Context context,
			final ActionBar actionBar, final int viewId, final int navigationmode) {
		actionBar.removeAllTabs();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// This replaces every display flag with the custom-view flag alone, which clears the
		// home-as-up flag set just above. The calls after it set home, up and title again, so they
		// must stay after this line.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setNavigationMode(navigationmode);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		final LayoutInflater inflater = LayoutInflater.from(context);

		// A null parent means the layout's root gets no layout params from the XML. setCustomView
		// supplies them instead.
		return inflater.inflate(viewId, null);
	}

	private static void setCustomView(final View actionbar_view,
			final ActionBar actionBar) {
		// The custom view takes only the space its content needs and is centered in the bar.
		final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		actionBar.setCustomView(actionbar_view, params);
	}

	/**
	 * Zero-padded minutes and seconds. Minutes are not capped at 59: 125 seconds gives "02:05",
	 * and 3725 seconds gives "62:05".
	 */
	private static final String FORMAT = "%1$02d:%2$02d";

	/**
	 * One tick per second, matching the whole-second resolution of the display.
	 */
	private static final long INTERVAL = 1000;

	/**
	 * Splits whole seconds into minutes and the remainder. For example, 61 gives 61 / 60 = 1 and
	 * 61 % 60 = 1, formatted as "01:01".
	 */
	private static String getFormatedValue(final long seconds) {
		return String.format(FORMAT, seconds / 60, seconds % 60);
	}

	/**
	 * The duration is the expiry time minus the current time from TimeService, so it is measured
	 * from the moment of the call. An expiry already in the past gives zero or a negative
	 * duration; Android's CountDownTimer then finishes at once without ticking. The date must not
	 * be null, because getTime is called on it unconditionally.
	 */
	private static CountDownTimer initCountDown(final View actionbar_view,
			final Date expires, final OnTimerFinished callback) {
		final long offerExpires = expires.getTime()
				- TimeService.getInstance().currentTimeMillis();

		// The layout passed in must contain this text view; every caller uses the countdown
		// layout.
		final TextView text = (TextView) actionbar_view
				.findViewById(R.id.actionbar_countdown_text);

		// onTick receives the remaining milliseconds, and integer division truncates them to whole
		// seconds. For example, 61500 ms becomes 61 s and shows "01:01".
		final CountDownTimer t = new CountDownTimer(offerExpires, INTERVAL) {
			@Override
			public void onTick(final long millis) {
				text.setText(getFormatedValue(millis / 1000));
			}

			@Override
			public void onFinish() {
				// The last tick can leave a nonzero value on screen, so zero is written explicitly
				// before the callback runs.
				text.setText("00:00");
				callback.timerFinished();
			}
		};
		// The timer is already running when it is returned; the caller owns it and is the only one
		// able to cancel it.
		t.start();
		return t;
	}

	/**
	 * Search state for the consumer. It uses standard navigation with no tabs, and the toggle
	 * layout has the map button marked active. The search button keeps showing spaces and lots
	 * through ConsumerFlow; the park button switches to the car search through ProviderFlow.
	 */
	public static void enterSearchForLots(final Context context,
			final ActionBar actionBar, final ConsumerFlow consumerFlow,
			final ProviderFlow callback) {

		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_toggle, ActionBar.NAVIGATION_MODE_STANDARD);

		showActiveMode(customNav, true);

		final ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);

		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				consumerFlow.showSpacesAndLots();

			}
		});

		final ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);

		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.enterSearchMyCarMode();

			}
		});

		setCustomView(customNav, actionBar);

	}

	/**
	 * Standard navigation with a single cancel button, which returns the consumer to the
	 * spaces-and-lots view.
	 */
	public static void enterNavigateToParkingSpace(final Context context,
			final ActionBar actionBar, final ConsumerFlow callback) {

		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_cancel, ActionBar.NAVIGATION_MODE_STANDARD);

		final Button cancelButton = (Button) customNav
				.findViewById(R.id.actionbar_cancel_button);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.showSpacesAndLots();

			}

		});

		setCustomView(customNav, actionBar);
	}

	/**
	 * Uses exactly the same bar as navigating to a parking space.
	 */
	public static void enterNavigateToCanceledCommunityLot(
			final Context context, final ActionBar actionBar,
			final ConsumerFlow callback) {
		enterNavigateToParkingSpace(context, actionBar, callback);
	}

	/**
	 * A countdown appears only when an expiry is given; when it finishes, the consumer gets the
	 * not-in-given-time message. With a null expiry the text is set to a single space and the
	 * returned timer is null, so callers must handle null.
	 */
	public static CountDownTimer enterIAmNearby(final Context context,
			final Date expires, final ActionBar actionBar,
			final ConsumerFlow callback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_countdown,
				ActionBar.NAVIGATION_MODE_TABS);
		// This stays null when there is no expiry, and it is returned as is.
		CountDownTimer timer = null;

		if (expires != null) {
			timer = initCountDown(customNav, expires, new OnTimerFinished() {
				@Override
				public void timerFinished() {
					callback.displayMessage(R.string.consumer_not_in_given_time);
				}
			});
		} else {
			((TextView) customNav.findViewById(R.id.actionbar_countdown_text))
					.setText(" ");
		}

		// Selecting and reselecting a tab both trigger the same action, so tapping an already
		// selected tab repeats it. Unselecting does nothing.
		final Tab cancelTab = actionBar
				.newTab()
				.setText(R.string.tab_label_cancel)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
						callback.consumerCanceledOffer();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.consumerCanceledOffer();
					}
				});

		final Tab finalizeTab = actionBar
				.newTab()
				.setText(R.string.tab_label_finalize_success)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
						callback.consumerFinalizes();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.consumerFinalizes();
					}
				});

		final Tab messageTab = actionBar
				.newTab()
				.setText(R.string.tab_label_message)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.openConsumerSendMessageDialog();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.openConsumerSendMessageDialog();
					}
				});

		final Tab reportProblemTab = actionBar
				.newTab()
				.setText(R.string.tab_label_problem)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
						callback.openConsumerReportsProblemDialog();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.openConsumerReportsProblemDialog();
					}
				});

		// The tabs get positions 0 to 3 in this order. Passing false adds them without selecting
		// one, so no listener fires while the bar is being built.
		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(finalizeTab, 1, false);
		actionBar.addTab(messageTab, 2, false);
		actionBar.addTab(reportProblemTab, 3, false);

		setCustomView(customNav, actionBar);
		return timer;
	}

	/**
	 * Same countdown handling as enterIAmNearby, including a null timer for a null expiry. The
	 * tabs are cancel, message and nearby, where nearby reports that the consumer is close. There
	 * are no finalize or problem tabs.
	 */
	public static CountDownTimer enterNavigateToCommunityLot(
			final Context context, final Date expires,
			final ActionBar actionBar, final ConsumerFlow callback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_countdown,
				ActionBar.NAVIGATION_MODE_TABS);
		CountDownTimer timer = null;

		if (expires != null) {
			timer = initCountDown(customNav, expires, new OnTimerFinished() {
				@Override
				public void timerFinished() {
					callback.displayMessage(R.string.consumer_not_in_given_time);
				}
			});
		} else {
			((TextView) customNav.findViewById(R.id.actionbar_countdown_text))
					.setText(" ");
		}

		final Tab cancelTab = actionBar
				.newTab()
				.setText(R.string.tab_label_cancel)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
						callback.consumerCanceledOffer();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.consumerCanceledOffer();
					}
				});

		final Tab messageTab = actionBar
				.newTab()
				.setText(R.string.tab_label_message)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.openConsumerSendMessageDialog();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.openConsumerSendMessageDialog();
					}
				});

		final Tab nearbyTab = actionBar
				.newTab()
				.setText(R.string.tab_label_nearby)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.iAmNearBy();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.iAmNearBy();
					}
				});

		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(messageTab, 1, false);
		actionBar.addTab(nearbyTab, 2, false);

		setCustomView(customNav, actionBar);

		return timer;
	}

	/**
	 * Car search state for the provider. The toggle layout shows the park button as active, and
	 * the bar has tabs to offer the lot or set a new position with the crosshair.
	 */
	public static void enterSearchCar(Context context, ActionBar actionBar,
			final ConsumerFlow consumerFlow, final ProviderFlow callback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_toggle, ActionBar.NAVIGATION_MODE_TABS);

		showActiveMode(customNav, false);

		final ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);

		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				consumerFlow.showSpacesAndLots();

			}
		});

		final ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);

		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.enterSearchMyCarMode();

			}
		});

		final Tab offerTab = actionBar.newTab()
				.setText(R.string.tab_label_offer)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.openOfferLotDialog();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.openOfferLotDialog();
					}
				});

		final Tab crosshairTab = actionBar.newTab()
				.setText(R.string.tab_label_new_position)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.enableCrosshair();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.enableCrosshair();
					}
				});

		actionBar.addTab(offerTab, 0, false);
		actionBar.addTab(crosshairTab, 1, false);

		setCustomView(customNav, actionBar);
	}

	/**
	 * Crosshair state for moving the stored car. Every way out (both toggle buttons and the cancel
	 * tab) posts a hide-crosshair event before switching. The choose tab sets the new position
	 * without that event.
	 */
	public static void enterChangeCarPositionViaCrosshairMode(
			Context context, ActionBar actionBar,
			final ConsumerFlow consumerFlow, final ProviderFlow callback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_toggle, ActionBar.NAVIGATION_MODE_TABS);

		showActiveMode(customNav, false);

		final ImageButton searchModeButton = (ImageButton) customNav
				.findViewById(R.id.searchModeButton);

		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The crosshair is hidden first, so it does not stay on the map after the state
				// changes.
				LanlerixEventPoster.postHideCrosshairEvent();
				consumerFlow.showSpacesAndLots();

			}
		});

		final ImageButton parkModeButton = (ImageButton) customNav
				.findViewById(R.id.parkModeButton);

		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster.postHideCrosshairEvent();
				callback.enterSearchMyCarMode();

			}
		});

		final Tab cancelTab = actionBar
				.newTab()
				.setText(R.string.tab_label_cancel)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {

					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						// Cancel returns to the provider's car search, not to the consumer's
						// spaces and lots.
						LanlerixEventPoster.postHideCrosshairEvent();
						callback.enterSearchMyCarMode();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						LanlerixEventPoster.postHideCrosshairEvent();
						callback.enterSearchMyCarMode();
					}
				});

		final Tab crosshairTab = actionBar
				.newTab()
				.setText(R.string.tab_label_choose)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {

					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						callback.setNewPositionForStoredCar();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						callback.setNewPositionForStoredCar();
					}
				});

		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(crosshairTab, 1, false);

		setCustomView(customNav, actionBar);
	}

	/**
	 * The start date goes straight to initCountDown, so a null date throws a NullPointerException;
	 * unlike the consumer variants, there is no blank-text fallback. On finish, the supplied
	 * callback runs after the text is set to 00:00. The only tab is cancel.
	 */
	public static CountDownTimer enterLotOffered(final Context context,
			final Date lotStartDate, final ActionBar actionBar,
			final ProviderFlow flowCallback,
			final OnTimerFinished countDownCallback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_countdown,
				ActionBar.NAVIGATION_MODE_TABS);

		final CountDownTimer timer = initCountDown(customNav, lotStartDate,
				countDownCallback);

		final Tab cancelTab = actionBar
				.newTab()
				.setText(R.string.tab_label_cancel)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {

					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						flowCallback.providerCancelsOffer();
					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						flowCallback.providerCancelsOffer();

					}
				});
		
		actionBar.addTab(cancelTab, 0, false);

		setCustomView(customNav, actionBar);
		
		return timer;

	}

	/**
	 * Marks exactly one of the two toggle buttons as active, with the search button active when
	 * searchMode is true. The view must come from the toggle layout, which holds both buttons.
	 */
	private static void showActiveMode(View customNav, boolean searchMode) {
		final ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);
		final ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);
		
		if (searchMode) {
			searchModeButton.setImageResource(R.drawable.ic_action_map_active);
			parkModeButton.setImageResource(R.drawable.ic_action_place_not_active);
		} else {
			searchModeButton.setImageResource(R.drawable.ic_action_map_not_active);
			parkModeButton.setImageResource(R.drawable.ic_action_place_active);			
		}
	}

	/**
	 * Same countdown as enterLotOffered, and it likewise needs a non-null date. It adds finalize
	 * and report-problem tabs after cancel, at positions 0 to 2.
	 */
	public static CountDownTimer enterConsumerIsNearby(final Context context,
			final Date lotStartDate, final ActionBar actionBar,
			final ProviderFlow flowCallback,
			final OnTimerFinished countDownCallback) {
		final View customNav = initActionBar(context, actionBar,
				R.layout.actionbar_countdown,
				ActionBar.NAVIGATION_MODE_TABS);

		final CountDownTimer timer = initCountDown(customNav, lotStartDate,
				countDownCallback);

		final Tab cancelTab = actionBar
				.newTab()
				.setText(R.string.tab_label_cancel)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {

					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						flowCallback.providerCancelsOffer();
					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						flowCallback.providerCancelsOffer();

					}
				});
		
		final Tab finalizeTab = actionBar
				.newTab()
				.setText(R.string.tab_label_finalize_success)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
						flowCallback.providerFinalizes();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						flowCallback.providerFinalizes();
					}
				});

		final Tab reportProblemTab = actionBar
				.newTab()
				.setText(R.string.tab_label_problem)
				.setTabListener(new TabListener() {

					@Override
					public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
					}

					@Override
					public void onTabSelected(Tab arg0, FragmentTransaction arg1) {

						flowCallback.openProviderReportsProblemDialog();

					}

					@Override
					public void onTabReselected(Tab arg0,
							FragmentTransaction arg1) {
						flowCallback.openProviderReportsProblemDialog();
					}
				});		
		
		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(finalizeTab, 1, false);
		actionBar.addTab(reportProblemTab, 2, false);

		setCustomView(customNav, actionBar);

		return timer;
	}
}
