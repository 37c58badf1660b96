package com.soldetro.burakkingsarki;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and, when the screen asks for it, makes the
 * layout's toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before anything else looks up a view. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if(this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
            if(toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(titleRes);
        } else {
            this.setTitle(titleRes);
        }
    }

    /** The menu is already inflated by the screen; this only asks for it to be shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called with the colours picked for the toolbar; -1 means none was picked. */
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
    }

    /** Tells whether the app's theme is of a named family, such as "material". */
    public static class ThemeChecker {
        public boolean matches(Context context, String family) {
            int themeRes = context.getApplicationInfo().theme;
            String name = themeRes != 0 ? context.getResources().getResourceEntryName(themeRes) : "";
            return name.toLowerCase().contains(family.toLowerCase());
        }
    }
}
