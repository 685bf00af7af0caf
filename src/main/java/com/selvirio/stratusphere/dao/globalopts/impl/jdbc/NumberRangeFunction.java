/*
 * Expands text holding either one number or an inclusive start-end range into a stream, with
 * subclasses converting to their own number type.
 */
package com.selvirio.stratusphere.dao.globalopts.impl.jdbc;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

abstract class NumberRangeFunction<N extends Number> implements Function<String, Stream<N>> {

    static final ShortRangeFunction INSTANCE = new ShortRangeFunction();

    protected abstract N toValue(Number num);

    protected abstract N fromString(String strValue);

    /**
     * Turns either a single value or an inclusive "start-end" range into a stream of numbers.
     */
    @Override
    public Stream<N> apply(final String s) {
        Stream<N> result = null;
        if (s != null) {
            // A dash only counts after the first character, so "-5" stays a single value.
            if (s.indexOf('-') > 0) {
                final String[] startEnd = s.split("-");
                // "3-5" yields 3, 4, 5, while a start above the end yields an empty stream.
                result = IntStream.rangeClosed(Integer.parseInt(startEnd[0]), Integer.parseInt(startEnd[1]))
                        .mapToObj(this::toValue);
            } else {
                @SuppressWarnings("unchecked")
                final N[] array = (N[]) Array.newInstance(toValue(0).getClass(), 1);
                array[0] = fromString(s);
                result = Arrays.stream(array);
            }
        } else {
            result = Stream.empty();
        }
        return result;
    }

}
