/*
 * Computes a query's next scheduled run date from its period: every N days, the next given
 * weekday, or a given day every N months. Dates are anchored to a reference time slightly before
 * the configured window start and are stored back on the query's scheduling property. In test mode
 * a day is scaled down to the test interval, and the result is remapped onto that compressed
 * real-time clock.
 */
package calrevik.server.query;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import calrevik.client.QueryControl;
import calrevik.data.ScheduledQueryPeriod;
import calrevik.data.ScheduledQueryProperty;


public class SchedulePlanner
{
	/**
	 * Minutes the reference time lies before the window start in normal mode; test mode uses 60.
	 */
	protected static final int DEFAULT_DELAY = 10;

	private int startHour;
	private int startMinute;
	private Date overrideDate;
	/**
	 * Set when moving the start back crosses midnight, e.g. a window at 00:05 gives a reference of
	 * 23:55 on the previous day.
	 */
	private boolean dayRollover;
	/**
	 * Control's elapsed time plus a 2-second margin, in millis; set only in test mode.
	 */
	private long elapsedMillis;
	private boolean testMode;
	/**
	 * Test interval divided by the length of a day; 0 outside test mode.
	 */
	private double timeScale;
	private double inverseTimeScale;

  
public SchedulePlanner(int hourOfDay, int minOfHour)
{
	this(hourOfDay, minOfHour, 0);
}

  
public SchedulePlanner(int hourOfDay, int minOfHour, int testInterval)
{
	testMode = testInterval > 0;

	// In test mode a whole day is compressed into testInterval milliseconds
	if (testMode)
	{
		double dayLength = 1000. * 60 * 60 * 24;
		// Example: a 60 s interval gives 60000 / 86400000, about 0.000694, so one real second
		// stands for 1440 simulated seconds.
		timeScale = (double )testInterval / dayLength;
		inverseTimeScale = 1. / timeScale;
	}
	else
	{
		timeScale = 0;
		inverseTimeScale = 0;
	}



	GregorianCalendar calendar = new GregorianCalendar();

	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	calendar.set(Calendar.MINUTE, minOfHour);

	int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

	// The reference time lies slightly before the start of the time range
	calendar.add(Calendar.MINUTE, testMode ? -60: -DEFAULT_DELAY);

	int newDay = calendar.get(Calendar.DAY_OF_MONTH);

	// Shifting back crossed midnight: scheduled days must be moved back by one
	if (newDay != dayOfMonth)
		dayRollover = true;

	// Only the hour and minute are kept. Example: a window at 08:00 gives 07:50 normally and 07:00
	// in test mode.
	startHour = calendar.get(Calendar.HOUR_OF_DAY);
	startMinute = calendar.get(Calendar.MINUTE);

	overrideDate = null;
	elapsedMillis = 0;
}

  
public void setOverrideDate(Date date)
{
	overrideDate = date;
}


/**
 * Throws when there is no scheduling property, or when the query is not scheduled, in which case
 * the stored update date is cleared first. Otherwise the computed date, or null for an unknown
 * period, is written to the property and returned.
 */
public Date calculateNextDate(QueryControl control)
											 throws QueryException
{
	ScheduledQueryProperty scheduler = control.getScheduledQueryProp();
	
	if (scheduler == null)
		throw new QueryException();


	if (!scheduler.isScheduled())
	{
		scheduler.setUpdateDate(null);

		throw new QueryException();
	}

	if (testMode)
	{
		// The elapsed time is treated as seconds: 10 gives (10 + 2) * 1000 = 12000 millis.
		elapsedMillis = (control.getElapsedTime() + 2L) * 1000L;
	}	

	// A set override date replaces the base date for every control.
	Date startDate = (overrideDate == null)? getBaseDate(scheduler):
						(overrideDate);				

	Date resultDate = advanceDate(scheduler.getPeriod(), startDate);

	
	scheduler.setUpdateDate(resultDate);

	return resultDate;
}


public void reset()
{
}

	
/**
 * Returns the latest occurrence of the reference time: today's if it has passed, otherwise
 * yesterday's. Example: reference 07:50 with now 06:00 gives yesterday at 07:50, and now 09:00
 * gives today at 07:50. In test mode, once the property has an update date, it returns the current
 * time instead.
 */
private Date getBaseDate(ScheduledQueryProperty schedProp)
{
	GregorianCalendar calendar = new GregorianCalendar();
		
	if ((!testMode) || (schedProp.getUpdateDate() == null))
	{

    GregorianCalendar today = new GregorianCalendar();

    today.set(Calendar.HOUR_OF_DAY, startHour);
    today.set(Calendar.MINUTE, startMinute);
    today.set(Calendar.SECOND, 0);

	  Date todayStart = today.getTime();

		if (todayStart.after(calendar.getTime()))
			calendar.add(Calendar.DAY_OF_MONTH, -1);

		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMinute);
		calendar.set(Calendar.SECOND, 0);
	}

