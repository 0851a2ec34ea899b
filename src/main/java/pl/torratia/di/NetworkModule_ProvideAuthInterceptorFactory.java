/*
 * Builds the AuthInterceptor by calling NetworkModule's provideAuthInterceptor with a
 * UserPreferences and a SessionManager. Both come from providers stored at construction. get
 * resolves them on each call, preferences first and session manager second, and forwards them to
 * the static provideAuthInterceptor. The result passes a null check before it is returned, so a
 * caller of get receives either a non-null interceptor or an exception.
 */
package pl.torratia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.AuthInterceptor;
import pl.torratia.data.auth.SessionManager;
import pl.torratia.data.preferences.UserPreferences;

public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<AuthInterceptor> {
  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(
      Provider<UserPreferences> userPreferencesProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Both providers are resolved before the module method runs, so any failure in obtaining the
    // preferences or the session manager surfaces here.
    return provideAuthInterceptor(userPreferencesProvider.get(), sessionManagerProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      javax.inject.Provider<UserPreferences> userPreferencesProvider,
      javax.inject.Provider<SessionManager> sessionManagerProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(Providers.asDaggerProvider(userPreferencesProvider), Providers.asDaggerProvider(sessionManagerProvider));
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      Provider<UserPreferences> userPreferencesProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(userPreferencesProvider, sessionManagerProvider);
  }

  public static AuthInterceptor provideAuthInterceptor(UserPreferences userPreferences,
      SessionManager sessionManager) {
    // The module method is invoked on the NetworkModule.INSTANCE object rather than on a newly
    // created module, and a null result makes checkNotNullFromProvides throw.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(userPreferences, sessionManager));
  }
}
