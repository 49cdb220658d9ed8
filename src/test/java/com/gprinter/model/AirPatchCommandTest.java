/*
 * Checks AirPatchCommand's version rules. isSupportAirpatch must accept each model's lowest
 * supported version, and getVisiableView must queue the right command entries for each model and
 * version. codes() reduces the queue to its command_type numbers in order, and range() builds the
 * expected list. Each test therefore compares ordered lists of codes.
 */
package com.gprinter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AirPatchCommandTest {

    /**
     * Each entry is a map whose command_type string is parsed to an Integer, keeping queue order.
     */
    private static List<Integer> codes(String version, String model) {
        List<Integer> codes = new ArrayList<>();
        for (Map<String, String> map : AirPatchCommand.getVisiableView(version, model)) {
            codes.add(Integer.valueOf(map.get("command_type")));
        }
        return codes;
    }

    /**
     * Bounds must come in inclusive pairs: range(2, 2, 4, 19) gives 2, 4, 5, …, 19, and range()
     * gives an empty list.
     */
    private static List<Integer> range(int... bounds) {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < bounds.length; i += 2) {
            for (int c = bounds[i]; c <= bounds[i + 1]; c++) {
                codes.add(c);
            }
        }
        return codes;
    }

    @Test
    public void supportStartsAtEachModelsLowestVersion() {
        // Each pair sits on either side of a model family's lowest supported version, and HC-05 is
        // refused even at 9.9.9.
        assertTrue(AirPatchCommand.isSupportAirpatch("8.2.8", "FSC-BT816S"));
        assertFalse(AirPatchCommand.isSupportAirpatch("8.2.7", "FSC-BT816"));
        assertTrue(AirPatchCommand.isSupportAirpatch("8.1.7", "FSC-BT836"));
        assertFalse(AirPatchCommand.isSupportAirpatch("8.1.6", "FSC-BT836"));
        assertTrue(AirPatchCommand.isSupportAirpatch("5.3.5", "FSC-BT826"));
        assertFalse(AirPatchCommand.isSupportAirpatch("5.3.4", "FSC-BT826"));
        assertTrue(AirPatchCommand.isSupportAirpatch("6.3.8", "FSC-BT825"));
        assertFalse(AirPatchCommand.isSupportAirpatch("6.3.7", "FSC-BT522"));
        assertFalse(AirPatchCommand.isSupportAirpatch("9.9.9", "HC-05"));
    }

    @Test
    public void fsc836TiersFromTheNewestDown() {
        // Newer versions show more codes: 8.2.0 lacks code 3, 8.1.7 lacks 15 and everything above
        // 17, and 8.1.6, below support, shows none.
        assertEquals(range(2, 21), codes("8.3.5", "FSC-BT836"));
        assertEquals(range(2, 19), codes("8.3.1", "FSC-BT836"));
        assertEquals(range(2, 2, 4, 19), codes("8.2.0", "FSC-BT836"));
        assertEquals(range(2, 14, 16, 17), codes("8.1.7", "FSC-BT836"));
        assertEquals(range(), codes("8.1.6", "FSC-BT836"));
    }

    @Test
    public void fsc816TiersStartAtItsLowestSupportedVersion() {
        // FSC-BT816's tiers begin at 8.2.8, and 3.2.1, below support, gives an empty queue.
        assertEquals(range(2, 2, 4, 17), codes("8.2.9", "FSC-BT816"));
        assertEquals(range(2, 14, 16, 17), codes("8.2.8", "FSC-BT816"));
        assertEquals(range(), codes("3.2.1", "FSC-BT816"));
    }

    @Test
    public void fsc826And522Tiers() {
        // The FSC-BT826 tiers skip codes 9 and 10, 5.7.3 adds 22 and 23, and HC-05 gives an empty
        // queue.
        assertEquals(range(2, 8, 16, 17, 22, 23), codes("5.7.3", "FSC-BT826"));
        assertEquals(range(2, 8, 11, 19), codes("5.3.9", "FSC-BT826"));
        assertEquals(range(2, 8, 11, 17), codes("5.3.5", "FSC-BT826"));
        assertEquals(range(2, 17), codes("6.3.9", "FSC-BT522"));
        assertEquals(range(2, 10, 13, 17), codes("6.3.8", "FSC-BT825"));
        assertEquals(range(), codes("1.0", "HC-05"));
    }

    @Test
    public void queuedEntriesCarryTheirTemplates() {
        // The expected queue here is range(2, 21), so index i holds code i + 2: index 12 is code
        // 14, index 13 is code 15 and index 19 is code 21.
        Queue<Map<String, String>> queue = AirPatchCommand.getVisiableView("8.3.5", "FSC-BT836");
        Map<String, String> first = queue.peek();
        assertEquals(AirPatchCommand.QUERY_DEVICE_NAME, first.get("command"));
        List<Map<String, String>> all = new ArrayList<>(queue);
        assertEquals(AirPatchCommand.SET_SECURITY_CONNECT_METHOD, all.get(12).get("command"));
        // Code 15's entry carries only its type and no command template.
        assertNull(all.get(13).get("command"));
        assertEquals("15", all.get(13).get("command_type"));
        assertEquals(AirPatchCommand.SET_WECHAT, all.get(19).get("command"));
        // For 5.7.3 on FSC-BT826, index 9 falls on code 22, since indexes 0–6 are codes 2–8 and
        // then come 16 and 17.
        assertEquals(AirPatchCommand.QUERY_AUTO_CON,
                new ArrayList<>(AirPatchCommand.getVisiableView("5.7.3", "FSC-BT826")).get(9).get("command"));
    }
}
