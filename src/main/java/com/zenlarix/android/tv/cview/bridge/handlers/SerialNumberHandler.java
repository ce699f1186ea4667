/*
 * Returns the device serial number, caching it in static state that every handler instance shares
 * once it has been read. The first caller marks a request as in flight and starts the read through
 * a platform device-info class found by reflection. The result arrives later through a dynamic
 * proxy that implements that class's listener interface. Callers then wait up to two seconds on a
 * shared lock for the proxy's callback to store the number or give up, so only one read is in
 * flight at a time.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.content.Context;
import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a handler for the serial number support type.
 */
public class SerialNumberHandler extends NativeHandlerBase implements MethodHandler {
  private static final String TAG = SerialNumberHandler.class.toString();

  /**
   * Guards both serialNumber and the in-flight flag, and is the monitor that waiting callers block
   * on and that completion paths notify.
   */
  private static final Object lock = new Object();
  /**
   * True from the moment a caller claims the dispatch until the callback or a dispatch failure
   * clears it.
   */
  private static final boolean[] requestInFlight = new boolean[] {false};
  /**
   * Null until a read succeeds, after which handle returns it without dispatching again.
   */
  private static String serialNumber;

  private NitroActivity activity;
  
  public SerialNumberHandler(NitroActivity activity) {
    this.activity = activity;
  }
  
  /**
   * Stands in for the listener interface. Any callback named onSuccess reads the serial number
   * from the manager, and any other callback is treated as a failure. On every path the in-flight
   * flag is cleared and waiters are woken before the manager is released.
   */
  static class DeviceInfoCallback implements InvocationHandler {
    private Method releaseMethod;
    private Method initGetter;
    private Object manager;

    DeviceInfoCallback(Object manager, Method initGetter, Method releaseMethod) {
      this.manager = manager;
      this.initGetter = initGetter;
      this.releaseMethod = releaseMethod;
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      if (method.getName().equals("onSuccess")) {
        try {
          synchronized(lock) {
            SerialNumberHandler.serialNumber = (String) initGetter.invoke(manager);
            SerialNumberHandler.requestInFlight[0] = false;
            lock.notifyAll();
          }
        } catch (Exception e) {
          // Reflection wraps exceptions thrown by the target, so the target's own message is
          // logged when there is one.
          Log.e(TAG, "Error reading serial number: " + ((e instanceof InvocationTargetException)?((InvocationTargetException) e).getTargetException().getMessage():e.getMessage()));
          synchronized (lock) {
            requestInFlight[0] = false;
            lock.notifyAll();
          }
        }
      } else {
        Log.e(TAG, "Reading serial number failed");
        synchronized(lock) {
          requestInFlight[0] = false;
          lock.notifyAll();
        }
      }

      // Runs after every callback, success or not, so the manager is released once the outcome is
      // known.
      try {
        releaseMethod.invoke(manager);
      } catch (Exception e) {
        Log.e(TAG, "Error releasing DeviceInfoManager: " + ((e instanceof InvocationTargetException)?((InvocationTargetException) e).getTargetException().getMessage():e.getMessage()));
      }
      
      return null;
    }
  }

  /**
   * Builds the listener at run time, so this code needs no compile-time reference to the platform
   * interface.
   */
  private static Object createListenerProxy(String className, Object manager, Method initGetter, Method releaseMethod) throws ClassNotFoundException {
    Class<?> listenerClass = Class.forName(className);
    DeviceInfoCallback callback = new DeviceInfoCallback(manager, initGetter, releaseMethod);
    Object proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, callback);
    return proxy;
  }

  /**
   * Returns true once init has been handed the listener, with the number arriving asynchronously.
   * If any class or method is missing or init throws, the flag is cleared and waiters are
   * notified, so no caller waits for a callback that will never come, and false is returned.
   */
  private boolean requestSerialNumber() {
    try {
      Object manager = Class.forName("com.sdmc.platform.DeviceInfoManager").newInstance();
      
      Class<?> listenerClass = Class.forName("com.sdmc.platform.OnInitListener");

      Method init = manager.getClass().getMethod("init", Context.class, listenerClass);
      Method release = manager.getClass().getMethod("release");
      Method initGetter = manager.getClass().getMethod("readDeviceSN");

      Object listenerProxy = createListenerProxy("com.sdmc.platform.OnInitListener", manager, initGetter, release);
      
      init.invoke(manager, activity, listenerProxy);
      return true;
    } catch (java.lang.reflect.InvocationTargetException e) {
      Log.e(TAG, "Invocatin error getting serial number: " + e.getTargetException().getMessage());
      synchronized (lock) {
        requestInFlight[0] = false;
        lock.notifyAll();
      }
    } catch (Exception e) {
      Log.e(TAG, "Error getting serial number: " + e.getMessage());
      synchronized (lock) {
        requestInFlight[0] = false;
        lock.notifyAll();
      }
    }
    
    return false;
  }
  
  /**
   * Runs in three phases: return the cache under the lock, claim the dispatch if nobody else has,
   * then wait for the outcome under the lock.
   */
  @Override
  public JSONObject handle(JSONObject message) throws JSONException {
    boolean doRequest = false;
    synchronized(lock) {
      // Return cached value if we have it
      if (serialNumber != null) {
        return JsonResponses.toJson(serialNumber);
      }
      
      // If a request has already been dispatched, don't dispatch another
      if (!requestInFlight[0]) {
        doRequest = true;
        requestInFlight[0] = true;
      }
    }

    // Dispatch a request
    if (doRequest) {
      // Only the caller that set the flag gets here, so at most one read is started at a time.
      if (!requestSerialNumber()) {
        // If it fails (maybe the API wasn't found) then we are done.  Return null;
        return JsonResponses.toJson(null);
      }
    }

    // Wait for a request that has been dispatched to complete.  Don't want to honor a request
    // for the serial number and return "null".
    synchronized(lock) {
      // The wait releases the lock so the callback can take it. If no callback arrives within 2000
      // ms, serialNumber is still null and null is returned. The flag then stays set, so later
      // calls also only wait instead of dispatching anew.
      if (requestInFlight[0]) {
        try {
          lock.wait(2000);
        } catch (InterruptedException e) {
          Log.e(TAG, "Error waiting for serial number: " + e.getMessage());
        }
      }
      
      // Return the newly acquired number or null depending on what the request found.
      return JsonResponses.toJson(serialNumber);
    }
  }
}
