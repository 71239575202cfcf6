package com.vallezo.informer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    /**
     * Maps each element of the source, optionally leaving out null results and repeated results.
     */
    public static <T, R> Collection<R> map(Collection<T> source, Function<? super T, ? extends R> mapper,
                                           boolean skipNulls, boolean distinct) {
        Collection<R> result = distinct ? new LinkedHashSet<R>() : new ArrayList<R>();
        for (T element : source) {
            R mapped = mapper.apply(element);
            if (mapped != null || !skipNulls) {
                result.add(mapped);
            }
        }
        return result;
    }
}
