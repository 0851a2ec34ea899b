/*
 * Holds the class name that serves as the lazy map key for BindsModule's binding.
 */
package pl.torratia.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "pl.torratia.ui.settings.SettingsViewModel";
}
