/*
 * Builds MapViewModel objects from a provider of user preferences and a provider of the device
 * repository. Each get call takes one value from each provider and passes them to newInstance, the
 * only place the constructor runs. Both create overloads end in the same constructor; the
 * javax.inject overload first wraps each provider with asDaggerProvider. The provider fields are
 * set once and never changed.
 */
package pl.torratia.ui.map;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.preferences.UserPreferences;
import pl.torratia.data.repository.DeviceRepository;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  public MapViewModel_Factory(Provider<UserPreferences> userPreferencesProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public MapViewModel get() {
    // Both providers are asked for a value on every call, user preferences first, so whether view
    // models share these objects depends on how the providers are bound.
    return newInstance(userPreferencesProvider.get(), deviceRepositoryProvider.get());
  }

  public static MapViewModel_Factory create(
      javax.inject.Provider<UserPreferences> userPreferencesProvider,
      javax.inject.Provider<DeviceRepository> deviceRepositoryProvider) {
    return new MapViewModel_Factory(Providers.asDaggerProvider(userPreferencesProvider), Providers.asDaggerProvider(deviceRepositoryProvider));
  }

  public static MapViewModel_Factory create(Provider<UserPreferences> userPreferencesProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new MapViewModel_Factory(userPreferencesProvider, deviceRepositoryProvider);
  }

  public static MapViewModel newInstance(UserPreferences userPreferences,
      DeviceRepository deviceRepository) {
    // Static, so a caller that already holds both dependencies can build a view model without
    // providers.
    return new MapViewModel(userPreferences, deviceRepository);
  }
}
