package com.soldarix.bluelogg.extended;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ObservableTest {

    @Test
    public void flagsAndTextsNotifyOnlyOnChangeUnlessForced() {
        final List<Object> told = new ArrayList<>();
        Observer observer = (o, data) -> told.add(data);
        ObservableFlag flag = new ObservableFlag(1, true);
        flag.addObserver(observer);
        flag.set(true);
        flag.setValue(false);
        flag.set(false);
        flag.force(false);
        flag.setSilently(true);
        assertEquals(2, told.size());
        assertEquals(true, flag.getValue());

        told.clear();
        ObservableText text = new ObservableText(2, " ");
        text.addObserver(observer);
        text.setText(" ");
        text.setText("site");
        text.setTextAndNotify("site");
        assertEquals(2, told.size());

        told.clear();
        ObservableValue value = new ObservableValue(1, 0);
        value.addObserver(observer);
        value.set(5);
        value.setValue(5);
        assertEquals(2, told.size());
        assertEquals(5, value.get());
    }
}
