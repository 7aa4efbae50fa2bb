/*
 * Works out, once when built, how long to wait until the next restart hour. The hours are stored
 * in the default shared preferences as a set of hour strings. The constructor sorts them and
 * passes them to computeDelay, which asks findNextHour for the first hour after the current one
 * and sets that moment on the calendar. getDelayMillis returns the result, or -1 when the stored
 * set is empty.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class AutoRestartScheduler
{
	private long        delayMillis = -1;
	private Timer       timer;

	// Computes the delay until the next configured restart hour. The hours are sorted and compared as numbers.
	AutoRestartScheduler(Context a_context)
	{
		Calendar    _now = Calendar.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(a_context);
		// The default set {"24"} applies only when the key is absent, and hour 24 stands for
		// midnight at the end of today.
		Set<String> _hourSet = preferences.getStringSet(a_context.getString(R.string.kAutorestarthours),
                new HashSet<String>()
        {{ add("24"); }});
		int         _nHours = _hourSet.size();

		if (_nHours != 0)
		{
			ArrayList<String>   _hours = new ArrayList<>(_hourSet);
			// Number order, e.g. {"2","10","24"} sorts to ["2","10","24"].
			Collections.sort(_hours, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
			delayMillis = computeDelay(_now, _hours);
		}
	}

	private long computeDelay(Calendar a_now, List<String> a_hours)
	{
		long    _nowTime = a_now.getTimeInMillis();
		int     _hourNow = a_now.get(Calendar.HOUR_OF_DAY);
		int     _hourNext = findNextHour("" + _hourNow, a_hours);
		// A next hour at or before the current one falls on the next day. At 23:30 with hours [2,
		// 10], findNextHour gives 2, so the target is 02:00 tomorrow and the delay is 2.5 hours.
		int     _dayAddition = (_hourNext <= _hourNow) ? 1 : 0;
		
		// Get an accurate time in milliseconds to be added to the input time in milliseconds when the delay runs
		// out.
		a_now.add(Calendar.DATE, _dayAddition);
		// The lenient calendar turns hour 24 into 00:00 of the following day, so the default
		// {"24"} at 14:00 gives a 10-hour delay.
		a_now.set(Calendar.HOUR_OF_DAY, _hourNext);
		a_now.set(Calendar.MINUTE, 0);
		a_now.set(Calendar.SECOND, 0);
		a_now.set(Calendar.MILLISECOND, 0);

		return(a_now.getTimeInMillis() - _nowTime);
	}

	private int findNextHour(String a_hourNow, List<String> a_hours)
	{
		String      _hourNext = a_hours.get(0);

		for (String _h : a_hours)
			if (Integer.parseInt(_h) > Integer.parseInt(a_hourNow))
			{
				_hourNext = _h;
				break;
			}

		return Integer.parseInt(_hourNext);
	}

	public void cancel()
	{
		if (timer != null)
		{
			try
			{
				timer.cancel();
				timer.purge();
			}
			catch (Exception ignored) {}

			timer = null;
		}
	}

	public long getDelayMillis() { return(delayMillis); }
}
