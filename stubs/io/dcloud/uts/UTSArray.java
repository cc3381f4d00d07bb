package io.dcloud.uts;

import java.util.ArrayList;

/**
 * Stand-in for the uni-app runtime's UTS array: a JS array read with get or [i], with both
 * getLength() and .length.
 */
public class UTSArray<T> extends ArrayList<T> {

    public void push(T item) {
        add(item);
    }

    public Number getLength() {
        return size();
    }
}
