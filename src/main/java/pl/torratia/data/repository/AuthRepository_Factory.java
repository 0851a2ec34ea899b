/*
 * Supplies AuthRepository instances to Dagger from two providers, one for EvoTechApi and one for
 * UserPreferences. get reads both providers at call time and hands the values to newInstance, so
 * each call constructs a fresh repository from whatever those providers return at that moment. The
 * two create overloads differ only in whether the incoming providers must first be adapted to
 * dagger's Provider type.
 */
package pl.torratia.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.EvoTechApi;
import pl.torratia.data.preferences.UserPreferences;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<EvoTechApi> apiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public AuthRepository_Factory(Provider<EvoTechApi> apiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.apiProvider = apiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public AuthRepository get() {
    return newInstance(apiProvider.get(), userPreferencesProvider.get());
  }

  public static AuthRepository_Factory create(javax.inject.Provider<EvoTechApi> apiProvider,
      javax.inject.Provider<UserPreferences> userPreferencesProvider) {
    return new AuthRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(userPreferencesProvider));
  }

  public static AuthRepository_Factory create(Provider<EvoTechApi> apiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new AuthRepository_Factory(apiProvider, userPreferencesProvider);
  }

  /**
   * The argument order matches the AuthRepository constructor, with the api first and the
   * preferences second; get relies on that order.
   */
  public static AuthRepository newInstance(EvoTechApi api, UserPreferences userPreferences) {
    return new AuthRepository(api, userPreferences);
  }
}
