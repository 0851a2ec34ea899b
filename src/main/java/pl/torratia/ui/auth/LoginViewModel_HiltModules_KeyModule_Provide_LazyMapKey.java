package pl.torratia.ui.auth;

/**
 * Records the same class-name string as the binds entry, here for the KeyModule map key.
 */
public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "pl.torratia.ui.auth.LoginViewModel";

  static LoginViewModel keepFieldType;
}
