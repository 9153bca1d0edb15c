/*
 * Drives PhoneAccountActivity's account form through Compose semantics against a LocalCloudServer
 * that setUp installs after AndroidKeyStoreProvider and tearDown closes. Helpers find fields by
 * their label text, and they tell the mode chip from the submit button by index because both carry
 * the same string. The tests cover register, log out, log in and a restored session, then the
 * form's refusals, then the app card's version, manual update check and feedback mail intent.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.R
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.ActivityRun
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneAccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use inside a test rather than when the test instance is built.
     */
    private val run by lazy { ActivityRun(compose) }
    private lateinit var server: LocalCloudServer

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server = LocalCloudServer.install()
    }

    @After
    fun tearDown() = server.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun openMineTab() = run.start(Intent(app, PhoneAccountActivity::class.java))

    /**
     * Clears before typing so the field holds exactly value even when an earlier round filled it,
     * which happens several times in the second test.
     */
    private fun type(label: Int, value: String) {
        val field = compose.onNode(hasSetTextAction() and hasText(text(label)))
        field.performTextClearance()
        field.performTextInput(value)
    }

    /** The mode chip comes first, then the submit button with the same label. */
    private fun chooseModeAndFill(mode: Int, email: String, password: String) {
        // Waiting for the email label makes sure the form is composed before the chip is clicked.
        run.waitForText(text(R.string.bpf_account_email))
        compose.onAllNodesWithText(text(mode))[0].performSemanticsAction(SemanticsActions.OnClick)
        type(R.string.bpf_account_email, email)
        type(R.string.bpf_account_password, password)
    }

    private fun submit(mode: Int) {
        compose.onAllNodesWithText(text(mode))[1].performSemanticsAction(SemanticsActions.OnClick)
        run.settle()
    }

    @Test
    fun registerLogOutLogInAndTheSessionIsRestored() {
        val first = openMineTab()
        chooseModeAndFill(R.string.bpf_v1_6a_mode_register, "mum@example.com", "secret-1")
        // The name typed here is what the next wait looks for, so its appearance shows that the
        // account screen took the registration.
        type(R.string.bpf_account_display_name, "妈妈")
        submit(R.string.bpf_account_register)
        run.waitForText("妈妈")
        // Registering also registers this phone as a cloud device.
        run.waitForText(text(R.string.bpf_v1_6a_phone_ready))

        // Logging out brings the form back, and the same credentials must then log in.
        run.click(text(R.string.bpf_account_logout))
        chooseModeAndFill(R.string.bpf_v1_6a_mode_login, "mum@example.com", "secret-1")
        submit(R.string.bpf_account_login)
        run.waitForText(text(R.string.bpf_v1_6a_account_ready))

        // A later visit restores the stored session.
        first.finish()
        run.settle()
        openMineTab()
        run.waitForText(text(R.string.bpf_v1_6a_account_ready))
        run.waitForText("mum@example.com")
    }

    @Test
    fun formRefusesEmptyFieldsShortPasswordsAndWrongCredentials() {
        openMineTab()
        // An email of only spaces must produce the email-required error, just as a blank password
        // below produces the password-required one.
        chooseModeAndFill(R.string.bpf_v1_6a_mode_login, "  ", "secret-1")
        submit(R.string.bpf_account_login)
        run.waitForText(text(R.string.bpf_account_error_email_required))

        chooseModeAndFill(R.string.bpf_v1_6a_mode_login, "dad@example.com", "   ")
        submit(R.string.bpf_account_login)
        run.waitForText(text(R.string.bpf_account_error_password_required))

        // Six characters are needed to register, not to log in.
        chooseModeAndFill(R.string.bpf_v1_6a_mode_register, "dad@example.com", "abc")
        submit(R.string.bpf_account_register)
        run.waitForText(text(R.string.bpf_account_error_password_short))
        // A valid registration followed by logout leaves an existing account for the
        // wrong-password login to hit.
        chooseModeAndFill(R.string.bpf_v1_6a_mode_register, "dad@example.com", "secret-2")
        submit(R.string.bpf_account_register)
        run.click(text(R.string.bpf_account_logout))

        // "abc" is too short to register, but on login it gets the credentials error rather than
        // the length error.
        chooseModeAndFill(R.string.bpf_v1_6a_mode_login, "dad@example.com", "abc")
        submit(R.string.bpf_account_login)
        run.waitForText(text(R.string.bpf_account_error_credentials))
    }

    @Test
    fun appCardShowsTheVersionChecksForUpdatesAndOpensFeedbackMail() {
        // The server offers version code 1 named "1.0" with a 1024-byte APK, the same name the
        // card is expected to show as current, so the manual check below should report up to date.
        server.publishRelease(versionCode = 1, versionName = "1.0", apk = ByteArray(1024))
        openMineTab()
        run.waitForText(text(R.string.bpf_v1_7d_current_version, "1.0"))

        run.click(text(R.string.bpf_v1_7d_check_update))
        val check = run.nextStarted()
        // Only the extras' key sets are compared, which shows that the card starts the manual
        // variant of AppUpdateActivity without checking any values.
        assertEquals(AppUpdateActivity.manualIntent(app).extras?.keySet(), check.extras?.keySet())
        // The manual check stays on its result instead of going on to the role chooser.
        run.start(check)
        run.waitForText(text(R.string.bpf_v1_7d_update_up_to_date, "1.0"))
        run.click(text(R.string.bpf_v1_7d_update_back))

        run.click(text(R.string.bpf_v1_7d_send_feedback))
        val mail = run.nextStarted()
        // Feedback goes out as a SENDTO mail intent whose subject carries the version name.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("1.0"))
    }
}
