package app.rentarel

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.lang.ref.WeakReference
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import usecase.AccountRepository

class MemberViewModel(
    private val memberUseCase: AccountRepository,
    private val viewer: WeakReference<MemberView>
) : ViewModel() {

    val cardNo = MutableLiveData<String>()

    val name = MutableLiveData<String>()

    val points = MutableLiveData<String>()

    val barcode = MutableLiveData<Bitmap>()

    /**
     * Returns null when encoding fails, for example when the card number is not a valid EAN-13
     * value, so no barcode is shown.
     */
    private fun generateBarcode(cardNo: String) = try {
        BarcodeEncoder().encodeBitmap(cardNo, BarcodeFormat.EAN_13, 247, 71)
    } catch (e: Exception) {
        null
    }

    /**
     * Cancels the loads in flight in this scope; a later loadCard runs again.
     */
    fun releaseResources() = viewModelScope.coroutineContext.cancelChildren()

    fun loadCard() {
        viewModelScope.launch {
            // Catches every failure of fetchCard so that the fallback branch below handles it.
            val result = runCatching { memberUseCase.getCardInfo() }

            result.getOrNull()?.let {
                barcode.value = generateBarcode(it.cardNo)

                cardNo.value = it.cardNo
                // The card carries no member name: the subtitle shows when the points were reflected.
                name.value = it.reflectedAt
                // Groups thousands by the default locale, e.g. 1234567 becomes "1,234,567".
                points.value = String.format("%,d", it.point)

                // Stored so that a later failed fetch can still show this card number.
                memberUseCase.registerCard(it.cardNo)

                // Returns here so the error branch never runs after a successful fetch.
                return@launch
            } ?: result.exceptionOrNull()?.let {
                // Fall back to the stored card number when the card could not be fetched
                memberUseCase.getMemberId()?.run {
                    barcode.value = generateBarcode(this)
                    cardNo.value = this
                }
                viewer.get()?.showError(it)
            }
        }
    }
}
