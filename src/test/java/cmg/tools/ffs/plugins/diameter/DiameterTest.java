package cmg.tools.ffs.plugins.diameter;

import static cmg.tools.ffs.plugins.diameter.Plugins.avp;
import static cmg.tools.ffs.plugins.diameter.Plugins.avps;
import static cmg.tools.ffs.plugins.diameter.Plugins.ccr;
import static cmg.tools.ffs.plugins.diameter.Plugins.diameter;
import static cmg.tools.ffs.plugins.diameter.Plugins.diameterSettings;
import static cmg.tools.ffs.plugins.diameter.Plugins.freePort;
import static cmg.tools.ffs.plugins.diameter.Plugins.group;
import static cmg.tools.ffs.plugins.diameter.Plugins.logged;
import static cmg.tools.ffs.plugins.diameter.Plugins.map;
import static cmg.tools.ffs.plugins.diameter.Plugins.realm;
import static cmg.tools.ffs.plugins.diameter.Plugins.send;
import static cmg.tools.ffs.plugins.diameter.Plugins.verdict;
import static cmg.tools.ffs.plugins.diameter.Plugins.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Status;
import cmg.tools.ffs.util.ByteHelper;

import com.ericsson.bss.rm.charging.serializer.schemas.generated.ServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.accountadjustment.AccountAdjustmentServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.balanceenquiry.BalanceEnquiryServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.cdrprocessing.CdrProcessingServiceRequest;
import com.ericsson.bss.rm.charging.serializer.schemas.generated.rerating.ReratingServiceRequest;
import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswer;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterMessage;

import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The Diameter plug-in's jobs: a client and a peer plug-in on loopback, more where a job needs them. */
class DiameterTest {
    static String peerAt;
    static String clientAt;
    static Diameter peer;
    static Diameter client;

    @BeforeAll
    static void start() throws Exception {
        // The peer starts with waitForCEATimeout 0 because the client it names as primary is not
        // up yet. answerResultCode 5030 is what it answers when no waiting item takes a request.
        peerAt = "127.0.0.1:" + freePort("127.0.0.1");
        clientAt = "localhost:" + freePort("127.0.0.1");
        peer = diameter(diameterSettings(peerAt, clientAt, "waitForCEATimeout", "0", "answerResultCode", "5030"));
        client = diameter(diameterSettings(clientAt, peerAt));
    }

    @AfterAll
    static void stop() {
        // The client goes first so the peer is still there when the client's connection closes.
        client.terminate();
        peer.terminate();
    }

    @Test
    void startIsRefusedForBadSettings() throws Exception {
        String own = "127.0.0.2:" + freePort("127.0.0.2");
        String dead = "127.0.0.3:" + freePort("127.0.0.3");
        assertRefused("AcctAppID and AuthAppID MUST", diameterSettings(own, dead, "AuthAppID", "0"));
        assertRefused("destVendorID error", diameterSettings(own, dead, "destVendorID", "x"));
        Map<String, Object> missing = diameterSettings(own, dead);
        missing.remove("AuthAppID");
        assertRefused("AuthAppID error", missing);
        // The dead primary never answers, so start fails after the 500 ms CEA wait rather than the
        // default 5000.
        assertRefused("Did not get any CEA from primary peer within 500 ms", diameterSettings(own, dead, "waitForCEATimeout", "500"));
        // the refused start stopped its stack: the own port is free again
        new ServerSocket(Integer.parseInt(own.split(":")[1]), 1, InetAddress.getByName("127.0.0.2")).close();
    }

