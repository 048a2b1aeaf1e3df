/*
 * Feeds the owning UserListFragment's users into a RecyclerView, reading owner.users and
 * owner.hasMore on every call instead of keeping its own copy. Positions below users.size() are
 * user rows of view type 0, and while hasMore is true one extra last position is a loading row of
 * type 1. Each user row shows the title, verification, description and avatar, ties its follow
 * button to the matching section, and on tap opens the linked section, using the page name given
 * at construction as the navigation source.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import core.toolbox.AndroidUtil;

class UserListAdapter extends RecyclerView.Adapter {
    private UserListFragment owner;
    private String navFrom;

    /**
     * The bound link is kept in a field, so the click listener set once in the constructor opens
     * whichever link the recycled row currently shows.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        FeedSectionLink feedSectionLink;
        UsernameTextView titleView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;

        public UserViewHolder(final View itemView) {
            super(itemView);
            titleView = (UsernameTextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);
            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Until bind has run, the link is null and taps do nothing.
                    if (feedSectionLink != null) {
                        SectionLinkNavigator.from(feedSectionLink).open(itemView.getContext(), navFrom);
                    }
                }
            });
        }

        void bind(final FeedSectionLink feedSectionLink) {
            this.feedSectionLink = feedSectionLink;
            titleView.setText(feedSectionLink.title);
            titleView.setVerifiedType(feedSectionLink.verifiedType);
            AndroidUtil.setText(descriptionView, feedSectionLink.description);
            ImageLoader.with(avatarView.getContext())
                    .placeholder(R.drawable.avatar_default)
                    .load(feedSectionLink.image)
                    .into(avatarView);
            // Follow state comes from the current user's section for this link, so the button
            // reflects what the user already follows.
            final Section section = FlipboardManager.getInstance().getUser().getSectionFromLink(feedSectionLink);
            followButton.setSection(section);
            followButton.setFrom(navFrom);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View view) {
            super(view);
        }
    }

    public UserListAdapter(UserListFragment owner, String pageName) {
        this.owner = owner;
        this.navFrom = pageName;
    }

    /**
     * Returns null for the loading position; onBindViewHolder calls this only for type 0 rows, so
     * bind never receives that null.
     */
    private FeedSectionLink getItem(int position) {
        if (position < owner.users.size()) {
            return owner.users.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < owner.users.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Example: 20 users with hasMore true gives 21, and position 20 is the loading row; with
     * hasMore false the count is 20 and no loading row shows.
     */
    @Override
    public int getItemCount() {
        int size = owner.users.size();
        if (owner.hasMore) {
            size++;
        }
        return size;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.user_row, parent, false));

            case 1:
                return new LoadingViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        // Loading rows need no binding, since their inflated layout never changes.
        if (type == 0) {
            ((UserViewHolder) holder).bind(getItem(position));
        }
    }

    /**
     * The id is just the position, so it follows the slot rather than the user in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
