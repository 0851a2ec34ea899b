package pl.torratia.ui.dashboard;

public final class DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified name of the keyed ViewModel class.
   */
  public static String lazyClassKeyName = "pl.torratia.ui.dashboard.DashboardViewModel";

  // Typed field that keeps a reference to the keyed ViewModel class.
  static DashboardViewModel keepFieldType;
}
