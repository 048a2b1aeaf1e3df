package flipboard.gui.search

import android.os.Bundle
import android.widget.EditText
import core.res.R
import flipboard.activities.FlipboardActivity

/** The search screen, in its plainest form: a search box that holds the text it was given ("search_text"). */
class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_phone)
        findViewById<EditText>(R.id.search_phone_box).setText(intent.getStringExtra("search_text"))
    }
}
