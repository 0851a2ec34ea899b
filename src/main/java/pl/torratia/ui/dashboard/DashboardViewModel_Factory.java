/*
 * Builds DashboardViewModel objects from three injected providers: a vehicle repository, a device
 * repository and an MQTT manager. A caller builds the factory once through either create overload,
 * then calls get each time it needs a view model. get takes one value from each provider and
 * passes them to newInstance, the only place the constructor is called. The provider fields are
 * final and set only in the constructor, so one factory can serve any number of get calls.
 */
package pl.torratia.ui.dashboard;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.mqtt.MqttManager;
import pl.torratia.data.repository.DeviceRepository;
import pl.torratia.data.repository.VehicleRepository;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<VehicleRepository> vehicleRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<MqttManager> mqttManagerProvider;

  public DashboardViewModel_Factory(Provider<VehicleRepository> vehicleRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<MqttManager> mqttManagerProvider) {
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.mqttManagerProvider = mqttManagerProvider;
  }

  @Override
  public DashboardViewModel get() {
    // Each provider is asked for a value on every call, in argument order (vehicle, device, MQTT).
    // Whether two view models share a repository depends on how those providers are bound.
    return newInstance(vehicleRepositoryProvider.get(), deviceRepositoryProvider.get(), mqttManagerProvider.get());
  }

  public static DashboardViewModel_Factory create(
      javax.inject.Provider<VehicleRepository> vehicleRepositoryProvider,
      javax.inject.Provider<DeviceRepository> deviceRepositoryProvider,
      javax.inject.Provider<MqttManager> mqttManagerProvider) {
    // Wraps each javax.inject provider with asDaggerProvider, so this overload reaches the same
    // constructor as the overload below.
    return new DashboardViewModel_Factory(Providers.asDaggerProvider(vehicleRepositoryProvider), Providers.asDaggerProvider(deviceRepositoryProvider), Providers.asDaggerProvider(mqttManagerProvider));
  }

  public static DashboardViewModel_Factory create(
      Provider<VehicleRepository> vehicleRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<MqttManager> mqttManagerProvider) {
    return new DashboardViewModel_Factory(vehicleRepositoryProvider, deviceRepositoryProvider, mqttManagerProvider);
  }

  /**
   * Static, so a caller that already holds the three dependencies can build a view model without a
   * factory or providers.
   */
  public static DashboardViewModel newInstance(VehicleRepository vehicleRepository,
      DeviceRepository deviceRepository, MqttManager mqttManager) {
    return new DashboardViewModel(vehicleRepository, deviceRepository, mqttManager);
  }
}
