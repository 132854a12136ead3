/*
 * Base activity for screens whose layout contains a ListView with the id android.R.id.list.
 * Subclasses override onItemClicked to handle taps on its items. Each time the content changes,
 * the list is looked up again, so a replaced layout gets the listener too. If the layout has no
 * such list, no click listener is set.
 */
package at.norrador.capticket;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ActionBarListActivity extends AppCompatActivity {

    private ListView mListView;
    private AdapterView.OnItemClickListener mOnClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemClicked((ListView)parent, view, position, id);
                }
            };

    /**
     * Hands the clicks of the content's list (android.R.id.list) to the listener above.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = findViewById(android.R.id.list);
        if (mListView != null) mListView.setOnItemClickListener(mOnClickListener);
    }

    /**
     * Does nothing by default. The cast of parent to ListView holds because the listener is only
     * ever attached to the list found by id.
     */
    protected void onItemClicked(ListView l, View v, int position, long id) {
    }
}
