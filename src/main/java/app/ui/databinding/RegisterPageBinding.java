/*
 * Looks up the register page's header and web view under the given root and stores them for
 * callers. Binding either succeeds with both views present or throws with the resource name of the
 * first one missing.
 */
package app.ui.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.molecules.HeaderWithArrow;

public final class RegisterPageBinding {
  private final ConstraintLayout rootView;

  public final HeaderWithArrow header;

  public final WebView webView;

  private RegisterPageBinding(ConstraintLayout rootView, HeaderWithArrow header, WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.webView = webView;
  }

  public static RegisterPageBinding bind(View view) {
    int id;
    // Lookups happen in a fixed order, header then web view. id tracks the current one, so that
    // breaking out of the labelled block leads straight to an error naming it. A layout missing
    // both reports only the header.
    missingId: {
      id = R.id.page_register_header;
      HeaderWithArrow header = ViewBindings.findChildViewById(view, R.id.page_register_header);
      if (header == null) {
        break missingId;
      }

      id = R.id.page_register_web_view;
      WebView webView = ViewBindings.findChildViewById(view, R.id.page_register_web_view);
      if (webView == null) {
        break missingId;
      }

      // Passing the cast requires the root view to be a ConstraintLayout.
      return new RegisterPageBinding((ConstraintLayout) view, header, webView);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
