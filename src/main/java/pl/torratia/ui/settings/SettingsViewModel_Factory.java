/*
 * Builds SettingsViewModel instances by taking an AuthRepository and UserPreferences from the
 * stored providers on each get call. The two create overloads accept either javax.inject or Dagger
 * providers, wrapping the former with Providers.asDaggerProvider. newInstance makes the plain
 * constructor call, so a caller that already holds both dependencies can skip the providers.
 */
package pl.torratia.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.preferences.UserPreferences;
import pl.torratia.data.repository.AuthRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public SettingsViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Both providers are queried again on every call, so whether instances are shared depends on
    // how those providers are scoped.
    return newInstance(authRepositoryProvider.get(), userPreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(
      javax.inject.Provider<AuthRepository> authRepositoryProvider,
      javax.inject.Provider<UserPreferences> userPreferencesProvider) {
    return new SettingsViewModel_Factory(Providers.asDaggerProvider(authRepositoryProvider), Providers.asDaggerProvider(userPreferencesProvider));
  }

  public static SettingsViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new SettingsViewModel_Factory(authRepositoryProvider, userPreferencesProvider);
  }

  public static SettingsViewModel newInstance(AuthRepository authRepository,
      UserPreferences userPreferences) {
    return new SettingsViewModel(authRepository, userPreferences);
  }
}
