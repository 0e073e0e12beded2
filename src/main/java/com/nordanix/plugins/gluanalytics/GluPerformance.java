/*
 * Measures app performance in samples keyed by placement. perfSampleStart registers a PerfSample;
 * a single-thread executor runs SampleTask every sampleInterval seconds, adding one memory reading
 * (PSS in MB) and one FPS reading to every unpaused sample. perfSampleEnd removes the sample, and
 * flush turns its totals into a PERFORMANCE event sent through IAnalytics. FPS comes from a
 * Choreographer frame callback that updates mLatestFPS. The type bit mask picks what is reported:
 * 1 timer, 2 memory, 4 frame rate. The constructor starts an APP_PERFORMANCE sample with all three
 * bits; onPause ends it and onResume starts a new one.
 */
package com.nordanix.plugins.gluanalytics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.view.Choreographer;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * this class is for internal performance sampling
 */

public class GluPerformance implements IPerformance {

    final static private String LOG_NAME_PERFORMANCE = "PERFORMANCE";
    final static private String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
    final static private String APP_PERFORMANCE = "APP_PERFORMANCE";

    /**
     * a Sample include FPS, Memory check
     */
    public class PerfSample{
        String placement;
        int type;

        Map<String, ?> userData;

        double startMemory;
        double maxMemory;
        double endMemory;
        double totalMemory;

        double minFPS;
        double maxFPS;
        double totalFPS;
        double lastFPS;

        /**
         * Incremented by SampleTask once per tick while the sample is unpaused; totals are divided
         * by it to get averages.
         */
        long sampleCount;

        double startTimeStamp;
        double startPausedTimeStamp;
        double pausedTimeTotal;

        boolean isSuspended;
        boolean isPaused;  //is this sample paused?

        double  preInitTime;

        private PerfSample() {}
    }

    /**
     * Launch overhead sample, created before the SDK has finished init and flushed later.
     */
    PerfSample mPreInitSample;

    private double mTargetFrameRate; //the max/target FPS for this device.
    /**
     * Active samples keyed by placement; SampleTask iterates it on the executor thread while
     * holding lock.
     */
    private HashMap<String, PerfSample> mPerfSamples;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * True while the APP_PERFORMANCE sample is active; SampleTask does nothing while it is false.
     */
    private boolean mRunning;


    private int mFrameCount;
    /**
     * Choreographer frame time in nanoseconds at the start of the current interval; 0 means the
     * next frame only records the reference time.
     */
    private long mLastFrameTime;
    private ActivityManager mActivityManager;

    private final Object lock = new Object();  //lock for mPerfSamples

    private FrameTask mFrameTask;
    private double mSampleInterval; //in seconds
    private boolean mDevBuild;
    private boolean mIsFirstLaunch;
    private boolean mHasVersionChanged;

    private final YLogger mLog = YLogger.create(getClass());

    /**
     * For accure launch time, we provide a early methods to cache start time
     */
    private static long preSDKLoadStartTimeStamp;

    /**
     * reference to glu analytics class, for putting perf sample into event stream
     */
    private IAnalytics mAnalytics;

    /**
     * flush the sample value to BI
     * @param sample sample value
     */
    private void flush(PerfSample sample){
        if (sample == null){
            return;
        }

        Map<String, Object> data = (sample.userData  == null) ?
                new HashMap<String, Object>() : new HashMap<String, Object>(sample.userData);


        if (this.mIsFirstLaunch) {
            data.put("isFirstLaunch", "true");
        }

        if (this.mHasVersionChanged) {
            data.put("wasVersionUpdated", "true");
        }

        // memory measurement flag
        if ((sample.type & 2) != 0){
            if (mDevBuild ){
                data.put("start_mem", sample.startMemory);
                data.put("end_mem", sample.endMemory);
            }

            if (sample.sampleCount != 0){
                data.put("max_mem", sample.maxMemory);
                data.put("avg_mem", sample.totalMemory / sample.sampleCount);
            }else if (mDevBuild) {
                data.put("max_mem", Math.max(sample.startMemory, sample.endMemory)); // HACK
                data.put("avg_mem", (sample.startMemory + sample.endMemory) * 0.5); // HACK
            }
        }

        // frame rate measurement flag
        if ((sample.type & 4) !=0 && sample.sampleCount != 0){
                data.put("min_fps", sample.minFPS);
                data.put( "avg_fps", sample.totalFPS / sample.sampleCount);
                data.put("target_fps", mTargetFrameRate);
        }

        // timer measurement flag
        if ((sample.type & 1) != 0){

            //this will be true for pre-init time.
            if (sample.preInitTime > 0){
                data.put( "time_ms", sample.preInitTime );
            }else {
                data.put( "time_ms", SystemClock.uptimeMillis() - sample.startTimeStamp - sample.pausedTimeTotal);
            }

            if (sample.isSuspended) {
                data.put("is_suspended", Boolean.TRUE);
            }
        }

        // The type mask is sent as a string, e.g. "7".
        mAnalytics.internal_perfEvent(sample.placement,
                LOG_NAME_PERFORMANCE, String.valueOf(sample.type), null, LOG_EVENT_SOURCE_SDK, data);
    }

