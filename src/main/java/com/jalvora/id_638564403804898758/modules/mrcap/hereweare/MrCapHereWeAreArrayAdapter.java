/*
 * Adapts a list of MrCapHereWeAreItems to rows built in code, without a layout resource. getView
 * creates a vertical layout with a title text and a distance text the first time a row is needed.
 * Both are kept in a ViewHolder stored as the view's tag, so a reused row only gets the texts for
 * the item at its position.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.hereweare;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;

/**
 * Rows of the here-we-are list, built in code: the title and, once known, the distance.
 */
public class MrCapHereWeAreArrayAdapter extends ArrayAdapter<MrCapHereWeAreItems> {

    private final Context context;
    private final JsonHelper.Content content;
    private final int padding;

    public MrCapHereWeAreArrayAdapter(Context context, ArrayList<MrCapHereWeAreItems> items, JsonHelper.Content content) {
        // The -1 resource and text view ids are never used, because getView is overridden and
        // creates every row itself.
        super(context, -1, -1, items);
        this.context = context;
        this.content = content;
        // 12 dp converted to pixels once, then used on all four sides of every row.
        padding = Units.dpToPx(context, 12);
    }

    /**
     * Stored as each row's tag, so a reused row skips looking up its children.
     */
    static class ViewHolder {
        CustomTextView textViewTitle;
        CustomTextView textViewDistance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LinearLayout listLayout = new LinearLayout(context);
            // AbsListView.LayoutParams, because the row's parent is the list view.
            listLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            listLayout.setOrientation(LinearLayout.VERTICAL);
            listLayout.setPadding(padding, padding, padding, padding);
            listLayout.setBackgroundColor(Color.parseColor(content.getColors().getForeground()));

            CustomTextView textViewTitle = new CustomTextView(context);
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, content.getFonts().getSubtitle().getSize());
            textViewTitle.setTextColor(Color.parseColor(content.getColors().getSubtitle()));
            textViewTitle.setFontStyle(content.getFonts().getSubtitle().getName());
            listLayout.addView(textViewTitle);

            CustomTextView textViewDistance = new CustomTextView(context);
            textViewDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, content.getFonts().getDetail().getSize());
            textViewDistance.setTextColor(Color.parseColor(content.getColors().getDetail()));
            textViewDistance.setFontStyle(content.getFonts().getDetail().getName());
            listLayout.addView(textViewDistance);

            convertView = listLayout;
            viewHolder = new ViewHolder();
            viewHolder.textViewTitle = textViewTitle;
            viewHolder.textViewDistance = textViewDistance;
            convertView.setTag(viewHolder);
        } else {
            // Reused rows come from this adapter and carry the ViewHolder set above.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MrCapHereWeAreItems item = getItem(position);
        viewHolder.textViewTitle.setText(item.getTitle());
        // No distance until the user's position is known.
        viewHolder.textViewDistance.setVisibility(item.getDistance() == null ? View.GONE : View.VISIBLE);
        viewHolder.textViewDistance.setText(item.getDistance());
        return convertView;
    }
}
