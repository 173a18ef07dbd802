package com.talrato.placey.widget.customPageIndicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The page dots: which dot is current, which five are in view, and when the row scrolls. */
public class DotModelTest {
    private final List<String> scrolls = new ArrayList<>();
    private final DotModel.PageScrollTarget target = new DotModel.PageScrollTarget() {
        @Override public void setScrollOffset(int offset) { scrolls.add("set " + offset); }
        @Override public void animateScrollTo(int i) { scrolls.add("animate " + i); }
    };

    private DotModel model(int count) {
        Map<Byte, Integer> sizes = new HashMap<>();
        sizes.put((byte) 0, 0);
        sizes.put((byte) 1, 8);
        sizes.put((byte) 2, 8);
        sizes.put((byte) 3, 4);
        // slots of 8 px dots and 8 px gaps: a scroll step is 16 px
        return new DotModel(count, 8, 8, 40, sizes, target);
    }

    @Test
    public void fewPagesAllShowAndOnlyTheCurrentIsActive() {
        DotModel m = model(3);
        assertArrayEquals(new byte[]{1, 2, 2}, m.getTypes());
        m.forward();
        assertArrayEquals(new byte[]{2, 1, 2}, m.getTypes());
        assertEquals(8, m.getSize(m.getTypes()[1]));
        assertEquals(0, m.getSize((byte) 7));
        assertEquals(0, scrolls.size());
    }

    @Test
    public void manyPagesShowFiveWithSmallEdgesAndScrollOneSlotNearTheEnd() {
        DotModel m = model(8);
        // window 0..4, more pages to the right: the last dot in view is small
        assertArrayEquals(new byte[]{1, 2, 2, 2, 3, 0, 0, 0}, m.getTypes());
        for (int i = 0; i < 3; i++) m.forward();
        assertEquals(0, scrolls.size());
        m.forward(); // position 4 reaches the window's last slot: the row scrolls one slot
        assertEquals(List.of("animate 16"), scrolls);
        assertArrayEquals(new byte[]{0, 3, 2, 2, 1, 3, 0, 0}, m.getTypes());
    }

    @Test
    public void stepsStopAtBothEnds() {
        DotModel m = model(2);
        m.backward();
        assertEquals(0, m.getPosition());
        m.forward();
        m.forward();
        assertEquals(1, m.getPosition());
    }

    @Test
    public void jumpCentresTheCurrentPageAndClampsTheWindow() {
        DotModel m = model(10);
        m.moveTo(5);
        assertEquals(List.of("set 48"), scrolls);
        assertArrayEquals(new byte[]{0, 0, 0, 3, 2, 1, 2, 3, 0, 0}, m.getTypes());
        m.moveTo(99); // past the end: the last page, window at the end
        assertEquals(9, m.getPosition());
        assertEquals("set 80", scrolls.get(1));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 3, 2, 2, 2, 1}, m.getTypes());
    }
}
