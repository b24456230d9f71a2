package jp.co.velralio.tamago.clicker;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standins.LogServer;
import standins.PushServer;
import standins.RecognitionServer;
import standins.StandIns;

/**
 * The app's application under test (robolectric.properties names it): each test starts as a new
 * process would. Robolectric gives each test a new application but keeps the app's classes, and so
 * their static state, from the tests before; here the static fields of the app's own classes (and
 * of the stubs built with it) get back the values they had when the classes were first set up
 * (collections and maps their first content, a process singleton the fields of a new one),
 * before the app starts (so do the local broadcast manager, which would else hand broadcasts to
 * earlier tests' activities, and FileProvider's folders, which would be an earlier test's). The
 * manifest's content providers are created here too, as Android does when the process starts
 * (Robolectric does not). The stand-in servers are up, with nothing kept from earlier tests.
 */
public class TestApplication extends ClickerApplication {

    /** The first values of the app's static fields, taken once per Robolectric class loader. */
    private static Map<Field, Object> firstValues;

    /** The first content of the collections and maps among those values. */
    private static Map<Field, Object> firstContents;

    @Override
    public void onCreate() {
        if (firstValues == null) {
            firstValues = new LinkedHashMap<>();
            firstContents = new HashMap<>();
            String self = "jp/co/velralio/tamago/clicker/ClickerApplication.class";
            String path = ClickerApplication.class.getClassLoader().getResource(self).getPath();
            File classes = new File(path.substring(0, path.length() - self.length()));
            record(new File("src/main/java"), classes, "");
            record(new File("stubs/java"), classes, "");
        } else {
            for (Map.Entry<Field, Object> entry : firstValues.entrySet()) {
                try {
                    reset(entry.getKey(), entry.getValue());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PushServer.clear();
        LogServer.logs.clear();
        RecognitionServer.searches.clear();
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

    /** Records the static fields of the classes (nested ones too) whose sources are in the folder. */
    private static void record(File sources, File classes, String packageName) {
        File[] files = sources.listFiles();
        String[] compiled = classes.list();
        if (files == null || compiled == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                record(file, new File(classes, name), packageName + name + ".");
            } else if (name.endsWith(".java")) {
                String type = name.substring(0, name.length() - 5);
                for (String classFile : compiled) {
                    if (classFile.equals(type + ".class") || classFile.startsWith(type + "$")) {
                        record(packageName + classFile.substring(0, classFile.length() - 6));
                    }
                }
            }
        }
    }

    /**
     * Records a class's static fields: each that is not final, each collection or map (with its
     * content) and each process singleton (a static final instance of the class itself).
     */
    private static void record(String className) {
        Class<?> type;
        try {
            type = Class.forName(className, true, TestApplication.class.getClassLoader());
        } catch (Throwable e) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value instanceof Collection) {
                firstContents.put(field, new ArrayList<>((Collection<?>) value));
            } else if (value instanceof Map) {
                firstContents.put(field, new LinkedHashMap<>((Map<?, ?>) value));
            } else if (Modifier.isFinal(field.getModifiers()) && !singleton(field)) {
                continue;
            }
            firstValues.put(field, value);
        }
    }

    /** Whether the field holds a process singleton: an instance of its own class, made without arguments. */
    private static boolean singleton(Field field) {
        try {
            return field.getType() == field.getDeclaringClass() && !field.isEnumConstant()
                    && field.getType().getDeclaredConstructor() != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Gives the field back its first value, the first content of a collection or map, and a
     * singleton the fields of a new instance.
     */
    @SuppressWarnings("unchecked")
    private static void reset(Field field, Object first) throws ReflectiveOperationException {
        if (!Modifier.isFinal(field.getModifiers())) {
            field.set(null, first);
        }
        Object content = firstContents.get(field);
        if (first instanceof Collection && !new ArrayList<>((Collection<?>) first).equals(content)) {
            ((Collection<Object>) first).clear();
            ((Collection<Object>) first).addAll((Collection<?>) content);
        } else if (first instanceof Map && !new LinkedHashMap<>((Map<?, ?>) first).equals(content)) {
            ((Map<Object, Object>) first).clear();
            ((Map<Object, Object>) first).putAll((Map<?, ?>) content);
        } else if (first != null && singleton(field)) {
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field member : field.getType().getDeclaredFields()) {
                if (!Modifier.isStatic(member.getModifiers())) {
                    member.setAccessible(true);
                    member.set(first, member.get(fresh));
                }
            }
        }
    }
}