	return calendar.getTime();
}

	
private Date advanceDate(ScheduledQueryPeriod schedPeriod, Date refTime)
{
	GregorianCalendar calendar = new GregorianCalendar();

	calendar.setTime(refTime);

	// Period code 1 adds a day count, 2 moves to a weekday and 3 moves to a month day; any other
	// code gives null.
	switch(schedPeriod.getPeriod())
	{
		case 1:

			addDays(calendar, schedPeriod.getDayCount());
			break;

		case 2:

			advanceToWeekDay(calendar, schedPeriod.getWeekDay());
			break;

		case 3:

			advanceToMonthDay(calendar, schedPeriod.getMonthDay(),
						 							schedPeriod.getMonthCount());
			break;

		default:

			return null;
	}

	Date newDate = calendar.getTime();

	if (testMode)
		newDate = adjustForTestMode(newDate);

	return newDate;
}

 
private void addDays(GregorianCalendar calendar, int days)
{
	calendar.add(Calendar.DAY_OF_MONTH, days);
}

 
/**
 * Always moves at least one day, so a target equal to the reference's weekday lands a week later.
 * Under dayRollover the target moves back one weekday, because the reference already sits on the
 * previous day: Monday becomes Sunday.
 */
private void advanceToWeekDay(GregorianCalendar calendar, int weekDay)
{

	if (dayRollover)									
	{
		GregorianCalendar signGen = new GregorianCalendar();
														
		signGen.set(Calendar.DAY_OF_WEEK, weekDay);
		signGen.add(Calendar.DAY_OF_WEEK, -1);

		weekDay = signGen.get(Calendar.DAY_OF_WEEK);
	}
														

	do
	{
		calendar.add(Calendar.DAY_OF_MONTH, 1);
	}
	while (calendar.get(Calendar.DAY_OF_WEEK) != weekDay);

}

 
/**
 * Clamps the month day to the month's length (31 in a 30-day month becomes 30) and shifts it back
 * a day under dayRollover. If the calendar is already on or past that day, it advances
 * monthIncrement months and recomputes for the new month's length.
 */
private void advanceToMonthDay(GregorianCalendar calendar, int monthDay,
																	int monthIncrement)
{
	int day = Math.min(monthDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

	if (dayRollover)
	{
		GregorianCalendar signGen = new GregorianCalendar();

		// The shift uses a calendar for the current month, so day 1 wraps to that previous month's
		// last day.
		signGen.set(Calendar.DAY_OF_MONTH, day);
		signGen.add(Calendar.DAY_OF_MONTH, -1);

		day = signGen.get(Calendar.DAY_OF_MONTH);
	}

	

	if (calendar.get(Calendar.DAY_OF_MONTH) >= day)
	{
		calendar.add(Calendar.MONTH, monthIncrement);

		day = Math.min(monthDay,
								calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		if (dayRollover)
		{
			GregorianCalendar signGen = new GregorianCalendar();
															
			signGen.set(Calendar.DAY_OF_MONTH, day);
			signGen.add(Calendar.DAY_OF_MONTH, -1);

			day = signGen.get(Calendar.DAY_OF_MONTH);
		}
	}

	// Only the day changes; the reference time of day is kept.
	calendar.set(Calendar.DAY_OF_MONTH, day);

}


// Maps the scheduled date onto the compressed time scale of test mode
private Date adjustForTestMode(Date targetDate)
{
	long now = System.currentTimeMillis();
	// Simulated now is real now plus the elapsed time stretched by the inverse scale; only the
	// part of the target beyond it is shrunk back onto real time.
	long testNow = now + (long )(elapsedMillis * inverseTimeScale);
	long targetAdj = targetDate.getTime();
	long result = now;

	// A target at or before simulated now gives real now. Example: at scale 1/1440 with 12000 ms
	// elapsed, a target one simulated day past simulated now gives now + 60000 ms.
	if (targetAdj > testNow)
		result += (long )((targetAdj - testNow) * timeScale);

	return new Date(result);
}

}
