package com.soldarix.device;

/**
 * The ObservableValue as the HP60KV screen tells it: its id is the type of value (1 memory usage,
 * 2 operation mode).
 */
public class TypedObservable extends ObservableValue {

    public final int type;

    public TypedObservable(int type, int initial) {
        super(type, initial);
        this.type = type;
    }
}
