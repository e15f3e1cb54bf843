package com.ObviMex.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the playback date and hour. Days of the month with recordings are shown in the highlight
 * colour, the others greyed out; the time picker does the same for the hours of the selected day.
 * Input: the long extra KEY_SEARCHDATE_CURRENT (epoch ms). OK returns KEY_SEARCHDATE_RESULT.
 */
public class SearchDateActivity extends Activity {
    VideoSearchData mSearchData;
    private CustomTimePicker mTimePicker;
    private TextView mMonthText;
    // 6 weeks of 7 days, Sunday first
    private TextView[] mDayViews = new TextView[42];
    private ColorStateList mEnableColor;
    private ColorStateList mDisableColor;

    private int mDay;
    private int mHour;
    private int mMinute;

    /**
     * Called through VideoSearchData when the DVR has answered for the month or the day.
     */
    public void onSearchData() {
        drawDays();
    }

    public void onFinishActivity() {
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_date);

        mEnableColor = getResources().getColorStateList(R.color.search_data);
        mDisableColor = getResources().getColorStateList(R.color.cool_grey);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getIntent().getLongExtra("KEY_SEARCHDATE_CURRENT", System.currentTimeMillis()));
        mDay = cal.get(Calendar.DATE);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        // The instance DvrViewActivity made for this date; it reads the year index from it later.
        mSearchData = VideoSearchData.getInstance();
        mSearchData.setListener(this);
        if (mSearchData.year != cal.get(Calendar.YEAR) || mSearchData.month != cal.get(Calendar.MONTH) + 1) {
            mSearchData.setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, mDay);
        } else if (mSearchData.day != mDay) {
            mSearchData.selectDay(mDay);
        }

        View.OnClickListener finishClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        findViewById(R.id.btn_back).setOnClickListener(finishClick);
        findViewById(R.id.btn_search_date_cancel).setOnClickListener(finishClick);
        findViewById(R.id.btn_search_date_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar result = Calendar.getInstance();
                result.set(mSearchData.year, mSearchData.month - 1, mDay, mHour, mMinute, 0);
                result.set(Calendar.MILLISECOND, 0);
                setResult(RESULT_OK, new Intent().putExtra("KEY_SEARCHDATE_RESULT", result.getTimeInMillis()));
                finish();
            }
        });
        findViewById(R.id.btn_search_date_prev).setOnClickListener(new MonthMove(-1));
        findViewById(R.id.btn_search_date_next).setOnClickListener(new MonthMove(1));

        mMonthText = (TextView) findViewById(R.id.txt_search_date_month);
        makeDayViews();

        mTimePicker = (CustomTimePicker) findViewById(R.id.search_date_timepicker);
        mTimePicker.setOnTimePickedListener(new CustomTimePicker.OnTimePickedListener() {
            @Override
            public void onTimePicked(int hour, int minutes, boolean isEnable) {
                mHour = hour;
                mMinute = minutes;
            }
        });
        mTimePicker.setTime(cal);

        drawDays();
    }

    public void onStart() {
        super.onStart();
        RappManager.activityStart(this, false);
    }

    public void onStop() {
        RappManager.activityStop(this);
        super.onStop();
    }

    protected void onDestroy() {
        mSearchData.setListener(null);
        super.onDestroy();
    }

    /**
     * Builds the weekday titles and the 42 day cells below them.
     */
    private void makeDayViews() {
        LinearLayout week = (LinearLayout) findViewById(R.id.lin_search_date_week);
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView tv = makeCell();
            tv.setText(weekdays[Calendar.SUNDAY + i]);
            week.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        LinearLayout days = (LinearLayout) findViewById(R.id.lin_search_date_days);
        for (int w = 0; w < 6; w++) {
            LinearLayout row = new LinearLayout(this);
            for (int i = 0; i < 7; i++) {
                TextView tv = makeCell();
                row.addView(tv, new LinearLayout.LayoutParams(0, CustomTimePicker.dpToPx(this, 36), 1));
                mDayViews[w * 7 + i] = tv;
            }
            days.addView(row);
        }
    }

    private TextView makeCell() {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        return tv;
    }

    /**
     * Shows the month of mSearchData and the selected day, and gives the time picker the hours
     * of that day. Until the DVR answers, every day and hour is greyed out but can still be picked.
     */
    private void drawDays() {
        Calendar cal = Calendar.getInstance();
        cal.set(mSearchData.year, mSearchData.month - 1, 1);
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMM");
        mMonthText.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime()));

        int first = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int count = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < mDayViews.length; i++) {
            TextView tv = mDayViews[i];
            int day = i - first + 1;
            if (day < 1 || day > count) {
                tv.setText("");
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setOnClickListener(null);
                tv.setClickable(false);
                continue;
            }
            boolean recorded = mSearchData.days != null && mSearchData.days[day - 1] != 0;
            tv.setText("" + day);
            // The selected day is filled with its colour, the others are written in it.
            if (day == mDay) {
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundColor((recorded ? mEnableColor : mDisableColor).getDefaultColor());
            } else {
                tv.setTextColor(recorded ? mEnableColor : mDisableColor);
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
            tv.setOnClickListener(new DaySelect(day));
        }

        mTimePicker.setEnableTimeArray(mSearchData.day == mDay ? mSearchData.hours : null);
    }

    private class DaySelect implements View.OnClickListener {
        int mSelectDay;
        public DaySelect(int day) {
            mSelectDay = day;
        }
        public void onClick(View v) {
            mDay = mSelectDay;
            mSearchData.selectDay(mDay);
            drawDays();
        }
    }

    /**
     * Moves to the previous or next month, keeping the day number where the month has it.
     */
    private class MonthMove implements View.OnClickListener {
        int mStep;
        public MonthMove(int step) {
            mStep = step;
        }
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mSearchData.year, mSearchData.month - 1, 1);
            cal.add(Calendar.MONTH, mStep);
            mDay = Math.min(mDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            mSearchData.setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, mDay);
            drawDays();
        }
    }
}
