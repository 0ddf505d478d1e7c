package com.lanvirel.sfx100;

/**
 * The play range and the RTP clock reference. rangeType, rangeFrom and rangeTo build the Range
 * header of a PLAY ("npt", "now", "" give "npt=now-"). A reply's Range and RTP-Info are set as
 * text and read by parse, so that RTP timestamps count from rtpTime in rtpClock ticks a second.
 */
public class RTSPTime {

    private String rangeType;
    private String rangeFrom;
    private String rangeTo;
    private String scale;
    private String range;
    private String rtpInfo;
    private long from;
    private long uFrom;
    private long rtpTime;
    private long rtpClock;

    /**
     * "npt=0.000-" gives type "npt", from "0.000" (0 s) and to "". "url=...;seq=4;rtptime=123456"
     * gives rtpTime 123456. A null range or RTP-Info, or one without those parts, leaves the
     * earlier values. A from that is not a number ("now") counts as 0 s.
     */
    public void parse() {
        if (range != null) {
            String[] typeAndTimes = range.split("=", 2);
            if (typeAndTimes.length == 2) {
                String[] times = typeAndTimes[1].split("-", 2);
                rangeType = typeAndTimes[0];
                rangeFrom = times[0];
                rangeTo = (times.length == 2) ? times[1] : "";
                try {
                    from = (long) Double.parseDouble(rangeFrom);
                } catch (NumberFormatException e) {
                    from = 0;
                }
            }
        }

        if (rtpInfo != null) {
            for (String part : rtpInfo.split("[;,]")) {
                part = part.trim();
                if (part.startsWith("rtptime=")) {
                    rtpTime = Long.parseLong(part.substring("rtptime=".length()));
                    break;
                }
            }
        }
    }

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(String rangeTo) {
        this.rangeTo = rangeTo;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setRtpInfo(String rtpInfo) {
        this.rtpInfo = rtpInfo;
    }

    public long getFrom() {
        return from;
    }

    /**
     * The tick of the last frame handed out.
     */
    public void setuFrom(long uFrom) {
        this.uFrom = uFrom;
    }

    public long getRtpTime() {
        return rtpTime;
    }

    public long getRtpClock() {
        return rtpClock;
    }

    public void setRtpClock(long rtpClock) {
        this.rtpClock = rtpClock;
    }
}
