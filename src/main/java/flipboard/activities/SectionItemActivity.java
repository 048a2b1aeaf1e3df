/*
 * Base for activities that show a single feed item of a section. onCreate reads the "sid" and
 * "extra_current_item" intent extras and looks up the section, then the item within it, leaving
 * either field null when its extra or lookup is missing. Subclasses read section and feedItem
 * after calling super.onCreate.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.ItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public abstract class SectionItemActivity extends FlipboardActivity {
    public Section section;
    protected FeedItem feedItem;
    protected String currentItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When super has already started finishing, the extras are not read and section, feedItem
        // and currentItemId stay null.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        if (sectionId != null) {
            FlipboardManager manager = FlipboardManager.getInstance();
            section = manager.findSection(sectionId);
        }
        String itemId = intent.getStringExtra("extra_current_item");
        // An item id is used only if the section was found, because the item is looked up inside
        // it.
        if (itemId != null && section != null) {
            currentItemId = itemId;
            feedItem = section.findItem(itemId);
            feedItem = ItemUtil.resolve(feedItem);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().setCurrentItem(section, null);
    }

    @Override
    public Section getSection() {
        return section;
    }
}
