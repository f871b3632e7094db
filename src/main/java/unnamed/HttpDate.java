/*
 * Converts between epoch milliseconds and calendar fields, and parses HTTP-style date strings back
 * to milliseconds. A time or Date is split through one static Calendar into 1-based public fields
 * (year, month and so on) and 0-based parsed* working fields, and the default zone's raw offset is
 * cached once as a string like +0800. Parsing runs parseMillis, then parseToken on each
 * space-separated token, then toDate, which rebuilds the instant from the parsed* fields in the
 * trailing zone. Those fields are not cleared between parses, so reset() must run before parsing
 * into a reused instance. The static calendar, date and offset are shared by every instance.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HttpDate
{
  private int year;
  private int month;
  private int day;
  private int hour;
  private int minute;
  private int second;
  private int weekday;
  /**
   * Shared by all instances and created on the first splitDate; each split overwrites its time, so
   * its fields are read right after setTime.
   */
  private static Calendar calendar;
  /**
   * Reused by setTimeMillis so that converting milliseconds does not allocate a new Date on each
   * call; shared across instances.
   */
  private static Date cachedDate;
  /**
   * Static cache of the default zone's raw offset as a sign, two hour digits and two minute
   * digits; filled by getLocalOffset and read by toString.
   */
  private static String localOffset;
  /**
   * Parsing state: month is 0-based as in Calendar, weekday uses Calendar's 1 (Sunday) to 7
   * (Saturday), and a zero day or year means not yet seen.
   */
  private int parsedYear;
  private int parsedMonth;
  private int parsedDay;
  private int parsedHour;
  private int parsedMinute;
  private int parsedSecond;
  private int parsedWeekday;

  public HttpDate()
  {
  }

  public HttpDate(long timeMillis)
  {
    setTimeMillis(timeMillis);
  }

  public HttpDate(Date httpDate)
  {
    splitDate(httpDate);
  }

  public String toString()
  {
    // Cuts the cached offset into sign, hours and minutes by fixed positions, so it must already
    // have been computed, e.g. by constructing any HttpDate from a time or Date; +0530 gives +, 05
    // and 30.
    String sign = localOffset.substring(0, "+".length());
    String hours = localOffset.substring(0 + "+".length(), 0 + "+".length() + "00".length());
    String minutes = localOffset.substring(0 + "+".length() + "00".length(), 0 + "+".length() + "00".length() + "00".length());

    int hour = Integer.parseInt(hours);

    // The result is built from the current time, not from this instance's fields.
    Date date = new Date();
    long current = date.getTime();
    if(sign.equals("+"))
    {
      // Shifts the clock by 8 hours minus the local offset: for +0530, i is 3 and the time moves
      // ahead 2 h 30 min; for +0000 it moves ahead 8 h.
      int i = 8 - hour;
      if(i > 0)
      {
        if(minutes.equals("30"))
          current = current + (long)((i - 1) * 60 * 60 * 1000) + 30 * 60 * 1000L;
        else
          current += i * 60 * 60 * 1000;
      }
      else
      {
        // For offsets of 8 hours or more, i is zero or negative: for +0930, i is -1 and the time
        // moves back 1 h 30 min.
        if(minutes.equals("30"))
          current = current + (long)(i * 60 * 60 * 1000) - 30 * 60 * 1000L;
        else
          current += i * 60 * 60 * 1000;
      }
    }
    else if(sign.equals("-"))
    {
      // West of GMT the shift is 8 hours plus the offset: -0500 moves the time ahead 13 h, and
      // -0330 moves it ahead 11 h 30 min.
      int i = 8 + hour;
      if(minutes.equals("30"))
        current = current + (long)(i * 60 * 60 * 1000) + 30 * 60 * 1000L;
      else
        current += i * 60 * 60 * 1000;
    }

    date.setTime(current);
    // Splitting the shifted time through a fresh HttpDate reuses splitDate to get the 1-based
    // month and the other fields in the default calendar zone.
    HttpDate httpDate = new HttpDate(date);

    String GMT = "";

    // Builds YYYY-MM-DD HH:MM:SS, padding each field below 10 with a leading zero, e.g. 2008-09-21
    // 06:05:09.
    GMT += httpDate.getYear() + "-";
    if(httpDate.getMonth() < 10)
      GMT += "0";
    GMT += httpDate.getMonth() + "-";
    if(httpDate.getDay() < 10)
      GMT += "0";
    GMT += httpDate.getDay() + " ";
    if(httpDate.getHour() < 10)
      GMT += "0";
    GMT += httpDate.getHour() + ":";
    if(httpDate.getMinute() < 10)
      GMT += "0";
    GMT += httpDate.getMinute() + ":";
    if(httpDate.getSecond() < 10)
      GMT += "0";
    GMT += httpDate.getSecond();

    return GMT;
  }

  public void setTimeMillis(long date)
  {
    if(cachedDate == null)
      cachedDate = new Date();
    cachedDate.setTime(date);
    splitDate(cachedDate);
  }

  private void splitDate(Date httpDate)
  {
    if(calendar == null)
      calendar = Calendar.getInstance();
    calendar.setTime(httpDate);

    parsedYear = calendar.get(Calendar.YEAR);
    parsedMonth = calendar.get(Calendar.MONTH);
    parsedDay = calendar.get(Calendar.DAY_OF_MONTH);
    parsedHour = calendar.get(Calendar.HOUR_OF_DAY);
    parsedMinute = calendar.get(Calendar.MINUTE);
    parsedSecond = calendar.get(Calendar.SECOND);
    parsedWeekday = calendar.get(Calendar.DAY_OF_WEEK);

    this.setYear(parsedYear);
    // Calendar months run 0-11, so the public month is shifted to 1-12 while parsedMonth keeps the
    // 0-based value that toDate expects.
    this.setMonth(parsedMonth + 1);
    this.setDay(parsedDay);
    this.setHour(parsedHour);
    this.setMinute(parsedMinute);
    this.setSecond(parsedSecond);
    this.setWeekday(parsedWeekday);

    // Computes the offset on the first call and writes the same cached string back.
    String offset = getLocalOffset();

    setLocalOffset(offset);
  }

  /*
   * Get the local time zone offset, like +0800 or -0530.
   */
  public static String getLocalOffset()
  {
    // Computed only on the first call; after that the cached string is returned even if the
    // default zone changes.
    if(localOffset == null)
    {
      TimeZone zone = TimeZone.getDefault();
      // time zone offset in milliseconds
      int offset = zone.getRawOffset();
      // The raw offset leaves out daylight saving. Dividing milliseconds by 360000 gives tenths of
      // an hour: +5:30 is 19800000 ms, giving 55, whose last digit 5 selects the 30-minute suffix
      // and yields +0530; +10:00 gives 100, which needs no zero pad, yielding +1000.
      if(offset == 0)
      {
        localOffset = "+0000";
      }
      else if(offset > 0)
      {
        // offset in tenths of an hour
        offset = offset / 360000;
        // for the case offset like +0530
        if(offset % 10 == 5)
        {
          if(offset >= 100)
            localOffset = "+" + (offset / 10) + "30";
          else
            localOffset = "+0" + (offset / 10) + "30";
        }
        else
        {
          if(offset >= 100)
            localOffset = "+" + (offset / 10) + "00";
          else
            localOffset = "+0" + (offset / 10) + "00";
        }
      }

      else
      {
        // Negated first so the same tenths-of-an-hour arithmetic applies; -3:30 gives 35 and the
        // string -0330.
        offset = 0 - offset;
        // offset in tenths of an hour
        offset = offset / 360000;
        // for the case offset like -0530
        if(offset % 10 == 5)
        {
          if(offset >= 100)
            localOffset = "-" + (offset / 10) + "30";
          else
            localOffset = "-0" + (offset / 10) + "30";
        }
        else
        {
          if(offset >= 100)
            localOffset = "-" + (offset / 10) + "00";
          else
            localOffset = "-0" + (offset / 10) + "00";
        }
      }
    }
    return localOffset;
  }

  /*
    * get the value of year.
    */
  public int getYear()
  {
    return year;
  }

  /*
    * set the value of year.
    */
  public void setYear(int par1)
  {
    year = par1;
  }

  /*
    * get the value of month.
    */
  public int getMonth()
  {
    return month;
  }

  /*
     * set the value of month.
     */
  public void setMonth(int par1)
  {
    month = par1;
  }

  /*
     * get the value of day.
     */
  public int getDay()
  {
    return day;
  }

  /*
     * set the value of day.
     */
  public void setDay(int par1)
  {
    day = par1;
  }

  /*
     * get the value of hour.
     */
  public int getHour()
  {
    return hour;
  }

  /*
     * set the value of hour.
     */
  public void setHour(int par1)
  {
    hour = par1;
  }

  /*
     * get the value of minute.
     */
  public int getMinute()
  {
    return minute;
  }

  /*
     * set the value of minute.
     */
  public void setMinute(int par1)
  {
    minute = par1;
  }

  /*
     * get the value of second.
     */
  public int getSecond()
  {
    return second;
  }

  /*
     * set the value of second.
     */
  public void setSecond(int par1)
  {
    this.second = par1;
  }

  /*
     * set the value of weekday.
     */
  public void setWeekday(int par1)
  {
    weekday = par1;
  }

  /*
     * set the value of localOffset.
     */
  public void setLocalOffset(String offset)
  {
    // Writes the static cache, so it changes the offset that every instance's toString uses.
    localOffset = offset;
  }

  /**
   * parse the month from String to int.
   */
  private int parseMonth(String month)
  {
    // An unrecognized name falls through as 0, the same value as jan.
    int m = 0;
    String value = month.toLowerCase();
    if(value.equals("jan"))
      m = 0;
    if(value.equals("feb"))
      m = 1;
    if(value.equals("mar"))
      m = 2;
    if(value.equals("apr"))
      m = 3;
    if(value.equals("may"))
      m = 4;
    if(value.equals("jun"))
      m = 5;
    if(value.equals("jul"))
      m = 6;
    if(value.equals("aug"))
      m = 7;
    if(value.equals("sep"))
      m = 8;
    if(value.equals("oct"))
      m = 9;
    if(value.equals("nov"))
      m = 10;
    if(value.equals("dec"))
      m = 11;
    return m;
  }

  /**
   * parse the weekday from String to int.
   */
  private int parseWeekday(String weekday)
  {
    // Values match Calendar.SUNDAY (1) through Calendar.SATURDAY (7); an unknown name gives 0.
    int _weekday = 0;
    String value = weekday.toLowerCase();
    if(value.equals("sun"))
      _weekday = 1;
    if(value.equals("mon"))
      _weekday = 2;
    if(value.equals("tue"))
      _weekday = 3;
    if(value.equals("wed"))
      _weekday = 4;
    if(value.equals("thu"))
      _weekday = 5;
    if(value.equals("fri"))
      _weekday = 6;
    if(value.equals("sat"))
      _weekday = 7;
    return _weekday;
  }

  /*
     * parse day of week or month or time;
     */
  private boolean parseToken(String token)
  {
    // Classifies a token by content and length rather than by position: three-letter names set
    // weekday or month, one or two digits set day or year, four characters set a year and eight
    // characters a time. A token fitting none of these is ignored and still returns true.
    String value = token.toLowerCase();
    if(value.equals("sun") || value.equals("mon") || value.equals("tue")
      || value.equals("wed") || value.equals("thu") || value.equals("fri")
      || value.equals("sat")
      )
      parsedWeekday = parseWeekday(value);
    if(value.equals("jan") || value.equals("feb") || value.equals("mar")
      || value.equals("apr") || value.equals("may") || value.equals("jun")
      || value.equals("jul") || value.equals("aug") || value.equals("sep")
      || value.equals("oct") || value.equals("nov") || value.equals("dec")
      )
      parsedMonth = parseMonth(value);
    if(value.length() == 2 || value.length() == 1)
    {
      try
      {
        int _day = Integer.parseInt(value);
        // The first small number becomes the day and any later one the year: in 21 Sep 08, 21 is
        // the day and 08 becomes 2008. A first number above 31 is taken as a year when none is
        // known (95 gives 1995). A first 0 leaves the day unset.
        if(parsedDay == 0)
        {
          if(_day > 31 && parsedYear == 0)
            parsedYear = Integer.parseInt(toFullYear(_day));
          else if(_day > 31 && parsedYear != 0)
            parsedDay = 1;
          else if(_day <= 31 && _day > 0)
            parsedDay = _day;
          else if(_day < 0)
            parsedDay = 1;
        }
        else
          parsedYear = Integer.parseInt(toFullYear(_day));
      }
      catch(NumberFormatException e)
      {
        // A non-numeric one- or two-character token makes parseMillis give up and return the
        // current time.
        return false;
      }

    }
    if(value.length() == 4)
    {
      try
      {
        // Any four-character token is read as a year; a non-numeric one fails the parse.
        parsedYear = Integer.parseInt(value);
      }
      catch(NumberFormatException e)
      {
        return false;
      }
    }
    if(value.length() == 8)
    {
      // Splits HH:MM:SS at colons, so 22:30:35 gives 22, 30 and 35. With no first colon all three
      // become zero; with no second colon minute and second become zero.
      int leftPosition = value.indexOf(":");
      if(leftPosition == -1)
      {
        parsedHour = 0;
        parsedMinute = 0;
        parsedSecond = 0;
      }
      else
      {
        String _hour = value.substring(0, leftPosition);
        try
        {
          parsedHour = Integer.parseInt(_hour);
        }
        catch(NumberFormatException e)
        {
          return false;
        }
        String time = value.substring(leftPosition + ":".length());
        leftPosition = time.indexOf(":");
        if(leftPosition == -1)
        {
          parsedMinute = 0;
          parsedSecond = 0;
        }
        else
        {
          String _minute = time.substring(0, leftPosition);
          try
          {
            parsedMinute = Integer.parseInt(_minute);
          }
          catch(NumberFormatException e)
          {
            return false;
          }
          String _second = time.substring(leftPosition + ":".length());
          try
          {
            parsedSecond = Integer.parseInt(_second);
          }
          catch(NumberFormatException e)
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /*
   * change 00-29 to 2000-2029, change 30-99 to 1930-1999.
   */
  private String toFullYear(int partOfYear)
  {
    // For example, 95 gives 1995, 15 gives 2015 and 8 gives 2008; the single-digit case adds a
    // zero so the year keeps four digits.
    if(partOfYear >= 30)
      return "19" + partOfYear;
    else if(partOfYear > 9)
      return "20" + partOfYear;
    else
      return "200" + partOfYear;
  }

  /**
   * parse http date
   *
   * @param httpDateString Day, DD Mon YYYY HH:MM:SS Timezone, like Sun, 21 Sep 2008 22:30:35 +0000
   * @return milliseconds difference between the given time and 1970/1/1
   */
  public long parseMillis(String httpDateString)
  {
    // Null or empty input yields the current time rather than an error.
    if(httpDateString == null || httpDateString.equals(""))
    {
      return new Date().getTime();
    }
    String timeZone = "";
    // The first token ends at a comma or, if there is none, at the first space; skipping one
    // character after it and trimming handles both ", " and " " separators.
    int leftPosition = httpDateString.indexOf(",");
    if(leftPosition == -1)
      leftPosition = httpDateString.indexOf(" ");
    if(!parseToken(httpDateString.substring(0, leftPosition)))
      return new Date().getTime();
    String left = httpDateString.substring(leftPosition + " ".length()).trim();
    // At most four more tokens are consumed, and whatever follows the fourth space is kept as the
    // zone. Tracing Sun, 21 Sep 2008 22:30:35 +0000: Sun sets weekday 1, then 21, Sep, 2008 and
    // 22:30:35 fill day, month 8, year and time, leaving +0000.
    for(int i = 0; i < 4 && (leftPosition = left.indexOf(" ")) != -1; i++)
    {
      if(!parseToken(left.substring(0, leftPosition)))
        return new Date().getTime();
      left = left.substring(leftPosition + " ".length()).trim();
    }

    // A date without a day number falls on the first of the month.
    if(parsedDay == 0)
    {
      parsedDay = 1;
    }
    left = left.toLowerCase();
    // The zone is lowercased so that GMT in any case maps to +0000.
    if(left.equals("gmt"))
      left = "+0000";
    // A signed five-character zone such as +0800 is used as given; an unsigned tail of five or
    // more characters falls through to GMT.
    if(left.length() >= "+0800".length())
    {
      timeZone = left.substring(0, "+0800".length());
      if(timeZone.startsWith("+") || timeZone.startsWith("-"))
        return toDate(timeZone).getTime();
    }
    else if(left.length() >= "0000".length())
    {
      // A four-character zone without a sign, like 0800, is read as positive; a non-numeric one,
      // or anything shorter, falls back to GMT.
      timeZone = left.substring(0, 0 + "0000".length());
      try
      {
        Integer.parseInt(timeZone);
        return toDate("+" + timeZone).getTime();
      }
      catch(NumberFormatException e)
      {
        return toDate("+0000").getTime();
      }
    }
    return toDate("+0000").getTime();
  }

  /*
   * build the parsed date in the time zone given as an offset like +0800
   */
  public Date toDate(String timeZone)
  {
    // Expects a sign, two hour digits and two minute digits: +0800 becomes the zone id GMT+08:00,
    // in which the parsed fields are read as wall-clock time.
    String sign = timeZone.substring(0, 0 + "+".length());
    String hours = timeZone.substring(0 + "+".length(), 0 + "+".length() + "08".length());
    String minutes = timeZone.substring(0 + "+".length() + "08".length(), 0 + "+".length() + "08".length() + "00".length());
    Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + sign + hours + ":" + minutes));
    // Only the parsed* fields are set here, so the result depends on the preceding parseToken
    // calls or splitDate.
    currentCalendar.set(Calendar.YEAR, parsedYear);
    currentCalendar.set(Calendar.MONTH, parsedMonth);
    currentCalendar.set(Calendar.DAY_OF_MONTH, parsedDay);
    currentCalendar.set(Calendar.HOUR_OF_DAY, parsedHour);
    currentCalendar.set(Calendar.MINUTE, parsedMinute);
    currentCalendar.set(Calendar.SECOND, parsedSecond);
    return currentCalendar.getTime();
  }

  /*
     * reset the varibles to zero
     */
  public void reset()
  {
    // Clears only the parsed fields; the public getters keep their values. Call this before each
    // new parseMillis on a reused instance, because a nonzero parsedDay turns the next day number
    // into a year.
    parsedYear = 0;
    parsedMonth = 0;
    parsedDay = 0;
    parsedHour = 0;
    parsedMinute = 0;
    parsedSecond = 0;
    parsedWeekday = 0;
  }
}
