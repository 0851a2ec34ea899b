/*
 * Creates DeviceRepository objects with the same wiring as the auth repository factory. An
 * EvoTechApi provider and a UserPreferences provider are stored at construction and queried on
 * every get. Nothing is cached here, so each get returns a new DeviceRepository, while whether the
 * api or preferences objects are shared depends on those providers.
 */
package pl.torratia.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.EvoTechApi;
import pl.torratia.data.preferences.UserPreferences;

public final class DeviceRepository_Factory implements Factory<DeviceRepository> {
  private final Provider<EvoTechApi> apiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public DeviceRepository_Factory(Provider<EvoTechApi> apiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.apiProvider = apiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public DeviceRepository get() {
    return newInstance(apiProvider.get(), userPreferencesProvider.get());
  }

  public static DeviceRepository_Factory create(javax.inject.Provider<EvoTechApi> apiProvider,
      javax.inject.Provider<UserPreferences> userPreferencesProvider) {
    // Each javax.inject provider is converted separately, and the resulting factory behaves the
    // same as one built through the other create overload.
    return new DeviceRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(userPreferencesProvider));
  }

  public static DeviceRepository_Factory create(Provider<EvoTechApi> apiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new DeviceRepository_Factory(apiProvider, userPreferencesProvider);
  }

  public static DeviceRepository newInstance(EvoTechApi api, UserPreferences userPreferences) {
    return new DeviceRepository(api, userPreferences);
  }
}
