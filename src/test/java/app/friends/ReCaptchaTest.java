/*
 * Tests the ReCaptcha widget against the test server: show asks for a challenge image and checks
 * the /login/cp_image request named it, verify sends an answer and returns the callback's ok flag
 * and next challenge, and answer reads the solution server.state holds for a challenge. One widget
 * serves the whole test, so getChallenge reflects the last challenge shown.
 */
package app.friends;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ReCaptcha;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReCaptchaTest extends ServerTestBase {
   private final ReCaptcha captcha = new ReCaptcha(App.getContext());

   private void show(String challenge) throws Exception {
      // The callbacks fill AtomicReferences that start null, so a null means the callback has not
      // run yet.
      AtomicReference<Boolean> shown = new AtomicReference<>();
      captcha.showChallengeAsync(challenge, shown::set);
      TestServer.await(() -> shown.get() != null);
      assertTrue(shown.get());
      assertEquals(challenge, ((JSONObject) server.last("/login/cp_image").json()).getString("c"));
   }

   private Object[] verify(String answer) throws Exception {
      AtomicReference<Object[]> result = new AtomicReference<>();
      captcha.verifyAnswerAsync(answer, (ok, next) -> result.set(new Object[]{ok, next}));
      TestServer.await(() -> result.get() != null);
      return result.get();
   }

   private String answer(String challenge) throws Exception {
      return server.state.getJSONObject("captchas").getString(challenge);
   }

   /** The server's image is shown (doubled); a wrong answer brings a new challenge, a right one stores the token. */
   @Test
   public void showsTheImageAndVerifiesAnswers() throws Exception {
      assertThrows(IllegalArgumentException.class, () -> captcha.showChallengeAsync("", null));
      show("c1");
      Bitmap shown = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
      assertEquals(300, shown.getWidth()); // the server's image is 150 x 50
      assertEquals(100, shown.getHeight());

      // Appending X spoils the answer: the result is false with a different challenge, and no
      // token is stored.
      Object[] wrong = verify(answer("c1") + "X");
      assertEquals(false, wrong[0]);
      String next = (String) wrong[1];
      assertNotEquals("c1", next);
      assertEquals("", App.prefs.getToken());

      show(next);
      assertEquals(next, captcha.getChallenge());
      // The lowercased answer is still accepted; success brings no next challenge and a hex token
      // shared by session and prefs.
      Object[] right = verify(answer(next).toLowerCase());
      assertEquals(true, right[0]);
      assertNull(right[1]);
      assertTrue(App.session.getToken().matches("[0-9a-f]+"));
      assertEquals(App.prefs.getToken(), App.session.getToken());
   }
}
