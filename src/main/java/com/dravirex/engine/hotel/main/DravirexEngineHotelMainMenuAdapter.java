/*
 * Feeds the hotel start list a fixed set of four image tiles. Each tile is a hotel_mainmenu_item
 * view holding a picture and a caption in the title font over a translucent band in the standard
 * color. Positions 0 to 3 follow the order that the main menu's click handler expects, so
 * reordering tiles here needs the same change there.
 */
package com.dravirex.engine.hotel.main;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

public class DravirexEngineHotelMainMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;


    private Context context;


    public DravirexEngineHotelMainMenuAdapter(Context context,
                                       LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;

    }

    /**
     * Fixed count; it has to stay in step with the four branches in getView and with the menu's
     * click handler.
     */
    public int getCount() {
        return 4;
    }

    /**
     * There is no backing data: getItem and getItemId return placeholders, and each tile is chosen
     * purely by its position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is and all its content is overwritten below; only a new
        // row is inflated, without a parent.
        RelativeLayout layout = (RelativeLayout) convertView;
        if (layout == null) {
            layout = (RelativeLayout) inflater.inflate(R.layout.hotel_mainmenu_item, null);
        }


        ImageView imageView = (ImageView) layout.findViewById(R.id.mainmenu_image_item);
        TextView textView = (TextView) layout.findViewById(R.id.mainmenu_textview_item);

        textView.setTypeface(DravirexEngineTypefaces.get(
                context, DravirexEngineCommon.MAIN_SPLASH_TITLE_FONT));

        // The caption background has to be a GradientDrawable; its fill becomes the standard color
        // at 85% alpha.
        GradientDrawable shape = (GradientDrawable) textView.getBackground();
        shape.setColor(DravirexEngineCoreUtils.adjustColorAlpha(DravirexEngineCommon.STANDARD_COLOR, 0.85f));

        if(position == 0){
            imageView.setImageResource(R.drawable.welcome_about);
            textView.setText(context.getString(R.string.the_hotel));
        } else if(position == 1){
            imageView.setImageResource(R.drawable.welcome_zimmer);
            textView.setText(context.getString(R.string.romms_and_kitchen));
        } else if(position == 2){
            imageView.setImageResource(R.drawable.welcome_erholung);
            textView.setText(context.getString(R.string.recreation));
        } else if(position == 3){
            imageView.setImageResource(R.drawable.welcome_umgebung);
            textView.setText(context.getString(R.string.discover_the_region));
        }


        return layout;
    }


}
