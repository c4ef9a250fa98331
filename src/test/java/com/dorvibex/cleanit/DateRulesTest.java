package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvibex.cleanit.helper.GeneralHelper;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** GeneralHelper's date rules, on the week of Monday 24 Dec 2029 (it runs into the next year). */
public class DateRulesTest extends AppTestBase {

    private static Date day(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTime();
    }

    /** 10:30 on the given day of Dec 2029 (31 and beyond run into Jan 2030). */
    private static Date dec(int day) {
        return day(2029, 12, day, 10, 30);
    }

    @Test
    public void deliveryDatesFromEachKindOfPickupDay() {
        // Normal: +2 days, Friday +4, Saturday +4, Sunday +3; the time of day is kept.
        assertEquals(dec(26), GeneralHelper.getNextDateForNormalDropOff(dec(24)));
        assertEquals(dec(27), GeneralHelper.getNextDateForNormalDropOff(dec(25)));
        assertEquals(dec(28), GeneralHelper.getNextDateForNormalDropOff(dec(26)));
        assertEquals(dec(29), GeneralHelper.getNextDateForNormalDropOff(dec(27)));
        assertEquals(dec(32), GeneralHelper.getNextDateForNormalDropOff(dec(28)));
        assertEquals(dec(33), GeneralHelper.getNextDateForNormalDropOff(dec(29)));
        assertEquals(dec(33), GeneralHelper.getNextDateForNormalDropOff(dec(30)));
        // Rush: the same weekday, a weekend day moves to Monday.
        for (int weekday = 24; weekday <= 28; weekday++) {
            assertEquals(dec(weekday), GeneralHelper.getNextDateForRushDropOff(dec(weekday)));
        }
        assertEquals(dec(31), GeneralHelper.getNextDateForRushDropOff(dec(29)));
        assertEquals(dec(31), GeneralHelper.getNextDateForRushDropOff(dec(30)));
    }

    @Test
    public void tenDayLimitNextPickupDayAndSameDate() {
        assertEquals(day(2030, 1, 3, 10, 30), GeneralHelper.get10DaysInFuture(dec(24)));
        assertEquals(day(2030, 1, 1, 10, 30), GeneralHelper.getNextDateForPickUp(dec(31)));

        assertTrue(GeneralHelper.isSameDate(day(2029, 12, 24, 0, 0), day(2029, 12, 24, 23, 59)));
        assertFalse(GeneralHelper.isSameDate(day(2029, 12, 24, 23, 59), day(2029, 12, 25, 0, 0)));
        assertFalse(GeneralHelper.isSameDate(dec(24), day(2030, 12, 24, 10, 30)));
    }

    /** A slot is offered only when it starts after the top of the current hour plus 2 hours. */
    @Test
    public void slotCutOffIsTwoHoursAfterTheCurrentHour() {
        Date today = new Date();
        Calendar other = Calendar.getInstance();
        other.add(Calendar.DATE, 2);
        Date inTwoDays = other.getTime();
        other.add(Calendar.DATE, -3);
        Date yesterday = other.getTime();
        int hour;
        boolean[] got;
        do {
            // Read again if the hour turned while checking.
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            got = new boolean[] {
                    GeneralHelper.isTimePassed(today, hour + 3), GeneralHelper.isTimePassed(today, hour + 2),
                    GeneralHelper.isTime1HourBefore(today, hour + 3), GeneralHelper.isTime1HourBefore(today, hour + 2),
                    GeneralHelper.isTimePassed(inTwoDays, 7), GeneralHelper.isTime1HourBefore(inTwoDays, 7),
                    GeneralHelper.isTimePassed(yesterday, 20), GeneralHelper.isTime1HourBefore(yesterday, 20)};
        } while (hour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals("[true, false, true, false, true, true, false, false]", java.util.Arrays.toString(got));
    }
}
