/*
 * Lays out one week of a month calendar as a row of seven cells. refreshDays splits the month into
 * a 6×7 table of Calendar dates, Sunday first, with null cells before the 1st and after the last
 * day. getView then renders the cell in column position of the week picked by row. Each cell is
 * styled from the shared ParsedData counts, from today's date taken at construction and from the
 * column stored by setSelected. The constructor moves the passed Calendar to day 1 before building
 * the table and stores the week count in the static no_of_rows, which every instance shares.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;

import java.util.Calendar;
import java.util.HashMap;

public class CalendarGridAdapter extends BaseAdapter{

	private Context mContext; 
	 /**
	  * Static, so every adapter writes the same value; each constructor stores its month's week
	  * count here, which is 4, 5 or 6.
	  */
	 public static int no_of_rows = 6;  /* Number of weeks in 
                                        //the current month */
    private Calendar currentDate;
    private Calendar month; 
    private int row;      
    /**
     * Rows are weeks and columns are weekdays, with Sunday in column 0; null marks a cell outside
     * the month. refreshDays rebuilds it.
     */
    private Calendar[][] row_days = new Calendar[6][7];
    private static final int NO_OF_DAYS_IN_A_WEEK = 7;  /*Number of days 
                                                     //in a week */

    private static final int FIRST_DAY_OF_WEEK = 0;
    private static final int NO_OF_MAX_WEEK_IN_A_MONTH = 6;  /*Maximum number 
                                                               of weeks in a month */
    int selectedPosition = -1;
    public CalendarGridAdapter(Context mContext, Calendar month, int row) { 
        super(); 
        this.month = month;  
        this.currentDate = Calendar.getInstance();    
        this.mContext = mContext;
        this.row = row;
        // This changes the caller's Calendar object, and refreshDays relies on it, because the
        // DAY_OF_WEEK it reads must be that of the 1st.
        month.set(Calendar.DAY_OF_MONTH, 1); 
        this.no_of_rows = refreshDays(); 
    }

    /**
     * No item objects are exposed; a cell's date is reachable only through the ViewHolder tagged
     * on its view.
     */
    @Override
    public Object getItem(int arg0) {
            return null;
    }

    @Override
    public long getItemId(int arg0) {
            return 0;
    }

    /**
     * Always seven cells, one per weekday; the week they show is fixed by row at construction.
     */
    @Override
    public int getCount() {
        return NO_OF_DAYS_IN_A_WEEK;
    }
    
    /**
     * Kept on each inflated view with setTag so recycled views skip findViewById; day, isSelected
     * and isActive hold the cell's state after getView.
     */
    static class ViewHolder{
		TextView date;
		ImageView arrow;
		RelativeLayout gridItem;
    	Calendar day;
    	Boolean isSelected;
    	Boolean isActive;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
               LayoutInflater  inflater = (LayoutInflater)        
             mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.calendar_grid_item, null);
            holder = new ViewHolder();
            holder.date =(TextView) view.findViewById(R.id.day);
            holder.arrow = (ImageView)view.findViewById(R.id.grid_arrow);
            holder.gridItem =(RelativeLayout)view.findViewById(R.id.calendar_grid_item);
            view.setTag(holder);
            }else{
            	holder = (ViewHolder) view.getTag();
            }
            // Reset to the plain look first, because a recycled view still carries the previous
            // cell's colours and arrow.
            holder.arrow.setVisibility(View.INVISIBLE);
            holder.gridItem.setBackgroundColor(view.getResources().getColor(R.color.normal_date));
            holder.date.setTextColor(Color.BLACK);
            if (row_days[row][position] != null) { 
                holder.date.setText("" + row_days[row][position].get(Calendar.DAY_OF_MONTH));      
                   holder.day = row_days[row][position];          
            } else { 
            	holder.date.setText("");  
            	holder.day = null;                            
            }  
            holder.isSelected = false;
            holder.isActive =false;
            ParsedData data = ParsedData.getInstance();
            if(holder.day!=null){
            	HashMap<String, Integer> listItems = data.getCalendarData(holder.day);
        		// Today gets a black cell, white text and a white down arrow; comparing day, month
        		// and year makes the time of day irrelevant.
        		if(holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)&&holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH)&&holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR) ){
            		holder.arrow.setVisibility(View.VISIBLE);
            		holder.arrow.setBackgroundResource(R.drawable.ic_white_arrow_down);
            		holder.gridItem.setBackgroundColor(view.getResources().getColor(R.color.black));
            		holder.date.setTextColor(Color.WHITE);
            	}          
            	// A day is active when its ParsedData map has a nonzero value for any of the five
            	// keys; today keeps its black styling but is still flagged active.
            	if(listItems!=null && (listItems.get("event")!=0 || listItems.get("anchor")!=0||listItems.get("trophy")!=0||listItems.get("photo")!=0||listItems.get("location")!=0)){
            		holder.isActive = true;
            		if(!(holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)&&holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH)&&holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR))){
            			holder.arrow.setVisibility(View.VISIBLE);
            			holder.arrow.setBackgroundResource(R.drawable.ic_red_arrow);
            			holder.gridItem.setBackgroundColor(view.getResources().getColor(R.color.active_date));
            		}   	
            	}
            	// Selection is applied last, so the clicked colour overrides both today and active
            	// styling; cells without a date are never selected because this sits inside the
            	// null check.
            	if(this.selectedPosition ==position){	
            		holder.gridItem.setBackgroundColor(view.getResources().getColor(R.color.clicked_date));
            		holder.arrow.setVisibility(View.VISIBLE);
            		holder.arrow.setBackgroundResource(R.drawable.ic_white_arrow_down);
            		holder.isSelected = true;
            	}
        	}            
                  
            // Leading empty cells only occur in row 0, so row 4 or 5 has a null first cell only
            // when it holds no dates, and then the whole row container is hidden. Example: a
            // 28-day month starting on Sunday fills 4 rows, so rows 4 and 5 are hidden.
            if(row_days[row][0]==null && (row ==5||row==4)){              
                parent.setVisibility(View.INVISIBLE);
               
            }else{
            parent.setVisibility(View.VISIBLE);
           
            }
            return view;
    }

    /** 
     * Calculates number of weeks and the dates of the month
     * @return the number of week rows needed for the month
     */
    public int refreshDays()  
    {   
        // A fresh table on each call, so cells from an earlier month never survive.
        row_days = new Calendar[6][7];
        // Worked example: a 31-day month whose 1st is a Wednesday (DAY_OF_WEEK 4) gets 34 slots,
        // with nulls in slots 0–2 and the 1st in slot 3. 34 / 7 gives four full rows, the 6
        // leftover slots fill row 4, its last cell stays null, and 5 is returned.
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH); 
        int dayOfWeek = month.get(Calendar.DAY_OF_WEEK);
        Calendar MonthCalendar = (Calendar)month.clone();
        MonthCalendar.set(Calendar.DAY_OF_MONTH,1);
        Calendar[] days ;
        // Room for the leading empty cells plus every day of the month
        if(dayOfWeek == 1){
        	days = new Calendar[lastDay + 0 ];
        }else{
        	// DAY_OF_WEEK is 1 for Sunday, so dayOfWeek - 1 leading empty slots line the 1st up
        	// under its weekday column.
        	days = new Calendar[lastDay + dayOfWeek-1 ];  
        }
        int i;
        // Empty cells before the first day of the month
        if(dayOfWeek > 1){
         // Leaves i at dayOfWeek; the fill below starts at i - 1, which is the slot for the 1st.
         for (i = 0; i < dayOfWeek+  0; i++) 
        { 
            days[i] = null;
        } 
        }else{
        	for (i = 0; i <0 ; i++) 
            { 
                days[i] = null;
            } 
        	// Setting i to 1 makes the fill below start at slot 0 when the month begins on Sunday.
        	i = 1;
        }
        // Now populating the dates of the month 
        for (int j = i - 1; j < days.length; j++) 
        { 
            // Each slot gets its own clone, because MonthCalendar keeps advancing one day per
            // step.
            days[j] = (Calendar) MonthCalendar.clone();
            MonthCalendar.add(Calendar.DATE, 1); 
        } 
 
        // Copies the full weeks; afterwards i is the index of the first partly filled row.
        for(i = 0; i < (days.length / 7); i++){
           for(int k=0; k < 7; k++){
                row_days[i][k] = days[(i * 7) + k];
           }
        }
        int n = days.length % 7;
        int m;
        // Leftover days spill into one more row, whose other cells stay null from the fresh table,
        // and that row is added to the count.
        if (n != 0) {
        	for(m=0; m<n; m++){
        		row_days[i][m] = days[((i * 7) + m)];
        	}
        
        	for(int f=m ;f < 7-m ; f++){
        		row_days[i][m] = null;
        	}
            
             return (days.length / 7)+1;
             }
  
          return days.length / 7;
        }
        
    /**
     * Only stores the column; the new highlight shows the next time getView runs for this row.
     */
    public void setSelected(int position){
    	selectedPosition = position;
    }


}
