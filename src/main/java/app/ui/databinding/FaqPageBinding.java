/*
 * Finds the header and web view inside an already inflated page by resource ID and keeps them in
 * final public fields. bind is the only way to build the holder, and it fails with the resource
 * name of the first required view that is not found.
 */
package app.ui.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.molecules.HeaderWithArrow;

public final class FaqPageBinding {
  private final ConstraintLayout rootView;

  public final HeaderWithArrow header;

  public final WebView webView;

  private FaqPageBinding(ConstraintLayout rootView, HeaderWithArrow header, WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.webView = webView;
  }

  public static FaqPageBinding bind(View view) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error path. id always holds
    // the ID just searched, so if the header is found but the web view is not, the message names
    // page_faq_web_view.
    missingId: {
      id = R.id.page_faq_header;
      HeaderWithArrow header = ViewBindings.findChildViewById(view, R.id.page_faq_header);
      if (header == null) {
        break missingId;
      }

      id = R.id.page_faq_web_view;
      WebView webView = ViewBindings.findChildViewById(view, R.id.page_faq_web_view);
      if (webView == null) {
        break missingId;
      }

      return new FaqPageBinding((ConstraintLayout) view, header, webView);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
