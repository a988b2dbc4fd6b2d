/*
 * A header view that inflates its layout into itself during construction and passes title text and
 * a click listener on to the bound child views. Assigning title or action later updates those
 * views at once.
 */
package jp.co.midelor.plusm.molecules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import app.ui.databinding.MoleculeHeaderWithArrowBinding

import jp.apprelation.ozeki.R

class HeaderWithArrow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.molecule_header_with_arrow)
    : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var binding: MoleculeHeaderWithArrowBinding? = null

    /**
     * The initial empty value is stored without running the setter, so the title view keeps its
     * layout text until title is assigned.
     */
    var title: String = ""
        set(value) {
            field = value
            binding?.title?.text = value
        }

    var action: View.OnClickListener? = null
        set(value) {
            field = value
            binding?.action?.setOnClickListener(value)
        }

    init {
        binding = MoleculeHeaderWithArrowBinding.inflate(LayoutInflater.from(context), this)
    }

}
