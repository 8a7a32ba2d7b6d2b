package net.talvivex.mlandma.adam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part under Robolectric: runs each service that the app starts, as the system
 * would, and records local broadcasts.
 */
final class Device {

  final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  Device() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // State of an earlier test's process: its receivers and registered caches
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    Audioplayer_1577434232_4eee301152_PlaylistManager.setSharedPlaylist(null);
    AudioService.playlist = null;
    // AsyncTasks run at once; their results arrive on the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /**
   * Records the local broadcasts of the given actions.
   */
  List<Intent> record(String... actions) {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /**
   * Starts a service with an intent, as the system would: one instance a class, created on its
   * first start; an IntentService's queue is run.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T start(Intent intent) {
    try {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = services.get(type);
      if (controller == null) {
        controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
      }
      Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
      if (service instanceof IntentService) {
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
      }
      return (T) service;
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Runs the main looper and every service that the app has started, until none is left.
   */
  void run() {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      start(intent);
    }
  }
}
