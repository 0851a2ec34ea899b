/*
 * Holds the class name that serves as the lazy map key for KeyModule's true entry.
 */
package pl.torratia.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "pl.torratia.ui.settings.SettingsViewModel";
}
