/*
 * Shows one service's section list in a drawer with a toolbar, opening feeds or folders on tap and
 * offering the account's web links and a sign-out item in the menu. newInstance packs the
 * arguments; onCreateView reads them and either fills the list from a serialized item's children
 * when there is no page key, or asks the social service to load sections for the page key, which a
 * SectionLoadCallback delivers. serviceId and isGoogleReader, set in onCreateView, decide the menu
 * text and the sign-out dialog, so onCreateView must run before the menu is built or sign-out is
 * confirmed.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import core.json.JsonSerializer;
import core.res.R;

import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogCallback;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.section.SectionLinkNavigator;
import flipboard.gui.section.item.StringFormatter;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.WebLink;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.util.ActivityNavigator;
import flipboard.util.UriUtil;

import java.util.List;

public class PersonalDrawerFragment extends BaseActivity implements AdapterView.OnItemClickListener {
	private FLToolbar mToolbar;
	String serviceId;
	private ListView listView;
	/**
	 * True only when a page key was given and serviceId matches the id compared in onCreateView;
	 * it swaps the sign-out label and dialog for the remove variant.
	 */
	private boolean isGoogleReader;

	/**
	 * sectionListItem is a JSON string, decoded in onCreateView only when pageKey is empty.
	 */
	public static PersonalDrawerFragment newInstance(String serviceId, String pageKey, String title, String sectionListItem) {
		Bundle args = new Bundle();
		args.putString("service_id", serviceId);
		args.putString("pageKey", pageKey);
		args.putString("title", title);
		args.putString("sectionListItem", sectionListItem);
		PersonalDrawerFragment fragment = new PersonalDrawerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds the toolbar found in onCreateView to the activity's content views; skipped when no
	 * activity is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FlipboardActivity activity = getFlipboardActivity();
		if (activity != null) {
			activity.addContentViews(mToolbar);
		}
	}

	/**
	 * Returns with no dialog when sign-out is disabled. Otherwise one of three dialogs is built:
	 * the removal one when isGoogleReader, one for the special-cased service id, or a generic one
	 * naming the service. Every positive button dismisses the dialog before signing out.
	 */
	public void confirmSignOut() {
		if (FlipboardManager.getInstance().isSignOutDisabled()) {
			return;
		}

		// The name is looked up on every path but used only by the non-removal title and message.
		String name = FlipboardManager.getInstance().getConfigService(serviceId).getName();
		final FlipboardActivity activity = (FlipboardActivity) getActivity();
		AlertDialogFragment alert = new AlertDialogFragment();
		alert.setNegativeButton(R.string.cancel_button);
		if (isGoogleReader) {
			alert.setTitle(activity.getString(R.string.confirm_remove_gr_title));
			alert.setMessage(activity.getString(R.string.confirm_remove_gr_msg));
			alert.setPositiveButton(R.string.remove_button);
			alert.setCallback(new AlertDialogCallback() {
				@Override
				public void onPositiveClick(DialogFragment fragment) {
					fragment.dismiss();
					FlipboardManager.getInstance().signOut(serviceId);
					getActivity().finish();
				}
			});
		} else {
			alert.setTitle(StringFormatter.format(activity.getString(R.string.confirm_sign_out_title_format), name));
			alert.setPositiveButton(R.string.sign_out);
			if (serviceId != null && serviceId.equals("flipboard")) {
				alert.setMessageRes(R.string.confirm_sign_out_msg_flipboard);
				alert.setCallback(new AlertDialogCallback() {
					@Override
					public void onPositiveClick(DialogFragment fragment) {
						fragment.dismiss();
						// This path finishes the captured activity before passing getActivity() to
						// signOutFlipboard, the reverse of the other two callbacks.
						activity.finish();
						FlipboardManager.getInstance().signOutFlipboard(getActivity());
					}
				});
			} else {
				alert.setMessage(StringFormatter.format(activity.getString(R.string.confirm_sign_out_msg_format), name));
				alert.setCallback(new AlertDialogCallback() {
					@Override
					public void onPositiveClick(DialogFragment fragment) {
						fragment.dismiss();
						FlipboardManager.getInstance().signOut(serviceId);
						getActivity().finish();
					}
				});
			}
		}
		alert.show(activity.getSupportFragmentManager(), "sign_out");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are cast to SectionListItem. Feeds open through the section link navigator with the
		// toc origin; folders open as a folder without a pageKey and as a page with one; any other
		// type does nothing.
		SectionListItem item = (SectionListItem) listView.getItemAtPosition(position);
		if (item.type.equals("feed")) {
			SectionLinkNavigator.forItem(item).open(view.getContext(), "toc");
		} else if (item.type.equals("folder")) {
			ConfigService service = FlipboardManager.getInstance().getConfigService(item.getService());
			if (item.pageKey == null) {
				ActivityNavigator.openFolder(getActivity(), service, item);
			} else {
				ActivityNavigator.openPage(getActivity(), service, item.pageKey, item.getTitle());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		// Inflated with no parent; the toolbar and list are found inside the inflated drawer view.
		ContentDrawerView drawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
		mToolbar = (FLToolbar) drawerView.findViewById(R.id.toolbar);
		listView = (ListView) drawerView.findViewById(R.id.menu_list_common);
		setHasOptionsMenu(true);
		// Requires the arguments bundle that newInstance sets.
		Bundle args = getArguments();
		serviceId = args.getString("service_id");
		ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
		listView.setOnItemClickListener(this);
		String title = args.getString("title");
		// Without a pageKey the list comes from the serialized item's children and the title is
		// used as given, even if null; with one, a null title falls back to the service name and
		// sections load asynchronously.
		if (TextUtils.isEmpty(args.getString("pageKey"))) {
			mToolbar.setTitle(title);
			// A null decode result leaves the list empty.
			SectionListItem sectionListItem = JsonSerializer.fromJson(args.getString("sectionListItem"), SectionListItem.class);
			if (sectionListItem != null) {
				List<ContentDrawerListItem> children = sectionListItem.getChildren();
				for (ContentDrawerListItem item : children) {
					drawerView.listAdapter.add(item);
				}
			}
		} else {
			if (title == null) {
				title = service.getName();
			}
			mToolbar.setTitle(title);
			isGoogleReader = serviceId.equals("googlereader");
			loadSections(drawerView, service, args.getString("pageKey"));
		}
		return drawerView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		// Maps each link title's hashCode to its URL; two titles with the same hash keep only the
		// later URL.
		final SparseArray<String> urls = new SparseArray<>();
		User user = FlipboardManager.getInstance().getUser();
		for (WebLink webLink : user.getWebLinks(serviceId)) {
			menu.add(webLink.getTitle());
			urls.put(webLink.getTitle().hashCode(), webLink.getUrl());
		}

		// The link listener is attached only when at least one link exists; it claims a click only
		// when the item's title hash maps to a URL.
		if (urls.size() > 0) {
			mToolbar.addOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemHash = item.getTitle().hashCode();
					if (item.getTitle() != null && urls.get(itemHash) != null) {
						UriUtil.openUrl(getActivity(), urls.get(itemHash), false);
						return true;
					}
					return false;
				}
			});
		}

		// Sign-out is always added with a fixed id, labelled remove when isGoogleReader, and its
		// own listener routes that id to confirmSignOut.
		int signOutStringId = isGoogleReader ? R.string.remove_button : R.string.sign_out;
		menu.add(Menu.NONE, R.id.menu_sign_out, Menu.NONE, signOutStringId);
		mToolbar.addOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_sign_out) {
					confirmSignOut();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Results arrive through SectionLoadCallback, which is given the drawer view and service to
	 * fill.
	 */
	private void loadSections(final ContentDrawerView drawerView, final ConfigService service, String pageKey) {
		User user = FlipboardManager.getInstance().getUser();
		FlipboardManager.getInstance().getSocialService().loadSections(user, service, pageKey,
				new SectionLoadCallback(this, drawerView, service));
	}
}
