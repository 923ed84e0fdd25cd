/*
 * Shows a month grid of day cells, tags each day with the titles of that day's events, and lets
 * the user step between months, open a day's events or start a sync. The fragment keeps the shown
 * month and year and builds a new GridCellAdapter each time either changes. The adapter turns the
 * month into "day/COLOR/month/year" strings and hands its list to the fragment as dateList. Clicks
 * on the grid read dateList back, so the two must describe the same cells. The static daysOfMonth
 * table is shared by both and its February entry is rewritten whenever the year changes.
 */
package org.torvevan.eBSR.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.dialogs.EventDialog;
import org.torvevan.eBSR.utils.RxManager;

public class CalendarFragment extends Fragment implements View.OnClickListener{

    public static CalendarFragment newInstance(){
        CalendarFragment calendar = new CalendarFragment();
        return calendar;
    }

    public CalendarFragment(){}

    /**
     * Pattern for the header text, for example the full month name followed by the four-digit
     * year.
     */
    private static final String dateTemplate = "MMMM yyyy";
    private static final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Indexed by 0-based month. Index 1 is not fixed: it is set to 28 or 29 for the shown year
     * before any adapter reads it, and because the array is static the value is shared by every
     * instance.
     */
    private static final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private Calendar _calendar;
    /**
     * Month is 1-based (1 to 12), unlike Calendar.MONTH, and is turned back to 0-based wherever it
     * is passed to Calendar or used to index the tables.
     */
    private int month;
    private int year;
    private GridCellAdapter adapter;
    private TextView currentMonth;
    private List<String> dateList = new ArrayList<>();
    private GridView calendarView;
    private ImageView prevMonth, nextMonth;
    private VideoView videoView;
    private Button info_regie;
    private CompositeDisposable mCompositeDisposable;

    /**
     * Gregorian rule: 1900 is divisible by 100 and not by 400, so it is not a leap year, while
     * 2000 is divisible by 400, so it is.
     */
    private boolean isLeapYear(int year){
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Builds a new adapter for the shown month on every resume, so the month's event list and
        // the per-day cursors are read again.
        setGridCellAdapterToDate(month, year);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCompositeDisposable = new CompositeDisposable();
    }

