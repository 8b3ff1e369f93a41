package module;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the app's feature modules and holder of the module installer the Application
 * supplies. A module of type T (e.g. "QRScanner") is reached through its provider interface
 * com.belrazo.spi.provider.TProvider. The install listener and install state types are those of
 * the installer (dynamicmodule.ModuleInstaller), so ModuleManager.InstallState is
 * ModuleInstaller.InstallState.
 */
public abstract class ModuleManager implements dynamicmodule.ModuleInstaller {
    private static final String PROVIDER_PACKAGE = "com.belrazo.spi.provider.";
    private static final Map<Class, Object> modules = new ConcurrentHashMap<>();
    private static ModuleInstaller installer;
    private static ContextListener contextListener;

    private ModuleManager() {
    }

    /**
     * The installer of modules that are not in place yet (the Application).
     */
    public interface ModuleInstaller extends dynamicmodule.ModuleInstaller {
    }

    public interface ContextListener {
        void onContextReady(Context context);
    }

    public static void setModuleInstaller(ModuleInstaller moduleInstaller) {
        installer = moduleInstaller;
    }

    public static ModuleInstaller getInstaller() {
        return installer;
    }

    public static void setContextListener(ContextListener listener) {
        contextListener = listener;
    }

    public static ContextListener getContextListener() {
        return contextListener;
    }

    /**
     * The provider interface of the module type, or null when the build has none.
     */
    public static Class findModuleClass(String type) {
        try {
            return Class.forName(PROVIDER_PACKAGE + type + "Provider");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void registerModule(String type, Object module) {
        Class moduleClass = findModuleClass(type);
        if (moduleClass != null && module != null) {
            modules.put(moduleClass, module);
        }
    }

    /**
     * The registered module for the provider interface, or null when none is loaded.
     */
    public static <T> T getModule(Class moduleClass) {
        return moduleClass == null ? null : (T) modules.get(moduleClass);
    }

    public static <T> T getProvider(Class moduleClass) {
        return getModule(moduleClass);
    }
}
