/*
 * Extends the design-library tab strip so every tab title uses a chosen typeface and text size.
 * setTabFont resolves a font name to an asset file, then removes all tabs and rebuilds them from
 * the adapter. setTabsFromPagerAdapter reuses existing tabs and applies the stored font and size.
 * Until setTabFont runs, the typeface is null and the size is 20 dp.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.jalvora.id_638564403804898758.R;

public class TabLayout extends android.support.design.widget.TabLayout {
    private Typeface myTypeface = null;
    private int textSize = 20;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabFont(Context context, PagerAdapter adapter, String fontStyle, int fontSize) {
        // Turns the font name into a string-resource name: lower case, hyphens become underscores,
        // so "Roboto-Bold" becomes "roboto_bold".
        String newFontStyle = fontStyle.toLowerCase().replace("-", "_");
        int resId = context.getResources().getIdentifier(newFontStyle, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource matches. The fallback then checks the original
        // name case-sensitively: "bold" picks the bold font, else "list" picks the light one, else
        // the regular one.
        String typeface = (resId == -1 || resId == 0) ?
                fontStyle.contains("bold") ?
                        context.getString(R.string.roboto_bold)
                        : fontStyle.contains("list") ?
                                context.getString(R.string.roboto_light)
                                : context.getString(R.string.roboto)
                : context.getString(resId);
        // The resolved string is treated as a file name under fonts/ in the assets;
        // createFromAsset throws when the file is missing.
        myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typeface);
        textSize = fontSize;

        removeAllTabs();
        updateViews(adapter);
    }

    @Override
    public void setTabsFromPagerAdapter(PagerAdapter adapter) {
        updateViews(adapter);
    }

    /**
     * This method updates the tabs and all their items,
     * applying the current typeface and text size to each tab title.
     *
     * @param adapter to use
     */
    private void updateViews(PagerAdapter adapter) {
        ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
        // Tabs beyond the current tab count are created, and existing ones are relabelled in
        // place. Extra tabs beyond the adapter count are left untouched.
        for(int i = 0; i < adapter.getCount(); i++){
            Tab tab;
            if(getTabCount() > i){
                tab = getTabAt(i);
            } else {
                tab = newTab();
                addTab(tab);
            }
            tab.setText(adapter.getPageTitle(i));

            // Relies on the strip's internal view layout: child 0 of this view is the tab strip,
            // and the second child of each tab view is cast to its title text view.
            ViewGroup group = (ViewGroup) slidingTabStrip.getChildAt(i);
            AppCompatTextView view = (AppCompatTextView) group.getChildAt(1);
            view.setTypeface(myTypeface, Typeface.NORMAL);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }
}
