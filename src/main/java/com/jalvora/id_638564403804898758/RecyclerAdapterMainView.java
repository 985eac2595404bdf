/*
 * Binds a list of apps to cards, each showing the app's name and an icon loaded through
 * ASBmpHandler at 140 by 140. Taps, long presses and the remove button pass the card's app and its
 * position to an OnCardClick listener. The list is stored by reference, so removeAt and
 * changeIconImage also change the caller's list.
 */
package com.jalvora.id_638564403804898758;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;

import java.util.ArrayList;

public class RecyclerAdapterMainView extends RecyclerView.Adapter<RecyclerAdapterMainView.ViewHolder> {

    private ArrayList<JalvoRaApp> content;
    /**
     * Taken from the parent in onCreateViewHolder; binding always follows creation, so it is set
     * before onBindViewHolder uses it.
     */
    private Context context;
    private OnCardClick onCardClickListener;

    public RecyclerAdapterMainView(ArrayList<JalvoRaApp> content, OnCardClick onCardClickListener) {
        this.content = content;
        this.onCardClickListener = onCardClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listview_main_cardview, viewGroup, false);
        context = viewGroup.getContext();
        return new ViewHolder(v,onCardClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String appName = content.get(position).getAppName();
        JalvoRaApp app = content.get(position);
        String imageURI = app.getImageAppIconURI();

        viewHolder.textViewAppName.setText(appName);
        // Tagging the card with its app lets the click handlers read the app back without looking
        // up its position.
        viewHolder.itemView.setTag(app);

        // Rows whose icon URI is empty or null get no image request; a recycled row is cleared of
        // a previous row's icon.
        if (imageURI != null && !imageURI.isEmpty()) {
            int imageSize = 140;

            // Each image request is built with the app's id as well as its URL.
            ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(context, content.get(position).getId());
            bmpBuilder
                    .intoImageView(viewHolder.imageViewAppIcon)
                    .withUrl(imageURI)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(imageSize, imageSize)
                    .build();
        } else {
            viewHolder.imageViewAppIcon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return content.size();
    }

    /**
     * Removes the item from the list and then notifies the same index, so every later row moves up
     * by one position.
     */
    public void removeAt(int pos) {
        content.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Replaces every entry with the same id and notifies that row with the app as payload; since
     * no payload-aware bind is defined, the whole card is bound again.
     */
    public void changeIconImage(JalvoRaApp appObject) {
        for (int i = 0; i < content.size(); i++) {
            if(content.get(i).getId().equals(appObject.getId())){
                content.set(i, appObject);
                notifyItemChanged(i, appObject);
            }

        }
    }

    /**
     * Holds the card's views and turns card and button events into OnCardClick calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public APSImageView imageViewAppIcon;
        public TextView textViewAppName;
        public TextView textViewRemoveApp;

        public OnCardClick clickListener;

        public ViewHolder(View itemView, OnCardClick clickListener) {
            super(itemView);

            imageViewAppIcon = (APSImageView) itemView.findViewById(R.id.imageViewAppIcon);
            textViewAppName = (TextView) itemView.findViewById(R.id.textViewAppName);
            textViewRemoveApp = (TextView) itemView.findViewById(R.id.button_remove_app);
            this.clickListener = clickListener;

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            textViewRemoveApp.setOnClickListener(onRemoveClick);
        }

        View.OnClickListener onRemoveClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the app from the button's parent, so the remove button must sit directly
                // inside the card view that carries the tag.
                View parent = (View) v.getParent();

                ViewHolder.this.clickListener.onRemoveClick(
                        (JalvoRaApp) parent.getTag(),
                        ViewHolder.this.getAdapterPosition());
            }
        };

        @Override
        public void onClick(View v) {
            clickListener.onItemClick((JalvoRaApp) v.getTag());
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick((JalvoRaApp) v.getTag(), getPosition());
            // Returning true consumes the long press, so it is not also handled as a tap.
            return true;
        }
    }

    /**
     * Implemented by MainActivity: a tap opens the app, while a long press or the remove button
     * asks before deleting it.
     */
    public interface OnCardClick {
        void onItemClick(JalvoRaApp appObject);
        void onItemLongClick(JalvoRaApp appObject, int pos);
        void onRemoveClick(JalvoRaApp appObject, int pos);
    }
}
