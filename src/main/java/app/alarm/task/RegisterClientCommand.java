/*
 * Registers the device with the server. Before sending, it fills the request with device
 * identifiers and, when one is available, a Firebase push token. sendRequest blocks on a latch
 * until the token lookup reports back, and the token callback writes into the same request object
 * that is then sent. handleResponse checks the result, the echoed phone number and the
 * subscription flag, and records whether the token was delivered.
 */
package app.alarm.task;

import android.content.Context;
import android.text.TextUtils;

import app.device.DeviceIdUtils;
import app.device.AppUtils;
import app.core.AppContext;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.response.RegisterClientResponse;

import eu.obrazo.skygdandroid.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

import app.callback.RegisterClientCallback;

import com.google.android.gms.tasks.Task;

public class RegisterClientCommand extends HttpCommand<RegisterClientCallback, RegisterClientResponse> {
    private final RegisterClientRequest request;

    public RegisterClientCommand(Context context, RegisterClientRequest request) {
        super(context,null);
        this.request =request;
    }

    @Override
    protected Response sendRequest() {
        // The stored phone number is padded into the sim id field; the same stored value is what
        // handleResponse later compares against the server's reply.
        String userIdentifier = settingsStore.getString("phonenumber");
        request.setSimid(DeviceIdUtils.getPaddedId(userIdentifier));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setVersion(AppUtils.getVersionInfo()
        );
        try {
            // The complete listener counts down on both success and failure. On failure the
            // failure listener also counts down, which does nothing on a latch already at zero.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenReceived(countDownLatch, task))
                    .addOnFailureListener(exception -> onTokenFailed(countDownLatch, exception));
            // await has no timeout, so this thread waits until a Firebase listener runs. If the
            // wait is interrupted or anything throws, the request is still sent, possibly without
            // a device token.
            countDownLatch.await();
        }catch (RuntimeExecutionException e){
            logger.error("exception when firebase get token",e);
        } catch (IllegalStateException|InterruptedException e) {
            logger.error("interrupted exception in during of awaiting countDownLatch ",e);
        } catch (Exception e){
            logger.error("unknown exception when try to register token",e);
        }
        logger.info("request:" + request.toString());
        return apiService.requestRegisterClient(request);
    }

    private void onTokenReceived(CountDownLatch countDownLatch, Task task) {
        try {
            // getResult throws when the task failed, so the call is caught here. The countDown in
            // finally keeps the sending thread from waiting forever on that path.
            String token = (String) task.getResult();
            logger.info("onSuccess GCM Registration Token received");
            request.setDevicetoken(token);
            // The token is also saved under PUSH_TOKEN, so it can be read outside this request.
            AppContext.getInstance().getPreferenceStore().putString("PUSH_TOKEN", token);
        } catch (Exception e) {
            logger.error("exception in firebase get token", e);
        } finally {
            countDownLatch.countDown();
        }
    }

    private void onTokenFailed(CountDownLatch countDownLatch, Exception e) {
        logger.error("onFailure GCM Registration Token: ", e);
        countDownLatch.countDown();
    }

    @Override
    protected void handleResponse(RegisterClientResponse response) {
        String result = response.getResult();
        String isEnabled = response.getRespenabled();
        if(!TextUtils.isEmpty(result)) {
            if("OK".equals(result)){
                settingsStore.getString("phonenumber");
                // The echoed phone number must equal the stored one, and a mismatch is reported as
                // not registered.
                if (!response.getPhoneno().equals(settingsStore.getString("phonenumber"))) {
                    listener.postFailure(requestId, context.getString(R.string.UserNotRegistered));
                } else if ("no".equalsIgnoreCase(isEnabled)) {
                    listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
                }else {
                    listener.postSuccess(getRequestId(), response);
                    // IS_PUSH_TOKEN_SENT is set only after a full success, and only if a token
                    // made it into the request.
                    if (!TextUtils.isEmpty(request.getDevicetoken()))
                        settingsStore.putBoolean("IS_PUSH_TOKEN_SENT", true);
                }
            } else { /* Error*/
                listener.postFailure(requestId, context.getString(R.string.UserNotRegistered));
            }
        } else {
            // An empty result is reported as a parse error with the response attached; a non-empty
            // result other than OK gives the not-registered message instead.
            listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }

    @Override
    protected RegisterClientResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(RegisterClientResponse.class, response.getBody().in(), strict);
    }
}
