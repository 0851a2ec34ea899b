/*
 * Supplies MqttManager through a provider method on the AppModule object instead of calling the
 * constructor directly. get takes a Context from the stored provider and passes it to
 * provideMqttManager, which delegates to AppModule.INSTANCE and checks the returned value before
 * handing it back.
 */
package pl.torratia.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.mqtt.MqttManager;

public final class AppModule_ProvideMqttManagerFactory implements Factory<MqttManager> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideMqttManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MqttManager get() {
    return provideMqttManager(contextProvider.get());
  }

  public static AppModule_ProvideMqttManagerFactory create(
      javax.inject.Provider<Context> contextProvider) {
    return new AppModule_ProvideMqttManagerFactory(Providers.asDaggerProvider(contextProvider));
  }

  public static AppModule_ProvideMqttManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideMqttManagerFactory(contextProvider);
  }

  public static MqttManager provideMqttManager(Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so a null MqttManager is
    // never handed out by this factory.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMqttManager(context));
  }
}
