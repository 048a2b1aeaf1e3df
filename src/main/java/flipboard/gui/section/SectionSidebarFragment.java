/*
 * Shows the magazines from a section's sidebar as a tappable list. newInstance stores the section
 * id and navigation source in the arguments, and onCreate reads them back and looks the section up
 * through FlipboardManager. onCreateView wraps a new RecyclerView in a SectionListView whose rows
 * open the tapped magazine. The sidebar groups are read once, when the view is created, and the
 * first group that has items and magazine usage fills the list.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.functions.Consumer;

import flipboard.activities.BaseActivity;
import flipboard.gui.section.list.SectionListItem;
import flipboard.gui.section.list.SectionListView;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityNavigator;

import java.util.List;

public class SectionSidebarFragment extends BaseActivity {
    private Section section;
    String navFrom;

    /**
     * The two keys written here are the ones onCreate reads, so a change to either must be made in
     * both places.
     */
    public static SectionSidebarFragment newInstance(String sectionID, String navFrom) {
        SectionSidebarFragment fragment = new SectionSidebarFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionID);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, navFrom and section both stay null.
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            section = FlipboardManager.getInstance().findSection(sectionId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(requireContext());
        final SectionListView sectionListView = new SectionListView(view, false, false, null);
        sectionListView.setOnItemClickListener(new SectionListView.OnItemClickListener() {
            @Override
            public void onItemClick(SectionListItem item) {
                // Every tapped row is cast to a magazine item, which matches the magazine-only
                // list that setItems receives below; navFrom is passed on as the navigation
                // source.
                ActivityNavigator.openMagazine(requireContext(), ((SectionListItem.MagazineItem) item).getMagazine(), navFrom);
            }
        });

        // The consumer is called directly and at once, not subscribed to a stream; a null group
        // list leaves the list empty.
        new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups == null) {
                    return;
                }

                for (SidebarGroup sidebarGroup : sidebarGroups) {
                    if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                        sectionListView.setItems(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                        // Stopping here keeps the first matching group, so any later magazine
                        // groups are ignored.
                        break;
                    }
                }
            }
        }.accept(section.getSidebarGroups());
        return view;
    }
}
