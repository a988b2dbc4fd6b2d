/*
 * Resolves seven child views of a member card page by ID, from a LinearLayoutCompat root, and
 * exposes them as final public fields. bind checks them in a fixed order and stops at the first
 * one missing. A layout that lacks several of them therefore reports only the earliest in that
 * order: image, text, title, login button, register button, header, subtitle.
 */
package app.ui.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import androidx.viewbinding.ViewBindings;
import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.molecules.HeaderWithLogo;

public final class MemberCardPageBinding {
  private final LinearLayoutCompat rootView;

  public final AppCompatImageView cardImage;

  public final AppCompatTextView cardText;

  public final AppCompatTextView cardTitle;

  public final AppCompatButton loginButton;

  public final AppCompatButton registerButton;

  public final HeaderWithLogo header;

  public final AppCompatTextView subTitle;

  private MemberCardPageBinding(LinearLayoutCompat rootView, AppCompatImageView cardImage,
      AppCompatTextView cardText, AppCompatTextView cardTitle, AppCompatButton loginButton,
      AppCompatButton registerButton, HeaderWithLogo header, AppCompatTextView subTitle) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardText = cardText;
    this.cardTitle = cardTitle;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
    this.header = header;
    this.subTitle = subTitle;
  }

  public static MemberCardPageBinding bind(View view) {
    int id;
    // Each step first records in id the ID it is about to search, then looks it up. A null result
    // breaks out of the labelled block, skipping every later lookup and the constructor.
    missingId: {
      id = R.id.page_member_card_image;
      AppCompatImageView cardImage = ViewBindings.findChildViewById(view, R.id.page_member_card_image);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.page_member_card_text;
      AppCompatTextView cardText = ViewBindings.findChildViewById(view, R.id.page_member_card_text);
      if (cardText == null) {
        break missingId;
      }

      id = R.id.page_member_card_title;
      AppCompatTextView cardTitle = ViewBindings.findChildViewById(view, R.id.page_member_card_title);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.page_member_forbidden_login;
      AppCompatButton loginButton = ViewBindings.findChildViewById(view, R.id.page_member_forbidden_login);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.page_member_forbidden_register;
      AppCompatButton registerButton = ViewBindings.findChildViewById(view, R.id.page_member_forbidden_register);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.page_member_header;
      HeaderWithLogo header = ViewBindings.findChildViewById(view, R.id.page_member_header);
      if (header == null) {
        break missingId;
      }

      id = R.id.page_member_sub_title;
      AppCompatTextView subTitle = ViewBindings.findChildViewById(view, R.id.page_member_sub_title);
      if (subTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root must be a LinearLayoutCompat, or
      // the cast throws ClassCastException.
      return new MemberCardPageBinding((LinearLayoutCompat) view, cardImage, cardText, cardTitle,
          loginButton, registerButton, header, subTitle);
    }
    // getResourceName turns the numeric ID left in id into its full resource name for the message.
    // For example, if every view up to registerButton is found but the header is not, id still
    // equals page_member_header, and the exception names that resource.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
