package pl.torratia.ui.relay;

public final class RelayViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified name of the keyed ViewModel class.
   */
  public static String lazyClassKeyName = "pl.torratia.ui.relay.RelayViewModel";

  // Typed field that keeps a reference to the keyed ViewModel class.
  static RelayViewModel keepFieldType;
}
