package com.lanlatia.tv.base.utils;

import android.content.Context;

import java.util.function.UnaryOperator;

/**
 * Counts the user's touches (list taps, tab and menu selections). Every change hands the new
 * value to the listener, on the thread that made the change.
 */
public class MyTouchCounter {

    public interface Listener {
        void onValueChanged(Context context, Integer counterValue);
    }

    private final Context context;
    private final Listener listener;
    private Integer value;

    public MyTouchCounter(Context context, Integer initialValue, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.value = initialValue != null ? initialValue : 0;
    }

    public synchronized Integer getValue() {
        return value;
    }

    public void setValue(int newValue) {
        synchronized (this) {
            value = newValue;
        }
        notifyListener(newValue);
    }

    /** Replaces the value with update(current value), e.g. {@code c -> c + 1}. */
    public void setValue(UnaryOperator<Integer> update) {
        Integer newValue;
        synchronized (this) {
            newValue = update.apply(value);
            value = newValue;
        }
        notifyListener(newValue);
    }

    private void notifyListener(Integer newValue) {
        if (listener != null) {
            listener.onValueChanged(context, newValue);
        }
    }
}
