package com.quabera.onvu360.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Realm table model for Evostream recordings.
 */

public class EvoRecording extends RealmObject {

    private String FN;
    private String M;
    private String SZ;
    private String TR;
    private String duration;
    @Index
    private String recDate;
    @Index
    private Date startDate;

    public EvoRecording() {}

    /**
     * Expects at least six comma-separated fields in the order FN, M, SZ, TR, DU, ST, each
     * carrying its prefix. Fewer fields throw ArrayIndexOutOfBoundsException, and a field shorter
     * than its prefix throws StringIndexOutOfBoundsException.
     */
    public EvoRecording(String recordString, TimeZone timeZone) {

        // trim only strips the whole string, so a space after a comma shifts each prefix by one
        // character.
        String[] rec = recordString.trim().split(",");

        setFN(rec[0].substring(3)); // The first 3 characters will be the FN:
        setM(rec[1].substring(2)); // The first 2 characters will be the M:
        setSZ(rec[2].substring(3)); // The first 3 characters will be the SZ:

        setTR(rec[3].substring(3)); // The first 3 characters will be the TR:

        setDuration(rec[4].substring(3)); // The first 3 characters will be the DU:
        // For example, "DU:12s" becomes "12". A bare "DU:" leaves an empty string, and the
        // negative end index then throws.
        setDuration(getDuration().substring(0, getDuration().length() - 1)); // strip off the last 's' for seconds

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        // The start time is read as UTC, but recDate is formatted in the given zone, so a start
        // near midnight UTC can fall on another day in recDate.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A null zone falls back to the device default.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        try {
            Date date = sdf.parse(rec[5].substring(3)); // The first 3 characters will be the ST: (start)
            setStartDate(date);

            SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMdd", Locale.UK);
            dtf.setTimeZone(timeZone);
            // This reads the startDate field set just above, so setStartDate must come first. If
            // parsing fails, startDate and recDate stay null while the other fields are kept.
            setRecDate(dtf.format(startDate));

        } catch (ParseException e) {
            // Do nothing...
        }
    }

    public String getFN() { return FN; }
    public void setFN(String FN) { this.FN = FN; }

    public String getM() {return M;}
    public void setM(String m) {M = m;}

    public String getSZ() {return SZ;}
    public void setSZ(String SZ) {this.SZ = SZ;}

    public String getTR() {return TR;}
    public void setTR(String TR) {this.TR = TR;}

    public String getDuration() {return duration;}
    public void setDuration(String duration) {this.duration = duration;}

    public Date getStartDate() {return startDate;}
    public void setStartDate(Date startDate) {this.startDate = startDate;}

    public String getRecDate() {return recDate;}
    public void setRecDate(String recDate) {this.recDate = recDate;}

}
