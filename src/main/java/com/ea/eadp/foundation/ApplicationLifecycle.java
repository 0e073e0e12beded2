/*
 * Tracks the app's activities and forwards their events to registered observers through one shared
 * instance. The single ApplicationLifecycle owns an ApplicationLifecycleImpl whose activities
 * collection, listener list, current activity and application context are the shared state.
 * Callers register observers and call initialize with the first activity, then route new intents
 * and activity results through the notify methods. Those methods forward only for activities the
 * impl already manages, and the listener list and current activity are guarded by locking on the
 * impl object.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Public application life cycle class
 * 
 *         Singleton class that tracks the application life cycle across activities and notifies every registered
 *         ActivityEventObserver of activity events.
 */
public class ApplicationLifecycle {
  /**
   * Contract for receiving activity callbacks; implement all nine methods, or extend
   * ActivityEventHandler to override only some.
   */
  public static interface ActivityEventObserver
  {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState);
    public void onActivityDestroyed(Activity activity);
    public void onActivityPaused(Activity activity);
    public void onActivityResumed(Activity activity);
    public void onActivitySaveInstanceState(Activity activity, Bundle outState);
    public void onActivityStarted(Activity activity);
    public void onActivityStopped(Activity activity);
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    public void onNewIntent(Activity activity, Intent intent);
  }

  /**
   * Every callback is empty, so a subclass overrides just the events it needs.
   */
  public static class ActivityEventHandler implements ActivityEventObserver
  {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    public void onActivityDestroyed(Activity activity) { }
    public void onActivityPaused(Activity activity) { }
    public void onActivityResumed(Activity activity) { }
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    public void onActivityStarted(Activity activity) { }
    public void onActivityStopped(Activity activity) { }
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
    public void onNewIntent(Activity activity, Intent intent) { }
  }

  /**
   * The instance is created when the class loads, so this never returns null.
   */
  public static ApplicationLifecycle getInstance() {
    return s_instance;
  }


  /**
   * Read without taking the impl lock, unlike getCurrentActivity.
   */
  public Context getApplicationContext() { return m_impl.appContext; }

  public Activity getCurrentActivity() {
    synchronized (m_impl) {
      return m_impl.currentActivity;
    }
  }

  public void initialize(Activity activity, Bundle savedInstanceState) {
    // trigger synthesis application life-cycle event for activity application life cycle management, should called before any calls to this instance
    m_impl.initialize(activity, savedInstanceState);
  }

  /**
   * For a managed activity, the impl handles the intent with the "AppResume." prefix and then
   * every observer receives it, all under the impl lock. An unmanaged activity reaches no
   * observer; its class name is looked up and discarded.
   */
  public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
    ApplicationLifecycleImpl impl = m_impl;

    if (!impl.activities.contains(activity)) {
      // NOT a managed activity
      activity.getLocalClassName();
    } else {
      synchronized (impl) {
        impl.handleLaunchIntent(intent, "AppResume.");

        // notify observers
        for (ActivityEventObserver observer : impl.lifecycleListeners) {
          observer.onNewIntent(activity, intent);
        }
      }
    }
  }

  /**
   * Uses the same membership check as notifyActivityOnNewIntent, so results from unmanaged
   * activities reach no observer.
   */
  public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    ApplicationLifecycleImpl impl = m_impl;

    if (!impl.activities.contains(activity)) {
      // NOT a managed activity
      activity.getLocalClassName();
    } else {
      synchronized (impl) {
        for (ActivityEventObserver observer : impl.lifecycleListeners) {
          observer.onActivityResult(activity, requestCode, resultCode, data);
        }
      }
    }
  }

  /**
   * Locks the impl, so the list cannot change while a notify method is iterating it.
   */
  public void registerActivityEventObserver(ActivityEventObserver observer) {
    synchronized (m_impl) {
      m_impl.lifecycleListeners.add(observer);
    }
  }

  public void unregisterActivityEventObserver(ActivityEventObserver observer) {
    synchronized (m_impl) {
      m_impl.lifecycleListeners.remove(observer);
    }
  }

  private ApplicationLifecycle() {
    m_impl = new ApplicationLifecycleImpl();
  }

  private ApplicationLifecycleImpl m_impl;

  /**
   * Eager static initialization makes creation thread-safe without locking in getInstance.
   */
  private static final ApplicationLifecycle s_instance = new ApplicationLifecycle();
}
