/*
 * Builds a tabbed pager of suggested-user lists with one tab per source: flipboard and twitter,
 * plus a contacts tab only when the app holds the contacts-reading permission. Each tab's
 * UserListFragment is created lazily by position and cached in fragmentCache. It receives the user
 * id and either the contacts list type, or the suggested-followers type with the source name as
 * serviceId. A show event is logged with the navigation source the first time this instance
 * creates its view.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import core.R;
import flipboard.activities.BaseActivity;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.gui.tabs.TabPagerAdapter;
import flipboard.service.SocialService.SuggestedListType;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class UserSuggestionsFragment extends BaseActivity {
    String userId;
    List<String> sourceNames;
    SparseArray<Fragment> fragmentCache;
    private String navFrom;
    private long lastShownTime = 0;

    public static UserSuggestionsFragment newInstance(String userId, String navFrom) {
        UserSuggestionsFragment fragment = new UserSuggestionsFragment();
        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects the arguments that newInstance sets.
        userId = args.getString("argument_user_id");
        navFrom = args.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The permission is checked each time the view is created, so the tab list can differ
        // between creations.
        if (requireContext().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, requireContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            sourceNames = Arrays.asList(
                    "flipboard",
                    "twitter",
                    SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name()
            );
        } else {
            sourceNames = Arrays.asList(
                    "flipboard",
                    "twitter"
            );
        }

        // A new cache is made for each view creation, so the tabs get new list fragments instead
        // of those from an earlier view.
        fragmentCache = new SparseArray<>();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
        ViewPager suggestedUsersPager = (ViewPager) view.findViewById(R.id.suggested_users_pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getFragment(int position) {
                // Example: with the permission granted, position 2 gives listType
                // SUGGESTED_FOLLOWERS_FROM_EMAIL and no serviceId, while position 1 gives
                // SUGGESTED_FOLLOWERS with serviceId twitter.
                Fragment fragment = fragmentCache.get(position);
                if (fragment == null) {
                    fragment = new UserListFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", userId);
                    String sourceName = sourceNames.get(position);
                    if (sourceName.equals(SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", SuggestedListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", sourceName);
                    }
                    fragment.setArguments(args);
                    fragmentCache.put(position, fragment);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return sourceNames.size();
            }

            @Override
            public int getTabIcon(int position) {
                String sourceName = sourceNames.get(position);
                if ("flipboard".equals(sourceName)) {
                    return R.drawable.find_friends_flipboard;

                } else if ("twitter".equals(sourceName)) {
                    return R.drawable.find_friends_twitter;
                } else if (SuggestedListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(sourceName)) {
                    return R.drawable.find_friends_contacts;
                } else if ("weibo".equals(sourceName)) {
                    return R.drawable.find_friends_weibo;
                }
                // An unrecognised source gets 0 instead of an icon resource.
                return 0;
            }
        };
        suggestedUsersPager.setAdapter(pagerAdapter);
        SlidingTabLayout tabStrip = (SlidingTabLayout) view.findViewById(R.id.suggested_users_tab_strip);
        // The tab strip starts on the first tab, flipboard.
        tabStrip.setViewPager(0, suggestedUsersPager, pagerAdapter);
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        // Once this time is recorded, later view creations on the same instance skip the show
        // event.
        lastShownTime = SystemClock.elapsedRealtime();
        return view;
    }
}
