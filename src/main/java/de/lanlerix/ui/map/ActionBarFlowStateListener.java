/*
 * Keeps the support action bar of a MapActivity2 in step with the application's flow state.
 * setActivity attaches or detaches the listener: attaching registers it with the application and
 * draws the bar for the current state, detaching stops the countdown and unregisters. Each state
 * change goes through initActionBar(FlowState), which cancels any running countdown and then calls
 * one enter method; that method inflates a layout, adds tabs and installs the custom view. Tab and
 * button taps post UI events through LanlerixEventPoster2 or open dialogs on the activity. Screens
 * that show an expiry return their CountDownTimer, which is kept in the shared countDownTimer
 * field so that the next redraw or a detach can cancel it.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.ActionBar.Tab;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.event.UIEventSource;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.PostAction;
import de.lanlerix.utilities.TimeService;

import java.util.Date;

/**
 * Class to manage changes in flow state and update ActionBar accordingly.
 * 
 */
public class ActionBarFlowStateListener implements FlowStateChangeListener {

	private static final String TAG = "ActionBarFlowStateListener";

	/**
	 * Minutes and seconds, each zero-padded to at least two digits; for example 125 seconds prints
	 * as 02:05.
	 */
	private final static String FORMAT = "%1$02d:%2$02d";

	/**
	 * Countdown tick length in milliseconds; it is also the divisor that turns the remaining
	 * milliseconds into whole seconds for display.
	 */
	private static final long INTERVAL = 1000;

	/**
	 * The community lot, and its expiry, is read from here again on every redraw rather than
	 * cached in this listener.
	 */
	private LanlerixPreferences pref;

	/**
	 * Null while detached; initActionBar(FlowState) does nothing while this is null or the
	 * activity is finishing.
	 */
	private MapActivity2 activity;

	/**
	 * At most one running countdown is owned here at a time; every redraw cancels it before a new
	 * one may be stored.
	 */
	private CountDownTimer countDownTimer;

	private LanlerixApplication application;

	/**
	 * Registration does not happen here; it waits until setActivity is called with a non-null
	 * activity.
	 */
	public ActionBarFlowStateListener(LanlerixApplication application) {
		pref = application.getPreferences();
		this.application = application;
	}

	/**
	 * A non-null activity attaches the listener and null detaches it, so it is meant to be called
	 * with the activity on attach and with null on teardown.
	 */
	public void setActivity(MapActivity2 activity) {
		this.activity = activity;
		Log.d(TAG, "ActionBarFlowStateListener setActivity " + activity);
		if (activity != null) {
			application.registerFlowStateChangeListener(this);
			// Draws the bar for the state the application is already in, instead of waiting for
			// the next change.
			initActionBar(application.getFlowState());
		} else {
			// The timer is stopped first, so that no tick keeps writing into the bar of an
			// activity that has gone away.
			stopTimer();
			application.unregisterFlowStateChangeListener(this);
		}
	}

	/**
	 * Cancels the countdown and clears the field; with no timer running it does nothing, so it can
	 * be called on every redraw.
	 */
	private void stopTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	@Override
	public void onFlowStateChange(FlowState flowState) {
		initActionBar(flowState);
	}

	@Override
	public int getPriorityOfFlowChangeListener() {
		return 800;
	}

	private void initActionBar(FlowState flowState) {
		// Flow changes that arrive while no activity is attached, or while it is finishing, are
		// dropped; setActivity redraws from the current state on the next attach.
		if (activity != null && !activity.isFinishing()) {
			ActionBar actionBar = activity.getSupportActionBar();
			// Stopped before the switch, so a state that shows no countdown never leaves an older
			// timer ticking into a view that has been replaced.
			stopTimer();

			switch (flowState) {
			case COMMUNITY_LOT_CHOSEN: {
				// The lot's expiry may be null here; enterNavigateToCommunityLot then blanks the
				// countdown text and returns a null timer.
				CommunityLot lot = pref.readCommunityLot();
				countDownTimer = enterNavigateToCommunityLot(activity, lot.getExpires(), actionBar);
			}
				break;
			// A lot canceled by the provider shows the same cancel-only bar as navigating to a
			// parking space.
			case CANCELED_BY_PROVIDER:
				enterNavigateToCanceledCommunityLot(activity, actionBar);
				break;
			// A recommended lot and a plain lot search share the search bar, with the search icon
			// shown active.
			case COMMUNITY_LOT_RECOMMENDED:
			case SEARCH_FOR_LOTS:
				enterSearchForLots(activity, actionBar);
				break;
			// Both states fall back to the offered-lot bar; initActionBarForLotOffered stores the
			// countdown in countDownTimer itself, so nothing is assigned here.
			case CANCELED_BY_CONSUMER:
			case CONSUMER_FOUND:
				initActionBarForLotOffered(pref.readCommunityLot());
				break;
			case CONSUMER_IS_NEARBY:
				countDownTimer = enterConsumerIsNearby(activity, pref.readCommunityLot().getExpires(), actionBar);
				break;
			case I_AM_NEARBY: {
				CommunityLot lot = pref.readCommunityLot();
				countDownTimer = enterIAmNearby(activity, lot.getExpires(), actionBar);
			}
				break;
			case OFFERED_LOT:
				initActionBarForLotOffered(pref.readCommunityLot());
				break;
			case PARKING_SPACE_CHOSEN:
				enterNavigateToParkingSpace(activity, actionBar);
				break;
			case SEARCH_CAR:
				enterSearchCar(activity, actionBar);
				break;
			case NEW_POSITION_FOR_CAR:
				// The crosshair is shown on the map before the bar is rebuilt for choosing the new
				// car position.
				activity.showCrosshair();
				enterChangeCarPositionViaCrosshairMode(activity, actionBar);
				break;
			default:
				// Any other state keeps the previous bar, but its countdown has already been
				// stopped, so the shown time freezes.
				break;

			}
		}
	}

