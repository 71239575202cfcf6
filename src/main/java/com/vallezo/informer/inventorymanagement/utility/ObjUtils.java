package com.vallezo.informer.inventorymanagement.utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;

/**
 * Helpers returning null safe values or default values depending on the use case,
 * plus a reflective field copy.
 */
public class ObjUtils {

    private ObjUtils() {

    }

    //Ensures no null pointers when looping over object with possible null collection params
    public static <T> Collection<T> emptyIfNull(Collection<T> object) {
        // Returns the shared immutable empty list, so callers must not add to the result.
        return object == null ? Collections.<T>emptyList() : object;
    }

    // Copies the values of the non-static declared fields of copy into copyTarget
    public static <T> T CopyObj(T copy, T copyTarget) throws IllegalAccessException, NoSuchFieldException {
        // Copies only fields declared directly on copy's runtime class, skipping static
        // fields. copyTarget needs a field with each such name, or
        // NoSuchFieldException is thrown.
        for(Field value: copy.getClass().getDeclaredFields()) {
            if(!Modifier.isStatic(value.getModifiers())) {
                value.setAccessible(true);
                Object object = value.get(copy);
                Field target = copyTarget.getClass().getDeclaredField(value.getName());
                target.setAccessible(true);
                target.set(copyTarget, object);
            }
        }

        return copyTarget;
    }

    // Returns the default value passed in if the object is null
    public static <T> T defaultIfNull(T object, T ifNull) {
        return object != null ? object : ifNull;

    }
}
