// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.camera;

public class DateTime {
    java.lang.Integer year;
    java.lang.Integer month;
    java.lang.Integer day;
    java.lang.Integer hour;
    java.lang.Integer minute;
    java.lang.Integer second;
    public DateTime() {}
    public DateTime(java.lang.Integer year, java.lang.Integer month, java.lang.Integer day, java.lang.Integer hour, java.lang.Integer minute, java.lang.Integer second) { this.year = year; this.month = month; this.day = day; this.hour = hour; this.minute = minute; this.second = second; }
    public java.lang.Integer getYear() { return year; }
    public void setYear(java.lang.Integer v) { year = v; }
    public java.lang.Integer getMonth() { return month; }
    public void setMonth(java.lang.Integer v) { month = v; }
    public java.lang.Integer getDay() { return day; }
    public void setDay(java.lang.Integer v) { day = v; }
    public java.lang.Integer getHour() { return hour; }
    public void setHour(java.lang.Integer v) { hour = v; }
    public java.lang.Integer getMinute() { return minute; }
    public void setMinute(java.lang.Integer v) { minute = v; }
    public java.lang.Integer getSecond() { return second; }
    public void setSecond(java.lang.Integer v) { second = v; }
}
