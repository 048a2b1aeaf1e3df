/*
 * Lists sign-in services in a drawer: logged-in accounts first under one header, then services the
 * user can still add under another. services.json comes through the static file loader;
 * onFileLoaded parses it, keeps the service list, builds the rows and posts them to the adapter on
 * the UI thread, and account added or removed events rebuild the rows from that kept list. Tapping
 * a row starts login, with a confirm dialog for an anonymous user on one service, or opens the
 * service's lists page when an account exists.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import core.json.JsonSerializer;
import core.res.R;
import core.util.rx.RxLifecycle;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageTrackingFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ServiceListAdapter;
import flipboard.gui.ToastHelper;
import flipboard.gui.dialog.AlertDialogCallback;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountAddedEvent;
import flipboard.service.AccountRemovedEvent;
import flipboard.service.FlipboardManager;
import flipboard.service.StaticFileLoader;
import flipboard.service.User;
import flipboard.service.UserEvent;
import flipboard.service.UserEventBus;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityNavigator;
import flipboard.util.FlipboardTvHelper;
import flipboard.util.Log2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing list of services
 */
public class ServicesListFragment extends PageTrackingFragment implements StaticFileLoader.ServicesCallback, AdapterView.OnItemClickListener {
	private static Log2 logger = Log2.create("social_networks");
	ServiceListAdapter adapter;
	/**
	 * Last list parsed from services.json; null until the first load, which the account-event
	 * handler checks.
	 */
	List<ConfigService> services;

	private boolean isTab;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroy.
	 */
	private StaticFileLoader servicesLoader;
	private ListView listView;

