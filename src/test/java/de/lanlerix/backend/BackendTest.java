package de.lanlerix.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lanlerix.AppRun;
import de.lanlerix.StandIn;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.LanlerixPreferences;

/** Registration hands out the token that every later call sends; a token the backend doesn't know is refused. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Rule
    public final TestRule process = AppRun.process();

    /** Runs a blocking Backend call off the main thread (as the app's tasks do) while the main looper delivers. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        StandIn.waitFor("backend call", 30, task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void registrationStoresTheTokenThatLaterCallsSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Backend backend = Backend.getInstance(app);
        final String id = "unit-" + System.nanoTime();

        User user = offMain(() -> backend.sendRegistrationRequest("z" + id, Arrays.asList("G_" + id)));

        assertEquals("z" + id, user.getDevices().get(0).getId());
        String token = LanlerixPreferences.getInstance(app).getString(Constants.LANLERIX_TOKEN, null);
        assertNotNull(token);
        assertTrue(AppRun.call("GET", "/user", token, null).contains("\"z" + id + "\""));
        assertEquals(user, offMain(backend::getUserBlocking));
    }

    @Test
    public void aMadeUpTokenIsRefusedWith401() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LanlerixPreferences.getInstance(app).storeString(Constants.LANLERIX_TOKEN, "made-up-" + System.nanoTime());
        final Backend backend = Backend.getInstance(app);

        try {
            offMain(backend::getUserBlocking);
            fail("the backend took a made-up token");
        } catch (ExecutionException e) {
            // JsonRequest hands the refusal on as a plain VolleyError with the (unzipped) error body
            VolleyError refusal = (VolleyError) e.getCause();
            assertEquals(401, refusal.networkResponse.statusCode);
            assertEquals(ErrorCode.SERVER_ERROR, VolleyErrorHelper.getErrorCode(e));
        }
    }
}
