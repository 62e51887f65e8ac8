/*
 * Hosts the main screen of the FTP client, a five-page ViewPager (sites, local, remote, queue,
 * log) with a navigation drawer and a toolbar that shows either a tab bar or a spinner. Each page
 * fragment reports itself through onFragmentAttached. Once all five are known, the launch intent
 * is handled, and later intents arrive through onNewIntent and a local settings broadcast. Dialog
 * show and dismiss callbacks keep a running count that blocks new connection intents while any
 * dialog is up. Broadcast receivers are registered in onCreate/onStart and released in
 * onDestroy/onStop in matching pairs.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("RtlHardcoded")
public final class MainActivity
        extends BaseActivity
        implements DialogListener
{

	/**
	 * Page descriptors in pager order; the indices 0 to 4 here must match the switch in
	 * currentFragment and the literal 3 used for the queue tab.
	 */
	private TabInfo[] tabs;

	private ViewPager pager;

	private TabBar tabBar;

	private SitesFragment sitesFragment;

	private LocalBrowserFragment localFragment;

	private RemoteBrowserFragment remoteFragment;

	private QueueFragment queueFragment;

	private LogFragment logFragment;

	/**
	 * Refreshes the queue page on each local broadcast with the sync action; live between onStart
	 * and onStop.
	 */
	private BroadcastReceiver syncReceiver;

	/**
	 * Rebuilds the drawer menu when external media is mounted or unmounted; registered in onStart,
	 * unregistered in onStop.
	 */
	private BroadcastReceiver mediaReceiver;

	/**
	 * Applies settings changes sent as local broadcasts; registered in onCreate and released in
	 * onDestroy.
	 */
	private BroadcastReceiver intentReceiver;

	/**
	 * True when onCreate received saved state, which suppresses handling the launch intent a
	 * second time after a recreation.
	 */
	private boolean wasRestored;

	/**
	 * Set from saved state so onStart can reopen the drawer once, then cleared.
	 */
	private boolean restoreDrawerOpen;

	/**
	 * Number of dialogs currently showing, raised in onDialogShowing and lowered in
	 * onDialogDismissed; a positive value makes handleIntent refuse intents from onNewIntent.
	 */
	private int dialogCount;

	/**
	 * Drawer item chosen while the drawer was open; it is acted on only after the drawer finishes
	 * closing, then reset to null.
	 */
	private MenuItem pendingMenuItem;

	private Spinner toolbarSpinner;

	/**
	 * Last menu populated in onCreateOptionsMenu, kept so refreshOptionsMenu can compare against
	 * it.
	 */
	private Menu optionsMenu;

	private DrawerLayout drawerLayout;

	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

	/**
	 * Called from onFragmentAttached once all five fragments are present, so handleIntent can rely
	 * on sitesFragment being set.
	 */
	private void processLaunchIntent()
	{
		if (!wasRestored)
			handleIntent(getIntent(), false);
	}

	private void sendFeedback()
	{
		try
		{
			String productName = ClientApplication.getInstance().getProductName();

			// Builds a mailto intent whose subject is the product name followed by " feedback".
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromParts("mailto", "feedback@mail.example", null)).putExtra(Intent.EXTRA_SUBJECT, productName + " feedback");

			startActivity(Intent.createChooser(intent, FileUtils.getResString(R.string.send_feedback_with)));
		}
		catch (ActivityNotFoundException e)
		{
			// Reached when no installed app can handle the chooser.
			showSnackbarRes(R.string.activity_not_found, Snackbar.LENGTH_SHORT);
		}
	}

	private void openSdCardSetup()
	{
		startActivity(new Intent(this, SdCardAccessActivity.class));
	}

	private void confirmExit()
	{
		// With the setting off the activity finishes at once; with it on, exit happens only if the
		// positive button is chosen, and nothing happens if the drawer fragment cannot be found.
		if (ClientApplication.getInstance().getSettings().isConfirmBeforeExiting())
		{
			DrawerFragment fragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);

			if (fragment != null)
			{
				fragment.showDialog(new MessageDialog(getString(R.string.confirm), getString(R.string.confirm_exit_message), null, getString(R.string.exit), getString(R.string.cancel), null, new MessageDialog.ChoiceListener()
				{
					@Override
					public void onChoose(int buttonId)
					{
						if (buttonId == DialogInterface.BUTTON_POSITIVE)
							finish();
					}
				}));
			}
		}
		else
			finish();
	}

	private void refreshDrawer()
	{
		DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);

		drawerFragment.refreshMenu();
	}

	@SuppressLint("RtlHardcoded")
	private void setupDrawer()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

		// The toggle reacts to drawer state: opening shows any pending tour, and closing first
		// runs the deferred drawer item so its screen starts after the drawer is out of the way.
		drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, (Toolbar) findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				showPendingTour();
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				if (pendingMenuItem != null)
				{
					onDrawerItemSelected();

					pendingMenuItem = null;
				}

				showPendingTour();
			}
		};

		drawerLayout.addDrawerListener(drawerToggle);

		drawerLayout.setStatusBarBackground(R.drawable.about_background);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The built-in hamburger indicator is turned off and a themed navigation icon is set
		// instead; the click listener below then opens the drawer manually.
		drawerToggle.setDrawerIndicatorEnabled(false);

		((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(FileUtils.getThemeDrawable(this, R.attr.menuAction));

		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}

	@SuppressLint("InflateParams")
	private void setupToolbarSpinner()
	{
		tabBar = (TabBar) findViewById(R.id.tab_bar);

		// Needs pager to exist already, which is why setupPager runs before this method in
		// onCreate.
		tabBar.setViewPager(pager);

		toolbarSpinner = (Spinner) getLayoutInflater().inflate(R.layout.toolbar_spinner, null);

		List<String> spinnerItems = new ArrayList<>();

		for (TabInfo info : tabs)
			spinnerItems.add(info.title);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_dropdown_item, spinnerItems);

		// The dropdown rows and the collapsed view use swapped layout names here; this is how the
		// spinner's two layouts are assigned.
		adapter.setDropDownViewResource(R.layout.toolbar_spinner_item);

		toolbarSpinner.setAdapter(adapter);

		toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Switches pages without animation; onPageSelected then moves the spinner back to
				// the same position.
				pager.setCurrentItem(position, false);
			}
		});

		getSupportActionBar().setCustomView(toolbarSpinner);
	}

	private void setupPager()
	{
		pager = (ViewPager) findViewById(R.id.pager);

		android.support.v4.app.FragmentPagerAdapter pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				return tabs.length;
			}

			@Override
			public android.support.v4.app.Fragment getItem(int position)
			{
				// Creates each page by class name from tabs, so the order of tabs decides which
				// fragment sits at each index.
				return android.support.v4.app.Fragment.instantiate(MainActivity.this, tabs[position].className);
			}
		};

		pager.setAdapter(pagerAdapter);

		// With a limit of tabs.length - 1 (4 for five tabs) every page is kept alive, so the five
		// fragment references stay valid and areFragmentsReady can become true.
		pager.setOffscreenPageLimit(tabs.length - 1);

		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// A page change rebuilds the options menu for the new fragment and keeps the
				// spinner in step with the pager.
				supportInvalidateOptionsMenu();

				toolbarSpinner.setSelection(position);

				showPendingTour();
			}
		});
	}

	/**
	 * Handles an intent sent to this activity: either selects the queue tab or
	 * connects to the site given by the intent's URI.
	 *
	 * @param intent	    The intent to handle.
	 * @param calledFromOnNewIntent
	 *                  Whether this method is being called from {link Activity#onNewIntent} method.
	 *                  If not then the launch intent is being handled.
	 */
	private void handleIntent(Intent intent, boolean calledFromOnNewIntent)
	{
		Site site;

		// Intents without an action, relaunched from the recent apps list, or plain launcher
		// intents carry nothing to act on.
		if (intent.getAction() == null)
			return;

		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
			return;

		if (intent.getAction().equals(Intent.ACTION_MAIN))
			return;

		// The queue focus action always selects tab 3 for a launch intent; from onNewIntent it
		// does so only if another tab is showing and no dialog is open, otherwise it falls through
		// to the checks below.
		if (intent.getAction().equals(IntentKeys.actionFocus) && (!calledFromOnNewIntent || !isTabSelected(3) && dialogCount == 0))
		{
			selectTab(3);

			return;
		}

		// An open dialog means the user is mid-task, so a new connection request is rejected with
		// a toast instead of starting a connect.
		if (calledFromOnNewIntent && dialogCount > 0)
		{
			FileUtils.showToastRes(R.string.app_busy, -1);

			return;
		}

		Uri uri = intent.getData();

		if (uri == null)
			return;

		boolean manualLogin = false;

		// Only ftp, ftps and ftpes URIs are parsed into a new site; java.net.URI is used because
		// it splits out user info, host, port and path.
		if (uri.getScheme().equals("ftp") || uri.getScheme().equals("ftps") || uri.getScheme().equals("ftpes"))
		{
			URI parsedUri;

			try
			{
				parsedUri = new URI(uri.toString());
			}
			catch (URISyntaxException e)
			{
				return;
			}

			String host = parsedUri.getHost();

			int port = parsedUri.getPort();

			FileEntry protocol = ClientApplication.getInstance().findProtocolByScheme(parsedUri.getScheme());

			if (port == -1)
				port = protocol.getIconId();

			String username = "";
			String password = "";

			String userInfo = parsedUri.getUserInfo();

			if (userInfo != null)
			{
				// The user info splits at its first colon: "u:p" gives username "u" and password
				// "p", "a:b:c" gives "a" and "b:c", and "u" with no colon gives username "u" with
				// an empty password and requests a manual login.
				int colonIndex = userInfo.indexOf(":");

				if (colonIndex == -1)
				{
					username = userInfo;

					manualLogin = true;
				}
				else
				{
					username = userInfo.substring(0, colonIndex);

					password = userInfo.substring(colonIndex + 1);
				}
			}

			String path = parsedUri.getPath();

			// Fills the remaining site fields with fixed values: the default local directory from
			// settings, the URI path as the remote directory, prefer-secure mode, UTC and
			// ISO-8859-1.
			site = new Site("",
			                protocol,
			                host,
			                port,
			                username,
			                password,
			                "",
			                false,
			                ClientApplication.getInstance().getSettings().getDefaultLocalDirectory(),
			                path,
			                true,
			                Site.SecurityMode.PREFER_SECURE,
			                false,
			                false,
			                "UTC",
			                "ISO-8859-1",
			                "",
			                false,
			                "",
			                "",
			                false,
			                false,
			                false,
			                0,
			                "",
			                0,
			                "",
			                "");
		}
		else if (uri.getScheme().equals(getPackageName()))  // the app's own scheme
		{
			// URIs using the package name as scheme are resolved by the application; a null result
			// means nothing to connect to.
			site = ClientApplication.getInstance().resolveFileSource(uri);

			if (site == null)
				return;
		}
		else
			return;  // neither "ftp", "ftps", "ftpes" nor the app's own scheme

		if (sitesFragment != null)
			sitesFragment.connectSite(site, manualLogin);
	}

	private void handleActionIntent(Intent intent)
	{
		// A restart finishes this instance and starts a fresh MainActivity carrying the password
		// extra; other flags are then ignored.
		if (intent.getBooleanExtra(IntentKeys.extraRestartNeeded, false))
		{
			finish();

			startActivity(putPasswordExtra(new Intent(this, MainActivity.class)));
		}
		else if (areFragmentsReady())
		{
			if (intent.getBooleanExtra(IntentKeys.extraNavModeChanged, false))
				updateTabBarVisibility();

			// A full refresh takes precedence: when it is set, the lighter update and the cache
			// clears in the else branch are skipped.
			if (intent.getBooleanExtra(IntentKeys.extraBrowsersNeedRefresh, false))
			{
				localFragment.refreshListing(true);

				remoteFragment.onCacheToggled(true);
			}
			else
			{
				if (intent.getBooleanExtra(IntentKeys.extraBrowsersNeedUpdate, false))
				{
					localFragment.refreshListing(false);

					remoteFragment.onCacheToggled(false);
				}

				if (intent.getBooleanExtra(IntentKeys.extraClearLocalCache, false))
					localFragment.getCachedListings().clear();

				if (intent.getBooleanExtra(IntentKeys.extraClearRemoteCache, false))
					remoteFragment.getCachedListings().clear();
			}

			if (intent.getBooleanExtra(IntentKeys.extraUpButtonsNeedUpdate, false))
			{
				localFragment.updateParentButton();

				remoteFragment.updateParentButton();
			}

			if (intent.getBooleanExtra(IntentKeys.extraTruncateLongPaths, false))
			{
				localFragment.notifyAdapterChanged();

				remoteFragment.notifyAdapterChanged();
			}

			if (intent.getBooleanExtra(IntentKeys.extraSwipeDownToRefresh, false))
			{
				localFragment.updateRefreshEnabled();

				remoteFragment.updateRefreshEnabled();

				// The options menu may change with this setting, so it is rechecked through
				// refreshOptionsMenu.
				refreshOptionsMenu();
			}
		}
	}

	private void updateTabBarVisibility()
	{
		// Tab mode shows the title and the tab bar; otherwise the title is hidden and the spinner
		// set as custom view in setupToolbarSpinner is shown instead.
		if (ClientApplication.getInstance().getSettings().isTabs())
		{
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);

			tabBar.setVisibility(View.VISIBLE);
		}
		else
		{
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);

			tabBar.setVisibility(View.GONE);
		}
	}

	private boolean areFragmentsReady()
	{
		return sitesFragment != null && localFragment != null && remoteFragment != null && queueFragment != null && logFragment != null;
	}

	/**
	 * Maps the pager position to its fragment using the tabs order; returns null before the pager
	 * exists and may return null for a page whose fragment has not attached yet.
	 */
	private ProgressFragment currentFragment()
	{
		if (pager == null)
			return null;

		switch (pager.getCurrentItem())
		{
			case 0:
				return sitesFragment;

			case 1:
				return localFragment;

			case 2:
				return remoteFragment;

			case 3:
				return queueFragment;

			case 4:
				return logFragment;

			default:
				// Positions outside 0 to 4 cannot occur while tabs has five entries.
				throw new RuntimeException();
		}
	}

	/**
	 * Runs after the drawer has closed; ids not listed here are ignored.
	 */
	private void onDrawerItemSelected()
	{
		int itemId = pendingMenuItem.getItemId();

		if (itemId == R.id.drawer_settings_item)
			openSettings();
		else if (itemId == R.id.drawer_set_up_sd_card_item)
			openSdCardSetup();
		else if (itemId == R.id.drawer_about_item)
			openAbout();
		else if (itemId == R.id.drawer_online_help_item)
			openOnlineHelp();
		else if (itemId == R.id.drawer_feedback_item)
			sendFeedback();
	}

	@SuppressLint("InlinedApi")
	private boolean needsStoragePermission()
	{
		// Runtime permissions exist only from API 23, so older devices never need the request
		// screen.
		if (FileUtils.isSdkBelow(23))
			return false;

		boolean hasSetting = ClientApplication.getInstance().getSettings().isSkipPermissionsCheck();
		boolean hasPermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		// Permission is requested only when it is missing and the user has not opted to skip the
		// check; if the user had opted out but has since granted it, the skip flag is cleared.
		if (!hasSetting && !hasPermission)
			return true;
		else
		{
			// Permission granted since it was declined: reset the stored flag.
			if (hasSetting && hasPermission)
				ClientApplication.getInstance().getSettings().setSkipPermissionsCheck(false);

			return false;
		}
	}

	@Override
	public void onDialogDismissed(Dialog dialog)
	{
		dialogCount--;
	}

	public void openDrawerWithItem(MenuItem item)
	{
		// Stores the item and closes the drawer; the item runs from onDrawerClosed.
		pendingMenuItem = item;

		applyTheme();
	}

	public void onFragmentAttached(final BaseMainFragment fragment)
	{
		// Fragments re-attaching during teardown are ignored so no references are stored on a
		// closing activity.
		if (isFinishing() || isDestroyed())
			return;

		if (fragment instanceof SitesFragment)
			sitesFragment = (SitesFragment) fragment;
		else if (fragment instanceof LocalBrowserFragment)
			localFragment = (LocalBrowserFragment) fragment;
		else if (fragment instanceof RemoteBrowserFragment)
			remoteFragment = (RemoteBrowserFragment) fragment;
		else if (fragment instanceof QueueFragment)
			queueFragment = (QueueFragment) fragment;
		else if (fragment instanceof LogFragment)
			logFragment = (LogFragment) fragment;
		else
			throw new RuntimeException();

		// The launch intent is handled once the last of the five fragments arrives, whatever their
		// order.
		if (areFragmentsReady())
			processLaunchIntent();
	}

	public boolean isCurrentFragment(ProgressFragment fragment)
	{
		return currentFragment() == fragment;
	}

	@Override
	public void onDialogShowing(Dialog dialog)
	{
		dialogCount++;
	}

	public boolean isTabSelected(int index)
	{
		return pager.getCurrentItem() == index;
	}

	public void selectTab(int index)
	{
		pager.setCurrentItem(index, false);
	}

	@Override
	protected void onPostTour()
	{
		// After a tour ends, the current page is told so it can react with the current settings.
		ProgressFragment fragment = currentFragment();

		if (fragment != null)
			fragment.onEvent(this, ClientApplication.getInstance().getSettings());
	}

	public void applyTheme()
	{
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onBackPressed()
	{
		// The drawer is closed first if it is open; otherwise the current page may consume back,
		// and only if it does not is exit confirmed.
		if (dismissShowcase())
			applyTheme();
		else if (currentFragment().onBackPressed())
			showPendingTour();
		else
			confirmExit();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

		getSupportActionBar().onConfigurationChanged(config);

		drawerToggle.onConfigurationChanged(config);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// The activity finishes at once when the application refuses to open the main screen, and
		// it moves to the permission screen when storage access is still needed.
		if (!ClientApplication.getInstance().canOpenMain(this))
			finish();
		else if (needsStoragePermission())
		{
			startActivity(new Intent(this, PermissionRequestActivity.class));

			finish();
		}
		else
		{
			// Ignore the intent's action and data when relaunched from the recent apps list.

			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
				getIntent().setAction(null).setData(null);

			// The UI and receivers are built only when requirePassword returns false.
			if (!requirePassword())
			{
				syncReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						// Broadcasts can arrive while the activity is closing, when the queue
						// fragment should no longer be touched.
						if (isFinishing() || isDestroyed())  // activity already closing
							return;

						queueFragment.refresh();
					}
				};

				mediaReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						refreshDrawer();
					}
				};

				intentReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						handleActionIntent(intent);
					}
				};

				android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter(IntentKeys.actionSettings));

				setContentView(R.layout.main);

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				// Order here sets both pager positions and the index values used by
				// currentFragment and handleIntent.
				tabs = new TabInfo[5];

				tabs[0] = new TabInfo(SitesFragment.class, R.string.sites);
				tabs[1] = new TabInfo(LocalBrowserFragment.class, R.string.local);
				tabs[2] = new TabInfo(RemoteBrowserFragment.class, R.string.remote);
				tabs[3] = new TabInfo(QueueFragment.class, R.string.queue);
				tabs[4] = new TabInfo(LogFragment.class, R.string.log);

				wasRestored = savedInstanceState != null;
				restoreDrawerOpen = savedInstanceState != null && savedInstanceState.getBoolean("drawerOpen");

				// Order matters: the spinner setup needs the pager, and updateTabBarVisibility
				// needs both the tab bar and the spinner custom view.
				setupPager();
				setupToolbarSpinner();
				setupDrawer();
				updateTabBarVisibility();

				ClientApplication.getInstance().bindMain(this);
			}
		}
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // No menu is built while closing or before the current page's fragment exists; returning
	    // true still lets the empty menu be shown.
	    if (!isFinishing() && !isDestroyed())
	    {
		    ProgressFragment fragment = currentFragment();

		    if (fragment != null)
		    {
			    fragment.populateMenu(menu, getMenuInflater());

			    optionsMenu = menu;
		    }
	    }

	    return true;
	}

	@Override
    protected void onDestroy()
    {
		super.onDestroy();

		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);

		ClientApplication.getInstance().onMainResume(this);

		ClientApplication.getInstance().getNotificationHelper().hideNotification(R.drawable.ic_stat_notify);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && ClientApplication.getInstance().getSettings().isBackNavigatesUp())
		{
			// On long press of back with back-navigates-up enabled, exit is confirmed only on the
			// local or remote tab while that browser's parent button is enabled.
			if (pager.getCurrentItem() == 1 && localFragment != null && localFragment.isParentButtonEnabled() || pager.getCurrentItem() == 2 && remoteFragment != null && remoteFragment.isParentButtonEnabled())
			{
				confirmExit();

				return true;
			}
		}

		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Before all fragments attach, new intents are dropped; handleIntent needs sitesFragment
		// to connect.
		if (areFragmentsReady())
			handleIntent(intent, true);  // avoid fragment null pointer exception
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance at the item; other items are forwarded by id to
		// the current page.
		if (drawerToggle.onOptionsItemSelected(item))
            return true;

		showPendingTour();

		currentFragment().onPageSelected(item.getItemId());

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		ClientApplication.getInstance().onMainStop(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		drawerToggle.syncState();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ClientApplication.getInstance().onMainPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stores whether the drawer is open, read back in onCreate through restoreDrawerOpen.
		outState.putBoolean("drawerOpen", dismissShowcase());
	}

	@Override
    protected void onStart()
    {
	    super.onStart();

		ClientApplication.getInstance().getNotificationHelper().hideNotification(R.drawable.ic_stat_notify);

		IntentFilter mediaIntentFilter = new IntentFilter();

	    mediaIntentFilter.addDataScheme("file");
	    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

	    // Registered only between onStart and onStop; onStop unregisters both this and the sync
	    // receiver.
	    registerReceiver(mediaReceiver, mediaIntentFilter);

	    refreshDrawer();

	    android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter(IntentKeys.actionBroadcast));

	    // The queue may have changed while the activity was stopped, so it is refreshed on each
	    // start.
	    if (queueFragment != null)
		    queueFragment.refresh();

		// The drawer is reopened at most once after a recreation; syncState keeps the toggle in
		// step.
		if (restoreDrawerOpen)
		{
			drawerLayout.openDrawer(Gravity.LEFT);

			drawerToggle.syncState();

			restoreDrawerOpen = false;
		}
    }

	@Override
    public void onStop()
    {
	    super.onStop();

		unregisterReceiver(mediaReceiver);

	    android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

	/**
	 * Returns whether the left drawer is open.
	 */
	public boolean dismissShowcase()
	{
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	public boolean isDrawerVisible()
	{
		return drawerLayout.isDrawerVisible(Gravity.LEFT);
	}

	public void openAbout()
	{
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void openOnlineHelp()
	{
		openHelp("");
	}

	public void openSettings()
	{
		startActivity(putPasswordExtra(new Intent(this, SettingsActivity.class)));
	}

	public void refreshOptionsMenu()
	{
		// Invalidate the options menu only if the current fragment's items or their visibility changed.

		if (optionsMenu == null)
			supportInvalidateOptionsMenu();
		else
		{
			ProgressFragment fragment = currentFragment();

			if (fragment != null)
			{
				Menu menu = new android.support.v7.view.menu.MenuBuilder(this);

				fragment.populateMenu(menu, getMenuInflater());

				if (optionsMenu.size() == menu.size())
				{
					for (int i = 0; i < menu.size(); i++)
					{
						if (menu.getItem(i).getItemId() != optionsMenu.getItem(i).getItemId()
								|| menu.getItem(i).isVisible() != optionsMenu.getItem(i).isVisible())
						{
							supportInvalidateOptionsMenu();

							break;
						}
					}
				}
				else
					supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Inner rather than static because the title is resolved with the activity's getString.
	 */
	private class TabInfo
	{
		final String className;
		final String title;

		TabInfo(Class<? extends android.support.v4.app.Fragment> _class, int resId)
		{
			// The class name is what the pager adapter passes to Fragment.instantiate.
			className = _class.getName();

			title = getString(resId);
		}
	}

}
