/*
 * Robolectric tests of signing in: from the list to the login screen, entering a phone number,
 * checking the texted code and resending it. The helper openVerify drives a new number to the
 * verify screen, and code and outbox read the codes texted to it. Each test uses its own number.
 */
package com.telvaro.sharedconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvaro.sharedconnect.activities.LoginActivity;
import com.telvaro.sharedconnect.activities.MainActivity;
import com.telvaro.sharedconnect.activities.VerifyActivity;
import com.telvaro.sharedconnect.helper.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    // from the launcher to the verify screen of a new user
    private static VerifyActivity openVerify(String number) throws Exception {
        openList();
        LoginActivity login = next();
        type(login, R.id.phone_edit, "(201) " + number.substring(3));
        click(login, R.id.share_btn);
        return next();
    }

    @Test
    public void signInSendsTheNumberAndOpensVerify() throws Exception {
        VerifyActivity verify = openVerify("2015550101");
        Intent intent = verify.getIntent();
        // The formatted input is passed on as bare digits.
        assertEquals("2015550101", intent.getStringExtra("phone_number"));
        assertTrue(Integer.parseInt(intent.getStringExtra("phone_id")) > 0);
        assertTrue(code("2015550101").matches("\\d{6}"));
    }

    @Test
    public void invalidNumberAlertsWithoutRequest() throws Exception {
        // Text count taken first, so an equal count afterwards proves nothing was sent.
        int texts = outbox().size();
        openList();
        LoginActivity login = next();
        type(login, R.id.phone_edit, "12345");
        click(login, R.id.share_btn);
        assertEquals("Invalid phone number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(texts, outbox().size());
        // Null means the login screen started no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void verifySavesTheUserAndOpensTheList() throws Exception {
        VerifyActivity verify = openVerify("2015550102");
        type(verify, R.id.ed_verify_code, code("2015550102"));
        click(verify, R.id.share_btn);
        assertEquals("2015550102", Utils.getLoggedinUserObj(verify).getString("phone_number"));
        assertTrue(verify.isFinishing());
        // After a correct code the verify screen closes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifyRejectsACodeOfAnotherLengthAndAWrongCode() throws Exception {
        VerifyActivity verify = openVerify("2015550103");
        // Five digits fail the length check with "Invalid code", a different message from the
        // wrong-code case below.
        type(verify, R.id.ed_verify_code, "12345");
        click(verify, R.id.share_btn);
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is sure to differ from the real one.
        String wrong = code("2015550103").equals("000000") ? "111111" : "000000";
        type(verify, R.id.ed_verify_code, wrong);
        click(verify, R.id.share_btn);
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        // No user is saved after either rejection.
        assertNull(Utils.getLoggedinUserObj(verify));
    }

    @Test
    public void resendTextsANewCode() throws Exception {
        VerifyActivity verify = openVerify("2015550104");
        int texts = outbox().size();
        click(verify, R.id.resend_btn);
        assertEquals("A new verification code has been sent", ShadowToast.getTextOfLatestToast());
        assertEquals(texts + 1, outbox().size());
        // The new text is the one at index texts, and it carries the number after its prefix.
        assertTrue(outbox().get(texts).startsWith("1 2015550104 "));
    }
}
