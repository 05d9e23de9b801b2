/*
 * Builds a client update request the way the app builds its heartbeat and checks which listener
 * callback each server outcome reaches. A good answer arrives as a parsed response, and an unknown
 * user as the error body. A cancelled subscription arrives as a message string, a stopped server
 * as a connection error type, and an answer with a non-numeric interval as a parse error type. The
 * update helper queues whatever object its callback receives and asserts that no second result
 * follows. Each test starts its own server.
 */
package app.alarm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.response.ClientUpdateResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alarmcentre.AlarmCentreServer;
import app.callback.ClientUpdateCallback;
import app.command.Command;
import app.core.AppContext;
import app.device.DeviceIdUtils;

/**
 * HttpCommand's result mapping, through a client update (heartbeat) against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCommandTest {

    /**
     * Holds the custom clients data for the parse-error case and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reassigned whenever a test starts a new server; tearDown stops only the last one assigned.
     */
    private AlarmCentreServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends a heartbeat for the phone number as the app does and returns what reached the listener. */
    private Object update(String phonenumber) throws InterruptedException {
        ClientUpdateRequest request = new ClientUpdateRequest();
        // The simid is the padded form of the phone number, as the app sends it.
        request.setSimid(DeviceIdUtils.getPaddedId(phonenumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setBattery("80");
        // A blocking queue lets the test thread wait for a callback that may run on another
        // thread.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        ClientUpdateCommand command = new ClientUpdateCommand(RuntimeEnvironment.getApplication(), request);
        // Each override calls super and then queues what it received, so the type of the queued
        // object tells which callback fired.
        command.setListener(new ClientUpdateCallback() {
            @Override
            public void postSuccess(String requestId, ClientUpdateResponse result) {
                super.postSuccess(requestId, result);
                results.add(result);
            }

            @Override
            public void postFailure(String requestId, ClientUpdateResponse result, Command.ErrorType errorType) {
                super.postFailure(requestId, result, errorType);
                results.add(errorType);
            }

            @Override
            public void postFailure(String requestId, String message) {
                super.postFailure(requestId, message);
                results.add(message);
            }

            @Override
            public void postFailure(String requestId, ErrorResponse errorResponse) {
                super.postFailure(requestId, errorResponse);
                results.add(errorResponse);
            }
        });
        AppContext.getInstance().getCommandManager().startCommand(command);
        // Null if no callback arrives within 10 s.
        Object result = results.poll(10, TimeUnit.SECONDS);
        // One result only: the manager adds none once one is posted.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        return result;
    }

    @Test
    public void typedAnswerReachesTheListenerAsSuccess() throws Exception {
        server = TestSupport.startServer();
        ClientUpdateResponse response = (ClientUpdateResponse) update("+4520000001");
        assertEquals("yes", response.getRespenabled());
        // 900 is the interval in the server's default client data.
        assertEquals(900, response.getNextupdate());
        assertEquals("80", server.clientValue("+4520000001", "battery"));
    }

    @Test
    public void errorBodyBadAnswerRefusalAndCancelledSubscriptionEachReachTheListenerAsMapped() throws Exception {
        server = TestSupport.startServer();
        // An unknown number comes back as an ErrorResponse carrying the server's message.
        assertEquals("User doesnt exist", ((ErrorResponse) update("+4529999999")).getMessage());
        // A cancelled subscription reaches the string-message callback with the localized text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_subscription_canceled), update("+4520000002"));
        // With the server stopped its port refuses connections, which maps to ERROR_CONNECTION.
        server.stop();
        assertEquals(Command.ErrorType.ERROR_CONNECTION, update("+4520000001"));

        // A heartbeat interval that is no number: neither the answer nor an error body can be read.
        File clients = folder.newFile("clients.xml");
        // This client has access code 1 and the interval "soon", which the client cannot read as a
        // number.
        Files.write(clients.toPath(), "<clients><client phonenumber=\"+4520000003\" accesscode=\"1\" nextupdate=\"soon\"/></clients>"
                .getBytes(StandardCharsets.UTF_8));
        // Replaces the stopped server, so tearDown stops this one.
        server = TestSupport.startServer(clients);
        assertEquals(Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE, update("+4520000003"));
    }
}