    private static void assertRefused(String message, Map<String, Object> settings) {
        // Any exception type passes; only its message is checked.
        Exception e = assertThrows(Exception.class, () -> diameter(settings));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void sentRequestIsAnsweredForTheWaitingItem() throws Exception {
        // Outputs come in pairs: AVP code, then variable name. The peer records the request's
        // CC-Request-Type (416) as hex, so 4 gives "00000004". Its answer repeats Session-Id 263
        // "send;1", which the client checks.
        Result waiting = waitFor(peer, map("Session-Id", "send;1", "Result-Code", "2001",
                "DiameterAnswer", avps("RequestData", avp(263, "send;1"), group(431, avp(420, 3600)))), "416", "requestType");
        // The raw AVP shows that request XML may give an explicit type attribute. "431.420" is a
        // path to AVP 420 inside grouped AVP 431.
        Result sent = send(client, ccr("send;1", group(443, avp(450, 0), avp(444, "46701234567")),
                "<AVP code=\"292\" type=\"DiameterURI\" value=\"aaa://my-host.example:3868;transport=tcp\"/>"),
                "268", "resultCode", "431.420", "grantedTime");

        assertEquals(Status.OK, sent.getStatus());
        assertEquals(2001, sent.getResultCode());
        // Output values are 8-digit hex: 2001 = 0x7d1 gives "000007d1", and 3600 = 0xe10 gives
        // "00000e10".
        assertEquals(Map.of("resultCode", "000007d1", "grantedTime", "00000e10"), sent.getOutputValues());
        assertTrue(sent.getOutgoingTrafficData().contains("code-name=\"CC-Request-Type\""));
        assertTrue(sent.getOutgoingTrafficData().contains("value-name=\"EVENT_REQUEST\""));
        assertTrue(sent.getOutgoingTrafficData().contains("code-name=\"Subscription-Id-Data\""));
        assertTrue(sent.getIncommingTrafficData().contains("code-name=\"Granted-Service-Unit\""));
        // The peer's item may get its verdict after send returns, so verdict polls for it.
        assertEquals(Status.OK, verdict(waiting).getStatus());
        assertEquals("00000004", waiting.getOutputValues().get("requestType"));
    }

    @Test
    void requestWithoutWaitingItemFailsWithAnswerResultCode() {
        Result sent = send(client, ccr("nobody;1"));
        assertEquals(Status.FAILED, sent.getStatus());
        assertEquals(5030, sent.getResultCode());
    }

    @Test
    void experimentalResultDecidesWhenResultCodeIsAbsent() throws Exception {
        // Result-Code "0" leaves Result-Code out of the answer, so the 2001 inside
        // Experimental-Result (297) decides. The second case shows that having both makes it fail.
        waitFor(peer, map("Session-Id", "exp;1", "Result-Code", "0",
                "DiameterAnswer", avps("RequestData", avp(263, "exp;1"), group(297, avp(266, 10415), avp(298, 2001)))));
        Result sent = send(client, ccr("exp;1"));
        assertEquals(Status.OK, sent.getStatus());
        assertEquals(2001, sent.getResultCode());

        waitFor(peer, map("Session-Id", "exp;2", "Result-Code", "2001",
                "DiameterAnswer", avps("RequestData", avp(263, "exp;2"), group(297, avp(266, 10415), avp(298, 2001)))));
        sent = send(client, ccr("exp;2"));
        assertEquals(Status.FAILED, sent.getStatus());
        assertEquals("Answer contains both Experimental-Result and Result-Code AVPs.", sent.getMessage());
    }

    @Test
    void sessionIdMismatchFails() throws Exception {
        // The answer's Session-Id differs from the request's, and that alone fails the send.
        waitFor(peer, map("Session-Id", "mine;1", "Result-Code", "2001",
                "DiameterAnswer", avps("RequestData", avp(263, "other;1"))));
        Result sent = send(client, ccr("mine;1"));
        assertEquals(Status.FAILED, sent.getStatus());
        assertTrue(sent.getMessage().startsWith("SessionID mismatch!"), sent.getMessage());
    }

    @Test
    void requestsThatCannotGoOut() throws Exception {
        // Without Session-Id (263) the request gives OTHER, not EXCEPTION.
        Map<String, Object> noSessionId = map("RequestType", "CCR", "DiameterRequest", avps("RequestData", avp(416, 4)));
        assertEquals(Status.OTHER, send(client, noSessionId).getStatus());

        Result unknownType = send(client, map("RequestType", "XYZ", "DiameterRequest", avps("RequestData", avp(263, "x;1"))));
        assertEquals(Status.EXCEPTION, unknownType.getStatus());
        assertEquals("Request Type for the request could not be ascertained.", unknownType.getMessage());

        Result noRequest = send(client, map("RequestType", "CCR"));
        assertEquals(Status.EXCEPTION, noRequest.getStatus());

        // Writing "::1" into AVP 257 does not build a request.
        assertEquals(Status.EXCEPTION, send(client, ccr("address;1", avp(257, "::1"))).getStatus());

        // AVP 1345 text without ServiceProviderId cannot be built into a request.
        Result noServiceProvider = send(client, ccr("rcd;0", avp(1345, "SegmentId=1;TransactionId=2")));
        assertEquals(Status.EXCEPTION, noServiceProvider.getStatus());
        assertEquals("Unable to create Diameter Request from XML.", noServiceProvider.getMessage());
    }

    @Test
    void noAnswerWithinRequestTimeoutIsTimeout() throws Exception {
        // Result-Code "0" and no DiameterAnswer: the peer never answers, so the client's
        // requestTimeout of 1500 ms runs out.
        Result waiting = waitFor(peer, map("Session-Id", "silent;1", "Result-Code", "0"));
        long start = System.currentTimeMillis();
        Result sent = send(client, ccr("silent;1"));
        assertEquals(Status.TIMEOUT, sent.getStatus());
        // The 100 ms under requestTimeout allows for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 1400);
        assertEquals(Status.OK, waiting.getStatus());
        // A timed-out request must leave the request manager.
        assertEquals(0, client.getRequestManagerSize());
    }

    @Test
    void expectedAnswerDecidesByAvpValues() throws Exception {
        for (int grantedTime : new int[] { 3600, 60 }) {
            String sessionId = "expected;" + grantedTime;
            waitFor(peer, map("Session-Id", sessionId, "Result-Code", "2001",
                    "DiameterAnswer", avps("RequestData", avp(263, sessionId), group(431, avp(420, 3600)))));
            Map<String, Object> data = ccr(sessionId);
            // On the sending side, DiameterAnswer (root ResponseData) is the expected answer. The
            // send fails when the received values differ, as with 60 against the 3600 the peer
            // sends.
            data.put("DiameterAnswer", avps("ResponseData", avp(268, 2001),
                    "<AVP code=\"431\" value=\"\">" + avp(420, grantedTime) + "</AVP>"));
            assertEquals(grantedTime == 3600 ? Status.OK : Status.FAILED, send(client, data).getStatus());
        }
        // The same check on a grouped AVP written with group(), which has no value attribute.
        waitFor(peer, map("Session-Id", "expected;group", "Result-Code", "2001",
                "DiameterAnswer", avps("RequestData", avp(263, "expected;group"), group(431, avp(420, 3600)))));
        Map<String, Object> grouped = ccr("expected;group");
        grouped.put("DiameterAnswer", avps("ResponseData", avp(268, 2001), group(431, avp(420, 60))));
        assertEquals(Status.FAILED, send(client, grouped).getStatus());
        waitFor(peer, map("Session-Id", "expected;missing", "Result-Code", "2001"));
        Map<String, Object> data = ccr("expected;missing");
        // An expected AVP (281) that is absent from the answer fails the send and is logged with
        // its name.
        data.put("DiameterAnswer", avps("ResponseData", avp(281, "missing")));
        assertEquals(Status.FAILED, send(client, data).getStatus());
        assertTrue(logged("AVP is missing in DiameterAnswer.\n\texpected: avp,{"));
        assertTrue(logged("name=Error-Message"));
    }

    static Stream<Arguments> services() {
        // Each case is "Service;key=value;...". The part before the first ';' is the
        // ServiceProviderId, the other pairs become the Avro payload, and the last value is that
        // payload's customerId.
        return Stream.of(
                Arguments.of("CdrProcessingService;CustomerId=c1;ContractId=k1;CommunicationId=m1;TriggerTime=2026-12-10T10:00:00Z;"
                        + "UnitType=MONEY;UnitValue=1250;UnitExponent=-2;ChargingContextId=ctx;PayloadDuplicateDetectionId=d1;"
                        + "CdrInformation.FileName=f1;CdrInformation.RecordType=1;CdrInformation.OriginatingNode=n1;"
                        + "CdrInformation.SequenceNumber=7;CdrInformation.TimeStamp=t1;DynamicData.a=DYNAMIC_INTEGER:5;"
                        + "DynamicData.t=DYNAMIC_TIME:2026-12-10T10:00:00Z",
                        CdrProcessingServiceRequest.class, "c1"),
                Arguments.of("AccountAdjustmentService;CustomerId=c2;CommunicationId=m2;BillingAccountUpdate.BillingAccountId=b1;"
                        + "BillingAccountUpdate.DeltaValue=100;BillingAccountUpdate.Decimals=2;BillingAccountUpdate.Operation=1",
                        AccountAdjustmentServiceRequest.class, "c2"),
                Arguments.of("BalanceEnquiryService;CustomerId=c3;ContractId=k3;ProductId=p3;PayloadTransactionId=pt3;CommunicationId=m3",
                        BalanceEnquiryServiceRequest.class, "c3"),
                Arguments.of("ReratingService;CustomerId=c4;Rerating.Operation=CREATE_SHADOW_ACCOUNT;Rerating.OrderId=o4;Rerating.BaselineRef=b4",
                        ReratingServiceRequest.class, "c4"));
    }

    @ParameterizedTest
    @MethodSource("services")
    <T extends SpecificRecord> void remoteChargingDataGoesOutSerialized(String parameters, Class<T> payloadClass, String customerId)
            throws Exception {
        String service = parameters.substring(0, parameters.indexOf(';'));
        // The peer records AVP 1345 of the request as hex, so the serialized bytes can be decoded
        // here.
        Result waiting = waitFor(peer, map("Session-Id", "rcd;" + service, "Result-Code", "2001"), "1345", "data");
        Result sent = send(client, ccr("rcd;" + service,
                avp(1345, "ServiceProviderId=" + service + ";SegmentId=s;TransactionId=t;" + parameters.substring(service.length() + 1))));
        assertEquals(Status.OK, sent.getStatus());

        ServiceRequest request = decode(ByteHelper.hexToBytes(verdict(waiting).getOutputValues().get("data")), ServiceRequest.class);
        assertEquals(service, request.getServiceProviderId());
        // The payload bytes sit inside the ServiceRequest envelope and are decoded a second time
        // with the service's own class.
        T payload = decode(request.getPayloadData().getData().array(), payloadClass);
        assertEquals(customerId, payload.get(payload.getSchema().getField("customerId").pos()));
    }

    private static <T> T decode(byte[] data, Class<T> type) throws Exception {
        // Plain Avro binary decoding with no reused record or decoder.
        return new SpecificDatumReader<T>(type).read(null, DecoderFactory.get().binaryDecoder(data, null));
    }

    @Test
    void waitingItemsTakeRequestsBySessionIdElseInOrder() throws Exception {
        // first and second carry no Session-Id, so they take requests in the order they were
        // registered. bySessionId takes only "order;x".
        Result first = waitFor(peer, map("Result-Code", "2001"));
        Result second = waitFor(peer, map("Result-Code", "2001"));
        Result bySessionId = waitFor(peer, map("Session-Id", "order;x", "Result-Code", "2001"));

        send(client, ccr("order;y"));
        assertEquals(Status.OK, verdict(first).getStatus());
        assertEquals(Status.NONE, second.getStatus());
        // "order;x" goes to its keyed item even though the older unkeyed item second is still
        // free.
        send(client, ccr("order;x"));
        assertEquals(Status.OK, verdict(bySessionId).getStatus());
        assertEquals(Status.NONE, second.getStatus());
        assertEquals(Status.OK, send(client, ccr("order;z")).getStatus());
        assertEquals(Status.OK, verdict(second).getStatus());
    }

    @Test
    void requestValidationPicksResultCodeAndAnswer() throws Exception {
        for (int requestType : new int[] { 4, 1 }) {
            String sessionId = "valid;" + requestType;
            // DiameterRequest here is what the request must hold, namely CC-Request-Type 4. When
            // it does not, the peer answers with Result-Code-Invalid and DiameterAnswer-Invalid,
            // and the waiting item fails.
            Result waiting = waitFor(peer, map("Session-Id", sessionId, "Result-Code", "2001", "Result-Code-Invalid", "5004",
                    "DiameterRequest", avps("RequestData", avp(416, 4)),
                    "DiameterAnswer", avps("RequestData", avp(263, sessionId), group(431, avp(420, 60))),
                    "DiameterAnswer-Invalid", avps("RequestData", avp(263, sessionId), avp(281, "bad request"))));
            Map<String, Object> data = ccr(sessionId);
            data.put("DiameterRequest", avps("RequestData", avp(263, sessionId), avp(416, requestType)));
            Result sent = send(client, data, "431.420", "granted", "281", "error");
            verdict(waiting);
            if (requestType == 4) {
                assertEquals(Status.OK, waiting.getStatus());
                assertEquals(2001, sent.getResultCode());
                assertEquals(Map.of("granted", "0000003c"), sent.getOutputValues());
            } else {
                assertEquals(Status.FAILED, waiting.getStatus());
                assertEquals("Diameter Request did not pass validation.", waiting.getMessage());
                assertEquals(5004, sent.getResultCode());
                // Octet output of "bad request" is its bytes in hex.
                assertEquals(Map.of("error", ByteHelper.bytesToHex("bad request".getBytes())), sent.getOutputValues());
            }
        }
    }

    @Test
    void requestWithoutSessionIdIsAnsweredMissingAvp() throws Exception {
        // Calls processRequest directly, with no network. A bare request without Session-Id gets
        // 5005.
        DiameterAnswer answer = peer.processRequest(new DiameterStack().createDiameterRequest(272, 4));
        assertEquals(5005, answer.getResultCode());
    }

    @Test
    void timedOutWaitingItemTakesNoRequest() throws Exception {
        Result waiting = waitFor(peer, map("Result-Code", "2001"));
        // After timeout the item no longer takes requests, so the peer answers with its
        // answerResultCode 5030.
        peer.timeout(waiting);
        Result sent = send(client, ccr("late;1"));
        assertEquals(Status.TIMEOUT, waiting.getStatus());
        assertEquals(5030, sent.getResultCode());
    }

    @Test
    void peersArePickedByStatePeerIdAndFallback() throws Exception {
        String primaryAt = "127.0.0.2:" + freePort("127.0.0.2");
        String ownAt = "127.0.0.3:" + freePort("127.0.0.3");
        // The primary at primaryAt is not listening yet, so the first requests without PeerId go
        // to the secondary, the shared peer. primaryReconnectTime 1500 delays going back to the
        // primary after it returns.
        Diameter switching = diameter(diameterSettings(ownAt, primaryAt, "waitForCEATimeout", "1000",
                "secondaryDestRealm", realm(peerAt), "secondaryDestURI", "aaa://" + peerAt,
                "primaryFallbackEnabled", "true", "primaryReconnectTime", "1500"));
        Diameter primary = null;
        try {
            assertAnsweredBy(peer, switching, "peers;1", null);
            primary = diameter(diameterSettings(primaryAt, ownAt, "waitForCEATimeout", "0"));
            assertTrue(logged("Primary peer connected: aaa://" + primaryAt));
            assertAnsweredBy(primary, switching, "peers;2", "primary");
            assertAnsweredBy(peer, switching, "peers;3", "secondary");
            // PeerId "ignore" with AVP 283 holding the primary's realm reaches the primary.
            assertAnsweredBy(primary, switching, "peers;4", "ignore", avp(283, realm(primaryAt)));

            // Cleared so that only lines from this disconnect and reconnect can match.
            Plugins.LOG.clear();
            primary.terminate();
            assertTrue(logged("Primary peer [aaa://" + primaryAt + "] disconnected"));
            assertAnsweredBy(peer, switching, "peers;5", null);
            Plugins.LOG.clear();
            primary = diameter(diameterSettings(primaryAt, ownAt, "waitForCEATimeout", "0"));
            assertTrue(logged("Primary peer connected: aaa://" + primaryAt));
            // 200 ms after reconnecting is inside the 1500 ms primaryReconnectTime, so the
            // secondary still answers.
            Thread.sleep(200);
            assertAnsweredBy(peer, switching, "peers;6", null);
            // 1900 ms after reconnecting is past 1500 ms, so the primary answers again.
            Thread.sleep(1700);
            assertAnsweredBy(primary, switching, "peers;7", null);
        } finally {
            switching.terminate();
            if (primary != null) {
                primary.terminate();
            }
        }
    }

    /**
     * Registers the waiting item on answering before sending, so the request has an item to take
     * it. PeerId is set only when it is given.
     */
    private static void assertAnsweredBy(Diameter answering, Diameter sending, String sessionId, String peerId, String... avps)
            throws Exception {
        Result waiting = waitFor(answering, map("Session-Id", sessionId, "Result-Code", "2001"));
        Map<String, Object> data = ccr(sessionId, avps);
        if (peerId != null) {
            data.put("PeerId", peerId);
        }
        assertEquals(Status.OK, send(sending, data).getStatus(), sessionId);
        assertEquals(Status.OK, waiting.getStatus(), sessionId);
    }

    @Test
    void linkFailureMarksRequestsFailedWhileTheLinkIsDown() throws Exception {
        String ownAt = "127.0.0.4:" + freePort("127.0.0.4");
        String deadAt = "127.0.0.5:" + freePort("127.0.0.5");
        // The secondary at deadAt never connects. With linkFailureEnabled, a request routed to it
        // fails at once with a message instead of timing out.
        Diameter diameter = diameter(diameterSettings(ownAt, peerAt, "linkFailureEnabled", "true",
                "secondaryDestRealm", realm(deadAt), "secondaryDestURI", "aaa://" + deadAt));
        try {
            Map<String, Object> data = ccr("link;1");
            data.put("PeerId", "secondary");
            Result sent = send(diameter, data);
            assertEquals(Status.FAILED, sent.getStatus());
            assertEquals("Link to the destination peer is down.", sent.getMessage());
            // The primary link is up and still serves requests.
            assertAnsweredBy(peer, diameter, "link;2", null);
        } finally {
            diameter.terminate();
        }
    }

    @Test
    void settingsReachTheCer() throws Exception {
        String ownAt = "127.0.0.6:" + freePort("127.0.0.6");
        // A plain socket stands in for the peer so the raw CER bytes can be read. It never
        // answers, hence waitForCEATimeout 0.
        try (ServerSocket fakePeer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.7"))) {
            // "(int)" gives the config. setting an int value. An unknown config. key is only
            // logged and does not refuse the start.
            Diameter diameter = diameter(diameterSettings(ownAt, "127.0.0.7:" + fakePeer.getLocalPort(), "waitForCEATimeout", "0",
                    "additionalAppIDs", "0,3,0", "additionalVendorIDs", "10415;193",
                    "config.OwnProductName", "Configured", "config.OwnVendorID", "(int)193", "config.NoSuchSetting", "(int)1"));
            try (Socket socket = fakePeer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The Diameter header's first word is a version byte and a 24-bit message length.
                // The mask keeps only the length, which includes the header.
                byte[] bytes = new byte[in.readInt() & 0xFFFFFF];
                // That word has already been read, so it is written back with version 1 before
                // decoding the whole message.
                ByteBuffer.wrap(bytes).putInt(1 << 24 | bytes.length);
                in.readFully(bytes, 4, bytes.length - 4);
                DiameterMessage cer = DiameterMessage.decode(bytes);

                assertEquals(257, cer.getCommandCode());
                assertEquals("Configured", cer.getAvp(269).getAsUTF8String());
                assertEquals(193, cer.getAvp(266).getAsInt());
                List<Integer> vendors = values(cer, 265);
                assertTrue(vendors.contains(10415) && vendors.contains(193), vendors.toString());
                // additionalAppIDs "0,3,0" shows up as Acct-Application-Id 3 in the CER.
                assertTrue(values(cer, 259).contains(3), "Acct-Application-Id 3");
                assertTrue(logged("Could not set Arbitrary Diameter Setting config.NoSuchSetting"));
            } finally {
                diameter.terminate();
            }
        }
    }

    private static List<Integer> values(DiameterMessage message, int code) {
        // An AVP that cannot be read as an int gives -1 instead of failing the stream.
        return message.stream().filter(avp -> avp.getAvpCode() == code).map(avp -> {
            try {
                return avp.getAsInt();
            } catch (Exception e) {
                return -1;
            }
        }).collect(Collectors.toList());
    }

    @Test
    void mbeanShowsWaitingItemsAndTerminateUnregistersIt() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Plug-in MBeans are named by the plug-in's hashCode.
        ObjectName peerName = new ObjectName("cmg.tools.ffs:type=Plugins,group=Diameter,name=" + peer.hashCode());
        // Result-Code "0": no answer, so the request stays in flight until requestTimeout (1500
        // ms).
        Result waiting = waitFor(peer, map("Session-Id", "jmx;1", "Result-Code", "0"));
        assertEquals(1, server.getAttribute(peerName, "CallbackReferencesSize"));

        String ownAt = "127.0.0.8:" + freePort("127.0.0.8");
        Diameter diameter = diameter(diameterSettings(ownAt, peerAt));
        ObjectName name = new ObjectName("cmg.tools.ffs:type=Plugins,group=Diameter,name=" + diameter.hashCode());
        Thread sending = new Thread(() -> send(diameter, ccr("jmx;1")));
        sending.start();
        // Polls for up to 1 s (100 × 10 ms) for the send on the other thread to register its
        // request.
        for (int i = 0; i < 100 && (Integer) server.getAttribute(name, "RequestManagerSize") == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, server.getAttribute(name, "RequestManagerSize"));
        sending.join();
        assertEquals(0, server.getAttribute(name, "RequestManagerSize"));
        assertEquals(Status.OK, waiting.getStatus());

        diameter.terminate();
        assertFalse(server.isRegistered(name));
        // Binding the port again shows that terminate closed the stack's listener.
        new ServerSocket(Integer.parseInt(ownAt.split(":")[1]), 1, InetAddress.getByName("127.0.0.8")).close();
    }