    /***
     * include a FPS task
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public class FrameTask implements Choreographer.FrameCallback{

        private Choreographer choreographer;

        public FrameTask(){
            try {
                choreographer = Choreographer.getInstance();
                start();
            }catch (Exception e){
                mLog.e("PerfSample", "m", "GluPerformance is created in a thread without looper!");
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        choreographer = Choreographer.getInstance();
                        start();
                    }
                });
            }
        }

        @Override
        public void doFrame(long timeNS) {
            if (mLastFrameTime == 0){
                mLastFrameTime = timeNS;
            }else {
                mFrameCount++;

                // Example: interval 1.0 s, 58 frames counted when delta reaches 1.02 s gives
                // mLatestFPS of about 56.9.
                double delta = (timeNS - mLastFrameTime)*1e-9; //in seconds

                if (delta < mSampleInterval){
                    //do nothing
                } else{
                    mLastFrameTime = timeNS;
                    mLatestFPS = mFrameCount / delta;
                    mFrameCount = 0;
                }
            }

            // Posted again on every frame, because a posted frame callback runs only once.
            choreographer.postFrameCallback(this);
        }

        public void end(){
            if (null != choreographer) {
                choreographer.removeFrameCallback(this);
            }
        }

        public void start(){
            if (null != choreographer) {
                choreographer.postFrameCallback(this);
            }
        }
    }

    /**
     * Total PSS of this process in kilobytes, converted to megabytes, e.g. 204800 KB gives 200.0.
     */
    private double getUsedMemory(){
        Debug.MemoryInfo[] meminfo = mActivityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        Debug.MemoryInfo info = meminfo[0];

        float usedProcMemoryInKBs = info.getTotalPss();
        return usedProcMemoryInKBs / 1024.0f;
    }

    /**
     * Written by the frame callback and read by SampleTask; it starts at the target rate until the
     * first interval completes.
     */
    private double mLatestFPS;
    /**
     * class for sample tasking
     */
    public class SampleTask implements Runnable{

        @Override
        public void run() {
            synchronized (lock) {
                if (mPerfSamples.size() == 0 || !mRunning)
                    return;
            }

            double memory = getUsedMemory();
            double fps = Math.min(mLatestFPS, mTargetFrameRate);

            synchronized (lock) {
                // one single perf sampling snapshot is used for all active samples
                for (PerfSample v: mPerfSamples.values()) {
                    // Paused samples skip the count too, so averages cover only unpaused ticks.
                    if (v.isPaused) {
                        continue;
                    }

                    v.sampleCount++;
                    int type = v.type;

                    if ((type & 2) != 0) {
                        v.totalMemory += memory;
                        if (v.maxMemory < memory) {
                            v.maxMemory = memory;
                        }
                    }

                    if ((type & 4) != 0) {
                        v.totalFPS += fps;
                        v.lastFPS = fps;
                        if (v.minFPS > fps) {
                            v.minFPS = fps;
                        }

                        if (v.maxFPS < fps) {
                            v.maxFPS = fps;
                        }
                    }
                }
            }
        }
    }

