package pl.torratia.ui.map;

public final class MapViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified name of the keyed ViewModel class.
   */
  public static String lazyClassKeyName = "pl.torratia.ui.map.MapViewModel";

  // Typed field that keeps a reference to the keyed ViewModel class.
  static MapViewModel keepFieldType;
}
