/*
 * Turns an hour and minute into Hindi clock text made of a day-part word and a 12-hour time. It
 * uses that form or the caller's DateFormat depending on whether the UI language code is "hi". The
 * epoch-millisecond overloads read the hour and minute through a Calendar in the given zone or the
 * default zone, then reuse the hour-and-minute format.
 */
package com.privonex.ucturbo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Clock strings: Hindi uses day-part words, other languages use the caller's formatter.*/
final class HindiTime443 {
    static final String MORNING="सुबह", AFTERNOON="दोपहर", EVENING="शाम", NIGHT="रात";

    private HindiTime443(){}

    static String part(int hour){
        // The double modulo keeps any int within 0–23, so -1 becomes 23 and 25 becomes 1.
        int h=((hour%24)+24)%24;
        // The bands are 4–11 morning, 12–15 afternoon and 16–19 evening, and everything else
        // (20–3) is night.
        if(h>=4&&h<12) return MORNING;
        if(h>=12&&h<16) return AFTERNOON;
        if(h>=16&&h<20) return EVENING;
        return NIGHT;
    }

    /** "शाम 7:05" for 19:05. */
    static String format(int hour, int minute){
        // The minute is clamped, not wrapped, so 75 shows as 59 and -3 as 00.
        int h=((hour%24)+24)%24, m=Math.max(0,Math.min(59,minute));
        // Hours 0 and 12 both show as 12, so 00:30 gives the night word followed by 12:30.
        int h12=h%12==0?12:h%12;
        return part(h)+" "+h12+":"+(m<10?"0":"")+m;
    }

    static String minuteOfDay(int minute){
        // The minute count wraps over a 1440-minute day, so 1145 gives 19:05 (evening 7:05) and
        // 1500 gives 1:00 at night.
        int mm=((minute%1440)+1440)%1440;
        return format(mm/60,mm%60);
    }

    static String format(long epochMs, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone, Locale.ROOT);
        c.setTimeInMillis(epochMs);
        return format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static String format(long epochMs) { return format(epochMs, TimeZone.getDefault()); }

    /** Date in the given pattern, followed by the Hindi clock time. */
    static String dateTime(String englishPattern, long epochMs, TimeZone z, Locale l){
        SimpleDateFormat f=new SimpleDateFormat(englishPattern,l==null?Locale.getDefault():l);
        if(z!=null) f.setTimeZone(z);
        // The date part follows the given locale, while the time part is always the Hindi day-part
        // form.
        return f.format(new Date(epochMs))+", "+format(epochMs,z);
    }

    static String dateTime(long epochMs){
        return dateTime("d MMM",epochMs,TimeZone.getDefault(),Locale.getDefault());
    }

    static boolean hi(){
        // Any failure while reading the language code counts as not Hindi.
        try{ return "hi".equals(UiText.code()); }catch(Throwable ignored){ return false; }
    }

    /** Format with the caller's formatter unless Hindi. */
    static String clock(DateFormat f, long epochMs){
        // In Hindi, only the formatter's time zone is used and its pattern is ignored.
        return hi() ? format(epochMs, f==null?null:f.getTimeZone()) : f.format(new Date(epochMs));
    }
}
