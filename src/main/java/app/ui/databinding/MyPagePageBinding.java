/*
 * Holds the header and web view of the my-page screen, found by ID under a ConstraintLayout root.
 * If either is absent, bind throws a NullPointerException naming the missing resource instead of
 * returning a partial binding.
 */
package app.ui.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.molecules.HeaderWithArrow;

public final class MyPagePageBinding {
  private final ConstraintLayout rootView;

  public final HeaderWithArrow header;

  public final WebView webView;

  private MyPagePageBinding(ConstraintLayout rootView, HeaderWithArrow header, WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.webView = webView;
  }

  public static MyPagePageBinding bind(View view) {
    int id;
    // Before each lookup, id is set to the ID being searched. A null result leaves the block
    // early, so the message always names the view that failed. For example, a missing header
    // reports page_my_page_header and never reaches the web view lookup.
    missingId: {
      id = R.id.page_my_page_header;
      HeaderWithArrow header = ViewBindings.findChildViewById(view, R.id.page_my_page_header);
      if (header == null) {
        break missingId;
      }

      id = R.id.page_my_page_web_view;
      WebView webView = ViewBindings.findChildViewById(view, R.id.page_my_page_web_view);
      if (webView == null) {
        break missingId;
      }

      return new MyPagePageBinding((ConstraintLayout) view, header, webView);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
