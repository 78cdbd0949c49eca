/*
 * Supplies one page of a smiley picker grid. Each cell shows a GridItem's drawable resource. A tap
 * passes that item's code string to the KeyClickListener given at construction. Views are recycled
 * through a SmileyHolder tag, and the page number is stored only for callers to read back.
 */
package com.norrino.norrino.likecomment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norrino.norrino.R;

import java.util.ArrayList;

public class SmileyGridAdapter extends BaseAdapter {
    protected Context mContext;
    protected ArrayList<GridItem> smileys;
    /**
     * Must be non-null by the time a cell is tapped, since onClick calls it without a check.
     */
    public KeyClickListener mListener;
    private int pageNumber;
    private int backNext;

    /**
     * @param keyClickListener The listener notified when a smiley is touched.
     */
    public SmileyGridAdapter(final Context c, final ArrayList<GridItem> s, int pageNumber,final KeyClickListener keyClickListener){
        mContext = c;
        smileys = s;
        this.pageNumber = pageNumber;
        mListener = keyClickListener;
    }

    public int getCount() {
        return (smileys == null) ? 0 :smileys.size();
    }

    public Object getItem(int arg0) {
        // Returns null for every position; item data lives only in smileys.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View v, ViewGroup parent) {
        SmileyHolder holder;
        if(v == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.smiley_grid_item, null);
            holder = new SmileyHolder();
            holder.smiley = (ImageView) v.findViewById(R.id.img);
            v.setTag(holder);
        } else {
            holder = (SmileyHolder) v.getTag();
        }

        // A null entry leaves a recycled cell with its previous image and click listener.
        final GridItem i = (GridItem) smileys.get(position);
        if(i != null) {
            holder.smiley.setImageResource(i.getImage());
            holder.code = i.getCode();
            // Copied to a final local so the click handler keeps this cell's code even after the
            // holder is rebound to another item.
            final String code = holder.code;
            holder.smiley.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mListener.keyClickedIndex(code);
                }
            });
        }
        return v;
    }

    private ArrayList<GridItem> getData() {
        return smileys;
    }

    /**
     * An interface that is implemented by the listener of the keyboard when
     * touch events occur on the keys.
     */
    public interface KeyClickListener {
        /**
         * Called when a key is touched
         *
         * @param key the smiley code of the touched key
         */
        void keyClickedIndex(String key);

    }

    public static class SmileyHolder {
        public String code;
        public ImageView smiley;
    }

    /**
     * Pairs a drawable resource id with the code string reported to KeyClickListener when the cell
     * is tapped.
     */
    public static class GridItem{
        int imageId;
        String code;
        public GridItem(int d, String code){
            imageId = d;
            this.code = code;
        }
        public int getImage(){
            return imageId;
        }
        public String getCode(){
            return code;
        }

    }
    /**
     * Returns the page number passed to the constructor, unchanged.
     */
    public int getPageNumber () {
        return pageNumber;
    }
}