    @Test
    void stackLogLinesReachTheFfsLogfile() throws Exception {
        String ownAt = "127.0.0.10:" + freePort("127.0.0.10");
        diameter(diameterSettings(ownAt, peerAt)).terminate();
        assertTrue(logged(DiameterLogger.PREFIX + "Diameter stack started, listening on /" + ownAt));
    }

    @Test
    void protocolDictionaryServesTheSameJobs(@TempDir Path folder) throws Exception {
        Path dictionary = folder.resolve("online.xml");
        // A minimal dictionary that holds only Session-Id, Result-Code and CC-Request-Type with
        // EVENT_REQUEST is still enough for a send and its answer.
        Files.writeString(dictionary, "<Protocol name=\"Diameter\">"
                + "<AVP_Def code=\"263\" name=\"Session-Id\" type=\"UTF8String\"/>"
                + "<AVP_Def code=\"268\" name=\"Result-Code\" type=\"Unsigned32\"/>"
                + "<AVP_Def code=\"416\" name=\"CC-Request-Type\" type=\"Enumerated\">"
                + "<EnumValue value=\"4\" comment=\"EVENT_REQUEST\"/></AVP_Def></Protocol>");
        String ownAt = "127.0.0.9:" + freePort("127.0.0.9");
        Diameter diameter = diameter(diameterSettings(ownAt, peerAt, "dictionaryPath", dictionary.toString()));
        try {
            waitFor(peer, map("Session-Id", "online;1", "Result-Code", "2001"));
            Result sent = send(diameter, ccr("online;1"), "268", "resultCode");
            assertEquals(Status.OK, sent.getStatus(), sent + " " + sent.getIncommingTrafficData());
            assertEquals("000007d1", sent.getOutputValues().get("resultCode"));
            assertTrue(sent.getOutgoingTrafficData().contains("value-name=\"EVENT_REQUEST\""));
            assertNotNull(sent.getIncommingTrafficData());
        } finally {
            diameter.terminate();
        }
    }
}
