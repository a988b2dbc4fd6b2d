/*
 * A fixed header that sets its background color and inflates its layout into itself during
 * construction; it exposes no properties.
 */
package jp.co.midelor.plusm.molecules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import app.ui.databinding.MoleculeHeaderWithLogoBinding

import jp.apprelation.ozeki.R

/**
 * Only a context-plus-attributes constructor is declared, so code must pass an attribute set,
 * which may be null.
 */
class HeaderWithLogo(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var binding: MoleculeHeaderWithLogoBinding

    init {
        setBackgroundResource(R.color.molecule_header_with_logo_background)
        binding = MoleculeHeaderWithLogoBinding.inflate(LayoutInflater.from(context), this)
    }
}
