/*
 * Turns a Retrofit instance into the EvoTechApi that the repository factories take as input. get
 * pulls the Retrofit from its provider and passes it to provideEvoTechApi. That method calls
 * NetworkModule.INSTANCE.provideEvoTechApi and rejects a null result.
 */
package pl.torratia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import pl.torratia.data.api.EvoTechApi;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideEvoTechApiFactory implements Factory<EvoTechApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideEvoTechApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EvoTechApi get() {
    return provideEvoTechApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideEvoTechApiFactory create(
      javax.inject.Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideEvoTechApiFactory(Providers.asDaggerProvider(retrofitProvider));
  }

  public static NetworkModule_ProvideEvoTechApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideEvoTechApiFactory(retrofitProvider);
  }

  public static EvoTechApi provideEvoTechApi(Retrofit retrofit) {
    // A null from the module method makes checkNotNullFromProvides throw instead of passing null
    // on to whatever is being built.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEvoTechApi(retrofit));
  }
}
