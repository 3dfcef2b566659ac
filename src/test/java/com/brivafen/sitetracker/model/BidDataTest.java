/*
 * Checks that two BidData objects with the same bid_id 7 but different order_number values count
 * as one element in a HashSet.
 */
package com.brivafen.sitetracker.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class BidDataTest {

    @Test
    public void bidsWithTheSameIdAreOneInAHashSet() {
        BidData first = new BidData();
        first.bid_id = 7;
        first.order_number = "A1";
        BidData again = new BidData();
        again.bid_id = 7;
        again.order_number = "A2";
        Set<BidData> bids = new HashSet<>();
        bids.add(first);
        // The set stays at size 1 only if equals and hashCode ignore order_number; the second add
        // then changes nothing.
        bids.add(again);
        assertEquals(1, bids.size());
    }
}
