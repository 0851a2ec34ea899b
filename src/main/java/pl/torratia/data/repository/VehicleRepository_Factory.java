/*
 * Produces VehicleRepository objects from an MqttManager provider and an EvoTechApi provider.
 * Unlike the relay factory, the MQTT dependency comes first in the fields, create, get and the
 * constructor call. get resolves both providers each time and builds a new repository with them.
 */
package pl.torratia.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.EvoTechApi;
import pl.torratia.data.mqtt.MqttManager;

public final class VehicleRepository_Factory implements Factory<VehicleRepository> {
  private final Provider<MqttManager> mqttManagerProvider;

  private final Provider<EvoTechApi> apiProvider;

  public VehicleRepository_Factory(Provider<MqttManager> mqttManagerProvider,
      Provider<EvoTechApi> apiProvider) {
    this.mqttManagerProvider = mqttManagerProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public VehicleRepository get() {
    return newInstance(mqttManagerProvider.get(), apiProvider.get());
  }

  public static VehicleRepository_Factory create(
      javax.inject.Provider<MqttManager> mqttManagerProvider,
      javax.inject.Provider<EvoTechApi> apiProvider) {
    return new VehicleRepository_Factory(Providers.asDaggerProvider(mqttManagerProvider), Providers.asDaggerProvider(apiProvider));
  }

  public static VehicleRepository_Factory create(Provider<MqttManager> mqttManagerProvider,
      Provider<EvoTechApi> apiProvider) {
    return new VehicleRepository_Factory(mqttManagerProvider, apiProvider);
  }

  /**
   * The parameter order mirrors the VehicleRepository constructor, with MqttManager first;
   * swapping them would not compile because the two types differ.
   */
  public static VehicleRepository newInstance(MqttManager mqttManager, EvoTechApi api) {
    return new VehicleRepository(mqttManager, api);
  }
}
