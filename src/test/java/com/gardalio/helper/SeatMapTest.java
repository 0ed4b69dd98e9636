package com.gardalio.helper;

import static org.junit.Assert.assertEquals;

import com.gardalio.AppTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SeatMapTest {

    private static HashMap<String, String> fare(String id, String tipo) {
        HashMap<String, String> f = new HashMap<>();
        f.put("idbiglietto", id);
        f.put("tipo", tipo);
        return f;
    }

    @Test
    public void faresOfferedDropSkinFares() {
        ArrayList<HashMap<String, String>> fares = new ArrayList<>();
        fares.add(fare("1", "INTERO"));
        fares.add(fare("2", "SKIN"));
        fares.add(fare("3", "RIDOTTO"));
        SeatMap seat = new SeatMap();
        seat.setPrezzo(fares);

        assertEquals(2, seat.getPrezzo().size());
        assertEquals("1", seat.getPrezzo().get(0).get("idbiglietto"));
        assertEquals("3", seat.getPrezzo().get(1).get("idbiglietto"));
    }
}
