/*
 * Exercises the SDK's request client end to end against a BackendServer run in-process. setUp puts
 * the transmission key, cipher and transformation into system properties and gives the server the
 * same three, so client and server encrypt alike. It then points talrato.api.url at the started
 * server's base URL, and tearDown stops the server. send turns a JSON object into request
 * parameters and blocks on an Outcome for the value or failure. signUpAndLogIn builds on send and
 * stores the login's access token in ApiFactory for the requests that follow.
 */
package com.talrato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrato.backend.BackendServer;
import com.talrato.placey.service.Backend.Outcome;
import com.talrato.sdk.api.EventApi2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API client against the backend replacement, started in-process on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

  private BackendServer server;

  @Before
  public void setUp() throws Exception {
    System.setProperty("talrato.api.key", "test-transmission-key");
    System.setProperty("talrato.api.tx_cipher", "Blowfish");
    System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
    server = new BackendServer(0, "test-transmission-key", "Blowfish", "Blowfish/ECB/NoPadding");
    server.start();
    System.setProperty("talrato.api.url", server.baseUrl());
    // The token is held by ApiFactory across tests, so it is cleared here to keep an earlier
    // test's login from carrying over.
    ApiFactory.setAccessToken(null);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static Outcome<JSONObject> send(String path, JSONObject body) throws Exception {
    ApiRequest request = ApiFactory.newRequest("s1", path);
    RequestParams params = RequestParams.create();
    // Copies every top-level key of body, with its value as it stands, into the request
    // parameters.
    for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) {
      String key = k.next();
      params.put(key, body.get(key));
    }
    request.setParams(params);
    Outcome<JSONObject> out = new Outcome<>();
    // then(out) hands the answer or the failure to out. await blocks until one arrives and returns
    // out, whose value or failure field the tests read.
    request.awaitJSONObjectResponse().then(out);
    return out.await();
  }

  private static String signUpAndLogIn(String id, String uid) throws Exception {
    JSONObject account = new JSONObject().put("type", "fm_id").put("id", id).put("password", "pw-" + id);
    // account is copied through toString before the sign-up fields are added. JSONObject.put
    // changes the object it is called on, and account is sent again, unchanged, to log in.
    Outcome<JSONObject> signUp = send("account/sign_up", new JSONObject(account.toString()).put("name", "N " + uid).put("uid", uid).put("email", id + "@example.test"));
    assertEquals(uid, signUp.value.getJSONObject("user").getString("uid"));
    Outcome<JSONObject> login = send("account/login", account);
    String token = login.value.getString("access_token");
    ApiFactory.setAccessToken(token);
    // Answers user_id, the server's id for the user, not the uid chosen at sign-up.
    return login.value.getJSONObject("user").getString("user_id");
  }

  @Test
  public void signUpThenLogInThenQueryOwnProfile() throws Exception {
    String userId = signUpAndLogIn("ann", "ann.uid");
    Outcome<JSONObject> profile = send("profile/query", new JSONObject().put("user_id", userId));
    assertEquals("ann.uid", profile.value.getJSONObject("user").getString("uid"));
    assertEquals("ann@example.test", profile.value.getJSONObject("profile").getJSONObject("private_info").getString("email"));
  }

  @Test
  public void anAnswerThatComesBeforeTheNextHandlerIsChainedReachesIt() throws Exception {
    ApiRequest request = ApiFactory.newRequest("s1", "account/is_user_id_available");
    request.setParams(RequestParams.create().put("uid", "free.uid"));
    java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
    ApiCallback<JSONObject> first = request.awaitJSONObjectResponse().then(new ApiCallback<JSONObject>() {
      @Override public void onCompleted(JSONObject v) { complete(v); answered.countDown(); }
    });
    assertTrue(answered.await(10, java.util.concurrent.TimeUnit.SECONDS));  // the request is sent before then() is called

    // first has already completed by now, and chaining another handler onto it must still deliver
    // the answer already received.
    Outcome<JSONObject> later = first.then(new Outcome<>());
    assertTrue(later.await().value.getBoolean("success"));
  }

  @Test
  public void wrongPasswordReachesCallerAsApiError() throws Exception {
    signUpAndLogIn("bob", "bob.uid");
    Outcome<JSONObject> login = send("account/login", new JSONObject().put("type", "fm_id").put("id", "bob").put("password", "nope"));
    assertNotNull(login.failure);
    // The failure's event is the ApiError whose code names the reason.
    assertEquals(ApiError.INCORRECT_ACCOUNT_OR_PASSWORD, ((ApiError) login.failure.getEvent()).code);
  }

  @Test
  public void aReplyThatIsNotJsonReachesTheCallerAsAFailure() throws Exception {
    server.stop();
    server = new BackendServer(0, "another-server-key", "Blowfish", "Blowfish/ECB/NoPadding");  // its replies decrypt to no JSON
    server.start();
    System.setProperty("talrato.api.url", server.baseUrl());
    // The caller is expected to receive the unreadable reply as a failure rather than as a value.
    assertNotNull(send("account/is_user_id_available", new JSONObject().put("uid", "free.uid")).failure);
  }

  @Test
  public void badSessionIsRefused() throws Exception {
    // A token the server never issued must be refused with INVALID_TOKEN, even for a call that
    // sends no parameters.
    ApiFactory.setAccessToken("not-a-session");
    Outcome<JSONObject> status = send("profile/get_user_status", new JSONObject());
    assertEquals(ApiError.INVALID_TOKEN, ((ApiError) status.failure.getEvent()).code);
  }

  @Test
  public void eventIsLoggedForTheSessionUser() throws Exception {
    signUpAndLogIn("cid", "cid.uid");
    Outcome<Boolean> logged = new Outcome<>();
    EventApi2.logEvent("owner", "407", "post-1", "place-1", "", 0, "", "feed").then(logged);
    assertTrue(logged.await().value);
    // The count is asked for under the same session, and exactly one logged event is expected.
    assertEquals(1, send("event/count", new JSONObject()).value.getInt("count"));
  }
}
