/*
 * Implements a time picker view with a scrolling hour column (00–23), a scrolling minute column
 * (00–59) and an AM/PM panel that slides when the hour crosses noon. Each column's scroll events
 * stamp a time and arm a delayed runnable. Once scrolling has been quiet for more than 100 ms, the
 * runnable snaps the column to a whole cell and reads the value. A per-hour enable array, set from
 * outside, decides which cells are highlighted. Every settled selection, and every new enable
 * array, is reported through OnTimePickedListener together with whether the selected hour is
 * enabled.
 */
package com.ObviMex.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ObviMex.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Callers must use setTime before setEnableTimeArray, because the cell lists, colours, animations
 * and scroll listeners are created only by setTime through initProcess.
 */
public class CustomTimePicker extends RelativeLayout{

    /**
     * Serves both as the interval between settle checks and as the quiet period: a column counts
     * as stopped once no scroll event has arrived for more than this many milliseconds.
     */
    private static final int SCROLL_DELAY_TIME 			= 100;

    private TextView txt_CustomTimePicker_AM;
    private TextView txt_CustomTimePicker_PM;

    private TimePickerScrollView scrl_CustomTimePicker_Hour;
    private TimePickerScrollView scrl_CustomTimePicker_Minutes;

    private LinearLayout lin_CustomTimePicker_Hour;
    private LinearLayout lin_CustomTimePicker_Minutes;
    private LinearLayout lin_CustomTimePicker_AmPm;
    /**
     * Both lists hold every cell, including the two blank cells at each end, so list position i
     * shows value i - 2.
     */
    private ArrayList<TextView> hoursTextViewList;
    private ArrayList<TextView> minutesTextViewList;

    private Context context;
    private Calendar currentCalendar;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    private ColorStateList disableTextColor;
    private ColorStateList highLightTextColor;

    /**
     * Pixel height of one cell (40dp), set in initProcess. All offset-to-value arithmetic divides
     * by it, so it must equal the cell height used in makeTextViewList.
     */
    private int itemHeight;
    /**
     * Hour 0–23 that indexes enableHours; selectedMinutes is 0–59 and indexes the minute list
     * after adding 2.
     */
    private int selectedHours;
    private int selectedMinutes;
    /**
     * One entry per hour, read at indexes 0 to 23: non-zero means enabled, zero means disabled.
     */
    private int[] enableHours;

    /**
     * A value of -1 means no settle check is pending for that column. Otherwise it holds the time
     * of the column's latest scroll event in milliseconds.
     */
    private long lastScrollUpdate_minutes = -1;
    private long lastScrollUpdate_hours = -1;

    private HoursScrollStateHandler hoursHandler;
    private MinutesScrollStateHandler minutesHandler;

    /**
     * Stays null until setTextColor first runs, so the first call always starts a slide animation.
     */
    private AMPM previousSelectedAMPM = null;
    /**
     * Carries the selected hour's enabled state from setTextColor to the onAnimationEnd that
     * colours the newly selected label, and is reset there.
     */
    private boolean afterAnimationSetEnableFlag = false;

    private OnTimePickedListener onTimePickedListener;

