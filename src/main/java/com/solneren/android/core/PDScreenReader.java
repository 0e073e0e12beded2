/*
 * Mirrors elements that native code draws on a surface as transparent TextViews in an overlay
 * ViewGroup, so that a spoken-feedback screen reader can focus and announce them. Taps on those
 * views are turned back into synthetic pointer presses. Each frame the caller passes text and
 * rectangles through registerTab: an id -2 call marks tabs dead, calls with real ids revive them,
 * and an id -1 call adds queued read text and removes tabs still dead. update then reads the
 * cached screen-reader state, steps the press-and-release state machine and posts layout to the UI
 * thread. The tab array is shared between the caller and the UI thread, and this object's monitor
 * guards it.
 */
package com.solneren.android.core;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.BaseBundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.login.widget.ProfilePictureView;

import java.util.List;

class PDScreenReader {
    /**
     * Lifecycle of a queued announcement: registerTab sets Read, the next UI pass focuses the view
     * and sets Reading, and the pass after that sets Readed. After that, id -2 calls count
     * autoReadCount down until the tab is dropped.
     */
    public enum eAutoReadState {
        None,
        Set,
        Read,
        Reading,
        Readed,
    }
    /**
     * One mirrored element: the rectangle its view is laid out with, its z layer for stacking and
     * touch resolution, its spoken text in txt, and its view. alive decides whether the next id -1
     * pass keeps it.
     */
    public class tab {
        int id;
        int x, y, w, h;
        int nextId;
        int guiX, guiY;
        int z, nextz;
        boolean alive;
        boolean focused;
        eAutoReadState autoReadState = eAutoReadState.None;
        /**
         * Read tabs start at 20; each id -2 call after reading lowers it, and the tab dies when it
         * reaches zero.
         */
        int autoReadCount = 0;
        String autoReadText;

        tabTextView view;
        String txt;