    /**
     * sampleInterval is in seconds and becomes the executor period in whole milliseconds (0.5
     * gives 500); a value under 1 ms truncates to 0, which scheduleAtFixedRate rejects with
     * IllegalArgumentException. The pre-boot sample is prepared here but only sent later by
     * internal_LogLaunchOverhead.
     */
    public GluPerformance(Context context, double sampleInterval, double targetFPS, boolean devBuild, double preInitSeconds,
                          boolean isFirstLaunch, boolean versionChanged) {
        mSampleInterval = sampleInterval;
        mTargetFrameRate = targetFPS;
        mPerfSamples = new HashMap<>();

        mDevBuild = devBuild;
        mIsFirstLaunch = isFirstLaunch;
        mHasVersionChanged = versionChanged;

        mActivityManager =  (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        mFrameCount = 0;
        mLastFrameTime = 0;
        // Seeded with the target, so ticks before the first measured interval record the target
        // rate.
        mLatestFPS = targetFPS;

        //TODO: this will not work for API level < 16
        mFrameTask = new FrameTask();

        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(  new SampleTask(),
                0,
                (long)(sampleInterval*1000),
                TimeUnit.MILLISECONDS);

        mRunning = true;
        mPreInitSample = null;

        logPreBootSample(preInitSeconds);
        // 7: timer, memory and frame rate
        this.perfSampleStart(APP_PERFORMANCE, 7, null);
    }

    /**
     * To log pre-game loading overhead, you need to make two calls:
     * 1. at the api entry of the game, call perfSampleLogLaunchOverhead
     * 2. when gluanalytics finished init, call internal_LogLaunchOverhead.
     */
    public static void perfSampleLogLaunchOverhead() {
        // Static, so it can be called before any instance exists; the stored uptime becomes the
        // start of the LAUNCH_OVERHEAD sample when logPreBootSample gets no positive duration.
        preSDKLoadStartTimeStamp = SystemClock.uptimeMillis();
    }

    /**
     * @hide
     */
    @Override
    public void internal_LogLaunchOverhead() {
        // Flushes at most once, because the sample is cleared afterwards.
        if (null != mPreInitSample) {
            flush(mPreInitSample);
            mPreInitSample = null;
        }
    }

    /**
     * @hide
     */
    @Override
    public void internal_SetAnalytics(IAnalytics analytics) { mAnalytics = analytics;}

    /**
     * @param preBootSeconds time in second
     */
    public void logPreBootSample(double preBootSeconds) {
        // Returns when there is neither a recorded start time nor a positive duration; NaN counts
        // as not positive. Example: 2.5 seconds gives preInitTime 2500 ms, while 0 with a recorded
        // start time makes flush measure uptime since that start.
        if (0L == preSDKLoadStartTimeStamp && !(preBootSeconds > 0)) {
            return;
        }

        PerfSample preInitSample = new PerfSample();
        this.mPreInitSample = preInitSample;

        preInitSample.placement = "LAUNCH_OVERHEAD";
        preInitSample.userData = null;
        preInitSample.type = 1;

        if (preBootSeconds > 0){
            preInitSample.preInitTime = preBootSeconds * 1000.0;
        }else {
            //If both are provided, preBootSec is used.
            preInitSample.startTimeStamp = preSDKLoadStartTimeStamp;
        }

        preInitSample.isSuspended = false;
    }

    /**
     * @hide
     */
    @Override
    public PerfMeasure perfGetValues() {
        PerfMeasure value = new PerfMeasure();

        boolean hasAlivePerf = mPerfSamples.containsKey(APP_PERFORMANCE);
        PerfSample perf = mPerfSamples.get(APP_PERFORMANCE);

        // Each group reports -1 when the APP_PERFORMANCE sample is missing, paused or not flagged
        // for that measurement.
        if (!hasAlivePerf || (perf.type & 4) == 0
                        || perf.isPaused ) {
            value.averageFPS = -1;
            value.lastFPS = -1;
            value.minFPS = -1;
            value.maxFPS = -1;
        }else {
            value.averageFPS = perf.totalFPS / perf.sampleCount;
            value.lastFPS = perf.lastFPS;
            value.minFPS = perf.minFPS;
            value.maxFPS = perf.maxFPS;
        }

        if (!hasAlivePerf || (perf.type & 2) == 0
                || perf.isPaused ) {
            value.startMem = -1;
            value.maxMem = -1;
            value.currentMem = -1;
        }else {
            value.startMem = perf.startMemory;
            value.maxMem = perf.maxMemory;
            value.currentMem = getUsedMemory();
        }

        if (!hasAlivePerf || (perf.type & 2) == 0
                || perf.isPaused  ) {
            value.time = -1;
        }else {
            value.time = SystemClock.uptimeMillis() - perf.startTimeStamp - perf.pausedTimeTotal;
        }

        return value;
    }

    /**
     * @hide
     */
    @Override
    public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
        // A duplicate placement is logged and ignored, leaving the existing sample untouched. The
        // new sample is built outside the lock and inserted afterwards.
        synchronized (lock) {
            if (mPerfSamples.containsKey(placement)) {
                mLog.e("PerfSampleStart", "m", "placement has already exist, ignored.", "placement", placement);
                return;
            }
        }

        PerfSample perf = new PerfSample();
        perf.placement = placement;
        perf.type = type;
        perf.userData = userData;
        perf.maxMemory = 0.0;
        perf.totalMemory = 0;
        // Start memory is measured only in dev builds and is 0.0 otherwise.
        perf.startMemory = mDevBuild ? getUsedMemory() : 0.0;
        perf.endMemory = 0.0;
        // minFPS starts at the target, the highest value SampleTask can record because readings
        // are capped there.
        perf.minFPS = mTargetFrameRate;
        perf.maxFPS = 0;
        perf.totalFPS = 0;
        perf.lastFPS = 0;
        perf.sampleCount = 0;
        perf.startTimeStamp = SystemClock.uptimeMillis();
        perf.isSuspended = false;
        perf.isPaused = false;
        perf.startPausedTimeStamp = 0;
        perf.pausedTimeTotal = 0;
        perf.preInitTime = 0;

        synchronized (lock) {
            mPerfSamples.put(placement, perf);
        }
    }

