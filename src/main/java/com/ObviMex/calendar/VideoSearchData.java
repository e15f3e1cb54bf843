package com.ObviMex.calendar;

import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.util.Calendar;
import java.util.Date;

/**
 * Process-wide holder of what the DVR reports about recordings in one month, and of the search
 * screen that listens for it. getNewInstance replaces it. The answers arrive through
 * DvrViewActivity's handler, possibly before the screen exists, so they are kept here.
 * The search runs year index, then month, then the selected day, as the SDK asks.
 */
public class VideoSearchData {
    private static VideoSearchData mInstance = null;

    // The screen is not told the channel, so channel 0 is searched for continuous recordings.
    private static final int SEARCH_CHANNEL = 0;
    private static final int SEARCH_TYPE = DvrManager.DVR_EVENT_CONTINUOUS;

    private DvrManager mDvrManager;
    public int year;
    public int month;       // 1..12
    public int day;         // the day whose hours are searched
    public int yearIndex;   // the year's recording segment, used when the hour's own is unknown
    public int[] days;      // [day - 1] nonzero = the day has recordings; null until the DVR answers
    public int[] hours;     // 24 entries for day, nonzero = the hour has recordings; null until known
    public int[] hourYearIndex;

    public SearchDateActivity mListener = null;
    public void setListener(SearchDateActivity listener) {
        mListener = listener;
    }

    private VideoSearchData(Date date, DvrManager dvrManager) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        mDvrManager = dvrManager;
        setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    /**
     * Returns the current holder, or creates one for today if none exists.
     */
    public static VideoSearchData getInstance() {
        if (mInstance == null) {
            return getNewInstance(new Date(), DvrManager.getInstance());
        }
        return mInstance;
    }

    public static VideoSearchData getNewInstance(Date date, DvrManager dvrManager) {
        mInstance = new VideoSearchData(date, dvrManager);
        return mInstance;
    }

    /**
     * Moves to another month (1..12). What was known is dropped and the search starts again.
     */
    public void setMonth(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        yearIndex = 0;
        days = null;
        hours = null;
        hourYearIndex = null;
        mDvrManager.requestSearchYearIndex(year);
    }

    public void selectDay(int day) {
        this.day = day;
        hours = null;
        hourYearIndex = null;
        mDvrManager.requestSearchDay(year, month, day, SEARCH_CHANNEL, SEARCH_TYPE);
    }

    /**
     * The index stored for that day and hour of the current month, or 0 when nothing is known.
     */
    public int getYearIndex(int day, int hour) {
        if (day == this.day && hourYearIndex != null) {
            return hourYearIndex[hour];
        }
        return yearIndex;
    }

    // Answers for another year, month or day than the current one are late and are dropped.
    public void responseYearIndex(Rfnet.RspYearIndex rspYearIndex) {
        if (rspYearIndex == null || rspYearIndex.year != year) return;
        yearIndex = rspYearIndex.year_index;
        mDvrManager.requestSearchMonth(year, month, SEARCH_TYPE);
    }

    public void responseMonth(Rfnet.RspMonth rspMonth) {
        if (rspMonth == null || rspMonth.year != year || rspMonth.month != month) return;
        days = rspMonth.days;
        notifyListener();
        selectDay(day);
    }

    public void responseDay(Rfnet.RspDay rspDay) {
        if (rspDay == null || rspDay.year != year || rspDay.month != month || rspDay.day != day) return;
        hours = rspDay.hours;
        hourYearIndex = rspDay.yearIndex;
        notifyListener();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onSearchData();
        }
    }

    public void closeCtrlActivity() {
        if (mListener != null) {
            mListener.onFinishActivity();
        }
    }
}
