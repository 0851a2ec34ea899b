/*
 * Produces RelayRepository objects from an EvoTechApi provider and an MqttManager provider. get
 * asks each provider for a value and passes both to newInstance, which calls the RelayRepository
 * constructor. A new repository is built on every call, and whether repositories share one
 * MqttManager depends on the provider given to create.
 */
package pl.torratia.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.EvoTechApi;
import pl.torratia.data.mqtt.MqttManager;

public final class RelayRepository_Factory implements Factory<RelayRepository> {
  private final Provider<EvoTechApi> apiProvider;

  private final Provider<MqttManager> mqttManagerProvider;

  public RelayRepository_Factory(Provider<EvoTechApi> apiProvider,
      Provider<MqttManager> mqttManagerProvider) {
    this.apiProvider = apiProvider;
    this.mqttManagerProvider = mqttManagerProvider;
  }

  @Override
  public RelayRepository get() {
    // The api provider is queried before the MQTT one; if either call throws, no repository is
    // created.
    return newInstance(apiProvider.get(), mqttManagerProvider.get());
  }

  public static RelayRepository_Factory create(javax.inject.Provider<EvoTechApi> apiProvider,
      javax.inject.Provider<MqttManager> mqttManagerProvider) {
    return new RelayRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(mqttManagerProvider));
  }

  public static RelayRepository_Factory create(Provider<EvoTechApi> apiProvider,
      Provider<MqttManager> mqttManagerProvider) {
    return new RelayRepository_Factory(apiProvider, mqttManagerProvider);
  }

  public static RelayRepository newInstance(EvoTechApi api, MqttManager mqttManager) {
    return new RelayRepository(api, mqttManager);
  }
}