    /**
     * A true result opens SingleStockActivity and a false one stops listening. Either way,
     * clear() also ends every other subscription held in mCompositeDisposable.
     */
    private void listenNetworkRequestResult(){
        mCompositeDisposable.add(RxManager.getInstance().getNetworkRequestObserver().isSuccess()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if(aBoolean){
                    onNetworkRequestSuccess();
                }else{
                    handleError();
                }
            }
        }));
    }

    private void onNetworkRequestSuccess(){
        mCompositeDisposable.clear();
        startActivity(new Intent(getActivity().getApplicationContext(), SingleStockActivity.class));
    }

    private void handleError(){
        mCompositeDisposable.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        _calendar = Calendar.getInstance(Locale.getDefault());
        month = _calendar.get(Calendar.MONTH) + 1;
        year = _calendar.get(Calendar.YEAR);
        // February must be set for this year before the first adapter is built, because printMonth
        // reads daysOfMonth.
        daysOfMonth[1] = isLeapYear(year) ? 29 : 28;
        videoView = view.findViewById(R.id.videoPres);
        videoView.setZOrderOnTop(true);
            if(getActivity().getActionBar() != null) {
                getActivity().getActionBar().show();
            }
        prevMonth = view.findViewById(R.id.prevMonth);
        prevMonth.setOnClickListener(this);
        currentMonth = view.findViewById(R.id.currentMonth);
        currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
        nextMonth = view.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);
        calendarView = view.findViewById(R.id.calendar);
        properDisplay(view, getActivity());
        info_regie = view.findViewById(R.id.button_info_regie);
        // The adapter constructor also points dateList at its own list, which the item click
        // listener below depends on.
        adapter = new GridCellAdapter(MainActivity.getManager().getAct(), R.id.calendar_day_gridcell, month, year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
        calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each entry has four parts split on "/". Leading grey cells carry the previous
                // month and year, so a click on one looks up that date.
                String[] dd = dateList.get(position).split("/"); //day, color, month, year
                String date = DataManager.formatDate(dd[0] + "/" + dd[2] + "/" + dd[3]);
                ArrayList<Event> evL = MainActivity.getManager().getEventlistAtDate(date);
                // If the date has events they are listed in a dialog. Otherwise a new empty Event
                // is made current and passed straight to the detail dialog.
                if(evL.size()>0) {
                    new EventDialog(MainActivity.getManager().getAct(),  evL, date).show();
                }else{
                    MainActivity.getManager().setCurrent(new Event());
                    new EventDetailDialog(MainActivity.getManager().getAct(), true, MainActivity.getManager().getCurrent(), date).show();
                }
            }
        });
        info_regie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result listener is subscribed first and the sync is started second.
                listenNetworkRequestResult();
                MainActivity.getManager().getSyncManager().generalSync((MainActivity)getActivity());
            }
        });
        return view;
    }

    /**
     * Divides the leftover width that seven equal columns cannot use between the two sides. For
     * example, a width of 1080 gives 1080 % 7 = 2, so each side of the day labels and of the grid
     * gets 1 pixel of padding.
     */
    public void properDisplay (View v, Context c) {
        int screenWidth = (int) DataManager.getScreenWidth(c);
        int extra = screenWidth % 7;
        LinearLayout dayLL = v.findViewById(R.id.dayLabelLayout);
        int margin = extra / 2;
        dayLL.setPadding(margin,4,margin,0);
        calendarView.setPadding(margin,0,margin,0);
    }

    /**
     * month is 1-based here. Calendar.set takes it 0-based and uses the first day of the month.
     */
    private void setGridCellAdapterToDate(int month, int year){
        // A fresh adapter is built instead of reusing the old one. This reloads the month's events
        // and repoints dateList at the new list.
        adapter = new GridCellAdapter(MainActivity.getManager().getAct(), R.id.calendar_day_gridcell, month,year);
        _calendar.set(year, month -1, 1);
        currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if(view == prevMonth){
            generatePrevMonth();
        }
        if(view == nextMonth){
            generateNextMonth();
        }
    }

    /**
     * Stepping back from month 1 wraps to month 12 of the year before. February is recomputed only
     * on that wrap, because only then does the year change. This must happen before
     * setGridCellAdapterToDate, which reads the table.
     */
    public void generatePrevMonth(){
        if(month <= 1)
        {
            month = 12;
            year--;
            daysOfMonth[1] = isLeapYear(year) ? 29 :28;
        }else{
            month--;
        }
        setGridCellAdapterToDate(month, year);
    }

    /**
     * Stepping forward from month 12 wraps to month 1 of the next year and recomputes February the
     * same way.
     */
    public void generateNextMonth(){
        if(month > 11)
        {
            month = 1;
            year++;
            daysOfMonth[1] = isLeapYear(year) ? 29 :28;
        }else{
            month++;
        }
        setGridCellAdapterToDate(month, year);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending sync listener, so a result that arrives while paused does not start an
        // activity.
        mCompositeDisposable.clear();
    }

    /**
     * Holds one string per cell in the form "day/COLOR/month/year". Cells run from Sunday-aligned
     * leading days of the previous month through the last day of the shown month. No cells are
     * added after the month's last day.
     */
    public class GridCellAdapter extends BaseAdapter {

        private final List<String> list;
        private static final int DAY_OFFSET = 1;
        private final Context _context;
        private int daysInMonth;
        private int currentDayOfMonth;
        private int currentWeekDay;
        private TextView gridcell;
        /**
         * Titles of the shown month's events. A title's position in this list picks its color in
         * getView.
         */
        private ArrayList<String> eventsMonth = null;

        private String getMonthAsString(int i){
            return months[i];
        }

        private int getNumberOfDaysOfMonth(int i){
            return daysOfMonth[i];
        }

        @Override
        public String getItem(int position){
            return list.get(position);
        }

        @Override
        public int getCount(){
            return list.size();
        }

        /**
         * Reads today's day of month and weekday, fills the list, and only then loads the month's
         * events, passed as a 0-based month. The last step shares the list with the fragment.
         */
        public GridCellAdapter(Context context, int viewResourceId, int month, int year){
            super();
            this._context = context;
            this.list = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
            setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
            printMonth(month, year);
            eventsMonth = MainActivity.getManager().getMonthEventlist(year, month-1);
            dateList = list;
        }

        /**
         * mm is 1-based and yy is the full year. For a month whose first day is a Wednesday,
         * DAY_OF_WEEK is 4, so 3 leading cells are added. If the previous month has 30 days, they
         * get (30 - 3 + 1) + i, which gives 28, 29 and 30, all tagged GREY. Then the days 1 to
         * daysInMonth follow.
         */
        private void printMonth(int mm, int yy){
            int trailingSpaces = 0;
            int daysInPrevMonth = 0;
            int prevMonth = 0;
            int prevYear = 0;
            int currentMonth = mm - 1;
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);
            GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
            if(currentMonth == 11){
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                prevYear = yy;
            }else if(currentMonth == 0){
                prevMonth = 11;
                prevYear = yy - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            }else{
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                prevYear = yy;
            }
            int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            trailingSpaces = currentWeekDay;
            for(int i=0; i < trailingSpaces; i++){
                list.add(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i) + "/GREY" + "/" + (prevMonth + 1) + "/" + prevYear);
            }
            for(int i = 1; i <= daysInMonth; i++){
                // The BLUE tag depends only on the day number: it is set where i equals the day of
                // month read in the constructor, whatever month is shown.
                if(i == getCurrentTimeMillisOfMonth()){
                    list.add(String.valueOf(i) + "/BLUE" + "/" + (currentMonth + 1) + "/" + yy);
                }else {
                    list.add(String.valueOf(i) + "/WHITE" + "/" + (currentMonth + 1) + "/" + yy);
                }
            }
        }

        /**
         * A new row is inflated for every position and convertView is not reused.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.day_gridcell, parent, false);
            int[] colorsId = {R.color.light_green, R.color.dark_blue, R.color.gold_yellow, R.color.dark_green, R.color.purple, R.color.orange, R.color.pink, R.color.light_orange};
            List<Pair<String, Integer>> events = new ArrayList<>();
            gridcell = row.findViewById(R.id.calendar_day_gridcell);
            String[] day_color = list.get(position).split("/");
            String theday = day_color[0];
            String themonth = day_color[2];
            String theyear = day_color[3];
            if(Integer.valueOf(themonth) == 2 && Integer.valueOf(theday) > daysInMonth)
                themonth = "03";
            // Day and month are padded to two digits, so 5/3 becomes 05/03, before being passed to
            // formatDate and turned into a timestamp for the cursor query.
            if(themonth.length() == 1)themonth = "0" + themonth;
            if(theday.length() == 1) theday = "0"+theday;
            String date = DataManager.formatDate(theday+"/"+themonth+"/"+theyear);
            Date d = new Date(DataManager.fromDateToTimestamp(date));
            Cursor c = MainActivity.getManager().getEventsAtDate(d.getTime());
            if(c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String title = c.getString(c.getColumnIndex("title"));
                    // A title found in the month list gets a color by its position, cycling
                    // through the eight colors. For example, position 9 gives 9 % 8 = 1, which is
                    // dark_blue. A title not found gets tech_grey.
                    int index = eventsMonth.indexOf(title);
                    if(index < 0){
                      events.add(new Pair<>(title, R.color.tech_grey));
                    }else{
                      events.add(new Pair<>(title, colorsId[index %colorsId.length]));
                    }
                    c.moveToNext();
                }
                // The cursor is closed once every row has been read into events.
                c.close();
            }
            TextView text = row.findViewById(R.id.cell_event1);
            if(events.size() >= 1){
                text.setText(events.get(0).first);
                text.setTextColor(getResources().getColor(R.color.white));
                text.setBackgroundColor(getResources().getColor(events.get(0).second));
            }
            text = row.findViewById(R.id.cell_event2);
            if(events.size() >= 2){
                text.setText(events.get(1).first);
                text.setTextColor(getResources().getColor(R.color.white));
                text.setBackgroundColor(getResources().getColor(events.get(1).second));
            }
            text = row.findViewById(R.id.cell_event3);
            // Three slots are shown. The third shows its title only when there are exactly three
            // events. With more than three it shows "..." in the third event's color.
            if(events.size() == 3){
                text.setText(events.get(2).first);
                text.setTextColor(getResources().getColor(R.color.white));
                text.setBackgroundColor(getResources().getColor(events.get(2).second));
            }else if(events.size() > 3){
                text.setText("...");
                text.setTextColor(getResources().getColor(R.color.white));
                text.setBackgroundColor(getResources().getColor(events.get(2).second));
            }
            gridcell.setText(theday);
            // The tag keeps the padded day/month/year of the cell.
            gridcell.setTag(theday + "/" + themonth + "/" + theyear);
            if(day_color[1].equals("GREY")){
                gridcell.setTextColor(Color.LTGRAY);
            }
            if(day_color[1].equals("WHITE")){
                gridcell.setTextColor(Color.BLACK);
            }
            if(day_color[1].equals("BLUE")){
                gridcell.setTextColor(getResources().getColor(R.color.static_text_color));
                gridcell.setTypeface(null, Typeface.BOLD);
            }
            return row;
        }

        /**
         * Returns the day of month read in the constructor, which printMonth compares with each
         * day number.
         */
        public int getCurrentTimeMillisOfMonth(){
            return currentDayOfMonth;
        }

        private void setCurrentDayOfMonth(int currentDayOfMonth){
            this.currentDayOfMonth = currentDayOfMonth;
        }
        public void setCurrentWeekDay(int currentWeekDay){
            this.currentWeekDay = currentWeekDay;
        }
        public int getCurrentWeekDay(){
            return currentWeekDay;
        }

        @Override
        public long getItemId(int position){
            return position;
        }
    }
}
