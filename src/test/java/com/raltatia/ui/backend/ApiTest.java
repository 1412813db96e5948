/*
 * Checks that Api.authenticate hands a server error answer, here a 401 for wrong credentials, to
 * its success listener as a JSON object, and never calls the error listener.
 */
package com.raltatia.ui.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltatia.ui.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void anErrorAnswerReachesTheSuccessListener() throws Exception {
        Wait.freshBackend();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        Api.getInstance(RuntimeEnvironment.getApplication()).authenticate("alice", "wrong", answer::set,
                error -> fail("error listener: " + error));
        Wait.until(() -> answer.get() != null);
        // Status and reason are read from the JSON body the success listener received.
        assertEquals(401, answer.get().getInt("status"));
        assertEquals("Invalid username or password", answer.get().getString("reason"));
    }
}
