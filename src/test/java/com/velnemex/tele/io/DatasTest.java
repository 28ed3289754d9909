/*
 * Checks how Datas keeps channel selections per package and restores them after the channels are
 * reloaded. Each test starts from a fresh Datas singleton and builds Channel objects that carry
 * only a third_part_id. Selections are compared by those ids, so reloaded objects must match the
 * saved ones by id alone.
 */
package com.velnemex.tele.io;

import static org.junit.Assert.*;

import com.velnemex.tele.TestUtils;
import com.velnemex.tele.model.packages.Channel;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel selection rules. */
@RunWith(RobolectricTestRunner.class)
public class DatasTest {

    private Datas mDatas;

    @Before
    public void setUp() {
        // Clears the singleton by reflection, so selections left by another test cannot leak in.
        TestUtils.resetSingleton(Datas.class, "mInstance");
        mDatas = Datas.getInstance();
    }

    private static Channel[] channels(int... ids) {
        return Arrays.stream(ids).mapToObj(id -> {
            Channel c = new Channel();
            c.third_part_id = id;
            return c;
        }).toArray(Channel[]::new);
    }

    private int[] selected() {
        return mDatas.getSelectedChannels().stream().mapToInt(c -> c.third_part_id).toArray();
    }

    @Test
    public void savedSelectionIsRecoveredPerPackageAgainstReloadedChannels() {
        Channel[] package1 = channels(1, 2, 3, 4);
        mDatas.setChannels(package1, 1);
        // Saved in the order 4, 2, 1. After the reload channel 4 is gone, so recovery gives 2, 1.
        mDatas.setSelectedChannels(true, Arrays.asList(package1[3], package1[1], package1[0]));
        mDatas.setChannels(channels(5, 6), 2);
        mDatas.setSelectedChannels(true, Arrays.asList());

        // reloaded channels (new objects, one gone) keep the saved order
        mDatas.setChannels(channels(1, 2, 3), 1);
        mDatas.recoverSelectedChannels();
        assertArrayEquals(new int[]{2, 1}, selected());
        mDatas.setChannels(channels(5, 6), 2);
        mDatas.recoverSelectedChannels();
        assertArrayEquals("an empty choice stays empty", new int[0], selected());

        // replay channels have their own selection
        mDatas.setReplayChannels(channels(1, 2), 1);
        mDatas.recoverSelectedReplaysChannels();
        // Both replay channels end up selected, although no replay selection was saved for package
        // 1.
        assertEquals(2, mDatas.getSelectedReplayChannels().size());
    }
}
