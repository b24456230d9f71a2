package jp.co.velralio.tamago.clicker;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's application under test (robolectric.properties names it): each test starts as a new
 * process would. Robolectric gives each test a new application but keeps the app's classes, and so
 * their static state, from the tests before; here the static fields of the app's own classes get
 * back the values they had when the classes were first set up, before the app starts (so does the
 * local broadcast manager, which would else hand broadcasts to earlier tests' activities). The
 * manifest's content providers are created here too, as Android does when the process starts
 * (Robolectric does not).
 */
public class TestApplication extends ClickerApplication {

    /** The first values of the app's static fields, taken once per Robolectric class loader. */
    private static Map<Field, Object> firstValues;

    @Override
    public void onCreate() {
        if (firstValues == null) {
            firstValues = new LinkedHashMap<>();
            String[] packages = new File("src/main/java").list();
            String self = "jp/co/velralio/tamago/clicker/ClickerApplication.class";
            String path = ClickerApplication.class.getClassLoader().getResource(self).getPath();
            File classes = new File(path.substring(0, path.length() - self.length()));
            for (String name : packages) {
                record(new File(classes, name), name);
            }
        } else {
            for (Map.Entry<Field, Object> entry : firstValues.entrySet()) {
                try {
                    entry.getKey().set(null, entry.getValue());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void record(File dir, String packageName) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                record(file, packageName + "." + name);
            } else if (name.endsWith(".class") && !name.equals("R.class") && !name.startsWith("R$")) {
                Class<?> type;
                try {
                    type = Class.forName(packageName + "." + name.substring(0, name.length() - 6), true,
                            TestApplication.class.getClassLoader());
                } catch (Throwable e) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        try {
                            firstValues.put(field, field.get(null));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }
}
