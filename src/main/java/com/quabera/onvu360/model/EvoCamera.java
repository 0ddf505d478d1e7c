/*
 * Drives one network camera through its HTTP CGI endpoints with basic-auth requests, parses the
 * line-based name=value replies into stream, mount, timezone, SD card and recording state, and
 * reports each stage to a single EvoCameraDelegate. connect either builds an RTSP URL from a
 * custom path or chains product name, parameters and timezone requests that end in cameraReady.
 * pollRecordings chains SD status, SD usage, a recent search and then an archive search, and
 * archive rows go into the default Realm. Each step starts the next from inside the previous
 * response callback, so the chain fixes the call order. The needArchive and cancelling flags are
 * shared by every link of that chain.
 */
package com.quabera.onvu360.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanvirel.sfx100.RTSPTime;
import com.lanvirel.sfx100.RTSPUrl;
import com.quabera.onvu360.api.APIClient;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class EvoCamera {
    public static final String TAG = "EvoCamera";

    private EvoCameraDetails camDetails;
    private String groupName;

    /**
     * Created in connect with host, port and credentials; processParameters later writes its path
     * and full URL. getLiveStream must therefore run after connect, or the parameter response
     * dereferences a null rtspURL.
     */
    private RTSPUrl rtspURL;
    /**
     * Live playback range set in connect: npt range starting at now, with no end and scale 1.0.
     */
    private RTSPTime rtspTime;

    /**
     * Formats search bounds as year-month-day 'T' hour:minute:second 'Z' in UTC, whatever the
     * device time zone, because the camera search query is built from these strings.
     */
    private SimpleDateFormat df;

    /**
     * Results of the recent search window, newest first, because processRecordings inserts each
     * parsed record at index 0.
     */
    private List<EvoRecording> recordings;
    private List<EvoRecording> recordingsArchive;
    /**
     * Four flags, one per virtual camera; index 0 comes from the lowest bit of the vcamenable
     * value.
     */
    private List<Boolean> vCamsEnabled;
    /**
     * Four stream ids read from the vcam1stream to vcam4stream lines; stream types 2 to 5 select
     * indexes 0 to 3 of this list.
     */
    private List<String> vCamsStreams;
    /**
     * Maps a stream id to a label prefix such as "4 Megapixels / ", filled either with fixed HALO
     * values or from the camera list.
     */
    private Map<String, String> streamQualities;
    private String mainStream, secondaryStream;
    private String mainCodec, secondaryCodec;
    private String mainStreamEnabled, secondaryStreamEnabled;
    private MountType mountType;
    private EvoType camType;
    private String mjpegStreamURL;
    /**
     * Set once a recent search has started the archive search. A second search that sees the flag
     * reports recordingsLoaded(true) instead of starting another archive search. loadRecordings
     * clears it.
     */
    private boolean needArchive;

    /**
     * Handler that runs recPoll; it is created in pollRecordings and only cancelPoll reads it.
     */
    private Handler pollTimer;
    /**
     * Null until getTimezone parses the camera's reply. It is handed to every EvoRecording built
     * in processRecordings, so recordings parsed before then get a null zone.
     */
    private TimeZone timezone;

    private String sdStatus;
    /**
     * Raw status code from the sdinsert reply; sdStatus holds its text form.
     */
    private int sdCardStatus;
    private int sdCardUsed;
    private int sdCardFree;
    private int sdCardPercentageUsed;
    /**
     * Number of distinct recDate values in the archive; deleteRecordings resets it to 0.
     */
    private int sdCardSectionCount;
    /**
     * Per-section lists built together in processRecordings, so index i in the counts, names and
     * query names lists refers to the same day.
     */
    private List<Integer> sdCardSectionsCounts;
    private List<String> sdCardSectionsNames;
    private List<String> sdCardSectionsQueryNames;

    /**
     * -1 means the archive has not been counted yet. 0 is set when no mounted card is found.
     * Otherwise it holds the sum of all section counts from the last archive pass.
     */
    private int sdCardArchiveTotal;
    /**
     * Only cancelPoll sets this, and nothing in the class clears it. Once set, getSDCardDetails,
     * getSDCardUsage, loadRecordings and loadRecordingsArchive return at once for this instance.
     */
    private boolean cancelling;

    private boolean isDemoCam;
    private EvoCameraDelegate delegate;
    private List<EvoRecording> sdCardSectionList;
    /**
     * One flag per archive section, all set to true each time the sections are rebuilt.
     */
    private List<Boolean> states;

    private boolean downloading;

    public EvoCamera(EvoCameraDetails details)
    {
        camDetails = details;
        groupName = camDetails.getGroup();

        // A fixed locale keeps the formatted digits independent of the device locale; the quoted
        // 'T' and 'Z' are literal characters.
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Starts as unknown until an SD status check or an archive pass sets a real total.
        sdCardArchiveTotal = -1;
    }

    public HttpUrl buildURL(String path) {
        String scheme = camDetails.isSsl() ? "https://" : "http://";

        return HttpUrl.parse(String.format("%s%s:%s%s",
                scheme,
                camDetails.getAddress(),
                camDetails.isSsl() ? String.valueOf(camDetails.getHttpsPort()) : String.valueOf(camDetails.getHttpPort()),
                path));
    }

    /**
     * Removes a pending recPoll only; requests already sent still complete. Their follow-up steps
     * check cancelling and stop, except searchRecordings, which does not check it. If polling
     * never started, the flag stays false.
     */
    public void cancelPoll()
    {
        if(pollTimer != null)
        {
            cancelling = true;
            pollTimer.removeCallbacks(recPoll);
        }
    }

    /**
     * Identifies the model and loads stream configuration without touching the RTSP URL, ending in
     * streamDataLoaded or streamError. Unlike getProductName it leaves the 360/180 flags and the
     * MJPEG URL alone.
     */
    public void checkProduct()
    {
        final HttpUrl checkProductName = buildURL("/admin/getparam.cgi?productname");

        try {
            APIClient.getAsync(checkProductName,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null) {
                                getDelegate().streamError();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null) {
                                    getDelegate().streamError();
                                }
                            } else if (getDelegate() != null) {
                                // The body is read only when a delegate exists; with no delegate a
                                // successful reply is ignored.
                                String data = response.body().string();

                                Log.d(EvoCamera.TAG, data);

                                // HALO replies carry no stream parameters, so fixed stream ids 12
                                // and 13, MJPEG codecs and enabled flags are written directly.
                                if (data.contains("productname=Halocam")) {
                                    setCamType(EvoType.HALO);

                                    setMainStream("12");
                                    setSecondaryStream("13");

                                    setMainCodec("MJPEG");
                                    setSecondaryCodec("MJPEG");

                                    setMainStreamEnabled("1");
                                    setSecondaryStreamEnabled("1");

                                    // Four false flags stand for no enabled virtual cameras, which
                                    // keeps the list the same size as the parsed case.
                                    ArrayList<Boolean> vcams = new ArrayList<>();
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    setvCamsEnabled(vcams);

                                    Map<String, String> streams = new HashMap<>();
                                    streams.put("12", "1 Megapixel / ");
                                    streams.put("13", "4 Megapixels / ");

                                    setStreamQualities(streams);

                                    if (delegate != null) {
                                        delegate.streamDataLoaded();
                                    }
                                } else if (data.contains("productname=E")) {
                                    getSecondStreamEnabled();
                                } else {
                                    if (getDelegate() != null) {
                                        getDelegate().streamError();
                                    }
                                }
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            if (getDelegate() != null) {
                getDelegate().streamError();
            }
        }
    }

    /**
     * Starts the live-view setup. With a custom URL the camera is ready at once; otherwise the
     * product, parameter and timezone requests must finish before cameraReady.
     */
    public void connect()
    {
        // Resets the SD card text so a reconnect does not show the previous card state before the
        // next status reply.
        setSdStatus("Unknown");

        rtspURL = new RTSPUrl();
        rtspURL.setHost(camDetails.getAddress());
        rtspURL.setPort(camDetails.getRtspPort());
        rtspURL.setUser(camDetails.getUser());
        rtspURL.setPass(camDetails.getPass());

        rtspTime = new RTSPTime();
        rtspTime.setRangeType("npt");
        rtspTime.setRangeFrom("now");
        rtspTime.setRangeTo("");
        rtspTime.setScale("1.0");

        if(camDetails.isUseCustomURL())
        {
            rtspURL.setUri(camDetails.getCustomURL());
            rtspURL.setUrl(String.format("rtsp://%s:%d%s", rtspURL.getHost(), rtspURL.getPort(), rtspURL.getUri()));

            if(delegate != null)
                delegate.cameraReady();
        }
        else
        {
            getProductName();
        }
    }

    /**
     * Clears local recording state and resets the archive counters to their unknown or empty
     * values.
     */
    public void deleteRecordings()
    {
        if(getRecordings() != null)
            getRecordings().clear();

        if(sdCardSectionsQueryNames != null)
            sdCardSectionsQueryNames.clear();

        if(sdCardSectionsNames != null)
            sdCardSectionsNames.clear();

        if(sdCardSectionsCounts != null)
            sdCardSectionsCounts.clear();

        sdCardArchiveTotal = -1;
        sdCardSectionCount = 0;
        needArchive = false;

        // Realm deleteAll removes every object in the default Realm, not only EvoRecording rows.
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns live Realm results for one section key; the values come from
     * sdCardSectionsQueryNames. The Realm is not closed here, and RealmResults are usable only
     * while their Realm is open.
     */
    public List<EvoRecording> getRecordingsForSection(String date)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<EvoRecording> results = realm.where(EvoRecording.class).equalTo("recDate", date).findAll();

        return(results);
    }

    /**
     * Works only after connect has created rtspURL, since the parameter reply writes into it.
     */
    public void getLiveStream()
    {
        getParameters();
    }

    /**
     * Builds a direct HTTP(S) link to a recording file and hands it to recordingReady; no request
     * is made. Port 80 is left out of the URL even when SSL is on.
     */
    public void getRecordingStream(String file, boolean auth)
    {
        String scheme = camDetails.isSsl() ? "https" : "http";
        int port = camDetails.isSsl() ? camDetails.getHttpsPort() : camDetails.getHttpPort();
        String url;

        if(auth)
            url = (port == 80) ? String.format("%s://%s:%s@%s/%s", scheme, getCamDetails().getUser(), getCamDetails().getPass(), camDetails.getAddress(), file) : String.format("%s://%s:%s@%s:%d/%s", scheme, getCamDetails().getUser(), getCamDetails().getPass(), camDetails.getAddress(), port, file);
        else
            url = (port == 80) ? String.format("%s://%s/%s", scheme, camDetails.getAddress(), file) : String.format("%s://%s:%d/%s", scheme, camDetails.getAddress(), port, file);

        if(delegate != null)
            delegate.recordingReady(url);
    }

    /**
     * First link of the poll chain. A mounted card continues to getSDCardUsage. Any other state,
     * or any failure, ends with sdCardReady then recordingsLoaded(true), so listeners always get
     * both calls.
     */
    public void getSDCardDetails()
    {
        if(cancelling)
            return;

        final HttpUrl sdCardDetails = buildURL("/recordings.cgi?sdinsert");

        try {
            APIClient.getAsync(sdCardDetails,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null) {
                                getDelegate().sdCardReady();
                                getDelegate().recordingsLoaded(true);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null) {
                                    getDelegate().sdCardReady();
                                    getDelegate().recordingsLoaded(true);
                                }
                            } else {
                                String data = response.body().string();
                                Log.d(TAG, data);

                                // Usage values are zeroed before parsing so a card that is no
                                // longer mounted does not keep the old figures.
                                setSdCardFree(0);
                                setSdCardPercentageUsed(0);
                                setSdCardStatus(0);
                                setSdCardUsed(0);

                                String lines[] = data.split("\\r?\\n");

                                if (lines.length >= 1) {
                                    // Skips the nine-character "sdinsert=" prefix; a first line
                                    // that is shorter or not numeric throws inside the callback.
                                    String cardStatus = lines[0].substring(9);
                                    int statusCode = Integer.parseInt(cardStatus);

                                    Log.d(TAG, "SD Card status = " + statusCode);

                                    setSdCardStatus(statusCode);

                                    // Only codes 1, 3 and 13 have names; every other code,
                                    // including 0, is shown as not inserted.
                                    switch (statusCode) {
                                        case 1:
                                            setSdStatus("Unmounted");
                                            break;
                                        case 3:
                                            setSdStatus("Mounted");
                                            break;
                                        case 13:
                                            setSdStatus("Formatting");
                                            break;
                                        default:
                                            setSdStatus("Not Inserted");
                                            break;
                                    }

                                    // Only code 3 reads usage and recordings. Any other code wipes
                                    // local recordings, since the card's list cannot be read.
                                    if (statusCode == 3) {
                                        getSDCardUsage();
                                    } else {
                                        deleteRecordings();

                                        // Set after deleteRecordings, which leaves -1; 0 tells
                                        // readers the total is known and empty.
                                        sdCardArchiveTotal = 0;

                                        if (getDelegate() != null) {
                                            getDelegate().sdCardReady();
                                            getDelegate().recordingsLoaded(true);
                                        }
                                    }
                                }
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            if (getDelegate() != null) {
                getDelegate().sdCardReady();
                getDelegate().recordingsLoaded(true);
            }
        }
    }

    /**
     * Requests the stream-enable, stream, codec, vcam and model values in a fixed order;
     * processSecondStream reads the reply lines by position, so the query order and the parser
     * must change together.
     */
    public void getSecondStreamEnabled()
    {
        final HttpUrl getStreamConfig = buildURL("/admin/getparam.cgi?mainstreamenable&secondstreamenable&mainvideostream&secondvideostream&codectype&secondcodectype&vcamenable&vcam1stream&vcam2stream&vcam3stream&vcam4stream&model");

        try {
            APIClient.getAsync(getStreamConfig,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null)
                                getDelegate().streamError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null)
                                    getDelegate().streamError();
                            } else {
                                String data = response.body().string();

                                String lines[] = data.split("\\r?\\n");

                                processSecondStream(lines);
                            }
                        }
                    });
        } catch (IOException ex) {
            // An exception thrown while starting the request is only logged; no delegate callback
            // follows.
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fetches one snapshot image and passes the raw body bytes to snapShotCaptured; failures are
     * only logged and produce no delegate callback.
     */
    public void getSnapshotAPI()
    {
        final HttpUrl getSnapshot = buildURL("/snapshot.cgi?camera=26");

        try {
            APIClient.getAsync(getSnapshot,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());
                            } else {
                                byte[] data = response.body().bytes();

                                if (getDelegate() != null)
                                    getDelegate().snapShotCaptured(data);
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Recent search over a three-day window, from this time yesterday to this time tomorrow,
     * formatted in UTC.
     */
    public void loadRecordings()
    {
        if(cancelling)
            return;

        // Clearing the flag makes this pass start exactly one archive search once its reply is
        // handled.
        needArchive = false;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = cal.getTime();

        // The calendar is already one day ahead, so subtracting two days lands on yesterday.
        cal.add(Calendar.DAY_OF_YEAR, -2);
        Date yesterday = cal.getTime();

        searchRecordings(df.format(yesterday), df.format(tomorrow), false);
    }

    /**
     * Archive search from the start of the epoch to this time yesterday. Its results replace the
     * Realm contents and rebuild the day sections.
     */
    public void loadRecordingsArchive()
    {
        if(cancelling)
            return;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date minus1days = cal.getTime();

        // Use the limited date as 1 January 1970
        String archiveQuery = "1970-01-01T00:00:00Z";

        searchRecordings(archiveQuery, df.format(minus1days), true);
    }

    /**
     * Custom-URL and HALO cameras are never polled. Each call creates a new Handler on the calling
     * thread's Looper and posts recPoll once; recPoll does not post itself again.
     */
    public void pollRecordings()
    {
        if(!camDetails.isUseCustomURL() && getCamType() != EvoType.HALO)   {
            pollTimer = new Handler();
            pollTimer.post(recPoll);
        }
    }

    /**
     * Erases the card with the long-running request variant and reports operation 1 to
     * sdCardOperation.
     */
    public void sdCardErase()
    {
        final HttpUrl sdCardErase = buildURL("/recordings.cgi?erase");

        Log.d(TAG, "sdCardErase");

        try {
            APIClient.getAsyncLongRunning(sdCardErase,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (delegate != null)
                                delegate.sdCardOperation(1, false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (delegate != null)
                                    delegate.sdCardOperation(1, false);
                            } else {
                                String data = response.body().string();
                                // Any "=-1" in the reply counts as failure; otherwise local
                                // recordings are wiped so they match the erased card.
                                boolean fail = data.contains("=-1");

                                if (!fail)
                                    deleteRecordings();

                                if (delegate != null)
                                    delegate.sdCardOperation(1, !fail);
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            if (delegate != null)
                delegate.sdCardOperation(1, false);
        }
    }

    /**
     * Same flow as sdCardErase, but formats the card and reports operation 2.
     */
    public void sdCardFormat()
    {
        final HttpUrl sdCardFormat = buildURL("/recordings.cgi?format");

        Log.d(TAG, "sdCardFormat");

        try {
            APIClient.getAsyncLongRunning(sdCardFormat,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (delegate != null)
                                delegate.sdCardOperation(2, false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (delegate != null)
                                    delegate.sdCardOperation(2, false);
                            } else {
                                String data = response.body().string();
                                boolean fail = data.contains("=-1");

                                if (!fail)
                                    deleteRecordings();

                                if (delegate != null)
                                    delegate.sdCardOperation(2, !fail);
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            if (delegate != null)
                delegate.sdCardOperation(2, false);
        }
    }

    /**
     * Mount request whose reply is only logged; no delegate callback follows and the SD status is
     * not refreshed.
     */
    public void sdCardMount()
    {
        final HttpUrl sdCardMount = buildURL("/recordings.cgi?mount");

        try {
            APIClient.getAsyncLongRunning(sdCardMount,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());
                            } else {
                                String data = response.body().string();
                                Log.d(TAG, data);
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Shared by the recent and archive searches; min and max go unescaped into the query. It does
     * not check cancelling. An exception while starting the request is only logged, so no
     * recordingsLoaded call follows it.
     */
    public void searchRecordings(String min, String max, final boolean archive)
    {
        final HttpUrl searchRecordings = buildURL(String.format("/recordings.cgi?search=%s,%s", min, max));

        try {
            APIClient.getAsyncLongRunning(searchRecordings,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed search reports loading finished, so a listener waiting on
                            // recordingsLoaded is released.
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null)
                                getDelegate().recordingsLoaded(true);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null)
                                    getDelegate().recordingsLoaded(true);
                            } else {
                                String list = response.body().string();

                                // A reply shorter than nine characters is treated as having no
                                // records, but it still goes through the same archive hand-off as
                                // a non-empty reply.
                                if (list.length() < 9) {
                                    if (!needArchive) {
                                        needArchive = true;
                                        loadRecordingsArchive();

                                        if (getDelegate() != null)
                                            getDelegate().recordingsLoaded(false);
                                    } else if (getDelegate() != null)
                                        getDelegate().recordingsLoaded(true);
                                } else {
                                    // Drops the first eight characters of the reply before
                                    // splitting records; the archive flag tells processRecordings
                                    // where to store them.
                                    processRecordings(list.substring(8), archive);
                                }
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    public EvoCameraDetails getCamDetails() {
        return camDetails;
    }

    public void setCamDetails(EvoCameraDetails camDetails) {
        this.camDetails = camDetails;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Also writes the name through to the details object, so both stay in step.
     */
    public void setGroupName(String name) {
        this.groupName = name;

        getCamDetails().setGroup(groupName);
    }

    public RTSPUrl getRtspURL() {
        return rtspURL;
    }

    public void setRtspURL(RTSPUrl rtspURL) {
        this.rtspURL = rtspURL;
    }

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }

    public List<EvoRecording> getRecordings() {
        return recordings;
    }

    public void setRecordings(List<EvoRecording> recordings) {
        this.recordings = recordings;
    }

    public List<Boolean> getvCamsEnabled() {
        return vCamsEnabled;
    }

    public void setvCamsEnabled(ArrayList<Boolean> vCamsEnabled) {
        this.vCamsEnabled = vCamsEnabled;
    }

    public List<String> getvCamsStreams() {
        return vCamsStreams;
    }

    public void setvCamsStreams(ArrayList<String> vCamsStreams) {
        this.vCamsStreams = vCamsStreams;
    }

    public Map<String, String> getStreamQualities() {
        return streamQualities;
    }

    public void setStreamQualities(Map<String, String> streamQualities) {
        this.streamQualities = streamQualities;
    }

    public String getMainStream() {
        return mainStream;
    }

    public void setMainStream(String mainStream) {
        this.mainStream = mainStream;
    }

    public String getSecondaryStream() {
        return secondaryStream;
    }

    public void setSecondaryStream(String secondaryStream) {
        this.secondaryStream = secondaryStream;
    }

    public String getMainCodec() {
        return mainCodec;
    }

    public void setMainCodec(String mainCodec) {
        this.mainCodec = mainCodec;
    }

    public String getSecondaryCodec() {
        return secondaryCodec;
    }

    public void setSecondaryCodec(String secondaryCodec) {
        this.secondaryCodec = secondaryCodec;
    }

    public String getMainStreamEnabled() {
        return mainStreamEnabled;
    }

    public void setMainStreamEnabled(String mainStreamEnabled) {
        this.mainStreamEnabled = mainStreamEnabled;
    }

    public String getSecondaryStreamEnabled() {
        return secondaryStreamEnabled;
    }

    public void setSecondaryStreamEnabled(String secondaryStreamEnabled) {
        this.secondaryStreamEnabled = secondaryStreamEnabled;
    }

    public String getSdStatus() {
        return sdStatus;
    }

    public void setSdStatus(String sdStatus) {
        this.sdStatus = sdStatus;
    }

    public String getMjpegStreamURL() {
        return mjpegStreamURL;
    }

    public void setMjpegStreamURL(String mjpegStreamURL) {
        this.mjpegStreamURL = mjpegStreamURL;
    }

    public MountType getMountType() {
        return mountType;
    }

    public void setMountType(MountType mountType) {
        this.mountType = mountType;
    }

    public EvoType getCamType() {
        return camType;
    }

    public void setCamType(EvoType camType) {
        this.camType = camType;
    }

    public int getSdCardStatus() {
        return sdCardStatus;
    }

    public void setSdCardStatus(int sdCardStatus) {
        this.sdCardStatus = sdCardStatus;
    }

    public int getSdCardUsed() {
        return sdCardUsed;
    }

    public void setSdCardUsed(int sdCardUsed) {
        this.sdCardUsed = sdCardUsed;
    }

    public int getSdCardFree() {
        return sdCardFree;
    }

    public void setSdCardFree(int sdCardFree) {
        this.sdCardFree = sdCardFree;
    }

    public int getSdCardPercentageUsed() {
        return sdCardPercentageUsed;
    }

    public void setSdCardPercentageUsed(int sdCardPercentageUsed) {
        this.sdCardPercentageUsed = sdCardPercentageUsed;
    }

    public EvoCameraDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(EvoCameraDelegate delegate) {
        this.delegate = delegate;
    }

    public List<EvoRecording> getRecordingsArchive() {
        return recordingsArchive;
    }

    public void setRecordingsArchive(List<EvoRecording> recordingsArchive) {
        this.recordingsArchive = recordingsArchive;
    }

    public Handler getPollTimer() {
        return pollTimer;
    }

    public void setPollTimer(Handler pollTimer) {
        this.pollTimer = pollTimer;
    }

    public boolean isDemoCam() {
        return isDemoCam;
    }

    public void setDemoCam(boolean demoCam) {
        isDemoCam = demoCam;
    }

    public List<Integer> getSdCardSectionsCounts() {
        return sdCardSectionsCounts;
    }

    public void setSdCardSectionsCounts(List<Integer> sdCardSectionsCounts) {
        this.sdCardSectionsCounts = sdCardSectionsCounts;
    }

    public List<String> getSdCardSectionsNames() {
        return sdCardSectionsNames;
    }

    public void setSdCardSectionsNames(List<String> sdCardSectionsNames) {
        this.sdCardSectionsNames = sdCardSectionsNames;
    }

    public List<String> getSdCardSectionsQueryNames() {
        return sdCardSectionsQueryNames;
    }

    public void setSdCardSectionsQueryNames(List<String> sdCardSectionsQueryNames) {
        this.sdCardSectionsQueryNames = sdCardSectionsQueryNames;
    }

    public int getSdCardSectionCount() {
        return sdCardSectionCount;
    }

    public void setSdCardSectionCount(int sdCardSectionCount) {
        this.sdCardSectionCount = sdCardSectionCount;
    }

    public int getSdCardArchiveTotal() {
        return sdCardArchiveTotal;
    }

    public void setSdCardArchiveTotal(int sdCardArchiveTotal) {
        this.sdCardArchiveTotal = sdCardArchiveTotal;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Compares only the last path segment of the MP4 path, ignoring case, with the app's private
     * file names. Path /a/b/clip.mp4 matches a stored CLIP.MP4; a path with no slash is compared
     * whole.
     */
    public boolean hasDownloaded(Context context)
    {
        boolean result = false;

        if(getCamDetails().getMp4() != null) {
            int lastSlash = getCamDetails().getMp4().lastIndexOf('/');
            String fileName = getCamDetails().getMp4().substring(lastSlash + 1);

            String[] files = context.fileList();

            for (String fName : files) {
                if (fName.equalsIgnoreCase(fileName)) {
                    result = true;
                    break;
                }
            }
        }

        return(result);
    }

    /**
     * Requires camType to be set by a product check, because a switch on a null enum throws
     * NullPointerException. The default of "Halo" only matters for an enum value without a case.
     */
    public String getCameraTypeName()
    {
        String model = "Halo";

        switch(getCamType())
        {
            case HALO:
                model = "Halo";
                break;

            case EVO5:
                model = "Evolution 5";
                break;

            case EVO12:
                model = "Evolution 12";
                break;

            case EVO180:
                model = "Evolution 180";
                break;
        }

        return(model);
    }

    /**
     * One poll pass; it simply starts the SD status request, which drives the rest of the chain.
     */
    private Runnable recPoll = new Runnable() {
        @Override
        public void run() {
            getSDCardDetails();
        }
    };

    // Lowest four bits of the vcam mask, one flag per virtual camera
    private ArrayList<Boolean> decToBinary(int n)
    {
        // Example: n = 5 (binary 101) gives true, false, true, false. Bits above the fourth are
        // ignored, so 18 (binary 10010) gives false, true, false, false.
        ArrayList<Boolean> binary = new ArrayList<>();
        long mask = n;
        int bit = 0;

        while (bit < 4) {
            boolean enabled = (mask & 1) == 1;

            Log.d(TAG, "Vcam enabled - " + enabled);

            binary.add(new Boolean(enabled));
            mask = mask >> 1;

            bit += 1;
        }

        return(binary);
    }

    /**
     * Requests H.264 settings for one camera id but reads nothing from the reply beyond the status
     * code.
     */
    private void getH264Settings(String camera)
    {
        final HttpUrl getH264 =  buildURL(String.format("/geth264settings.cgi?camera=%s&maxfps", camera));

        try {
            APIClient.getAsync(getH264,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Requests stream, mount, codec, vcam and model values whose reply processParameters reads by
     * line position; the query order fixes those positions.
     */
    private void getParameters()
    {
        HttpUrl getStreamConfig =  buildURL("/admin/getparam.cgi?mainvideostream&mounttype&mountwallinvert&rtspnvrh264port&codectype&secondvideostream&secondcodectype&secondstreamenable&vcamenable&vcam1stream&vcam2stream&vcam3stream&vcam4stream&model");

        try {
            APIClient.getAsync(getStreamConfig,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null)
                                getDelegate().streamError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null)
                                    getDelegate().streamError();
                            } else {
                                String data = response.body().string();
                                Log.d(TAG, data);

                                String lines[] = data.split("\\r?\\n");

                                processParameters(lines);
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Live-view product check. HALO sets fixed streams, marks the camera as 360 and builds an
     * MJPEG URL before cameraReady; other models starting with E continue to getParameters.
     */
    private void getProductName()
    {
        final HttpUrl checkProductName = buildURL("/admin/getparam.cgi?productname");

        try {
            APIClient.getAsync(checkProductName,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            delegate.streamError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                delegate.streamError();
                            } else if (getDelegate() != null) {
                                String data = response.body().string();

                                if (data.contains("productname=Halocam")) {
                                    setCamType(EvoType.HALO);

                                    setMainStream("12");
                                    setSecondaryStream("13");

                                    setMainCodec("MJPEG");
                                    setSecondaryCodec("MJPEG");

                                    setMainStreamEnabled("1");
                                    setSecondaryStreamEnabled("1");

                                    getCamDetails().setCam360(true);
                                    getCamDetails().setCam180(false);

                                    ArrayList<Boolean> vcams = new ArrayList<>();
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    vcams.add(new Boolean(false));
                                    setvCamsEnabled(vcams);

                                    Map<String, String> streams = new HashMap<>();
                                    streams.put("12", "1 Megapixels / ");
                                    streams.put("13", "4 Megapixels / ");

                                    setStreamQualities(streams);

                                    // Stream type 0 selects MJPEG camera 12; every other stream
                                    // type selects camera 13.
                                    if(getCamDetails().getStreamType() == 0)
                                        setMjpegStreamURL(buildURL("/mjpg/video.cgi?camera=12").toString());
                                    else
                                        setMjpegStreamURL(buildURL("/mjpg/video.cgi?camera=13").toString());

                                    if (delegate != null) {
                                        delegate.cameraReady();
                                    }
                                } else if (data.contains("productname=E")) {
                                    getParameters();
                                } else {
                                    delegate.streamError();
                                }
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            delegate.streamError();
        }
    }

    /**
     * Second link of the poll chain. It reads used and free space, always calls sdCardReady on
     * success, then starts the recent search.
     */
    private void getSDCardUsage()
    {
        if(cancelling)
            return;

        final HttpUrl sdCardUsage = buildURL("/recordings.cgi?usage");

        try {
            APIClient.getAsync(sdCardUsage,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null) {
                                getDelegate().sdCardReady();
                                getDelegate().recordingsLoaded(true);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null) {
                                    getDelegate().sdCardReady();
                                    getDelegate().recordingsLoaded(true);
                                }
                            } else {
                                String data = response.body().string();

                                // Splitting on commas and equals signs turns a reply like
                                // a=100MB,b=300MB into four parts; the values are parts 1 and 3,
                                // and any other count leaves the zeroed usage in place.
                                String usage[] = data.split(",|=");

                                if (usage.length == 4) {
                                    String used = usage[1];
                                    String avail = usage[3];

                                    // Values carry a two-character unit suffix
                                    int sdUsed = Integer.parseInt(used.substring(0, used.length() - 2));
                                    int sdFree = Integer.parseInt(avail.substring(0, avail.length() - 2));

                                    setSdCardUsed(sdUsed);
                                    setSdCardFree(sdFree);

                                    int sdTotal = getSdCardFree() + getSdCardUsed();
                                    // Truncating percentage: used 100 and free 300 give 25, while
                                    // used 1 and free 2 give 33. With both zero, 0.0/0.0 is NaN,
                                    // and casting NaN to int gives 0.
                                    int percentageUsed = (int) ((getSdCardUsed() * (1.0)) / (sdTotal * (1.0)) * (100));
                                    setSdCardPercentageUsed(percentageUsed);
                                }

                                if (getDelegate() != null)
                                    getDelegate().sdCardReady();

                                // Recordings load even when usage could not be parsed, because
                                // this only depends on a successful reply.
                                loadRecordings();
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Builds the stream quality labels from the camera list, one entry per reply line, then calls
     * streamDataLoaded; this ends the checkProduct chain.
     */
    private void getStreamDetails()
    {
        final HttpUrl getCameraList = buildURL("/getcameralist.cgi");

        try {
            APIClient.getAsync(getCameraList,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null)
                                getDelegate().streamError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null)
                                    getDelegate().streamError();
                            } else {
                                String data = response.body().string();
                                Log.d(TAG, data);

                                String lines[] = data.split("\\r?\\n");

                                Map<String, String> stream = new HashMap<String, String>();

                                for(int i = 0; i < lines.length; i ++) {
                                    try {
                                        // For a line such as 13=4MP, the id is the first two
                                        // characters ("13") and the text from index 3 is split on
                                        // "M", giving "4" and the label "4 Megapixels / ". Lines
                                        // too short to cut are skipped by the catch.
                                        String quality = lines[i].substring(3);
                                        String res[] = quality.split("M");

                                        if (res[0].equals("1"))
                                            stream.put(lines[i].substring(0, 2), String.format("%s Megapixel / ", res[0]));
                                        else
                                            stream.put(lines[i].substring(0, 2), String.format("%s Megapixels / ", res[0]));
                                    } catch (Exception ignored) {
                                    }
                                }

                                setStreamQualities(stream);

                                if(delegate != null)
                                    delegate.streamDataLoaded();
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Last link of the connect chain. It sets the zone used for recording times, then calls
     * cameraReady.
     */
    private void getTimezone()
    {
        final HttpUrl getTimezone = buildURL("/gettimezone.cgi");

        try {
            APIClient.getAsync(getTimezone,
                    Credentials.basic(camDetails.getUser(), camDetails.getPass()),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);

                            if (getDelegate() != null)
                                getDelegate().streamError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Error code : " + response.code());

                                if (getDelegate() != null)
                                    getDelegate().streamError();
                            } else {
                                String data = response.body().string();

                                // Takes the text after the nine-character "Timezone=" prefix.
                                // TimeZone.getTimeZone returns GMT for an id it does not
                                // recognise.
                                if(data.startsWith("Timezone=") && data.length() > 9)
                                    timezone = TimeZone.getTimeZone(data.substring(9));

                                // cameraReady fires even when the prefix is missing, in which case
                                // the timezone keeps its previous value.
                                if(getDelegate() != null)
                                    getDelegate().cameraReady();
                            }
                        }
                    });
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    private void processParameters(String lines[])
    {
        // Offset 16 is the length of "mainvideostream=", just as 10 below is "mounttype=" and 16
        // is "mountwallinvert=".
        setMainStream(lines[0].substring(16));

        int mountType = Integer.parseInt(lines[1].substring(10));
        int mountWall = Integer.parseInt(lines[2].substring(16));

        // Mount type 1 is a wall mount, inverted when the invert value is 1; type 2 is a table
        // mount; every other value is treated as a ceiling mount.
        switch (mountType)
        {
            case 1:
                setMountType(MountType.WALL);

                if(mountWall == 1)
                    setMountType(MountType.WALL_INVERTED);
                break;

            case 2:
                setMountType(MountType.TABLE);
                break;

            default:
                setMountType(MountType.CEILING);
                break;
        }

        setMainCodec(lines[4].substring(10).trim());

        setSecondaryStream(lines[5].substring(18).trim());
        setSecondaryCodec(lines[6].substring(16).trim());

        try {
            // A vcamenable value that is not a number falls back to four disabled flags, so the
            // list always has four entries.
            setvCamsEnabled(decToBinary(Integer.parseInt(lines[8].substring(11).trim())));
        } catch (NumberFormatException ex) {
            ArrayList<Boolean> vcams = new ArrayList<>();
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));

            setvCamsEnabled(vcams);
        }

        ArrayList<String> camStreams = new ArrayList<>();
        for(int i=9; i<=12; i++) {
            camStreams.add(lines[i].substring(12).trim());
        }

        setvCamsStreams(camStreams);

        // Model prefixes select the type; any model not matching the first two checks is treated
        // as EVO12.
        String modelType = lines[13].substring(6).trim();

        if(modelType.startsWith("EVO-05"))
            setCamType(EvoType.EVO5);
        else if(modelType.startsWith("EVO-180"))
            setCamType(EvoType.EVO180);
        else
            setCamType(EvoType.EVO12);

        // Types 0 and 1 use the full view. The EVO5 model uses channel 2 or 3; other models use
        // the main stream. Types 2 to 5 mark the camera as 180 and use virtual stream 0 to 3. Any
        // other value leaves the URI unset.
        switch(getCamDetails().getStreamType())
        {
            case 0:
                getCamDetails().setCam360(true);
                getCamDetails().setCam180(false);

                if(getCamType() == EvoType.EVO5)
                    rtspURL.setUri("/PSIA/Streaming/channels/2?videocodectype=H.264");
                else
                    rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getMainStream()));
                break;

            case 1:
                getCamDetails().setCam360(true);
                getCamDetails().setCam180(false);

                if(getCamType() == EvoType.EVO5)
                    rtspURL.setUri("/PSIA/Streaming/channels/3?videocodectype=H.264");
                else
                    rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getMainStream()));
                break;

            case 2:
                getCamDetails().setCam180(true);
                rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getvCamsStreams().get(0)));
                break;

            case 3:
                getCamDetails().setCam180(true);
                rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getvCamsStreams().get(1)));
                break;

            case 4:
                getCamDetails().setCam180(true);
                rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getvCamsStreams().get(2)));
                break;

            case 5:
                getCamDetails().setCam180(true);
                rtspURL.setUri(String.format("/h264/video.sdp?camera=%s", getvCamsStreams().get(3)));
                break;
        }

        rtspURL.setUrl(String.format("rtsp://%s:%d%s", rtspURL.getHost(), rtspURL.getPort(), rtspURL.getUri()));

        // The timezone request runs last, so cameraReady only fires after the RTSP URL is
        // complete.
        getTimezone();
    }

    /**
     * Parses semicolon-separated records. Recent results go to the recordings list; archive
     * results replace the Realm contents and rebuild the day sections. Data of one character or
     * less makes no delegate call at all.
     */
    private void processRecordings(String data, boolean archive)
    {
        if(data.length() > 1) {
            String records[] = data.split(";");

            List<EvoRecording> recordings = new ArrayList<>();

            for (String recordString : records) {
                // Inserting at index 0 reverses the reply order, so the last record in the reply
                // comes first.
                recordings.add(0, new EvoRecording(recordString, timezone));
            }

            if(archive)
            {
                // The archive pass replaces everything in the default Realm with this batch inside
                // one transaction.
                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();
                realm.deleteAll();
                realm.insert(recordings);
                realm.commitTransaction();

                // One row per distinct recDate gives one section per day, sorted newest first.
                RealmResults<EvoRecording> sections = realm.where(EvoRecording.class).distinct("recDate").findAll();
                sections = sections.sort("recDate", Sort.DESCENDING);

                sdCardSectionCount = sections.size();

                states = new ArrayList<>();
                sdCardSectionsCounts = new ArrayList<>();
                sdCardSectionsNames = new ArrayList<>();
                sdCardSectionsQueryNames = new ArrayList<>();
                sdCardArchiveTotal = 0;

                // Section headings use the abbreviated month, day and year in the device locale,
                // followed by the day's count, such as a heading ending in " - 12".
                SimpleDateFormat sdfRecHeading = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

                for (EvoRecording rec : sections) {
                    sdCardSectionsQueryNames.add(rec.getRecDate());

                    String date = sdfRecHeading.format(rec.getStartDate());

                    // Counts each day with a separate Realm query; the total archive count is the
                    // sum of these counts.
                    RealmResults<EvoRecording> sectionRecordings = realm.where(EvoRecording.class).equalTo("recDate", rec.getRecDate()).findAll();

                    String name = String.format("%s - %d", date, sectionRecordings.size());
                    sdCardSectionsNames.add(name);
                    sdCardSectionsCounts.add(sectionRecordings.size());
                    states.add(new Boolean(true));

                    sdCardArchiveTotal += sectionRecordings.size();
                }
                realm.close();
            }
            else
            {
                // Recent results only replace the in-memory list and leave the Realm archive
                // unchanged.
                setRecordings(recordings);
            }

            // needArchive makes one recent search trigger exactly one archive search. The first
            // pass sets the flag, starts the archive fetch and reports recordingsLoaded(false).
            // The archive response then finds the flag set and reports recordingsLoaded(true).
            // Each recent search (loadRecordings) starts with the flag cleared.
            if(!needArchive) {
                needArchive = true;

                loadRecordingsArchive();

                if (delegate != null)
                    delegate.recordingsLoaded(false);
            } else if(delegate != null)
                delegate.recordingsLoaded(true);
        }
    }

    /**
     * Reads the getSecondStreamEnabled reply by position after each "name=" prefix, for example 17
     * characters for "mainstreamenable=" and 19 for "secondstreamenable=". A reply with fewer than
     * 12 lines throws.
     */
    private void processSecondStream(String lines[])
    {
        setMainStreamEnabled(lines[0].substring(17).trim());
        setSecondaryStreamEnabled(lines[1].substring(19).trim());

        setMainStream(lines[2].substring(16).trim());
        setSecondaryStream(lines[3].substring(18).trim());

        setMainCodec(lines[4].substring(10).trim());
        setSecondaryCodec(lines[5].substring(16).trim());

        try {
            setvCamsEnabled(decToBinary(Integer.parseInt(lines[6].substring(11).trim())));
        } catch (NumberFormatException ex) {
            ArrayList<Boolean> vcams = new ArrayList<>();
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));
            vcams.add(new Boolean(false));

            setvCamsEnabled(vcams);
        }

        ArrayList<String> camStreams = new ArrayList<>();
        for(int i=7; i<11; i++) {
            camStreams.add(lines[i].substring(12).trim());
        }

        setvCamsStreams(camStreams);

        String modelType = lines[11].substring(6).trim();

        // The EVO5 model is always reported with its main stream enabled, whatever the reply said.
        if(modelType.startsWith("EVO-05")) {
            setCamType(EvoType.EVO5);
            setMainStreamEnabled("1");
        } else if(modelType.startsWith("EVO-180"))
            setCamType(EvoType.EVO180);
        else
            setCamType(EvoType.EVO12);

        // The chain continues to the camera list, which sends streamDataLoaded once the quality
        // labels are set.
        getStreamDetails();
    }

    /**
     * Set by processParameters from the mount type and wall-invert values.
     */
    public enum MountType
    {
        CEILING, TABLE, WALL, WALL_INVERTED
    }

    /**
     * Set by the product-name checks (HALO) or from the model line (the other three).
     */
    public enum EvoType
    {
        HALO, EVO5, EVO12, EVO180
    }

    /**
     * All camera results arrive through this one listener. Callbacks come from request callbacks
     * as well as direct calls, and most call sites skip them when no delegate is set.
     */
    public interface EvoCameraDelegate
    {
        void cameraReady();
        void streamDataLoaded();
        void streamError();
        void recordingReady(String url);
        void sdCardReady();
        /**
         * false means the recent pass finished and an archive search was started; true means
         * loading has ended, either after the archive pass or on any error.
         */
        void recordingsLoaded(boolean archive);
        void snapShotCaptured(byte[] jpeg);

        /**
         * operation is 1 for erase and 2 for format.
         */
        void sdCardOperation(int operation, boolean success);
    }
}
