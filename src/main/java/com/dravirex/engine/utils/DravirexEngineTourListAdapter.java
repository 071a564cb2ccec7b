/*
 * Turns category-grouped content beans (tours, POIs, regions, articles, subcategories) into one
 * flat row list and draws each row for an Android list. setObjectsWithCategoryData fills the
 * objects list in a fixed group order, and getCount, getItem and getItemViewType all read from
 * that list. getView then builds or recycles one of three row kinds: a large section header, a
 * subcategory cell or the default content cell. The default cell loads thumbnails through the
 * shared image loader and prefers an offline copy of each image when one exists. Click and
 * context-menu wiring is handed to the optional DravirexEngineTourListAdapterInterface, so it must
 * be set before rows are bound for them to react to touches.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategory;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegion;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Row data lives in the objects list rather than in the ArrayAdapter's own storage, because
 * getItem and getCount are overridden to read it. Items added through the inherited add methods
 * therefore never appear as rows.
 */
@SuppressWarnings("unchecked")
public class DravirexEngineTourListAdapter extends ArrayAdapter<DravirexEngineBean>{
    /**
     * Flat list of rows; a row's position is its index here, so every getView lookup goes through
     * this list.
     */
    public ArrayList<DravirexEngineBean> objects = null;
    /**
     * Marker drawables keyed only by the sub-category number as a string, for example "12". The
     * category is not part of the key, so whichever category is first drawn for a sub-category
     * number decides the drawable that is reused for it.
     */
    private HashMap<String, Drawable> listViewMarkerCache = new HashMap<String, Drawable>();
    /**
     * Process-wide Universal Image Loader instance shared with the rest of the app.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor and passed to every displayImage call in getView.
     */
    private DisplayImageOptions options;
    private DravirexEngineTourListAdapterInterface adapterInterface = null;
    
    
    /**
     * The layout given to super is never inflated for data rows, because getView builds every row
     * itself.
     */
    public DravirexEngineTourListAdapter(Context context, HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> models){
        super(context, android.R.layout.simple_list_item_1);
        // resetViewBeforeLoading clears a recycled row's old bitmap before the new one arrives.
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving memory per
        // thumbnail. A null or empty URI shows transparent, which is what the POI and article
        // branches rely on when they pass null. IN_SAMPLE_INT downsamples by a whole-number
        // factor, and each image fades in over 300 ms.
        options =  new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(android.R.color.transparent).showStubImage(DravirexEngineCommon.preLoadDrawableSmall).imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new FadeInBitmapDisplayer(300)).build();
        objects = new ArrayList<DravirexEngineBean>();
        // objects must already exist here, because setObjectsWithCategoryData starts by clearing
        // it.
        setObjectsWithCategoryData(models);
    }
    
    /**
     * Rebuilds objects in this order: sponsor items, an optional "near" header, tours, POIs,
     * magazine items. Each group's lists are appended in the TreeMap's sorted key order. The
     * "Touren" and "POI" entries are read without a null check, so a non-null models map must
     * contain both or this throws NullPointerException. The method does not notify the list, so a
     * caller refreshing a live adapter must call notifyDataSetChanged afterwards.
     */
    public void setObjectsWithCategoryData(HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> models){
        objects.clear();
        
        // A null map leaves the adapter with zero rows.
        if(models == null){
            return;
        }
        
        if(models.get("adSponsorItems") != null){
         for(String key : models.get("adSponsorItems").keySet()){
             objects.addAll(models.get("adSponsorItems").get(key));
         }
     }
        
        // The nearby header is added only when the flag is on and the adapter was created with
        // that detail screen as its context. It lands after any sponsor items and before the
        // tours.
        if(DravirexEngineCommon.showNearbyHeader && getContext() instanceof DravirexEngineDetailFragmentManager){ 
            DravirexEngineBean sectionEntry = new DravirexEngineBean(getString(R.string.NEAR).toUpperCase(),true);
            // Marking the bean extra large makes getItemViewType return 1, so it is drawn with the
            // extralarge_header layout.
            sectionEntry.setExtraLargeHeader();
            objects.add(sectionEntry);
        }
     
     for(String key : models.get("Touren").keySet()){
         objects.addAll(models.get("Touren").get(key));
     }
     
     for(String key : models.get("POI").keySet()){
         objects.addAll(models.get("POI").get(key));
     }
     
     if(models.get("Magazin") != null){
         for(String key : models.get("Magazin").keySet()){
             objects.addAll(models.get("Magazin").get(key));
         }
     }
     // A non-empty "Subcategory" group replaces everything collected above, including sponsor
     // items and the nearby header. For example, 5 tours plus two subcategory lists of 3 and 4
     // entries yield 1 header + 7 subcategory rows = 8 rows.
     if(models.get("Subcategory") != null && models.get("Subcategory").size() > 0){
         objects.clear();
         DravirexEngineBean sectionEntry = new DravirexEngineBean(getString(R.string.discover_the_region).toUpperCase(),true);
         sectionEntry.setExtraLargeHeader();
         objects.add(sectionEntry);
         for(String key : models.get("Subcategory").keySet()){
             objects.addAll(models.get("Subcategory").get(key));
         }
     }
    }
    
    /**
     * Passing null turns the row click, context-menu and accessory hooks back into no-ops.
     */
    public void setInterface(DravirexEngineTourListAdapterInterface interfaceToSet){
        this.adapterInterface = interfaceToSet;
    }
    
    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
     */
    @Override public DravirexEngineBean getItem(int i){
        return objects.get(i);
    }
    
    @Override public int getCount(){        
        return objects.size();
    }
    
    /**
     * Resolves string resources through the adapter's context, so the text follows that context's
     * locale.
     */
    private String getString(int id){
        return getContext().getString(id);
    }
    
    
    /**
     * Maps rows to view types: 1 for extra-large headers, 2 for subcategories, 0 for everything
     * else. The header test comes first, so a subcategory bean marked extra large is drawn as a
     * header.
     */
    @Override
    public int getItemViewType(int position) {
        if(getItem(position).isExtraLargeHeader()){
            return 1;
        }
        else{
            if(getItem(position) instanceof DravirexEngineSubCategory){
                return 2;
            }
            return 0;
        }
    }
    
    @Override
    public int getViewTypeCount() {
        
        // Must match the three values getItemViewType returns (0, 1, 2). ListView only hands back
        // a convertView of the same type, which is what lets each branch of getView cast
        // convertView safely.
        return 3;
    }

      @Override public View getView(final int position, View convertView, ViewGroup parent){
       
         // Header branch: inflates the header layout once per recycled view and rebinds its title
         // and image on every call.
         if(getItemViewType(position) == 1){
             /****
              * create extra large header
              ****/
              
             if (convertView == null){
                 LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 // Inflating with a null parent means the root's layout_ attributes in the XML are
                 // not applied.
                 convertView = vi.inflate(R.layout.extralarge_header, null);
             }
             
             DravirexEngineBean item = getItem(position);
             TextView headertitle = (TextView)convertView.findViewById(R.id.extraLargeHeaderTitleText);
             headertitle.setText(item.getTitle());
             headertitle.setTypeface(DravirexEngineTypefaces.get(getContext(),DravirexEngineCommon.SANS_OT_BOLD));
             
             ImageView headerImageView = (ImageView)convertView.findViewById(R.id.extraLargeHeaderImage);
             
             // An image resource of -1 means no header image; GONE removes its space. The other
             // branch sets VISIBLE again because a recycled header may have been hidden for a
             // previous item.
             if(item.getImageRES() == -1){
                 headerImageView.setVisibility(View.GONE);
             }
             else{
                 headerImageView.setVisibility(View.VISIBLE);
                 headerImageView.setImageResource(item.getImageRES());
             }
             
             return convertView;
             
         }
         else if(getItemViewType(position) == 2){
             /****
              * create category cell item
              ****/
             if (convertView == null){
                 // The subcategory cell is built in code rather than from XML. Its tag records the
                 // position at creation time and is not updated when the view is recycled for
                 // another position. The lookups below by ids 1 and 1234 depend on
                 // createCategoryListItem giving those child views those ids.
                 convertView = new LinearLayout(getContext());
                 convertView.setTag("cell_tag_"+position);
                 // Padding in dp, in the order left 10, top 7, right 5, bottom 7, converted to
                 // pixels for the current screen density.
                 convertView.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7));
                 convertView.setBackgroundColor(Color.WHITE);
                 DravirexEngineCoreUtils.createCategoryListItem(position, (LinearLayout)convertView,getContext());
             }
             
             DravirexEngineSubCategory sub = (DravirexEngineSubCategory)getItem(position);
             TextView headertitle = (TextView)convertView.findViewById(1);
             TextView markerTextView = ((TextView)convertView.findViewById(1234));
             
             headertitle.setText(sub.getTitle());
             markerTextView.setText(sub.getIconText());
             markerTextView.setTypeface(DravirexEngineTypefaces.get(getContext(), DravirexEngineCommon.POI_SYMBOL_FONT));
             markerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,45);
             
             // Builds a fresh rounded background for each bind. The radii array holds 8 values, an
             // x and y radius for each of the four corners, all 30 dp. getIconColor must be a
             // string Color.parseColor accepts, such as "#3A7D44"; otherwise it throws
             // IllegalArgumentException.
             GradientDrawable gradientDrawable = new GradientDrawable();
             gradientDrawable.setShape(GradientDrawable.RECTANGLE);
             gradientDrawable.setCornerRadii(new float[] {DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30),DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 30)});
             gradientDrawable.setColor(Color.parseColor(sub.getIconColor()));
             markerTextView.setBackgroundDrawable(gradientDrawable);
             
             return convertView;
         }
         else{
            /****
             * create default cell
             ****/

             RelativeLayout view = null;
           // A non-null convertView here always came from a type-0 row, so the cast to
           // RelativeLayout holds.
           if (convertView == null){
               LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               view = (RelativeLayout)vi.inflate(R.layout.list_item, null);
           }
           else{
               view = (RelativeLayout)convertView;
           }

           final DravirexEngineListViewTourPOIItem item = (DravirexEngineListViewTourPOIItem)view.findViewById(R.id.list_item_item);
           // Both icons start hidden on every bind so a recycled row never keeps a previous POI's
           // icons; only the POI branch below turns them back on.
           item.hideSchneeflocke(true);
           item.hideOvernightAccommodation(true);

           DravirexEngineListViewHeader header = (DravirexEngineListViewHeader)view.findViewById(R.id.list_item_header);
           
           // StateListDrawable uses the first entry whose states match, so the colored selected
           // and pressed entries are added before the white default. The white entry requires not
           // selected, not focused and not pressed. A row that is only focused therefore matches
           // no entry and draws no background.
           if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
               StateListDrawable selectionBackground = new StateListDrawable();

               // Tours are matched with instanceof, so subclasses count. POIs, regions, subregions
               // and articles are matched by exact class, so their subclasses get only the white
               // background.
               if(objects.get(position) instanceof DravirexEngineTour){
                   selectionBackground.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.TOUR_COLOR));
                   selectionBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.TOUR_COLOR));
               }
               else if(objects.get(position).getClass().equals(DravirexEnginePOI.class) || objects.get(position).getClass().equals(DravirexEngineRegion.class) || objects.get(position).getClass().equals(DravirexEngineSubRegion.class)){
                   selectionBackground.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.POIS_COLOR));
                   selectionBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.POIS_COLOR));
               }
               else if(objects.get(position).getClass().equals(DravirexEngineArticle.class)){
                   selectionBackground.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.MAGAZIN_COLOR));
                   selectionBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.MAGAZIN_COLOR));
               }

               selectionBackground.addState(new int[] { -android.R.attr.state_selected , -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));
               item.setBackgroundDrawable(selectionBackground);
           }


           // Section headers reuse the default cell: the item view is hidden and only the header
           // text shows. No click listener is attached to them.
           if(objects.get(position).isSectionHeader()){
               item.setVisibility(View.GONE);
               header.setVisibility(View.VISIBLE);
               header.setText(objects.get(position).getTitle());
           }
           else{
               // The listener is attached on every bind, so a recycled row always points at the
               // bean now at this position.
               createContextMenuAndClickListener(position, item);
               header.setVisibility(View.GONE);
               item.setVisibility(View.VISIBLE);

               if(objects.get(position) instanceof DravirexEngineTour){
                   DravirexEngineTour tour = (DravirexEngineTour)objects.get(position);
                   // Tours use the original details block. In the new layouts, the alternative
                   // details row and the description are hidden, since they belong to POIs and
                   // articles.
                   item.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.VISIBLE);

                   if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       item.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);

                       if(item.findViewById(R.id.tour_poi_content_description) != null){
                           item.findViewById(R.id.tour_poi_content_description).setVisibility(View.GONE);
                       }
                   }

                   item.setTitleText(tour.getTitle());
                   // Each value is joined to its unit string with a single space.
                   item.setDistanceText(tour.getDistance()+" "+getString(R.string.tour_distance_unit));
                   item.setDurationText(tour.getTimeRequired()+" "+getString(R.string.tour_duration_unit));
                   item.setHeightText(tour.getAltitude()+" "+getString(R.string.tour_height_unit));
                   item.setMaxHeightText(tour.getMaxElevation()+" "+getString(R.string.tour_elevation_unit));

                   ImageView thumImageView = item.getThumImageView();
                   String fullSourcePath = tour.getImageURL();
                   if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                	   fullSourcePath = tour.getImageURLLarge();
                   }
                   // The tag keeps the remote or large URL chosen above, before any offline path
                   // rewrite.
                   thumImageView.setTag(fullSourcePath);
                   
                   // prefer the downloaded copy of the image if the tour is stored offline
                   String itemId = objects.get(position).getId();
                   // An offline tour keeps its images in a folder named after its id, where each
                   // file is named by the md5 of its URL. For example, id 42 with URL u gives
                   // downloadFolder/42/ followed by md5(u). Only the folder's existence is
                   // checked, not the file's.
                   String newPath = DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+itemId+"/";
                   if(new File(newPath).exists()){
                	   fullSourcePath = newPath + DravirexEngineCoreUtils.md5(""+fullSourcePath);
                   }

                   if(fullSourcePath != null && !fullSourcePath.startsWith("http")){
                       fullSourcePath = "file://"+fullSourcePath;
                   }

                   // With no image at all, a placeholder is set directly and the loader is
                   // skipped. The extra-large layout uses the larger placeholder.
                   if(fullSourcePath == null || fullSourcePath.equals("")){
                       //no image available
                       if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                           thumImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.placeholder_large));
                       }
                       else{
                           thumImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.dravirex_placeholder_thumb));
                       }
                   }
                   else {
                       imageLoader.displayImage(fullSourcePath, thumImageView, options);
                   }

                   if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       ImageView markerView = item.getMarkerImageView();
                       markerView.setVisibility(View.VISIBLE);

                       if(((DravirexEngineTour)objects.get(position)).getSubCategory() != null && ((DravirexEngineTour)objects.get(position)).getCategory() != null ){
                           // Category ids are stored as strings and parsed here, so a non-numeric
                           // value throws NumberFormatException.
                           int subCategory = Integer.parseInt(((DravirexEngineTour)objects.get(position)).getSubCategory());
                           int category = Integer.parseInt(((DravirexEngineTour)objects.get(position)).getCategory());

                           
                           // A miss builds the marker through getDravirexMarker; both hits and
                           // misses are then written back, so each sub-category's drawable is
                           // built once and shared by later rows.
                           Drawable marker = listViewMarkerCache.get(""+subCategory);

                           if(marker == null){
                               marker = DravirexEngineCoreUtils.getDravirexMarker(getContext(), category, subCategory,"list");
                           }
                           else{
                            	Log.v("top21", "marker: got from Cache");
                           }
                           
                           listViewMarkerCache.put(""+subCategory, marker);
                           markerView.setImageDrawable(marker);
                       }
                       else{
                           // Clearing the marker keeps a recycled row from showing another item's.
                           markerView.setImageDrawable(null);
                       }
                   }

                   // Difficulty appears in the extra-large layout, or in any layout when
                   // forceShowDifficultyLevel is set.
                   if(DravirexEngineCommon.useNewExtraLargeLayoutForListView || DravirexEngineCommon.forceShowDifficultyLevel){

                       int difficultyLevel = tour.getDifficultyLevel();
                       String levelString = null;
                       int levelStringColor = Color.BLACK;

                       // Level 1 is easy (green), 2 is medium (orange) and 3 is hard (red). Any
                       // other value, such as 0 or 4, leaves levelString null, and the label is
                       // hidden.
                       switch(difficultyLevel){
                           case(1):
                               levelString = getString(R.string.level_easy);
                               levelStringColor = Color.rgb(97,169,0);
                               break;
                           case(2):
                               levelString = getString(R.string.level_medium);
                               levelStringColor = Color.rgb(255,168,0);
                               break;
                           case(3):
                               levelString = getString(R.string.level_hard);
                               levelStringColor = Color.rgb(189, 10, 10);
                               break;
                       }

                       if(levelString == null){
                           item.setDifficultyHidden();
                       }
                       else{
                           item.setDifficulty(levelString, levelStringColor);
                       }
                   }
               }
               else if(objects.get(position).getClass().equals(DravirexEnginePOI.class) || objects.get(position).getClass().equals(DravirexEngineRegion.class) || objects.get(position).getClass().equals(DravirexEngineSubRegion.class)){

                   // POI, region and subregion rows share this branch; exact class checks keep
                   // subclasses out.
                   DravirexEngineBean temp = objects.get(position);
                   item.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.GONE);


                   if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){

                       item.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.VISIBLE);

                       // Regions and subregions hide the alternative details row that was just
                       // shown for POIs.
                       if((objects.get(position) instanceof DravirexEngineRegion) || (objects.get(position) instanceof DravirexEngineSubRegion)){
                           item.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
                       }


                       if(item.findViewById(R.id.tour_poi_content_description) != null){
                           item.findViewById(R.id.tour_poi_content_description).setVisibility(View.VISIBLE);
                           item.setDescriptionText(temp.getDescription());

                           // A null, empty or whitespace-only description hides the description
                           // view, so no blank space is left.
                           if(temp.getDescription() == null || temp.getDescription().trim().equals("")){
                               item.findViewById(R.id.tour_poi_content_description).setVisibility(View.GONE);
                           }
                       }

                       if(temp instanceof DravirexEnginePOI){
                           item.setPositionText(((DravirexEnginePOI)temp).getPosition());

                           // With the region flag on, a non-empty region name replaces the
                           // position text set just above.
                           if(DravirexEngineCommon.largeListviewShowRegionNotSubregion && ((DravirexEnginePOI)temp).getRegion() != null && !((DravirexEnginePOI)temp).getRegion().equals("")){
                               item.setPositionText(((DravirexEnginePOI)temp).getRegion());
                           }
                       }

                       // This flag hides the alternative details row for every row in this branch,
                       // overriding the visibility set earlier.
                       if(DravirexEngineCommon.largeListviewHideSubregion){
                           item.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
                       }
                   }

                   item.setTitleText(temp.getTitle());

                   ImageView thumImageView = item.getThumImageView();

                   String fullSourcePath = temp.getImageURL();
                   // Here the tag is set from the normal image URL before the large-image swap,
                   // unlike the tour branch.
                   thumImageView.setTag(fullSourcePath);

                   if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       fullSourcePath = temp.getImageURLLarge();
                   }

                   // prefer the downloaded copy of the image if the POI is stored offline
                   String itemId = objects.get(position).getId();
                   // A null path is handed to the loader as is, which cancels the recycled view's
                   // load and shows the empty image.
                   if (fullSourcePath != null) {
                	   // Same offline layout as tours, but under the POI download folder: folder
                	   // named by id, file named by md5 of the URL.
                	   String newPath = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
                			   +"/"+itemId+"/";
                	   if(new File(newPath).exists()){
                		   fullSourcePath = newPath +
                				   DravirexEngineCoreUtils.md5(""+fullSourcePath);
                	   }

                	   if (!fullSourcePath.startsWith("http")) {
                		   fullSourcePath = "file://" + fullSourcePath;
                	   }

                	   imageLoader.displayImage(fullSourcePath, thumImageView, options);
                   }
                   else {
                	   imageLoader.displayImage(null, thumImageView, options);
                   }

                   // Markers and the extra icons apply only to POIs in the new layouts. Regions,
                   // subregions and old-layout rows go to the else branch, which hides the marker
                   // and both icons.
                   if((DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView) && objects.get(position) instanceof DravirexEnginePOI){
                       ImageView markerView = item.getMarkerImageView();
                       markerView.setVisibility(View.VISIBLE);
                       // As in the tour branch, a null sub-category or category shows no marker.
                       if(((DravirexEnginePOI)objects.get(position)).getSubCategory() != null && ((DravirexEnginePOI)objects.get(position)).getCategory() != null){
                           int subCategory = Integer.parseInt(((DravirexEnginePOI)objects.get(position)).getSubCategory());
                           int category = Integer.parseInt(((DravirexEnginePOI)objects.get(position)).getCategory());

                           Drawable marker = listViewMarkerCache.get(""+subCategory);
                           if(marker == null){
                               marker = DravirexEngineCoreUtils.getDravirexMarker(getContext(), category, subCategory,"list");
                           }

                           listViewMarkerCache.put(""+subCategory, marker);

                           markerView.setImageDrawable(marker);
                       }
                       else{
                           markerView.setImageDrawable(null);
                       }

                       // The winter and overnight icons were hidden at the top of the default
                       // cell, so this is the only place they are turned back on.
                       if(DravirexEngineCommon.SHOW_WINTER_OPERATION){
                           if(temp instanceof DravirexEnginePOI){
                               if(((DravirexEnginePOI)temp).hasWinterOperation()){
                                   item.hideSchneeflocke(false);
                               }
                               if(((DravirexEnginePOI)temp).hasOvernightAccommodation()){
                                   item.hideOvernightAccommodation(false);
                               }
                           }
                       }
                   }
                   else{
                       ImageView markerView = item.getMarkerImageView();
                       markerView.setVisibility(View.GONE);
                       item.hideSchneeflocke(true);
                       item.hideOvernightAccommodation(true);
                   }
               }
               else if(objects.get(position).getClass().equals(DravirexEngineArticle.class)){

                   // Articles hide both details rows and show their description whenever the
                   // layout has a description view.
                   DravirexEngineArticle article = (DravirexEngineArticle)objects.get(position);
                   item.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.GONE);

                   if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       item.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);

                       if(item.findViewById(R.id.tour_poi_content_description) != null){
                           item.findViewById(R.id.tour_poi_content_description).setVisibility(View.VISIBLE);
                           item.setDescriptionText(article.getDescription());
                       }
                   }

                   item.setTitleText(article.getTitle());

                   ImageView thumImageView = item.getThumImageView();
                   ImageView markerView = item.getMarkerImageView();

                   String fullSourcePath = article.getImageURL();
                   if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       fullSourcePath = article.getImageURLLarge();
                   }

                   if(fullSourcePath != null){
                       thumImageView.setTag(fullSourcePath);
                       
                       // prefer the downloaded copy of the image if the article is stored offline
                       String itemId = objects.get(position).getId();
                       // Offline article images follow the same id-folder and md5 file naming,
                       // under the article download folder.
                       String path = DravirexEngineCoreUtils.getDownloadArticleFolderPath()+"/"+itemId+"/";
                       if(new File(path).exists()){
                    	   fullSourcePath = path + DravirexEngineCoreUtils.md5(""+fullSourcePath);
                       }

                       if (!fullSourcePath.startsWith("http")) {
                    	   fullSourcePath = "file://" + fullSourcePath;
                       }
                       imageLoader.displayImage(fullSourcePath, thumImageView, options);
                   }
                   else{
                       imageLoader.displayImage(null, thumImageView, options);
                   }

                   if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                       // Articles never show a marker; clearing it keeps a recycled row's marker
                       // from showing.
                       markerView.setImageDrawable(null);
                   }
               }

               // The download/info accessory is hidden for regions and subregions unless the
               // extra-large layout is on. For every other row it is shown only when downloads are
               // enabled and neither new layout is active; otherwise it is hidden.
               if( ( (objects.get(position).getClass().equals(DravirexEngineRegion.class) )
                || (objects.get(position).getClass().equals(DravirexEngineSubRegion.class)) )
                && !DravirexEngineCommon.useNewExtraLargeLayoutForListView){
                   item.findViewById(R.id.tour_poi_content_download).setVisibility(View.GONE);
               }
               else{
                   if(DravirexEngineCommon.downloadableToursAndPois && !((DravirexEngineCommon.useNewLayoutForListView) || (DravirexEngineCommon.useNewExtraLargeLayoutForListView))){

                       if(item.getInfoImageView() != null){
                           item.getInfoImageView().setVisibility(View.VISIBLE);

                           // The accessory's click handling is set again on each bind through the
                           // interface.
                           setOnClickOnAccessoryView(position, item.getInfoImageView());

                       }
                   }
                   else{
                       if(item.getInfoImageView() != null){
                           item.getInfoImageView().setVisibility(View.GONE);
                       }
                   }
               }
           }

           // The separator starts hidden on each bind and is shown only for non-header rows when
           // customListInfoDivider is on.
           if(item.findViewById(R.id.separatorLine) != null){
               item.findViewById(R.id.separatorLine).setVisibility(View.GONE);

               if(!objects.get(position).isSectionHeader() && DravirexEngineCommon.customListInfoDivider){
                   item.findViewById(R.id.separatorLine).setVisibility(View.VISIBLE);
               }
           }

           return view;
         }
    }
    
    /**
     * Hands the bean, not the position, to the interface; does nothing when no interface is set.
     */
    private void setOnClickOnAccessoryView(final int pos,ImageView toSetOn){
        if(adapterInterface != null){
          adapterInterface.tourList_setOnClickOnAccessoryView(getItem(pos),toSetOn);
        }
    }
    
    /**
     * Same delegation for the whole row's click and context menu; a no-op without an interface.
     */
    private void createContextMenuAndClickListener(final int pos,DravirexEngineListViewTourPOIItem toSetOn){
        if(adapterInterface != null){
            adapterInterface.tourList_createContextMenuAndClickListener(getItem(pos),toSetOn);
        }
    }
    
    /**
     * Interface to communicate every user touched behaviour to the adapter
     * so that we don't have to define the behaviour of touched on list items 
     * inside the adapter.
     */
    public interface DravirexEngineTourListAdapterInterface{
        /**
         * Called on every bind of a row with a visible accessory, so the same recycled view may
         * arrive again with a different bean.
         */
        public void tourList_setOnClickOnAccessoryView(final DravirexEngineBean selectedItem, ImageView toSetOn);
        /**
         * Called on every bind of a non-header default row, with the row view that is now showing
         * selectedItem.
         */
        public void tourList_createContextMenuAndClickListener(final DravirexEngineBean selectedItem, DravirexEngineListViewTourPOIItem toSetOn);
    }
  }
