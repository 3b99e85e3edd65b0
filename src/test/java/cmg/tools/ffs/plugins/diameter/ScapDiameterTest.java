package cmg.tools.ffs.plugins.diameter;

import static cmg.tools.ffs.plugins.diameter.Plugins.avp;
import static cmg.tools.ffs.plugins.diameter.Plugins.avps;
import static cmg.tools.ffs.plugins.diameter.Plugins.diameter;
import static cmg.tools.ffs.plugins.diameter.Plugins.diameterSettings;
import static cmg.tools.ffs.plugins.diameter.Plugins.freePort;
import static cmg.tools.ffs.plugins.diameter.Plugins.group;
import static cmg.tools.ffs.plugins.diameter.Plugins.logged;
import static cmg.tools.ffs.plugins.diameter.Plugins.map;
import static cmg.tools.ffs.plugins.diameter.Plugins.realm;
import static cmg.tools.ffs.plugins.diameter.Plugins.send;
import static cmg.tools.ffs.plugins.diameter.Plugins.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Status;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The ScapDiameter plug-in's jobs, against a Diameter plug-in that answers the ACRs for waiting items. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScapDiameterTest {
    static String peerAt;
    static String scapAt;
    static Diameter peer;
    static ScapDiameter scap;

    @BeforeAll
    static void start() throws Exception {
        peerAt = "127.0.0.11:" + freePort("127.0.0.11");
        scapAt = "127.0.0.12:" + freePort("127.0.0.12");
        // additionalAppIDs "0,3,0" is the same setting that puts Acct-Application-Id 3 in the CER.
        peer = diameter(diameterSettings(peerAt, scapAt, "waitForCEATimeout", "0", "additionalAppIDs", "0,3,0"));
        scap = new ScapDiameter();
        scap.init(true, settings());
    }

    @AfterAll
    static void stop() {
        scap.terminate();
        peer.terminate();
    }

    static Map<String, Object> settings() {
        return map("dictionaryPath", Plugins.DICTIONARY, "ownURI", "aaa://" + scapAt, "ownRealm", realm(scapAt),
                "destURI", "aaa://" + peerAt, "destRealm", realm(peerAt), "duplicateRequestDetection", "false",
                "reconnectTime", "300", "watchDogTimeout", "30000", "TimeZone", "UTC", "Subscription-Id-Data", "46701234567",
                "Subscription-Id-Type", "0", "RequestTimeoutTimer", "1500");
    }

    @Test
    void startIsRefusedForMissingAndNonNumericSettings() {
        Map<String, Object> missing = settings();
        missing.remove("TimeZone");
        assertRefused("Argument TimeZone", missing);
        for (String key : new String[] { "reconnectTime", "watchDogTimeout", "Subscription-Id-Type", "RequestTimeoutTimer" }) {
            Map<String, Object> settings = settings();
            settings.put(key, "x");
            assertRefused(key + " error", settings);
        }
    }

    private static void assertRefused(String message, Map<String, Object> settings) {
        Exception e = assertThrows(Exception.class, () -> new ScapDiameter().init(true, settings));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /** An ACR of the record type with the AVPs that AVPManager checks for it. */
    static List<String> acr(String sessionId, int recordType) {
        // Positions 0 to 4 are 263, 283, 480, 485 and 615. The unit AVP 606, when present, is at
        // index 5, which acrChecksEndInException relies on.
        List<String> avps = new ArrayList<String>(List.of(avp(263, sessionId), avp(283, realm(peerAt)), avp(480, recordType),
                avp(485, 0), avp(615, 0)));
        if (recordType != 4) {
            avps.add(unit(606, 0));
        }
        if (recordType >= 3) {
            avps.add(unit(613, 0));
        }
        return avps;
    }

    static String unit(int code, int type) {
        // Grouped unit AVP. 617 holds 60, which traffic shows as UsedUnitValue=60.
        return group(code, avp(611, type), group(612, avp(617, 60), avp(616, 0)), avp(544, 752));
    }

    static Result sendAcr(List<String> avps) {
        return send(scap, map("SCAPDiameterRequest", avps("RequestData", avps.toArray(new String[0]))));
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2, 3, 4 })
    void acrOfEachRecordTypeIsAnswered(int recordType) throws Exception {
        // Record type comes back as 8-digit hex: 3 gives "00000003".
        Result waiting = waitFor(peer, map("Session-Id", "acr;" + recordType, "Result-Code", "2001"), "480", "recordType");
        Result sent = sendAcr(acr("acr;" + recordType, recordType));
        assertEquals(Status.OK, sent.getStatus());
        assertEquals(2001, sent.getResultCode());
        assertEquals(String.format("%08x", recordType), waiting.getOutputValues().get("recordType"));
    }

    @Test
    void acrChecksEndInException() {
        // Each list breaks one rule: record type 5, AVP 283 removed, Session-Id removed, group 553
        // added to type 2, unit 606 of type 4, and 615 set to 5.
        List<List<String>> wrong = new ArrayList<List<String>>();
        wrong.add(acr("check;1", 5));
        wrong.add(acr("check;2", 1));
        wrong.get(1).remove(1);
        wrong.add(acr("check;3", 1));
        wrong.get(2).remove(0);
        wrong.add(acr("check;4", 2));
        wrong.get(3).add(group(553, avp(554, "46701234567"), avp(555, 2)));
        wrong.add(acr("check;5", 2));
        wrong.get(4).set(5, unit(606, 4));
        wrong.add(acr("check;6", 1));
        wrong.get(5).set(4, avp(615, 5));
        for (List<String> avps : wrong) {
            Result sent = sendAcr(avps);
            assertEquals(Status.EXCEPTION, sent.getStatus(), avps.toString());
            assertTrue(sent.getMessage().startsWith("ERROR:Failure In Request Preparation"), sent.getMessage());
        }
    }

    @Test
    void acaResultCodeDecides() throws Exception {
        // An ACA with Result-Code 3004 gives TIMEOUT, not FAILED.
        waitFor(peer, map("Session-Id", "aca;1", "Result-Code", "3004"));
        assertEquals(Status.TIMEOUT, sendAcr(acr("aca;1", 1)).getStatus());

        waitFor(peer, map("Session-Id", "aca;2", "Result-Code", "5030"));
        Result failed = sendAcr(acr("aca;2", 1));
        assertEquals(Status.FAILED, failed.getStatus());
        assertEquals(5030, failed.getResultCode());

        // Result-Code "0": the peer sends no ACA, so the verdict comes from timeout().
        waitFor(peer, map("Session-Id", "aca;3", "Result-Code", "0"));
        Result unanswered = sendAcr(acr("aca;3", 1));
        scap.timeout(unanswered);
        assertEquals(Status.TIMEOUT, unanswered.getStatus());
    }

    @Test
    void trafficShowsTheAcrAndAcaAvps() throws Exception {
        waitFor(peer, map("Session-Id", "log;1", "Result-Code", "2001"));
        Result sent = sendAcr(acr("log;1", 3));
        String acr = sent.getOutgoingTrafficData();
        for (String name : new String[] { "SessionID=log;1", "SubscriptionIDData=46701234567", "RequestedUnitType=0",
                "UsedUnitValue=60", "EventTimeStamp=", "AccountingRecordType=3" }) {
            assertTrue(acr.contains(name), name + " in " + acr);
        }
        assertTrue(sent.getIncommingTrafficData().contains("ResultCode=2001"), sent.getIncommingTrafficData());
        assertTrue(sent.getIncommingTrafficData().contains("SessionID=log;1"), sent.getIncommingTrafficData());
    }

    @Test
    @Order(1)
    void terminateStopsTheStackAndClosesTheConnection() throws Exception {
        scap.terminate();
        // The peer logs scap, its primary, as disconnected. Binding scap's port again shows that
        // the stack closed its listener.
        assertTrue(logged("Primary peer [aaa://" + scapAt + "] disconnected"));
        new ServerSocket(Integer.parseInt(scapAt.split(":")[1]), 1, InetAddress.getByName("127.0.0.12")).close();
        scap = new ScapDiameter();
        scap.init(true, settings());
    }
}
