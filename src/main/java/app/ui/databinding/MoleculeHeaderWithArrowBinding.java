/*
 * Binds the action image and title text of the arrow header, either from an existing view or by
 * inflating the header layout into a parent first. inflate attaches the inflated content to the
 * parent and then binds against that parent, so the parent itself becomes the binding's root.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;

public final class MoleculeHeaderWithArrowBinding {
  private final View rootView;

  public final AppCompatImageView action;

  public final AppCompatTextView title;

  private MoleculeHeaderWithArrowBinding(View rootView, AppCompatImageView action,
      AppCompatTextView title) {
    this.rootView = rootView;
    this.action = action;
    this.title = title;
  }

  public static MoleculeHeaderWithArrowBinding bind(View view) {
    int id;
    // Lookups run action first, then title. The first null jumps past the constructor, and the
    // exception reports the ID stored in id at that moment.
    missingId: {
      id = R.id.molecule_header_with_arrow_action;
      AppCompatImageView action = ViewBindings.findChildViewById(view, R.id.molecule_header_with_arrow_action);
      if (action == null) {
        break missingId;
      }

      id = R.id.molecule_header_with_arrow_title;
      AppCompatTextView title = ViewBindings.findChildViewById(view, R.id.molecule_header_with_arrow_title);
      if (title == null) {
        break missingId;
      }

      return new MoleculeHeaderWithArrowBinding(view, action, title);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MoleculeHeaderWithArrowBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    // The parent is required because the inflated views are attached to it and then searched for
    // within it.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.molecule_header_with_arrow, parent);
    return bind(parent);
  }
}
