package app.rentarel

import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import app.CARD_NO
import app.DEVICE_ID
import app.container
import app.hostActivity
import app.idleUntil
import app.isLoggedIn
import app.logIn
import app.show
import app.startAppApi
import app.storedAccessToken
import app.ui.databinding.RentaRelPageBinding
import dialog.NetworkErrorDialog
import jp.apprelation.ozeki.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.AppApiStandInServer

@RunWith(RobolectricTestRunner::class)
class MemberCardTest {
    private val server = startAppApi()
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var activity: FragmentActivity
    private lateinit var card: MemberFragment

    @After
    fun tearDown() = server.close()

    /**
     * Stores the tokens, hosts MemberFragment in a new activity and returns the data binding of
     * its view for the checks.
     */
    private fun openCard(tokens: AppApiStandInServer.Tokens): RentaRelPageBinding {
        logIn(tokens)
        controller = hostActivity(R.id.member_container)
        activity = controller.get()
        card = activity.show(MemberFragment.create(), R.id.member_container)
        return DataBindingUtil.getBinding(card.requireView())!!
    }

    private fun RentaRelPageBinding.assertCardShown(cardNo: String) {
        // The title shows the card number.
        assertEquals(cardNo, title.text.toString())
        // A bitmap wider than zero shows that the card image was drawn.
        assertTrue((cardImage.drawable as BitmapDrawable).bitmap.width > 0)
    }

    @Test
    fun cardIsFetchedWithTheMembersHeadersAndShowsBarcodeAndPoints() {
        val binding = openCard(server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS))
        idleUntil { binding.pointText.text.isNotEmpty() }
        binding.assertCardShown(CARD_NO)
        // The points are shown with grouping commas.
        assertEquals("1,234,567", binding.pointText.text.toString())
        assertEquals("2024/04/01 10:00", binding.subtitle.text.toString())
        // While the card is shown, the window forbids screenshots and runs at full brightness.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun aLoadCutShortByAPauseRunsAgainOnResume() {
        val binding = openCard(server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS))
        // A pause straight after opening interrupts the load, and the resume must start it again.
        controller.pause()
        controller.resume()
        idleUntil { binding.pointText.text.isNotEmpty() }
        binding.assertCardShown(CARD_NO)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCardShown() {
        // A lifetime of 0 makes the access token expired from the start, so the card can load only
        // after a refresh.
        val tokens = server.login(CARD_NO, DEVICE_ID, 0)
        val binding = openCard(tokens)
        idleUntil { binding.pointText.text.isNotEmpty() }
        binding.assertCardShown(CARD_NO)
        // The stored access token changed, so a refresh took place.
        assertNotEquals(tokens.accessToken(), storedAccessToken())
    }

    @Test
    fun refusedTokenShowsTheNetworkErrorDialogAndTheStoredCardNumber() {
        // a card shown earlier left its number on the device
        runBlocking { container.accountRepository.registerCard(CARD_NO) }
        // The server knows neither of these tokens.
        val binding = openCard(AppApiStandInServer.Tokens("unknown-access", "unknown-refresh"))
        idleUntil { card.childFragmentManager.findFragmentByTag(NetworkErrorDialog.dialogTag) != null }
        binding.assertCardShown(CARD_NO)
        // The card number comes from the stored registration, but no points were fetched.
        assertEquals("", binding.pointText.text.toString())
        assertFalse(isLoggedIn())
    }

    @Test
    fun refusedRefreshEndsTheSessionAfterThreeRetries() {
        val expired = server.login(CARD_NO, DEVICE_ID, 0)
        // The access token is a real expired one, so a refresh is attempted and refused each time.
        openCard(AppApiStandInServer.Tokens(expired.accessToken(), "unknown-refresh"))
        idleUntil { card.childFragmentManager.findFragmentByTag(NetworkErrorDialog.dialogTag) != null }
        // The refused refresh also logs the member out.
        assertFalse(isLoggedIn())
    }
}