        public tab(int id_, int z_, boolean bClick_, String text_)
        {
            // The text is normalised for speech before it becomes the content description.
            String text = parseReadText(text_);
            id = id_;
            z = z_;
            nextz = 0;
            alive = true;
            autoReadState = eAutoReadState.None;
            autoReadText = null;

            // The view is built on the calling thread but attached only on the UI thread, so it is
            // not in the overlay until that runnable runs.
            view = new tabTextView(getActivity());
            // Read tabs pass false and get no click listener; other tabs route their clicks to
            // dispatchViewClick.
            if(bClick_ == true) {
                view.setClickable(true);
                view.setOnClickListener(onClick);
            }
            view.setEnabled(true);
            view.setFocusable(true);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(Color.WHITE);
            view.setTextSize(14);
            // The screen reader reads the content description; the visible text stays empty unless
            // debug labels are drawn.
            view.setContentDescription(text);
            x=y=w=h=guiX=guiY=0;
            focused = false;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContentView().addView(view,  new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            });
        }
        /**
         * Detaches the view on the UI thread. If it has no parent, the cast-and-remove throws and
         * the exception is swallowed, so a second delete has no effect.
         */
        private void delete()
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewGroup vg = (ViewGroup)(view.getParent());
                        vg.removeView(view);
                    }
                    catch (Exception e)
                    {
                        String aa = e.getMessage();
                    }
                }
		    });
        }
        /**
         * Stores only the text and geometry; updateAll repositions the view and refreshes its
         * description later on the UI thread.
         */
        private void updateView(String contents_, int x_, int y_, int w_, int h_, int nextId_, int guiX_, int guiY_, int z_)
        {
            String contents = contents_;
            if(contents.length() == 0){
                contents = "";
            }
            txt = contents;

            x = x_;
            y = y_;
            w = w_;
            h = h_;
            nextId = nextId_;
            z = z_;
        }
        public static void deleteTab(tab tab_){
            tab_.delete();
        }
        public static void updateTab(tab tab_, String contents_, int x_, int y_, int w_, int h_, int nextId_, int guiX_, int guiY_, int z_){
            tab_.updateView(contents_, x_, y_, w_, h_, nextId_, guiX_, guiY_, z_);
        }
    }

    public enum eAUTOTOUCH_STATE {
        AUTOTOUCH_STATE_IDLE,
        AUTOTOUCH_STATE_DOWN,
        AUTOTOUCH_STATE_WAIT,
        AUTOTOUCH_STATE_UP,
    }

    private final String TAG = "#PDScreenReader";
    private PDMainActivity mActivity;
    private tabViewGroup mContentView = null;
    private testAccessibility mTestAccessibility;
    private ProfilePictureView profilepic;
    private boolean active = false;
    /**
     * Frame counter bumped by updateAll; autoTouch compares it with autoTouchStartFrame to tell
     * requests made in the same frame apart.
     */
    private int updateCount = 0;
    private int autoReadId = 0;
    private boolean mPaused = true;
    private String autoReadText = null;
    private boolean mShowAccessibilityAreas = false;
    /**
     * Number of frames the press is held; autoTouch resets it to 5 before each press.
     */
    private int autoTouchWaitCount = 3;
    private eAUTOTOUCH_STATE autoTouchState = eAUTOTOUCH_STATE.AUTOTOUCH_STATE_IDLE;
    private float autoTouchX = 0.0f, autoTouchY = 0.0f;
    private int autoTouchZ = 0;
    private int autoTouchStartFrame = 0;
    private int autoTouch = -1;

    View.OnClickListener onClickGroup = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
        }
    };
    View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener(){
        public void onFocusChange(View v_, boolean hasFocus_){
        }
    };
    /**
     * Listener for clickable tab views. No position is passed because viewClickCallback derives
     * the touch point from the tab's rectangle.
     */
    View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            dispatchViewClick(view, 0.0f, 0.0f);
        }
    };
    View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener(){
        @Override
        public void onLayoutChange(View v_, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(getActivity().DEBUG && isShowAccessibilityAreas()){
                v_.setBackgroundColor(0x80000080);
            }
            v_.setVisibility(View.VISIBLE);
        }
    };

    String profileId="";
    int profileNum=0;
    private int tabNumberMax = 0;
    private final int MAXTABS = 1000;
    /**
     * Only the first tabNumber slots are live. Removals shift later entries left, so the live
     * prefix stays dense and in registration order.
     */
    private tab tabList[] = new tab[MAXTABS];
    private int tabNumber;
    /**
     * z of the most recently registered element; read tabs are placed one layer above it.
     */
    private int lastZ;
    private String deviceName = null;

    public long ScreenReaderTimeLast = 0;
    /**
     * Milliseconds spent in the accessibility service query, summed over all polls.
     */
    public long ScreenReaderTimeTotal = 0;

    // checking is talkback or logan is running
    public volatile boolean ScreenReaderStateLast = false;

    public class testAccessibility implements Runnable {
        @Override
        public void run() {
            // Polls on its own thread, once every 4 s, until the activity is destroyed. It skips the
            // query while paused, so the cached state can be up to one interval stale after resume.
            while (!getActivity().isDestroyed())
            {
                try {
                    Thread.sleep(4000);
                } catch (Exception e) {}

                if(isPaused()){
                    continue;
                }
                // In debug builds, or when the launch intent carries an "automator" extra set to
                // true, the reader counts as active even with no screen reader.
                boolean bScreenReaderActive = getActivity().DEBUG;
                BaseBundle bundle = getActivity().getIntent().getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("automator") && bundle.getBoolean("automator")) {
                        bScreenReaderActive = true; // screenreader state forced on from intent
                    }
                }

                // CHECKING SCREENREADER STATE (time consuming!)
                long timeStart = System.currentTimeMillis();
                List<AccessibilityServiceInfo> runningServices = ((AccessibilityManager) getActivity().getSystemService(
                        Context.ACCESSIBILITY_SERVICE)).getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                long timeEnd = System.currentTimeMillis();
                ScreenReaderTimeTotal += (timeEnd - timeStart);

                for (AccessibilityServiceInfo service:runningServices) {
                    if (service.getId().endsWith("TalkBackService") || service.getId().endsWith("LoganAccessibilityService")) { // active if talkback (or logan, for development) is running
                        bScreenReaderActive = true;
                        break;
                    }
                }
                // This field is written only here, after the first 4 s sleep, so callers see false
                // until then.
                ScreenReaderStateLast = bScreenReaderActive;
            }
        }
    }

    tabViewGroup getContentView() { return mContentView; }
    PDMainActivity getActivity() { return mActivity; }
    boolean isPaused() { return mPaused; }
    boolean isShowAccessibilityAreas() { return mShowAccessibilityAreas; }
    tab[] getTabList() { return tabList; }
    int getTabNumber() { return tabNumber; }

    /**
     * Full-screen overlay. Its onLayout does nothing, so child views get their positions only from
     * the explicit layout calls in updateAll.
     */
    public class tabViewGroup extends ViewGroup {
        public tabViewGroup(Context context) {
            super(context);
        }

        public void onLayout(boolean changed, int l, int t, int r, int b) {}
        public boolean onTouchEvent(MotionEvent event){
            super.onTouchEvent(event);
            // A touch on the group itself matches no tab view, so viewClickCallback falls back to
            // the focused tab.
            dispatchViewClick(this, event.getX(), event.getY());
            return false;
        }
    }
    public class tabTextView extends AppCompatTextView {
        public tabTextView(Context context) {
            super(context);
        }

        /**
         * When the screen reader has focus on a tab, a touch activates that focused tab rather
         * than the view under the finger. This view clicks itself only when no tab is focused.
         * Returning false leaves the event unconsumed.
         */
        public boolean onTouchEvent(MotionEvent event){
            super.onTouchEvent(event);
            boolean bFound = false;
            synchronized(PDScreenReader.this) {
                for(int i = 0; i < getTabNumber(); i++){
                    if(PDScreenReader.this.getTabList()[i].focused){
                        dispatchViewClick(getTabList()[i].view, 0.0f, 0.0f);
                        bFound = true;
                    }
                }
            }

            if (!bFound)
            {
                dispatchViewClick(this, 0.0f, 0.0f);
            }
            return false;
        }
    };

    public PDScreenReader(PDMainActivity activity_) {
        mActivity = activity_;
        // Starts the polling thread. The cached state is normally still false here, so active
        // becomes true only at a later update.
        active = isScreenReaderActive();

        // Hides the rendering surface from the screen reader, so that only the overlay's tab views
        // are exposed.
        mActivity.getSurfaceView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mContentView = new tabViewGroup(mActivity) {
            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
            }
        };

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().addContentView(getContentView(),  new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getContentView().setOnClickListener(onClickGroup);
                getContentView().setClickable(false);

                getContentView().bringToFront();

                // NO applies only to the group itself; its child views are still reported to
                // accessibility services.
                getContentView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        });

        mContentView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {

                int type = event.getEventType();
                // Every tab is cleared and only the tab whose view sent the focus event is set, so
                // this path leaves at most one tab marked focused.
                if(type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED){
                    synchronized(PDScreenReader.this) {
                        for(int i = 0; i < getTabNumber(); i++){
                            getTabList()[i].focused = false;
                            if(getTabList()[i].view == child){
                                getTabList()[i].focused = true;
                                int id = getTabList()[i].id;
                            }
                        }
                    }
                }

                // Passing the request to super keeps the event flowing to the accessibility
                // framework.
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    /**
     * Queues a press at (x_, y_) for autoTouchUpdate. The request is ignored when a press from the
     * same frame is already pending at an equal or higher z, so when several overlapping tabs
     * resolve in one frame the topmost wins. A request from a later frame always replaces the
     * pending one.
     */
    private void autoTouch(float x_, float y_, int z_, float offsetX_, float offsetY_)
    {
        if (!(autoTouchState != eAUTOTOUCH_STATE.AUTOTOUCH_STATE_IDLE &&
                (autoTouchStartFrame == updateCount && z_ <= autoTouchZ))) // read and touch only topmost overlapping context
        {
            // If any live tab with a higher z contains the point, the touch moves 2 units inside
            // the caller's top-left corner. Example: a tab at (100,200), size 50x40, z 3, has
            // centre (125,220); if a z 5 tab covers that point, the touch moves to (102,202).
            for (int i = 0; i < tabNumber; ++i) {
                tab t = tabList[i];
                if (t.alive &&
                    t.x <= x_ && t.x + t.w > x_ &&
                    t.y <= y_ && t.y + t.h > y_ &&
                    t.z > z_)
                {
                    // centre is covered by a higher tab, touch near the given offset instead
                    String aa = t.txt;
                    y_ = 2 + offsetY_;
                    x_ = offsetX_ + 2;
                }
            }

            autoTouchWaitCount = 5;
            autoTouchState = eAUTOTOUCH_STATE.AUTOTOUCH_STATE_DOWN;
            autoTouchX = x_;
            autoTouchY = y_;
            autoTouchZ = z_;
            autoTouchStartFrame = updateCount;
        }
    }
    /**
     * Advanced once per update(). DOWN sends the press and moves to WAIT, WAIT counts
     * autoTouchWaitCount down, and UP sends the release. With the count at 5, the release goes out
     * on the seventh call after the request.
     */
    private void autoTouchUpdate()
    {
        // Press and release
        switch (autoTouchState)
        {
            case AUTOTOUCH_STATE_IDLE:
                return;
            case AUTOTOUCH_STATE_DOWN:
            {
                mActivity.getNativeMethods().JNISetPointer(0, 1, autoTouchX, autoTouchY, 0.0f, 1, 0, 0, 0);
                mActivity.getNativeMethods().JNISetPointer(-1, 1, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0);
                autoTouchState = eAUTOTOUCH_STATE.AUTOTOUCH_STATE_WAIT;
                break;
            }
            case AUTOTOUCH_STATE_WAIT:
            {
                --autoTouchWaitCount;
                if( autoTouchWaitCount <= 0 )
                {
                    autoTouchState = eAUTOTOUCH_STATE.AUTOTOUCH_STATE_UP;
                }
                break;
            }
            case AUTOTOUCH_STATE_UP:
            {
                mActivity.getNativeMethods().JNISetPointer(-1, 0, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0);
                autoTouchState = eAUTOTOUCH_STATE.AUTOTOUCH_STATE_IDLE;
                break;
            }
        }
    }

    private void dispatchViewClick(View v_, float x_, float y_) {
        viewClickCallback(v_, x_, y_);
    }

    /**
     * Returns the tab with this id, updating only its z, or else creates and appends a new one.
     * text_ and bClick_ matter only on creation. tabNumberMax records the highest count seen.
     */
    private tab getTab(int id_, int z_, boolean bClick_, String text_){
        for(int i = 0; i < tabNumber; i++){
            tab t = tabList[i];
            if(t.id == id_){
                t.z = z_;
                return t;
            }
        }
        tab t = new tab(id_, z_, bClick_, text_);
        tabList[tabNumber] = t;
        tabNumber++;
        if(tabNumber> tabNumberMax)
            tabNumberMax = tabNumber;
        return t;
    }
    private tab getTabFromView(View view_){
        for(int i = 0; i < tabNumber; i++){
            tab t = tabList[i];
            if(t.view == view_){
                return t;
            }
        }
        return null;
    }
    /**
     * Counts the frame on the calling thread. Then, on the UI thread, it lays out the views and
     * advances auto-read states under the same lock that registerTab uses.
     */
    private void updateAll(){
        updateCount++;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(PDScreenReader.this) {
                    try {
                        // Visits every z level from the lowest upward so later bringToFront calls
                        // leave higher z on top. Tabs sharing a level keep their list order.
                        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
                        // With no tabs, minZ stays above maxZ and the level loop below is skipped.
                        for(int i=0; i<getTabNumber(); i++) {
                            if(getTabList()[i] == null)continue;
                            minZ = Math.min(minZ, getTabList()[i].z);
                            maxZ = Math.max(maxZ, getTabList()[i].z);
                        }
                        for(int z=minZ; z<=maxZ; z++)
                            for(int i=0; i<getTabNumber(); i++) {
                                tab t1 = getTabList()[i];
                                if(t1 == null)continue;
                                if(t1.z != z)continue;
                                {
                                    tabTextView v = t1.view;
                                    v.bringToFront();
                                    // The overlay's onLayout is empty, so this explicit layout is
                                    // what gives each view its rectangle.
                                    v.layout(getTabList()[i].x, getTabList()[i].y, getTabList()[i].x + getTabList()[i].w, getTabList()[i].y + getTabList()[i].h);
                                    v.setClickable(true);
                                    v.setLongClickable(false);

                                    getTabList()[i].nextz = 0;

                                    // The description is set only when it changed, so unchanged
                                    // tabs are not touched every frame.
                                    if(!v.getContentDescription().equals(getTabList()[i].txt)) {
                                        v.setContentDescription(getTabList()[i].txt);
                                    }

                                    // debug
                                    if(getActivity().DEBUG && isShowAccessibilityAreas()) {
                                        v.setBackgroundColor(0x80000040);
                                        String txt = v.getText().toString();
                                        String txtnew = "id:" + getTabList()[i].id + "~" + getTabList()[i].z + ">" + getTabList()[getTabList()[i].nextz].z;
                                        if (!txt.equals(txtnew))
                                            v.setText(txtnew);
                                    }
                                }
                            }

                        for(int i = 0; i < getTabNumber(); i++){
                            tab t1 = getTabList()[i];
                            if(t1 == null)continue;
                            // Two-pass handoff: a Read tab is focused now and becomes Reading; on
                            // the next pass it becomes Readed, which lets id -2 calls start
                            // counting it down.
                            if(t1.autoReadState == eAutoReadState.Reading)
                            {
                                t1.autoReadState = eAutoReadState.Readed;
                            }
                            else  if(t1.autoReadState == eAutoReadState.Read)
                            {
                                String text = t1.autoReadText;
                                t1.autoReadState = eAutoReadState.Reading;
                                t1.focused = true;
                                // The focus event makes the screen reader move to this view and
                                // announce its description; the delegate in the constructor then
                                // marks only this tab focused.
                                t1.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
    /**
     * Resolves the clicked view to its tab, or to the first live focused tab if the view belongs
     * to none, and requests a touch at that tab's centre. The centre uses integer halving: x 100
     * with w 51 gives cx 125. It holds the same monitor as registerTab and update.
     */
    private synchronized void viewClickCallback(View view_, float en_x_, float en_y_){
        tab tab1 = null;
        for(int i = 0; i < tabNumber; i++){
            tab t = tabList[i];
            if(t.view == view_){
                tab1 = t;
                break;
            }
        }
        // find focused tab
        if(tab1 == null) {
            for (int i = 0; i < tabNumber; i++) {
                tab t = tabList[i];
                if (t.alive && t.view != null &&  t.focused) {
                    tab1 = t;
                    break;
                }
            }
        }
        if(tab1 == null)
            return;

        float cx = tab1.x + (tab1.w/2);
        float cy = tab1.y + (tab1.h/2);

        String txt = tab1.view.getText().toString();

        autoTouch(cx, cy, tab1.z, tab1.x, tab1.y);
    }

    /**
     * Queues one announcement for the next registerTab call with id -1. A second call before then
     * replaces it, and calls are dropped while the reader is inactive.
     */
    public void StartAccVoice(String text_){
        if (active)
            autoReadText = text_;

    }

    /**
     * Turns blank-line breaks into " . " and single breaks into spaces. The paired forms are
     * replaced first: "a\n\nb" gives "a . b", whereas replacing a single "\n" first would give "a
     * b".
     */
    public String parseReadText(String text_){
        String text = text_;
        text = text.replace("\r\n\r\n", " . ");
        text = text.replace("\n\n", " . ");
        text = text.replace("\r\n", " ");
        text = text.replace("\n", " ");
        return text;
    }

    /**
     * Starts the poller once and returns its last result without waiting, so the slow query never
     * runs on the caller's thread.
     */
    public boolean isScreenReaderActive() {
        if (mTestAccessibility == null) {
            mTestAccessibility = new testAccessibility();
            new Thread(mTestAccessibility).start();
        }
        return ScreenReaderStateLast;
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    /**
     * Returns 0 and ignores the call while inactive, otherwise 1. Id -2 marks tabs dead, any other
     * id except -1 creates or refreshes that tab and revives it, and id -1 adds the queued read
     * text and removes tabs that are still dead.
     */
    public int registerTab(String text_, int id_, int x_, int y_, int w_, int h_, int nextId_, int guiX_, int guiY_, int z_){
        synchronized(this) {
            String text = parseReadText(text_);

            // if this is disabled return
            if (!active)
                return 0;

            if (id_ == -2) {
                // all disable
                for (int i = 0; i < tabNumber; i++) {
                    tab t1 = getTabList()[i];
                    // A read tab survives until it has been read and then for 20 more -2 calls;
                    // tabs still in Read or Reading stay alive.
                    if (t1.autoReadState != eAutoReadState.None) { // read tab
                        if (t1.autoReadState == eAutoReadState.Readed) {
                            t1.autoReadCount--;
                            if (t1.autoReadCount == 0) {
                                t1.autoReadState = eAutoReadState.None;
                                t1.alive = false;
                            }
                        }
                    } else { // normal tab
                        t1.alive = false;
                    }
                }
            } else
            // added or update context
            if (id_ != -1) {
                tab t = getTab(id_, z_, true, text);
                t.alive = true;
                tab.updateTab(t, text, x_, y_, w_, h_, nextId_, guiX_, guiY_, z_);
                lastZ = z_;
            } else {
                // read tab add
                if (autoReadText != null) {
                    // Read tabs use ids 999, 998 and 997 in turn, so up to three announcements can
                    // coexist. A reused id returns the existing tab, which the lines below re-arm.
                    tab t = getTab(999-autoReadId, 1000, false, autoReadText);
                    autoReadId = (autoReadId+1)%3;
                    t.alive = true;
                    t.autoReadState = eAutoReadState.Read;
                    t.autoReadCount = 20;
                    t.autoReadText = new String(autoReadText);
                    // The read tab is placed at (0,0) with size 100x100, one layer above the last
                    // registered element.
                    tab.updateTab(t, autoReadText, 0, 0, 100, 100, 0, 333, 333, lastZ + 1);
                    autoReadText = null;
                }

                // remove tabs that are no longer alive
                for (int i = 0; i < tabNumber; i++) {
                    tab t1 = getTabList()[i];
                    // Read tabs are lifted above lastZ again on every -1 pass, because later
                    // registrations can raise lastZ.
                    if (t1.autoReadText != null)
                    {
                        t1.z = lastZ + 1; // add read text in front of other texts
                    }

                    if (t1.alive == false) {
                        tab.deleteTab(t1);
                        // Shifts the remaining entries left and revisits index i, which now holds
                        // the next tab.
                        for (int k = i; k < tabNumber - 1; k++)
                            getTabList()[k] = getTabList()[k + 1];
                        getTabList()[tabNumber - 1] = null;
                        tabNumber--;
                        i--;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Called once per frame. When no screen reader is found, it detaches every tab view, forgets
     * them by zeroing tabNumber and returns 0; registerTab then ignores input until the poller
     * reports a screen reader again.
     */
    public int update() {
        synchronized(this) {
            // check if screen reader is enabled
            active = isScreenReaderActive();
            if (active == false) {
                for (int i = 0; i < tabNumber; i++) {
                    tab.deleteTab(tabList[i]);
                }
                tabNumber = 0;
                return 0;
            }
            else
            {
                autoTouchUpdate(); // push / release button for auto select
                updateAll();
                return 1;
            }
        }
	}
}
