/*
 * Tests of ServerTalk against a server answering 500, a server that is down, and the test trip
 * server. Failures return null, false or an empty string and leave the reason in
 * AppStatus.sMessage. Positions that fail to send wait in ServerTalk.arrPositionsResend and go out
 * with a later successful add_positions call for their own trip.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class ServerTalkTest extends AppTest {
    @Test
    public void serverErrorGivesNullAndTheReason() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            System.setProperty("trip.server", "http://127.0.0.1:" + failing.getAddress().getPort());
            assertNull(ServerTalk.user_authenticate(URL, "walker", "secret1"));
            assertEquals("Server error 500", AppStatus.sMessage);
            assertEquals("Server error 500", ServerTalk.pushreg(URL, "sid", "token", true));
            assertEquals("", ServerTalk.trip_get_basics_as_string(URL, "sid", "1"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void deadServerGivesNullAndKeepsPositionsUntilItIsBack() throws Exception {
        String sid = ServerTalk.user_authenticate(URL, "Anonymous", "").getJSONObject("ret").getString("sid");
        String trip = startTrip(sid, "walk", "0");
        String live = System.getProperty("trip.server");

        serverDown();
        assertNull(ServerTalk.trip_get(URL, sid, trip, true));
        assertFalse(AppStatus.sMessage.isEmpty());
        // Rows are ';'-separated fields ending in '|', with the comment last, as hello in the
        // second row shows.
        assertFalse(ServerTalk.add_positions(URL, sid, trip, "59.1;18.1;5.0;1000;10.0;0.0;1.0;gps;;|"));
        assertFalse(ServerTalk.add_positions(URL, sid, trip, "59.2;18.2;5.0;6000;10.0;0.0;1.0;gps;;hello|"));
        assertEquals(2, ServerTalk.arrPositionsResend.size());

        System.setProperty("trip.server", live);
        // An empty batch still flushes both waiting rows once the server is back.
        assertTrue(ServerTalk.add_positions(URL, sid, trip, ""));
        assertTrue(ServerTalk.arrPositionsResend.isEmpty());
        assertEquals(2, server.trips.get(Integer.valueOf(trip)).positions.size());
        assertEquals("hello", server.trips.get(Integer.valueOf(trip)).positions.get(1).comment);
    }

    @Test
    public void waitingPositionsGoOnlyToTheTripTheyWereRecordedIn() throws Exception {
        String sid = ServerTalk.user_authenticate(URL, "Anonymous", "").getJSONObject("ret").getString("sid");
        String first = startTrip(sid, "walk", "0");
        String live = System.getProperty("trip.server");
        serverDown();
        assertFalse(ServerTalk.add_positions(URL, sid, first, "59.1;18.1;5.0;1000;10.0;0.0;1.0;gps;;|"));

        System.setProperty("trip.server", live);
        String second = startTrip(sid, "run", "0");
        assertTrue(ServerTalk.add_positions(URL, sid, second, "59.3;18.3;5.0;9000;10.0;0.0;1.0;gps;;|"));
        assertEquals(1, server.trips.get(Integer.valueOf(second)).positions.size());
        assertEquals(0, server.trips.get(Integer.valueOf(first)).positions.size());
        assertEquals(1, ServerTalk.arrPositionsResend.size());
    }
}
