/*
 * Hosts the detail screen for one map object. It reads the object id from its launch intent and,
 * on first creation, places a MapObjectDetailFragment for that id into the container. Back and the
 * toolbar's up button both leave with a slide-out animation.
 */
package at.gallavel.emerec.feed;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.gallavel.emerec.feed.detail.MapObjectDetailFragment;
import at.gallavel.emerec.mobile.R;

public final class ObjectDetailActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the exit animation applies to the transition of the finishing
        // activity.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_object_detail);

        // Is -1 when the intent carries no id; the value is passed on to the fragment unchanged.
        long objectId = getIntent().getLongExtra("EXTRA_OBJECT_ID", -1);
        // After recreation, the FragmentManager restores the fragment itself; adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            // Lets the FragmentManager reorder and optimize the operations in this transaction.
            beginTransaction.setReorderingAllowed(true);
            beginTransaction.add(R.id.fragment_container_view, MapObjectDetailFragment.Factory.newInstance(objectId));
            beginTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like back, including the animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
