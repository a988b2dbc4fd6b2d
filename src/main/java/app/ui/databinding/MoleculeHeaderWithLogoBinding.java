/*
 * Wraps the logo header's root view and holds no child references. inflate adds the header layout
 * to the given parent and returns a binding rooted at that parent.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import jp.apprelation.ozeki.R;

public final class MoleculeHeaderWithLogoBinding {
  private final View rootView;

  private MoleculeHeaderWithLogoBinding(View rootView) {
    this.rootView = rootView;
  }

  public static MoleculeHeaderWithLogoBinding bind(View rootView) {
    // No child views are looked up, so a non-null root is the only check made here.
    Objects.requireNonNull(rootView, "rootView");
    return new MoleculeHeaderWithLogoBinding(rootView);
  }

  public static MoleculeHeaderWithLogoBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.molecule_header_with_logo, parent);
    return bind(parent);
  }
}
