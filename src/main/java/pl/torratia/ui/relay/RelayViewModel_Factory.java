/*
 * Builds RelayViewModel objects from three injected providers: a relay repository, a device
 * repository and user preferences. A caller builds the factory once through either create
 * overload, then calls get for each view model. get takes one value from each provider and passes
 * them to newInstance, the only place the constructor is called. The provider fields are final and
 * set only in the constructor, so one factory can serve any number of get calls.
 */
package pl.torratia.ui.relay;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.preferences.UserPreferences;
import pl.torratia.data.repository.DeviceRepository;
import pl.torratia.data.repository.RelayRepository;

public final class RelayViewModel_Factory implements Factory<RelayViewModel> {
  private final Provider<RelayRepository> relayRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public RelayViewModel_Factory(Provider<RelayRepository> relayRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.relayRepositoryProvider = relayRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public RelayViewModel get() {
    // Each provider is asked for a value on every call, in argument order (relay, device,
    // preferences). Whether view models share these objects depends on how the providers are
    // bound.
    return newInstance(relayRepositoryProvider.get(), deviceRepositoryProvider.get(), userPreferencesProvider.get());
  }

  public static RelayViewModel_Factory create(
      javax.inject.Provider<RelayRepository> relayRepositoryProvider,
      javax.inject.Provider<DeviceRepository> deviceRepositoryProvider,
      javax.inject.Provider<UserPreferences> userPreferencesProvider) {
    // Wraps each javax.inject provider with asDaggerProvider, so this overload reaches the same
    // constructor as the overload below.
    return new RelayViewModel_Factory(Providers.asDaggerProvider(relayRepositoryProvider), Providers.asDaggerProvider(deviceRepositoryProvider), Providers.asDaggerProvider(userPreferencesProvider));
  }

  public static RelayViewModel_Factory create(Provider<RelayRepository> relayRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new RelayViewModel_Factory(relayRepositoryProvider, deviceRepositoryProvider, userPreferencesProvider);
  }

  public static RelayViewModel newInstance(RelayRepository relayRepository,
      DeviceRepository deviceRepository, UserPreferences userPreferences) {
    // Static, so a caller that already holds the three dependencies can build a view model without
    // a factory or providers.
    return new RelayViewModel(relayRepository, deviceRepository, userPreferences);
  }
}