    private enum AMPM{
        AM,
        PM;
    }

    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {

        private float startX, startY;
        // Converted from 50dp once, when the listener is created. A gesture that moves less than
        // this on both axes counts as a tap.
        private int CLICK_ACTION_THRESHOLD = CustomTimePicker.dpToPx(getContext(), 50);

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    this.startX = event.getX();
                    this.startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    float endY = event.getY();
                    // Only a tap scrolls to a cell; drags and flings are left to the ScrollView's
                    // own handling.
                    if (isClick(startX, endX, startY, endY)) {
                        ScrollView scrollView = (ScrollView) v;
                        int scrollY = v.getScrollY();
                        // endY is the touch position inside the visible column, so adding scrollY
                        // gives the position in the full cell list.
                        int scrollViewHeight = (int) endY;
                        // the list starts with two empty padding cells
                        int touchPoint = (scrollY + scrollViewHeight) / itemHeight - 2;
                        // Number of real values in the column: 28 cells minus 4 blanks gives 24
                        // for hours, and 64 minus 4 gives 60 for minutes. Example: itemHeight 40,
                        // scrollY 200, endY 130 gives 330 / 40 - 2 = 6, which is inside 0..23.
                        int maxPoint = scrollView.getChildAt(0).getHeight() / itemHeight - 4;
                        if ((touchPoint >= 0) && (touchPoint < maxPoint)
                            ) {
                            // Offset touchPoint * itemHeight puts that value in the slot the
                            // settle handlers read. The resulting scroll events then settle and
                            // report it through the usual path.
                            scrollView.smoothScrollTo(0, touchPoint * itemHeight);
                        }
                    }
                    break;
            }
            // Runs for every event so the parent never steals the column's gesture; returning
            // false lets the ScrollView still scroll itself.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        private boolean isClick(float startX, float endX, float startY, float endY) {
            float differenceX = Math.abs(startX - endX);
            float differenceY = Math.abs(startY - endY);
            if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                return false;
            }
            return true;
        }

    };

    public CustomTimePicker(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout();
    }

    public void setOnTimePickedListener(OnTimePickedListener timePickedListener){
        this.onTimePickedListener = timePickedListener;
    }

    /**
     * Only inflates the layout and looks up views; everything that depends on them waits for
     * initProcess.
     */
    private void initLayout(){
        LayoutInflater.from(context).inflate(R.layout.layout_custom_timepicker, this);
        this.txt_CustomTimePicker_AM = ((TextView) findViewById(R.id.txt_CustomTimePicker_AM));
        this.txt_CustomTimePicker_PM = ((TextView) findViewById(R.id.txt_CustomTimePicker_PM));
        this.scrl_CustomTimePicker_Hour = ((TimePickerScrollView) findViewById(R.id.scrl_CustomTimePicker_Hour));
        this.scrl_CustomTimePicker_Minutes = ((TimePickerScrollView) findViewById(R.id.scrl_CustomTimePicker_Minutes));
        this.lin_CustomTimePicker_Hour = ((LinearLayout) findViewById(R.id.lin_CustomTimePicker_Hour));
        this.lin_CustomTimePicker_Minutes = ((LinearLayout) findViewById(R.id.lin_CustomTimePicker_Minutes));
        this.lin_CustomTimePicker_AmPm = (LinearLayout) findViewById(R.id.lin_CustomTimePicker_AmPm);
    }

    /**
     * The result is truncated to whole pixels. Example: 40dp at density 2.0 gives 80 px.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Builds the cells and wires listeners. Each call replaces the cells of both columns.
     */
    private void initProcess(){
        // Highlight marks enabled hours and the selected minute of an enabled hour; grey marks
        // everything else.
        highLightTextColor = getResources().getColorStateList(R.color.search_data);
        disableTextColor = getResources().getColorStateList(R.color.cool_grey);

        makeTextViewList();

        this.itemHeight = dpToPx(context, 40);

        minutesHandler 	= new MinutesScrollStateHandler();
        hoursHandler    = new HoursScrollStateHandler();

        // The first scroll event after an idle period arms one settle check. Later events only
        // refresh the timestamp, which makes the pending check reschedule itself until the column
        // has been quiet for the full delay.
        this.scrl_CustomTimePicker_Hour.setOnScrollEvent(new TimePickerScrollView.OnScrollEvent() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                Log.d("rfsdkEEE", "last hour : " + lastScrollUpdate_hours);
                if(lastScrollUpdate_hours == -1){
                    scrl_CustomTimePicker_Hour.postDelayed(hoursHandler, SCROLL_DELAY_TIME);
                }
                lastScrollUpdate_hours = System.currentTimeMillis();
            }
        });

        this.scrl_CustomTimePicker_Minutes.setOnScrollEvent(new TimePickerScrollView.OnScrollEvent() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                if(lastScrollUpdate_minutes == -1){
                    scrl_CustomTimePicker_Minutes.postDelayed(minutesHandler, SCROLL_DELAY_TIME);
                }
                lastScrollUpdate_minutes = System.currentTimeMillis();
            }
        });

        // Both labels start grey; setTextColor later colours at most one of them.
        txt_CustomTimePicker_AM.setTextColor(disableTextColor);
        txt_CustomTimePicker_PM.setTextColor(disableTextColor);

        slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        // Fill-after keeps the panel where the slide ends instead of jumping back to its layout
        // position.
        slideUpAnimation.setFillAfter(true);

        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Both labels stay grey during the slide. When it ends, only the PM label takes
                // its colour from the flag, and the flag is cleared so a later animation does not
                // inherit it.
                txt_CustomTimePicker_AM.setTextColor(disableTextColor);
                txt_CustomTimePicker_PM.setTextColor(disableTextColor);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                txt_CustomTimePicker_PM.setTextColor(afterAnimationSetEnableFlag ? highLightTextColor : disableTextColor);
                afterAnimationSetEnableFlag = false;
            }
        });

        slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        slideDownAnimation.setFillAfter(true);

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                txt_CustomTimePicker_AM.setTextColor(disableTextColor);
                txt_CustomTimePicker_PM.setTextColor(disableTextColor);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The mirror of the slide-up case: the AM label gets the colour once the
                // slide-down finishes.
                txt_CustomTimePicker_AM.setTextColor(afterAnimationSetEnableFlag ? highLightTextColor : disableTextColor);
                afterAnimationSetEnableFlag = false;
            }
        });

        // A single listener object serves both columns, so its startX and startY hold whichever
        // column was touched last.
        this.scrl_CustomTimePicker_Hour.setOnTouchListener(scrollTouchListener);
        this.scrl_CustomTimePicker_Minutes.setOnTouchListener(scrollTouchListener);
    }

    /**
     * Rebuilds every cell, listener and animation on each call before applying the new time.
     */
    public void setTime(final Calendar calendar){
        initProcess();
        this.currentCalendar = calendar;
        // The selection is the new time at once, so setEnableTimeArray reports it before the scroll.
        // The scroll waits 100 ms so the newly added cells have been laid out. Scrolling earlier
        // would be clamped to an empty content height. The resulting scroll events then set the
        // selected minute through the settle handler.
        selectedHours = calendar.get(Calendar.HOUR_OF_DAY);
        selectedMinutes = calendar.get(Calendar.MINUTE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Because two blank cells sit above the values, offset h * itemHeight places hour
                // h in the selection slot. Example: hour 14 with 40 px cells scrolls to 560.
                scrl_CustomTimePicker_Hour.smoothScrollTo(0, itemHeight * calendar.get(Calendar.HOUR_OF_DAY));
                scrl_CustomTimePicker_Minutes.smoothScrollTo(0, itemHeight * calendar.get(Calendar.MINUTE));
            }
        }, 100);
    }

    /**
     * Keeps the caller's array itself and recolours at once, then reports the current selection.
     * This works only after setTime has built the cell lists.
     */
    public void setEnableTimeArray(int[] enableTimeArray){
        this.enableHours = enableTimeArray;
        setTextColor();

        if(onTimePickedListener != null && enableHours != null){
            // The reported enabled flag is that of the selected hour, and it applies to the minute
            // as well.
            boolean enable = enableHours[selectedHours] == 0 ? false : true;
            onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enable);
        }
    }

    private void makeTextViewList(){
        // two empty padding cells are added before and after the values
        int index = -2;
        lin_CustomTimePicker_Hour.removeAllViews();
        hoursTextViewList = new ArrayList<>();
        // Index runs from -2 to 25, making 28 cells; indexes -2, -1, 24 and 25 stay blank.
        while(index < 26){
            TextView tv = (TextView) inflate(context, R.layout.cell_custom_timepicker, null);

            if(index >= 0 && index < 24){
                // Values below 10 get a leading zero, so every label has two digits, for example
                // "07".
                if (index < 10) {
                    tv.setText("0" + index);
                } else {
                    tv.setText("" + index);
                }
            }

            // This height must stay equal to itemHeight, or the offset arithmetic in the touch
            // listener and settle handlers will land on the wrong cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 40));
            lin_CustomTimePicker_Hour.addView(tv, params);
            hoursTextViewList.add(tv);

            index++;
        }

        index = -2;
        lin_CustomTimePicker_Minutes.removeAllViews();
        minutesTextViewList = new ArrayList<>();
        // Index runs from -2 to 61, making 64 cells; the four outside 0..59 stay blank.
        while(index < 62){
            TextView tv = (TextView) inflate(context, R.layout.cell_custom_timepicker, null);

            if(index >= 0 && index < 60){
                if (index < 10) {
                    tv.setText("0" + index);
                } else {
                    tv.setText("" + index);
                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 40));
            lin_CustomTimePicker_Minutes.addView(tv, params);
            minutesTextViewList.add(tv);

            index++;
        }
    }

    /**
     * Settle check for the minute column, posted on that column's view. It either reposts itself
     * while scroll events are still arriving, or snaps to a cell and reports.
     */
    private class MinutesScrollStateHandler implements Runnable {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            int currentScrollPosition = scrl_CustomTimePicker_Minutes.getScrollY();

            // The check passes only when no scroll event has been seen for more than
            // SCROLL_DELAY_TIME. Clearing the stamp to -1 lets the next scroll event arm a new
            // check.
            if((currentTime - lastScrollUpdate_minutes) > SCROLL_DELAY_TIME){
                lastScrollUpdate_minutes = -1;
                // Rounds to the nearest cell. Example: itemHeight 40 and scrollY 130 give 3.25,
                // which rounds to 3, so the column snaps to 120.
                scrl_CustomTimePicker_Minutes.smoothScrollTo(0,
                        Math.round(currentScrollPosition / (float)itemHeight) * itemHeight);

                // Reports only when the column already rests on a cell boundary. An unaligned stop
                // such as 130 reports nothing now: the snap's scroll events arm another check,
                // which finds 120 and selects 3.
                if(currentScrollPosition % itemHeight == 0
                        || ((currentScrollPosition / (float)itemHeight) > 58.9)
                        ){
                    int position;
                    // An offset beyond 58.9 cells is taken as the last minute, 59, even when it is
                    // not aligned, so a stop near the end still reports.
                    if((currentScrollPosition / (float)itemHeight > 58.9)){
                        position = 59;
                    }else{
                        position = currentScrollPosition / itemHeight;
                    }
                    selectedMinutes = position;
                    setTextColor();
                    boolean enable = false;
                    if(enableHours != null){
                        enable = (enableHours[selectedHours] != 0);
                    }
                    if(onTimePickedListener != null){
                        onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enable);
                    }
                }
            }else{
                // Scrolling is still in progress, so check again after another delay.
                scrl_CustomTimePicker_Minutes.postDelayed(this, SCROLL_DELAY_TIME);

            }

        }
    };

    /**
     * Settle check for the hour column. It works like the minute handler but caps at 23, and a new
     * hour also recolours the hours, the selected minute and the AM/PM panel.
     */
    private class HoursScrollStateHandler implements Runnable {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            int currentScrollPosition = scrl_CustomTimePicker_Hour.getScrollY();

            if((currentTime - lastScrollUpdate_hours) > SCROLL_DELAY_TIME){
                lastScrollUpdate_hours = -1;

                Log.d("bcwtest", "시단위 스크롤 멈춘겨 : "+(float) currentScrollPosition / (float) itemHeight
                        +", 반올림값 : "+Math.round((float) currentScrollPosition / (float) itemHeight)+", 스크롤뷰 : "+scrl_CustomTimePicker_Hour
                        +", this.hashCode() : "+this.hashCode()
                );

                // Example: itemHeight 40 and scrollY 470 give 11.75, which rounds to 12, so the
                // column snaps to offset 480 and hour 12.
                int smoothcalcpo = Math.round((float) currentScrollPosition / (float) itemHeight) * itemHeight;

                scrl_CustomTimePicker_Hour.smoothScrollTo(0, smoothcalcpo);

                Log.d("bcwtest", "currentScrollPosition:"+currentScrollPosition
                        + "/itemHeight:"+itemHeight
                        + "/currentScrollPosition%itemHeight:"+(currentScrollPosition % itemHeight));

                if(currentScrollPosition % itemHeight == 0
                        || ((currentScrollPosition / (float)itemHeight) > 22.9)
                        ){
                    int position;
                    // An offset beyond 22.9 cells is taken as hour 23, so a stop at the bottom
                    // reports even when it is not on a cell boundary.
                    if(((currentScrollPosition / (float)itemHeight) > 22.9)){
                        position = 23;
                    }else{
                        position = currentScrollPosition / itemHeight;
                    }
                    selectedHours = position;
                    setTextColor();
                    boolean enable = false;
                    if(enableHours != null){
                        enable = (enableHours[selectedHours] != 0);
                    }
                    if(onTimePickedListener != null){
                        onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enable);
                    }
                }
            }else{
                scrl_CustomTimePicker_Hour.postDelayed(this, SCROLL_DELAY_TIME);
            }
        }
    };

    private void setTextColor(){
        // With no enable array, every hour counts as disabled.
        boolean currentHourEnabled = (enableHours == null ? false : enableHours[selectedHours] == 0 ? false : true);

        for(int i = 0; i < hoursTextViewList.size(); i++){
            int index = i - 2;
            TextView currentTV = hoursTextViewList.get(i);
            // Blank padding cells (index below 0 or above 23) are always grey; a real hour is
            // highlighted only when its enableHours entry is non-zero.
            if(enableHours != null && index > -1 && index < 24 && enableHours[index] != 0){
                currentTV.setTextColor(highLightTextColor);
            }else{
                currentTV.setTextColor(disableTextColor);
            }
        }

        // Every minute turns grey first, so at most the selected minute ends up highlighted.
        for(TextView tv : minutesTextViewList){
            tv.setTextColor(disableTextColor);
        }

        // Shifts by 2 to skip the two blank cells; minute 59 is list position 61.
        int index = selectedMinutes + 2;
        minutesTextViewList.get(index).setTextColor(currentHourEnabled ? highLightTextColor : disableTextColor);

        // Hours 0–11 are AM and 12–23 are PM.
        AMPM currentAMPM = selectedHours < 12 ? AMPM.AM : AMPM.PM;
        switch(currentAMPM){
            case AM:
                // Crossing into AM (or the first call) starts the slide and leaves the label
                // colour to onAnimationEnd via the flag. Staying in AM only recolours the label.
                if(previousSelectedAMPM != AMPM.AM){
                    afterAnimationSetEnableFlag = currentHourEnabled;
                    lin_CustomTimePicker_AmPm.startAnimation(slideDownAnimation);
                }else{
                    txt_CustomTimePicker_AM.setTextColor(currentHourEnabled ? highLightTextColor : disableTextColor);
                }
                break;
            case PM:
                if(previousSelectedAMPM != AMPM.PM){
                    afterAnimationSetEnableFlag = currentHourEnabled;
                    lin_CustomTimePicker_AmPm.startAnimation(slideUpAnimation);
                }else{
                    txt_CustomTimePicker_PM.setTextColor(currentHourEnabled ? highLightTextColor : disableTextColor);
                }
                break;
        }
        // Recorded so the next call animates only when the half of the day changes.
        previousSelectedAMPM = currentAMPM;
    }

    /**
     * Receives the hour 0–23, the minute 0–59, and whether enableHours marks that hour as
     * non-zero.
     */
    public interface OnTimePickedListener{
        public void onTimePicked(int hour, int minutes, boolean isEnable);
    }
}
