package flipboard.gui.community

import android.content.Context
import android.widget.TextView
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.Section

/** Builds the toolbar's link to the section's community: its name, which opens the section. */
class CommunityViewBuilder(private val context: Context, private val section: Section, private val navFrom: String) {
    fun build(): TextView = TextView(context).apply {
        text = section.title
        setOnClickListener { SectionLinkNavigator.forSection(section).open(context, navFrom) }
    }
}
