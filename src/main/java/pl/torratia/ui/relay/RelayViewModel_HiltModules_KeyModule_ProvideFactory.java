/*
 * Supplies the boolean map entry for RelayViewModel through one shared factory. get and provide
 * both forward to KeyModule.provide, so the value is always true.
 */
package pl.torratia.ui.relay;

import dagger.internal.Factory;

public final class RelayViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RelayViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RelayViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created on the first create call, when the holder class is first loaded.
     */
    static final RelayViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RelayViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
