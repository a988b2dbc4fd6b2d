/*
 * Binds the two required children of the login page, a header and a web view, by looking each up
 * under the given root view. The first lookup that returns null ends binding with an exception.
 */
package app.ui.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.molecules.HeaderWithArrow;

public final class LoginPageBinding {
  private final ConstraintLayout rootView;

  public final HeaderWithArrow header;

  public final WebView webView;

  private LoginPageBinding(ConstraintLayout rootView, HeaderWithArrow header, WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.webView = webView;
  }

  public static LoginPageBinding bind(View view) {
    int id;
    // The header is checked before the web view. Breaking out of the block skips both the later
    // lookups and the constructor. The exception then reports whichever ID id held at that moment.
    missingId: {
      id = R.id.page_login_header;
      HeaderWithArrow header = ViewBindings.findChildViewById(view, R.id.page_login_header);
      if (header == null) {
        break missingId;
      }

      id = R.id.page_login_web_view;
      WebView webView = ViewBindings.findChildViewById(view, R.id.page_login_web_view);
      if (webView == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or the cast throws ClassCastException.
      return new LoginPageBinding((ConstraintLayout) view, header, webView);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