    /**
     * @hide
     */
    @Override
    public void perfSampleEnd(String placement, Map<String, ?> userData) {
        PerfSample perf;

        // The sample is removed under the lock, so SampleTask stops updating it before flush reads
        // it.
        synchronized (lock) {
            if (!mPerfSamples.containsKey(placement)) {
                mLog.e("PerfSampleEnd", "m", "placement is not exist, ignored.", "placement", placement);
                return;
            }

            perf = mPerfSamples.get(placement);
            mPerfSamples.remove(placement);
        }

        // Non-empty userData replaces the map given at start as a whole; null or empty keeps that
        // map.
        if (userData != null && userData.size() != 0) {
            perf.userData = userData;
        }

        perf.endMemory = mDevBuild ? getUsedMemory() : 0.0;

        flush(perf);
    }

    /**
     * @hide
     */
    @Override
    public boolean perfSampleAction(String placement, int action) {
        if (!mPerfSamples.containsKey(placement)){
            return false;
        }

        PerfSample sample = mPerfSamples.get(placement);

        // Action 0 pauses, 1 resumes and 2 removes without flushing; any other value changes
        // nothing but still returns true. False is returned for an unknown placement or for a
        // pause or resume that would not change state. Resuming adds the paused span, e.g. paused
        // at 3000 ms and resumed at 4500 ms adds 1500 ms.
        switch (action){
            case 0: // pause
                if (sample.isPaused)
                    return false;

                sample.isPaused = true;
                sample.startPausedTimeStamp = SystemClock.uptimeMillis();
                break;

            case 1: // resume
                if (!sample.isPaused){
                    return false;
                }
                sample.isPaused = false;
                sample.pausedTimeTotal += SystemClock.uptimeMillis() - sample.startPausedTimeStamp;
                break;

            case 2: // remove
                synchronized (lock){
                    mPerfSamples.remove(placement);
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * @hide
     */
    @Override
    public void onPause() {
        // APP_PERFORMANCE is ended and flushed first, so only user samples are left to mark
        // suspended; those whose userData has an autoPause key are paused. perfSampleAction is
        // called while lock is held, which works because Java monitors are reentrant.
        if (mRunning){
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }

        mFrameTask.end();

        synchronized (lock) {
            for (Map.Entry<String, PerfSample> entry : mPerfSamples.entrySet()) {
                PerfSample perf = entry.getValue();
                perf.isSuspended = true;

                if (perf.userData != null && perf.userData.containsKey("autoPause")) {
                    this.perfSampleAction(entry.getKey(), 0);
                }
            }
        }
    }

    /**
     * @hide
     */
    @Override
    public void destroy() {
        // Ends and flushes APP_PERFORMANCE once; after onPause() or a prior call nothing is
        // flushed. Either way the frame callback and the sampling thread are stopped.
        if (mRunning){
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }
        mFrameTask.end();
        mExecutor.shutdown();
    }

    /**
     * @hide
     */
    @Override
    public void onResume() {
        // The counters are reset, so the first frame after resuming only records the time.
        mFrameCount = 0;
        mLastFrameTime = 0;
        // Removed first, so a resume without a prior onPause() leaves one posted callback.
        mFrameTask.end();
        mFrameTask.start();

        // Starts a new APP_PERFORMANCE sample, so each foreground period is reported as its own
        // event.
        if (!mRunning){
            mRunning = true;
            perfSampleStart(APP_PERFORMANCE, 7, null);
        }

        // assume that perfSamples will be kept in paused state
        // unless autoPause has been specified
        for(String placement : mPerfSamples.keySet()) {
            PerfSample perf = mPerfSamples.get(placement);
            // Only samples with an autoPause key are resumed; samples paused by other calls stay
            // paused, and isSuspended stays true, so flush still reports is_suspended.
            if(perf.userData != null && perf.userData.containsKey("autoPause")) {
                this.perfSampleAction(placement, 1);
            }
        }
    }
}
