/*
 * Stand-in for ActionBarSherlock 4.4.0's android.support.v4.app.Watson, the base of SherlockFragmentActivity.
 * Why: the served class reads FragmentActivity.mFragments as support-v4 up to 22 had it and fails with
 * NoSuchFieldError on the served support-v4 23.1.1, so the build leaves Watson*.class out of the
 * ActionBarSherlock classes and this file takes its place. It hands the Sherlock options menu to the
 * activity and then to its added, shown fragments that have a menu, found through the public
 * getSupportFragmentManager().getFragments().
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public abstract class Watson extends FragmentActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {

    /** Implemented by SherlockFragment, SherlockListFragment and SherlockDialogFragment. */
    public interface OnCreateOptionsMenuListener {
        void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
    }

    public interface OnPrepareOptionsMenuListener {
        void onPrepareOptionsMenu(Menu menu);
    }

    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(MenuItem item);
    }

    /** Fragments whose menu was created last time; those that dropped out get onDestroyOptionsMenu. */
    private ArrayList<Fragment> mCreatedMenus;

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onPrepareOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract MenuInflater getSupportMenuInflater();

    /** The added, shown fragments that have a visible options menu, in the manager's order. */
    private List<Fragment> menuFragments() {
        List<Fragment> result = new ArrayList<Fragment>();
        List<Fragment> all = getSupportFragmentManager().getFragments();
        if (all == null) return result;
        for (Fragment f : all) {
            // The list can hold null slots for fragments that were removed.
            if (f != null && f.isAdded() && !f.isHidden() && f.hasOptionsMenu() && f.isMenuVisible()) result.add(f);
        }
        return result;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) return false;
        boolean show = onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        ArrayList<Fragment> created = new ArrayList<Fragment>();
        for (Fragment f : menuFragments()) {
            if (f instanceof OnCreateOptionsMenuListener) {
                ((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, inflater);
                created.add(f);
                show = true;
            }
        }
        if (mCreatedMenus != null) {
            for (Fragment f : mCreatedMenus) {
                if (!created.contains(f)) f.onDestroyOptionsMenu();
            }
        }
        mCreatedMenus = created;
        return show;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) return false;
        boolean show = onPrepareOptionsMenu(menu);
        for (Fragment f : menuFragments()) {
            if (f instanceof OnPrepareOptionsMenuListener) {
                ((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
                show = true;
            }
        }
        return show && menu.hasVisibleItems();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) return false;
        if (onOptionsItemSelected(item)) return true;
        for (Fragment f : menuFragments()) {
            if (f instanceof OnOptionsItemSelectedListener && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) return true;
        }
        return false;
    }
}