	public static ServicesListFragment newInstance(boolean isTab) {
		ServicesListFragment fragment = new ServicesListFragment();
		Bundle args = new Bundle();
		args.putBoolean("argument_is_tab", isTab);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		servicesLoader.removeCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; dividers are removed by clearing both the drawable and its
		// height.
		listView = (ListView) inflater.inflate(R.layout.left_drawer_listview, null);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FlipboardActivity activity = getFlipboardActivity();
		// Without an activity nothing is set up: no adapter, loader or event subscription.
		if (activity == null) {
			return;
		}
		adapter = new ServiceListAdapter(activity, null, null);
		listView.setAdapter(adapter);

		// Passes this as the ServicesCallback, so onFileLoaded or onLoadFailed receives the
		// result.
		servicesLoader = FlipboardManager.getInstance().loadStaticFile("services.json", this);
		listView.setOnItemClickListener(this);

		// update service icons and labels when accounts are added or removed
		UserEventBus.instance.events().filter(new Predicate<UserEvent>() {
			@Override
			public boolean test(UserEvent event) {
				return event instanceof AccountAddedEvent || event instanceof AccountRemovedEvent;
			}
		})
				.compose(RxLifecycle.bindFragment(this))
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Consumer<UserEvent>() {
					@Override
					public void accept(UserEvent event) {
						// Rebuilds from the list kept by the last onFileLoaded. An event before
						// it is left to that load, which builds the items with the accounts then.
						if (services != null) {
							adapter.setItems(buildItems(services));
						}
					}
				})
				.subscribe();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isTab decides only whether resumePage submits the accounts usage event.
		isTab = getArguments().getBoolean("argument_is_tab");
	}

	@Override
	public void resumePage(boolean isResuming) {
		super.resumePage(isResuming);
		if (isTab) {
			UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
					.set(UsageEvent.CommonEventData.type, "accounts")
					.submit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is cast to ConfigService. With no account for its id, login starts; with one,
		// the lists page opens. Example: service id x opens getMyLists?service=x.
		final ConfigService service = (ConfigService) adapter.getItem(position);
		User user = FlipboardManager.getInstance().getUser();
		if (user.getAccount(service.id) == null) {
			// An anonymous user tapping the service id tested here sees a confirm dialog first;
			// the positive button starts login, the negative one does nothing more.
			if (user.isAnonymous() && "twitter".equals(service.id)) {
				String msg = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
				AlertDialogFragment alert = new AlertDialogFragment();
				alert.setMessage(msg);
				alert.setPositiveButton(R.string.ok_button);
				alert.setNegativeButton(R.string.not_now_button);
				alert.setCallback(new AlertDialogCallback() {
					@Override
					public void onPositiveClick(DialogFragment fragment) {
						startLogin(service);
					}
				});
				alert.show(getFragmentManager(), "alert_dialog");
			} else {
				startLogin(service);
			}
		} else {
			String url = "getMyLists?service=" + service.id;
			ActivityNavigator.openPage(getActivity(), service, url, null);
		}
	}

	@Override
	public void onFileLoaded(String uriAsString, byte[] responseData, boolean delta) throws IOException {
		// A null parse throws IOException to the loader; otherwise rows are built on the calling
		// thread and only the adapter update is posted to the UI thread.
		ConfigServices configServices = JsonSerializer.fromJson(responseData, ConfigServices.class);
		if (configServices == null) {
			throw new IOException("Bad data in services.json");
		}
		services = configServices.services;
		final List<ContentDrawerListItem> items = buildItems(services);
		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setItems(items);
			}
		});
	}

	@Override
	public void onLoadFailed(String errorMessage) {
		Log2.main.info("Loading services failed");
	}

	/**
	 * Works in two passes. The first keeps sign-in services, except three excluded ids, as
	 * candidates to add. The second walks every service: thanks is dropped unless it has an
	 * account and the show-thanks preference is on, the id compared with a null account is dropped
	 * without one, and each logged-in service outside the excluded ids becomes a row showing the
	 * account's avatar and name, under one header added before the first such row, and leaves the
	 * candidates. Remaining candidates follow under the add-account header, omitted when none
	 * remain.
	 */
	List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
		List<ConfigService> serviceList = new ArrayList<>(services.size());
		for (ConfigService service : services) {
			if (service.showSignIn && !service.id.equals("flipboard") && !service.id.equals("googleplus") &&
					!service.id.equals("facebook")) {
				serviceList.add(service);
			}
		}
		// Example: service A signed in and B with showSignIn but no account give rows
		// your-accounts header, A's copy, add-account header, B.
		List<ContentDrawerListItem> items = new ArrayList<>(services.size());
		boolean hasLoggedInAccounts = false;
		User user = FlipboardManager.getInstance().getUser();
		for (ConfigService service : services) {
			Account account = user.getAccount(service.id);
			logger.debug("    service %s: logged in = %s", service.id, account != null);
			if (service.id.equals("thanks")) {
				if (account == null || !FlipboardTvHelper.getShowThanksPref()) {
					serviceList.remove(service);
					continue;
				}
			} else if (account == null && service.id.equals("googlereader")) {
				serviceList.remove(service);
				continue;
			}
			if (account != null && !service.id.equals("flipboard") && !service.id.equals("googleplus")
			&& !service.id.equals("facebook")) {
				// Avatar, round clipping and name go on the object returned by service.copy(), not
				// on the service itself.
				ContentDrawerListItemBase copy = service.copy();
				copy.icon = String.valueOf(account.getAvatarUrl());
				copy.clipRound = true;
				copy.description = String.valueOf(account.getDisplayName());
				if (!hasLoggedInAccounts) {
					String title = String.valueOf(FlipboardManager.getInstance().getAppContext().getString(R.string.your_accounts));
					items.add(new ContentDrawerListItemHeader(title, null));
					hasLoggedInAccounts = true;
				}
				items.add(copy);
				serviceList.remove(service);
			}
		}
		if (serviceList.size() > 0) {
			String title = FlipboardManager.getInstance().getAppContext().getString(R.string.add_account_section_title);
			items.add(new ContentDrawerListItemHeader(title, null));
			items.addAll(serviceList);
		}
		return items;
	}

	public void startLogin(ConfigService service) {
		// When offline a tap only shows a toast; no login screen opens.
		if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
			ToastHelper.show(getFlipboardActivity(), getString(R.string.network_not_available));
			return;
		}
		Intent loginIntent = new Intent(getActivity(), ServiceLoginActivity.class);
		loginIntent.putExtra("service", service.id);

		// The thanks service also gets an entry-point extra; every login carries the origin extra
		// set below.
		if (service.id.equalsIgnoreCase("thanks")) {
			loginIntent.putExtra("extra_entry_point_for_thanks_login", "accountslist");
		}
		loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
		startActivity(loginIntent);
	}
}
