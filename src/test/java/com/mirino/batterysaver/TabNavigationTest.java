/*
 * Tests the three tab activities and the application lifecycle through the log lines they write.
 * For each pair of footer positions, a freshly built tab must show its own selected icon, and a
 * click either does nothing on its own position or starts the other tab with CLEAR_TOP, finishes
 * itself and logs one event. Both pager adapters must give three pages and null past the end.
 * setUp gives the phone a battery and runs AsyncTask work inline before each test.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TabNavigationTest {
	/**
	 * Parallel arrays indexed by footer position: index i holds the tab activity, its selected
	 * icon and the event logged when that tab is opened.
	 */
	static final Class<?>[] TABS = { BoostActivity.class, SaverActivity.class, WasterActivity.class };
	static final int[] ICONS = { R.drawable.selectedbattery, R.drawable.selectedbolt, R.drawable.selectedwaster };
	static final String[] EVENTS = { "Boost Screen Clicked", "Saver Screen Clicked", "Waster Screen Clicked" };

	@Before
	public void setUp() {
		// Sends the sticky battery intent before any activity is built.
		TestPhone.setBattery(50, 100, 300);
		// The waster list loads at once instead of on a background thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Returns the messages ShadowLog holds for the tag, oldest first; callers clear the log
	 * beforehand so only the action under test is compared.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void footerOpensTheOtherTabsAndFinishesThisOne() {
		// Nine cases, each on a new activity because a click on another tab finishes the current
		// one; e.g. from=0, to=2 clicks Waster on BoostActivity and expects WasterActivity and
		// "logEvent Waster Screen Clicked".
		for (int from = 0; from < 3; from++) {
			for (int to = 0; to < 3; to++) {
				TabbedActivity activity = (TabbedActivity) Robolectric.buildActivity(TABS[from].asSubclass(TabbedActivity.class)).setup().get();
				LinearLayout bottom = activity.findViewById(R.id.footerBottomSelect);
				// Each footer child is a LinearLayout whose first child is the icon.
				ImageView icon = (ImageView) ((LinearLayout) bottom.getChildAt(from)).getChildAt(0);
				assertEquals(ICONS[from], shadowOf(icon.getDrawable()).getCreatedFromResId());

				// Clearing drops the lines written by setup, so the event list must hold exactly
				// the click's entry.
				ShadowLog.clear();
				bottom.getChildAt(to).performClick();
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (from == to) {
					assertNull(next);
					assertFalse(activity.isFinishing());
					assertTrue(logs("FlurryAgent").isEmpty());
				} else {
					assertEquals(TABS[to].getName(), next.getComponent().getClassName());
					// assertEquals on the whole flag set, so any flag besides CLEAR_TOP fails the
					// test.
					assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
					assertTrue(activity.isFinishing());
					assertEquals(List.of("logEvent " + EVENTS[to]), logs("FlurryAgent"));
				}
			}
		}
	}

	@Test
	public void pagerAdaptersGiveTheThreePages() {
		// A bare FragmentActivity exists only to supply the FragmentManager both adapters take.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CollectionPagerAdapter adapter = new CollectionPagerAdapter(activity.getSupportFragmentManager(), activity);
		TabPagerAdapter_DEPRECATED deprecated = new TabPagerAdapter_DEPRECATED(activity.getSupportFragmentManager());

		assertEquals(3, adapter.getCount());
		assertEquals(3, deprecated.getCount());
		Class<?>[] pages = { Android.class, Ios.class, Windows.class };
		String[] titles = { "Boost", "Savers", "Wasters" };
		for (int i = 0; i < 3; i++) {
			// The adapters differ only on page 0, where the current adapter gives BoostFragment
			// and the deprecated one gives Android.
			assertEquals(i == 0 ? BoostFragment.class : pages[i], adapter.getItem(i).getClass());
			assertEquals(pages[i], deprecated.getItem(i).getClass());
			assertEquals(titles[i], adapter.getPageTitle(i));
		}
		assertNull(adapter.getItem(3));
		assertNull(deprecated.getItem(3));
	}

	@Test
	public void applicationAndTabLifecycleReachTheStandIns() {
		// Not cleared first: these lines come from the Application, created before the test body
		// runs; the Bugsnag list must hold one init only.
		assertEquals(List.of("init com.mirino.batterysaver"), logs("Bugsnag"));
		assertTrue(logs("Adjust").contains("onCreate"));
		assertTrue(logs("FlurryAgent").contains("init"));

		// As in a new process: other tests leave their tabs started
		TabbedActivity.APP_HAS_BEEN_OPENED = false;
		TabbedActivity.STARTED_TABS = 0;
		ShadowLog.clear();
		// One tab alone through resume, pause and stop must log resume then pause under Adjust and
		// start and end a session under FlurryAgent.
		Robolectric.buildActivity(BoostActivity.class).setup().pause().stop();
		assertEquals(List.of("onResume", "onPause"), logs("Adjust"));
		List<String> flurry = logs("FlurryAgent");
		assertTrue(flurry.contains("onStartSession"));
		assertTrue(flurry.contains("logEvent App Opened"));
		assertEquals("onEndSession", flurry.get(flurry.size() - 1));

		// A tab switch starts the new tab before the old one stops, and the session goes on
		ShadowLog.clear();
		ActivityController<BoostActivity> home = Robolectric.buildActivity(BoostActivity.class).setup();
		// Called directly with a null view, as a footer click would call it.
		home.get().openSaverActivity(null);
		home.pause();
		ActivityController<SaverActivity> saver = Robolectric.buildActivity(SaverActivity.class).setup();
		home.stop().destroy();
		// Stopping and destroying the old tab after the new one started must not end the session.
		assertFalse(logs("FlurryAgent").contains("onEndSession"));
		saver.pause().stop();
		flurry = logs("FlurryAgent");
		// Exactly one session start across both tabs, and the end comes only when the last tab
		// stops.
		assertEquals(1, flurry.stream().filter("onStartSession"::equals).count());
		assertEquals("onEndSession", flurry.get(flurry.size() - 1));
	}
}
