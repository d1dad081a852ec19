/*
 * Uses reflection to set to null the static, non-final, non-primitive, non-String fields of a
 * fixed list of classes. Any class that cannot be loaded, or any field that cannot be written,
 * fails with IllegalStateException.
 */
package bookmark;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clears the static singletons that keep a database or account of an earlier test's application. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() {
        for (String name : new String[]{"bookmark.BookMarkDB", "bookmark.BookMarkDao", "bookmark.UserMessageDao",
                "bookmark.GroupDatabase", "bookmark.reader.BookMarkManager", "app.bookmark.DigestManager",
                "user.AccountManager"}) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    // Primitives cannot hold null and final fields cannot be written. String
                    // statics are also skipped, so they keep their values.
                    if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                            && !Modifier.isFinal(f.getModifiers()) && !f.getType().equals(String.class)) {
                        // Lets set reach fields whatever their access modifier.
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
