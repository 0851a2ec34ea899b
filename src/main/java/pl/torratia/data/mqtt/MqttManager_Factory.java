/*
 * Builds MqttManager objects for Dagger. get pulls a Context from the stored provider and passes
 * it to newInstance, which calls the MqttManager constructor, so every get call returns a new
 * MqttManager.
 */
package pl.torratia.data.mqtt;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MqttManager_Factory implements Factory<MqttManager> {
  private final Provider<Context> contextProvider;

  public MqttManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MqttManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The javax.inject provider is wrapped with Providers.asDaggerProvider, so both create overloads
   * end up holding the same dagger Provider type.
   */
  public static MqttManager_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new MqttManager_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static MqttManager_Factory create(Provider<Context> contextProvider) {
    return new MqttManager_Factory(contextProvider);
  }

  public static MqttManager newInstance(Context context) {
    return new MqttManager(context);
  }
}