	/**
	 * Car-mode toggle with the park icon active, plus two tabs: cancel posts CAR_MODE to leave
	 * position picking, and choose posts CHOOSE_POSITION.
	 */
	private void enterChangeCarPositionViaCrosshairMode(Context context, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_toggle,
		        ActionBar.NAVIGATION_MODE_TABS);

		showActiveMode(customNav, false);
		ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);
		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.SEARCH_MODE);
			}

		});
		ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);
		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
			}

		});

		// Reselect posts the same event as select, so tapping a tab that is already selected still
		// acts.
		Tab cancelTab = actionBar.newTab().setText(R.string.tab_label_cancel)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
			        }
		        });

		Tab newPositionTab = actionBar.newTab().setText(R.string.tab_label_choose)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CHOOSE_POSITION);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CHOOSE_POSITION);
			        }
		        });

		// Tabs are added unselected, so building the bar fires no tab listener and posts no event
		// by itself.
		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(newPositionTab, 1, false);

		setCustomView(customNav, actionBar);
	}

	/**
	 * Standard navigation mode with no tabs; only the search/park toggle is shown, with the search
	 * icon active.
	 */
	private void enterSearchForLots(Context context, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_toggle,
		        ActionBar.NAVIGATION_MODE_STANDARD);

		showActiveMode(customNav, true);
		ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);
		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.SEARCH_MODE);
			}

		});
		ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);
		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
			}

		});

		setCustomView(customNav, actionBar);
	}

	/**
	 * Fetches the bar from the activity field and relies on the caller having checked that the
	 * activity is attached.
	 */
	private void initActionBarForLotOffered(CommunityLot communityLot) {
		ActionBar actionBar = activity.getSupportActionBar();
		countDownTimer = enterLotOffered(activity, communityLot.getExpires(), actionBar);
	}

	/**
	 * Countdown to the lot's expiry plus a single cancel tab that posts PROVIDER_CANCELS_OFFER;
	 * the started timer is returned for the caller to keep.
	 */
	private CountDownTimer enterLotOffered(Context context, Date expires, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_countdown,
		        ActionBar.NAVIGATION_MODE_TABS);
		CountDownTimer timer = initCountDown(customNav, expires);

		Tab cancelTab = actionBar.newTab().setText(R.string.tab_label_cancel)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_CANCELS_OFFER);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_CANCELS_OFFER);
			        }
		        });
		actionBar.addTab(cancelTab, 0, false);
		setCustomView(customNav, actionBar);
		return timer;
	}

	/**
	 * Same bar as navigating to a parking space: one cancel button and no tabs or countdown.
	 */
	private void enterNavigateToCanceledCommunityLot(Context context, ActionBar actionBar) {
		enterNavigateToParkingSpace(context, actionBar);
	}

	/**
	 * Static, so it needs only a context and an action bar and no listener instance; the button
	 * posts PARKING_SPACE_CANCEL.
	 */
	public static void enterNavigateToParkingSpace(Context context, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_cancel,
		        ActionBar.NAVIGATION_MODE_STANDARD);

		Button cancelButton = (Button) customNav.findViewById(R.id.actionbar_cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.PARKING_SPACE_CANCEL);
			}

		});

		setCustomView(customNav, actionBar);
	}

	/**
	 * Toggle with the park icon active, plus tabs for offering the lot and for choosing a new car
	 * position.
	 */
	private void enterSearchCar(Context context, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_toggle,
		        ActionBar.NAVIGATION_MODE_TABS);

		showActiveMode(customNav, false);
		ImageButton searchModeButton = (ImageButton) customNav.findViewById(R.id.searchModeButton);
		searchModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.SEARCH_MODE);
			}

		});
		ImageButton parkModeButton = (ImageButton) customNav.findViewById(R.id.parkModeButton);
		parkModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanlerixEventPoster2.postUIEvent(UIEventSource.CAR_MODE);
			}

		});

		Tab offerTab = createTab(actionBar, R.string.tab_label_offer, new PostAction() {
			@Override
			public void afterAction() {
				LanlerixEventPoster2.postUIEvent(UIEventSource.OFFER_LOT);
			}
		});

		Tab newPositionTab = createTab(actionBar, R.string.tab_label_new_position, new PostAction() {
			@Override
			public void afterAction() {
				LanlerixEventPoster2.postUIEvent(UIEventSource.NEW_POSITION);
			}
		});

		actionBar.addTab(offerTab, 0, false);
		actionBar.addTab(newPositionTab, 1, false);

		setCustomView(customNav, actionBar);
	}

	/**
	 * Select and reselect of the returned tab both run the given action.
	 */
	private static Tab createTab(ActionBar actionBar, int labelId, PostAction action) {
		return actionBar.newTab().setText(labelId).setTabListener(new SimpleTabListener(action));
	}

	/**
	 * Reduces the three tab callbacks to the single PostAction: select and reselect run it and
	 * unselect does nothing.
	 */
	private static class SimpleTabListener implements ActionBar.TabListener {
		private PostAction action;

		public SimpleTabListener(PostAction action) {
			this.action = action;
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
			action.afterAction();
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
			action.afterAction();
		}
	}

	/**
	 * Provider-side bar while the consumer is close: countdown plus cancel, finalize and problem
	 * tabs. The timer is started before the tabs are added.
	 */
	private CountDownTimer enterConsumerIsNearby(Context context, Date expires, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_countdown,
		        ActionBar.NAVIGATION_MODE_TABS);

		CountDownTimer timer = initCountDown(customNav, expires);

		Tab cancelTab = actionBar.newTab().setText(R.string.tab_label_cancel)
		        .setTabListener(new ActionBar.TabListener() {

			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_CANCELS_OFFER);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_CANCELS_OFFER);
			        }
		        });

		Tab finalizeTab = actionBar.newTab().setText(R.string.tab_label_finalize_success)
		        .setTabListener(new ActionBar.TabListener() {

			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_FINALIZES);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.PROVIDER_FINALIZES);
			        }
		        });

		Tab reportProblemTab = actionBar.newTab().setText(R.string.tab_label_problem)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        // Reads the activity field when the tab is tapped, not when the tab was
				        // built.
				        activity.openProviderReportsProblemDialog();
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        activity.openProviderReportsProblemDialog();
			        }
		        });

		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(finalizeTab, 1, false);
		actionBar.addTab(reportProblemTab, 2, false);
		setCustomView(customNav, actionBar);
		return timer;
	}

	/**
	 * Consumer-side bar while heading to a community lot: countdown plus cancel, message and
	 * nearby tabs.
	 */
	private CountDownTimer enterNavigateToCommunityLot(Context context, Date expires, ActionBar actionBar) {

		View customNav = initActionBar(context, actionBar, R.layout.actionbar_countdown,
		        ActionBar.NAVIGATION_MODE_TABS);
		// Stays null when no expiry is known, so the field this result is stored in is cleared as
		// well.
		CountDownTimer timer = null;
		if (expires != null) {
			timer = initCountDown(customNav, expires);
		} else {
			TextView text = (TextView) customNav.findViewById(R.id.actionbar_countdown_text);
			// With no expiry the countdown text is set to a single space and no timer runs.
			text.setText(" ");
		}

		Tab cancelTab = actionBar.newTab().setText(R.string.tab_label_cancel)
		        .setTabListener(new ActionBar.TabListener() {

			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_CANCEL_OFFER);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_CANCEL_OFFER);
			        }
		        });

		Tab messageTab = actionBar.newTab().setText(R.string.tab_label_message)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_MESSAGE);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_MESSAGE);
			        }
		        });

		Tab nearbyTab = actionBar.newTab().setText(R.string.tab_label_nearby)
		        .setTabListener(new ActionBar.TabListener() {

			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_NEARBY);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_NEARBY);
			        }
		        });

		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(messageTab, 1, false);
		actionBar.addTab(nearbyTab, 2, false);
		setCustomView(customNav, actionBar);
		return timer;
	}

	/**
	 * Consumer-side bar once near the lot: cancel, finalize, message and problem tabs, with the
	 * same null-expiry handling as enterNavigateToCommunityLot.
	 */
	private CountDownTimer enterIAmNearby(Context context, Date expires, ActionBar actionBar) {
		View customNav = initActionBar(context, actionBar, R.layout.actionbar_countdown,
		        ActionBar.NAVIGATION_MODE_TABS);
		CountDownTimer timer = null;
		if (expires != null) {
			timer = initCountDown(customNav, expires);
		} else {
			TextView text = (TextView) customNav.findViewById(R.id.actionbar_countdown_text);
			text.setText(" ");
		}

		Tab cancelTab = actionBar.newTab().setText(R.string.tab_label_cancel)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_CANCEL_OFFER);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_CANCEL_OFFER);
			        }
		        });

		Tab finalizeTab = actionBar.newTab().setText(R.string.tab_label_finalize_success)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_FINALIZES);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_FINALIZES);
			        }
		        });

		Tab messageTab = actionBar.newTab().setText(R.string.tab_label_message)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_MESSAGE);
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        LanlerixEventPoster2.postUIEvent(UIEventSource.CONSUMER_MESSAGE);
			        }
		        });

		Tab reportProblemTab = actionBar.newTab().setText(R.string.tab_label_problem)
		        .setTabListener(new ActionBar.TabListener() {
			        @Override
			        public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
				        activity.openConsumerReportsProblemDialog();
			        }

			        @Override
			        public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
			        }

			        @Override
			        public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
				        activity.openConsumerReportsProblemDialog();
			        }
		        });

		// Positions 0 to 3 fix the tab order from left to right; every tab starts unselected.
		actionBar.addTab(cancelTab, 0, false);
		actionBar.addTab(finalizeTab, 1, false);
		actionBar.addTab(messageTab, 2, false);
		actionBar.addTab(reportProblemTab, 3, false);
		setCustomView(customNav, actionBar);
		return timer;
	}

	/**
	 * The custom view wraps its content and is centred in the bar.
	 */
	private static void setCustomView(View customNav, ActionBar actionBar) {
		LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		        Gravity.CENTER);
		actionBar.setCustomView(customNav, params);
	}

	/**
	 * Resets the bar for a new screen and returns the inflated layout; every enter method calls
	 * this first.
	 */
	private static View initActionBar(Context context, ActionBar actionBar, int layout, int navigationMode) {
		// Clears the previous screen's tabs, so tabs never pile up across redraws.
		actionBar.removeAllTabs();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// This call replaces every display flag with custom-view only, so the home and title
		// settings that follow re-apply what it turned off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setNavigationMode(navigationMode);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the layout params come only from setCustomView.
		return inflater.inflate(layout, null);
	}

	/**
	 * True marks the map (search) icon active and the place (park) icon inactive; false does the
	 * reverse.
	 */
	private static void showActiveMode(View view, boolean searchMode) {
		ImageButton searchModeButton = (ImageButton) view.findViewById(R.id.searchModeButton);
		ImageButton parkModeButton = (ImageButton) view.findViewById(R.id.parkModeButton);
		if (searchMode) {
			searchModeButton.setImageResource(R.drawable.ic_action_map_active);
			parkModeButton.setImageResource(R.drawable.ic_action_place_not_active);
		} else {
			searchModeButton.setImageResource(R.drawable.ic_action_map_not_active);
			parkModeButton.setImageResource(R.drawable.ic_action_place_active);
		}
	}

	private static CountDownTimer initCountDown(View customNav, Date expires) {
		// Remaining time is measured against the TimeService clock; an expiry already in the past
		// gives zero or less, and CountDownTimer then finishes at once and shows 00:00.
		long millisInFuture = expires.getTime() - TimeService.getInstance().currentTimeMillis();
		final TextView text = (TextView) customNav.findViewById(R.id.actionbar_countdown_text);
		CountDownTimer t = new CountDownTimer(millisInFuture, INTERVAL) {
			public void onTick(long millisUntilFinished) {
				// Integer division truncates: 90500 ms left gives 90 seconds and shows 01:30,
				// while 999 ms left shows 00:00 before onFinish runs.
				text.setText(getFormatedValue(millisUntilFinished / INTERVAL));
			}

			public void onFinish() {
				text.setText("00:00");
			}
		};
		t.start();
		return t;
	}

	/**
	 * Minutes are not capped at 59: 7500 seconds gives 125 minutes and 0 seconds and prints as
	 * 125:00.
	 */
	private static String getFormatedValue(long seconds) {
		return String.format(FORMAT, seconds / 60, seconds % 60);
	}
}
