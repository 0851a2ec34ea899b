package pl.torratia.ui.devices;

public final class DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified name of the keyed ViewModel class.
   */
  public static String lazyClassKeyName = "pl.torratia.ui.devices.DevicesViewModel";

  // Typed field that keeps a reference to the keyed ViewModel class.
  static DevicesViewModel keepFieldType;
}
