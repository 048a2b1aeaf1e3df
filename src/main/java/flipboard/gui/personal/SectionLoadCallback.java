/*
 * Receives a service's section list and shows it in the drawer view: an empty or missing list, or
 * an error, shows the no-items message, otherwise the items go to a ShowItemsTask posted to the UI
 * thread. For the special-cased service id the user's account under that id is passed along; for
 * every other service the account is null.
 */
package flipboard.gui.personal;

import core.res.R;

import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.SocialService;

import java.util.List;

class SectionLoadCallback implements SocialService.SectionListCallback {

    final ContentDrawerView drawerView;
    final ConfigService service;

    SectionLoadCallback(PersonalDrawerFragment fragment, ContentDrawerView contentDrawerView, ConfigService configService) {
        this.drawerView = contentDrawerView;
        this.service = configService;
    }

    @Override
    public void onResult(SectionListResult sectionListResult) {
        List<ContentDrawerListItem> sections = sectionListResult.getItems();
        if (sections == null || sections.isEmpty()) {
            this.drawerView.showMessage(R.string.no_items, false);
            return;
        } else if (this.service.id.equals("flipboard")) {
            showItems(sections, sectionListResult.pageKey, FlipboardManager.getInstance().getUser().getAccount("flipboard"));
            return;
        } else {
            showItems(sections, sectionListResult.pageKey, null);
            return;
        }
    }

    @Override
    public void onError(String error) {
        this.drawerView.showMessage(R.string.no_items, false);
    }

    /**
     * Only this display step is posted to the UI thread; showMessage in onResult and onError runs
     * on whatever thread delivers the callback.
     */
    void showItems(List<ContentDrawerListItem> items, String pageKey, Account account) {
        FlipboardManager.getInstance().runOnUiThread(new ShowItemsTask(this, account, pageKey, items));
    }
}
