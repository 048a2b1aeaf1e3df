/*
 * Loads a paged list of suggested users to follow and shows it in a RecyclerView, or an empty
 * state that explains why the list is empty. Users come either from the social service's
 * suggestions, paged by pageKey, or, for the contacts list type, from email lookups built by
 * reading device contacts in batches on a background thread through a cursor kept open across
 * batches. View creation, scrolling to the loading row and a matching account login all call
 * loadMoreUsers, and the loading flag keeps it to one request at a time. onSuccess and onError
 * receive the ListCallback results and update users, hasMore and pageKey on the main thread before
 * refreshing the adapter and the empty state.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import core.R;
import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountLoginEvent;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionFollowEvent;
import flipboard.service.SocialService.ListCallback;
import flipboard.service.SocialService.SuggestedListType;
import flipboard.service.ThanksUrlProvider;
import flipboard.service.UserEvent;
import flipboard.service.UserEventBus;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ShareHelper;

import core.json.JsonSerializer;
import common.util.HashUtil;
import core.util.rx.RxLifecycle;
import flipboard.gui.section.item.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserListFragment extends BaseActivity implements ListCallback<Map<String, Object>> {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * UserListAdapter reads this list directly for its counts and rows; it is only added to in
     * onSuccess, on the main thread.
     */
    final ArrayList<FeedSectionLink> users = new ArrayList<FeedSectionLink>();
    UserListAdapter adapter;
    String pageName;
    String pageKey;
    /**
     * Starts true so the first loadMoreUsers call sends a request; while it is true the adapter
     * shows a loading row.
     */
    boolean hasMore = true;
    /**
     * Set when a request starts and cleared by onSuccess or onError, which blocks overlapping
     * requests.
     */
    boolean loading;
    /**
     * Once onError sets it, nothing here clears it, so the error text takes priority over every
     * other empty-state text.
     */
    boolean requestFailed;
    String userId;
    SuggestedListType listType;
    String serviceId;
    private ViewGroup emptyView;
    private TextView emptyTitleView;
    private TextView emptyButton;
    private ContentResolver contentResolver;
    /**
     * Left open between batches so each readContactEmails call continues after the last contact
     * read; it is closed in onDestroy.
     */
    private Cursor contactsCursor;
    /**
     * Set by onActivityResult when the login screen returns, so the next result logs a connect
     * event; logConnectEvent clears it.
     */
    private boolean returnedFromLogin = false;

    /**
     * The button opens an email compose with the invite subject and body; if the fragment has no
     * host activity, the tap does nothing.
     */
    private void showInviteFriendsButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(R.string.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlipboardActivity activity = getFlipboardActivity();
                if (activity != null) {
                    ShareHelper.sendEmail(activity, getString(R.string.follow_invite_email_subject),
                            getString(R.string.follow_invite_email_body_html), null, null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Waits for a page that the background task is reading, so the cursor is not closed under it.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    @Override
    public void onSuccess(Map<String, Object> result) {
        // The raw map is serialized back to JSON and parsed into a typed result; a failed parse is
        // treated like an empty page with no next key.
        UserListResult userListResult = JsonSerializer.fromJson(JsonSerializer.toJson(result), UserListResult.class);
        final List<FeedSectionLink> newItems = userListResult != null ? userListResult.items : null;
        // The connect event is logged on the calling thread, before the UI update, with this
        // page's item count.
        if (returnedFromLogin) {
            logConnectEvent(newItems);
        }
        final String nextPageKey = userListResult != null ? userListResult.pageKey : null;
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (newItems != null) {
                    users.addAll(newItems);
                }
                pageKey = nextPageKey;
                // The contacts list ends only when readContactEmails runs out of contacts, so a
                // missing page key stops paging only for the other list types.
                if (pageKey == null && listType != SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                // Loading has already been cleared, so the empty view can appear when the page
                // added no users.
                updateEmptyState();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // listType is required: Enum.valueOf throws on a null or unknown name.
            listType = SuggestedListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    /**
     * Continues from where the kept-open contacts cursor stopped and sets hasMore false when
     * contacts run out. The limit is checked only between contacts, so all emails of a contact are
     * kept: with limit 50, 49 collected and a contact with 3 emails, 52 are returned. hasMore is
     * changed on the main thread, with the adapter told, as the adapter counts its loading row by it.
     */
    public synchronized ArrayList<String> readContactEmails(int limit) {
        ArrayList<String> result = new ArrayList<>();
        if (contentResolver == null) {
            contentResolver = requireContext().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
        }

        // One array is reused for the per-contact query argument.
        String[] selectionArgs = new String[1];
        while (result.size() < limit && hasMore) {
            // A cursor already closed by onDestroy is treated the same as running out of contacts.
            if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hasMore = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            // Get the contact's _id
            selectionArgs[0] = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));

            // get all email address for this contact._id
            Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", selectionArgs, null);

            // loop over emails
            while (emails.moveToNext()) {
                // Blank emails are skipped, so a contact can add nothing to the batch.
                String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (!HashUtil.isEmpty(email)) {
                    result.add(email);
                }
            }
            // Each per-contact cursor is closed straight away; only the contacts cursor stays
            // open.
            emails.close();
        }
        return result;
    }


    /**
     * For the contacts list, up to the configured per-lookup number of emails is read in the
     * background, then the lookup is sent from the main thread with this fragment as the callback.
     * Otherwise suggested users are requested after pageKey, which is null for the first page.
     */
    public void loadMoreUsers() {
        if (hasMore && !loading) {
            loading = true;
            if (listType == SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getInstance().runInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<String> emails =
                                        readContactEmails(ThanksUrlProvider.config().getMaxNumberEmailsPerLookupRequest());
                                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FlipboardManager.getInstance().getSocialService().lookupUsersByEmail(userId, emails, serviceId,
                                                UserListFragment.this);
                                    }
                                });
                            }
                        });
            } else {
                boolean inclusive = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager.getInstance().getSocialService().getSuggestedUsers(userId, pageKey, listType, inclusive,
                        serviceId, this);
            }
        }
    }

    /**
     * Visibility is set first, then the text. A failed request shows an error that depends on
     * connectivity and hides the button; without a failure, text is chosen only for the user's own
     * list, by list type and by whether the service still needs a login.
     */
    void updateEmptyState() {
        if (users.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (requestFailed) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                emptyTitleView.setText(R.string.find_friends_request_error_text);
            } else {
                emptyTitleView.setText(R.string.find_friends_no_internet_text);
            }
            emptyButton.setVisibility(View.GONE);
        } else if (FlipboardManager.getInstance().getUser().uid.equals(userId)) {
            if (listType == SuggestedListType.SUGGESTED_FOLLOWERS) {

                boolean showConnectButton = !HashUtil.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                boolean alreadyLoggedin = FlipboardManager.getInstance().getUser().isLoggedIn(serviceId);
                boolean shouldConnect = showConnectButton && !alreadyLoggedin;
                // Example: twitter while logged out shows the login button; flipboard or an empty
                // id shows the generic suggestions text; twitter while logged in names the service
                // in the empty text.
                if (shouldConnect) {
                    ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                    String format = getString(
                            R.string.follow_not_logged_in_to_social_network_format,
                            service.displayName());
                    emptyTitleView.setText(StringFormatter.format(format));
                    emptyButton.setVisibility(View.VISIBLE);
                    emptyButton.setText(R.string.login_button);
                    emptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent loginIntent = new Intent(requireContext(), ServiceLoginActivity.class);
                            loginIntent.putExtra("service", serviceId);
                            loginIntent.putExtra("viewSectionAfterSuccess", false);
                            // Request code 0 is the value onActivityResult checks to set
                            // returnedFromLogin.
                            startActivityForResult(loginIntent, 0);
                        }
                    });
                } else if (!showConnectButton) {
                    emptyTitleView.setText(R.string.follow_empty_flipboard_suggestions);
                    showInviteFriendsButton();
                } else {
                    ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                    String format =
                            FlipboardManager.getInstance().getAppContext().getString(
                                    R.string.follow_empty_social_network_suggestions_format);
                    emptyTitleView.setText(StringFormatter.format(format,
                            service.displayName()));
                    showInviteFriendsButton();
                }
            } else if (listType == SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                emptyTitleView.setText(R.string.follow_empty_suggestions_from_email);
                showInviteFriendsButton();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // pageName is first set from the list type; a non-empty serviceId overrides it below.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                pageName = "find_friends";
            break;

            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                pageName = "find_friends_contacts";
                break;
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.user_list, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) view.findViewById(R.id.empty);
        emptyTitleView = (TextView) view.findViewById(R.id.empty_title);
        emptyButton = (TextView) view.findViewById(R.id.empty_button);

        boolean showConnectButton = !HashUtil.isEmpty(serviceId);
        boolean shouldConnect = false;
        if (SuggestedListType.SUGGESTED_FOLLOWERS.equals(listType)) {
            shouldConnect = showConnectButton && !"flipboard".equals(serviceId);
            boolean alreadyLoggedin = FlipboardManager.getInstance().getUser().isLoggedIn(serviceId);
            shouldConnect = shouldConnect && !alreadyLoggedin;
        }
        // With an unconnected service, hasMore is turned off, so the first loadMoreUsers sends no
        // request and no loading row shows; an AccountLoginEvent for this service turns it back
        // on.
        if (shouldConnect) {
            hasMore = false;
        }
        if (showConnectButton) {
            if (serviceId.equals(SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                pageName = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        pageName = "find_friends_flipboard";
                        break;

                    case "twitter":
                        pageName = "find_friends_twitter";
                        break;

                    case "weibo":
                        pageName = "find_friends_weibo";
                        break;

                    default:
                        pageName = "find_friends";
                        break;
                }
            }
        }
        // The adapter is created only after pageName is settled, because it keeps that value as
        // its navigation source.
        adapter = new UserListAdapter(this, pageName);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // the loading row sits right after the last user
                if (layoutManager.findLastCompletelyVisibleItemPosition() == users.size()) {
                    loadMoreUsers();
                }
            }
        });
        // The subscription is bound to the fragment's lifecycle, and events are handled on the
        // main thread, where users and hasMore are changed.
        UserEventBus.instance.events().compose(RxLifecycle.bindFragment(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<UserEvent>() {
            @Override
            public void accept(UserEvent event) {
                if (event instanceof SectionFollowEvent) {
                    Section section = ((SectionFollowEvent) event).getSection();
                    for (int i = 0; i < users.size(); i++) {
                        FeedSectionLink sectionLink = users.get(i);
                        // Only the row's flag changes and the adapter is not notified, so a
                        // visible row shows the change when it is next bound.
                        if (sectionLink.remoteid.equals(section.getRemoteId())) {
                            sectionLink.isFollowingAuthor = section.isFollowing();
                        }
                    }
                } else if (event instanceof AccountLoginEvent) {
                    if (serviceId != null && serviceId.equals(((AccountLoginEvent) event).getAccount().getService())) {
                        // Paging restarts after login to this service: with hasMore true,
                        // loadMoreUsers fetches the first page unless a request is already
                        // running.
                        hasMore = true;
                        loadMoreUsers();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }).subscribe();
        // If a request starts here, loading is now true, so the following updateEmptyState keeps
        // the empty view hidden.
        loadMoreUsers();
        updateEmptyState();
        return view;
    }

    /**
     * Paging ends here for good: hasMore false removes the loading row, and requestFailed makes
     * the empty state show the error text.
     */
    @Override
    public void onError(String message) {
        if (returnedFromLogin) {
            logConnectEvent(null);
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                requestFailed = true;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login request started from the empty state is the one that uses code 0.
        if (requestCode == 0) {
            returnedFromLogin = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records success 1 with the page size when a result arrived, and success 0 on an error or an
     * unparsable result.
     */
    private void logConnectEvent(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends,
                UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();

        returnedFromLogin = false;
    }
}
