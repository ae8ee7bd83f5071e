/*
 * Fills each list row by inflating my_list_cell or reusing a recycled view, then shows or hides
 * the title, subtitle, value and image parts from three flags fixed in the constructor. Text comes
 * from keys in the item's json; a missing key leaves the text empty. Pictures are fetched with
 * ImageLoadTask for http(s) URLs or read from the app's files/contents/web folder otherwise.
 * isEnabled decides which rows react to clicks.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.ImageLoadTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Binds CellItem rows to the my_list_cell layout; which parts of a cell show is fixed once from
 * the app's list style (AppController.listStyle) when the adapter is built.
 */
public class MyListAdapter extends ArrayAdapter {
    
    /**
     * Set only in the constructor, so a later change to listStyle does not affect an adapter that
     * already exists.
     */
    boolean showImage = false;
    boolean showSubtitle = false;
    boolean showValue = false;

    private LayoutInflater inflater;
    /**
     * The same list given to the superclass. getView reads it directly, while isEnabled goes
     * through getItem.
     */
    private List items;

    final MyListActivity activity;
    
    public MyListAdapter(MyListActivity activity, Context context, List items){
        // The resource id is -1 because getView inflates its own layout rather than using
        // ArrayAdapter's default text view.
        super(context, -1, items);

        this.activity = activity;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;

        // List styles 5-8 show the image, 2/4/6/8 the subtitle, 3/4/7/8 the value; style 8 shows all
        // three, and a style outside 2-8 shows only the single title.
        if( activity.appContext.listStyle==5 || activity.appContext.listStyle==6 || activity.appContext.listStyle==7 || activity.appContext.listStyle==8 ) showImage = true;
        if( activity.appContext.listStyle==2 || activity.appContext.listStyle==4 || activity.appContext.listStyle==6 || activity.appContext.listStyle==8 ) showSubtitle = true;
        if( activity.appContext.listStyle==3 || activity.appContext.listStyle==4 || activity.appContext.listStyle==7 || activity.appContext.listStyle==8 ) showValue = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        CellItem item = (CellItem)items.get(position);
        
        // A recycled row keeps the text and visibility from its last use. Every branch below
        // therefore sets each part's visibility explicitly.
        if( convertView == null ){
            convertView = inflater.inflate(R.layout.my_list_cell, null);
        }

        String title = "";
        // The two-line form uses cell_title and cell_subtitle and hides cell_title_1; the one-line
        // form is the reverse. getString throws for a missing key, which is swallowed, leaving "".
        if( showSubtitle ){
            TextView titlev = (TextView) convertView.findViewById(R.id.cell_title_1);
            titlev.setVisibility(View.GONE);
            
            titlev = (TextView) convertView.findViewById(R.id.cell_title);
            titlev.setVisibility(View.VISIBLE);
            title = "";
            try{ title = item.json.getString("title"); }catch(Exception e){}
            titlev.setText(title);

            titlev = (TextView) convertView.findViewById(R.id.cell_subtitle);
            titlev.setVisibility(View.VISIBLE);
            title = "";
            try{ title = item.json.getString("subtitle"); }catch(Exception e){}
            titlev.setText(title);

        }else{
            TextView titlev = (TextView) convertView.findViewById(R.id.cell_title_1);
            titlev.setVisibility(View.VISIBLE);
            title = "";
            try{ title = item.json.getString("title"); }catch(Exception e){}
            titlev.setText(title);

            titlev = (TextView) convertView.findViewById(R.id.cell_title);
            titlev.setVisibility(View.GONE);

            titlev = (TextView) convertView.findViewById(R.id.cell_subtitle);
            titlev.setVisibility(View.GONE);
        }
        
        // The value text is shown from valuetitle, or the view is hidden, so a recycled row never
        // shows a stale value.
        if( showValue ){
            TextView valuev = (TextView) convertView.findViewById(R.id.cell_valuetitle);
            valuev.setVisibility(View.VISIBLE);
            title = "";
            try{ title = item.json.getString("valuetitle"); }catch(Exception e){}
            valuev.setText(title);

        }else{
            TextView valuev = (TextView) convertView.findViewById(R.id.cell_valuetitle);
            valuev.setVisibility(View.GONE);
        }

        if( showImage ){
            ImageView img = (ImageView)convertView.findViewById(R.id.cell_image);
            ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.cell_wait_bar);
            LinearLayout base = (LinearLayout)convertView.findViewById(R.id.cell_base);
            FrameLayout img_base = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
            
            int wi, hi;
            // toScreen converts the configured image size from listImageWidth and listImageHeight.
            wi = activity.appContext.toScreen(activity.appContext.listImageWidth);
            hi = activity.appContext.toScreen(activity.appContext.listImageHeight);

            // When contentHeight is at least screenWidthPx, the image keeps the full size.
            // Otherwise both sides are halved with integer division, e.g. 201×100 becomes 100×50.
            // The frame and the image get the same size.
            if( activity.appContext.contentHeight >= activity.appContext.screenWidthPx ){
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wi, hi);
                base.updateViewLayout(img_base, lp);
                FrameLayout.LayoutParams lpi = new FrameLayout.LayoutParams(wi, hi);
                img_base.updateViewLayout(img, lpi);
            }else{
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wi/2, hi/2);
                base.updateViewLayout(img_base, lp);
                FrameLayout.LayoutParams lpi = new FrameLayout.LayoutParams(wi/2, hi/2);
                img_base.updateViewLayout(img, lpi);
            }

            // The row is reset to the loading state and the image cleared before any load, so a
            // reused row never shows the previous row's picture.
            progressBar.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            img.setImageDrawable( getContext().getResources().getDrawable(R.drawable.clear_color) );

            String url="";
            // If the item has no picture key, getString throws, the outer catch only hides the
            // progress bar, and the empty image frame is still made visible below.
            try{
                url = item.json.getString("picture");
                if( url.startsWith("http://") || url.startsWith("https://") ){
                    // Tags the image view with its URL before the async load, which is given both
                    // the image view and the progress bar.
                    img.setTag(url);

                    new ImageLoadTask(img, progressBar).execute(url);
                }else{

                    // Local pictures are read and decoded synchronously here. An unreadable file
                    // is traced and leaves the image hidden.
                    progressBar.setVisibility(View.GONE);

                    try{
                        File file = new File( activity.activity.getFilesDir().toString() + "/contents/web/"+ url );
                        FileInputStream is = new FileInputStream(file);
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        img.setImageBitmap(bmp);

                        img.setVisibility(View.VISIBLE);
                    }catch(Exception e){ activity.appContext.trace(e.getMessage()); }
                }
            }catch(Exception e){ progressBar.setVisibility(View.GONE); }

            
            // Shown whenever showImage is set, even if no picture was loaded.
            FrameLayout base2 = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
            base2.setVisibility(View.VISIBLE);

        }else{
            FrameLayout base2 = (FrameLayout)convertView.findViewById(R.id.cell_image_base);
            base2.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
       // A row is clickable only when it is not disabled and its type is at least 1.
       CellItem item = (CellItem) getItem(position);
     
       return !item.disabled && item.type>=1;
    }

}
