/*
 * Declares the twelve typed view fields and the nullable view model that a data binding for this
 * page exposes. A concrete subclass resolves the view instances and passes them to the
 * constructor, where they are fixed for good. It also implements setViewModel, while viewModel
 * itself can be replaced at any time.
 */
package app.ui.databinding;

import android.view.View;
import android.widget.TextClock;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import app.rentarel.MemberViewModel;
import jp.co.midelor.plusm.molecules.HeaderWithLogo;

/**
 * A data binding base class for the permitted member page. It gives you access to the views of
 * the layout.
 */
public abstract class RentaRelPageBinding extends ViewDataBinding {
  public final LottieAnimationView animation;

  public final LinearLayoutCompat barcodeLayout;

  public final AppCompatTextView title;

  public final AppCompatImageView cardImage;

  public final AppCompatImageView barcodeImage;

  public final AppCompatImageView coinImage;

  public final AppCompatTextView subtitle;

  public final AppCompatTextView currentPointText;

  public final AppCompatTextView pointText;

  public final TextClock datetimeClock;

  public final HeaderWithLogo header;

  public final ConstraintLayout pointLayout;

  /**
   * Written by the subclass's setViewModel. Null is accepted, and RentaRelPageBindingImpl then
   * writes null values to its bound views.
   */
  @Nullable
  protected MemberViewModel viewModel;

  /**
   * localFieldCount goes to ViewDataBinding and sets how many observable sources the subclass may
   * register. Each view argument is stored in the field of the same position.
   */
  protected RentaRelPageBinding(@Nullable Object bindingComponent, View root, int localFieldCount,
      LottieAnimationView animation, LinearLayoutCompat barcodeLayout, AppCompatTextView title,
      AppCompatImageView cardImage, AppCompatImageView barcodeImage, AppCompatImageView coinImage,
      AppCompatTextView subtitle, AppCompatTextView currentPointText, AppCompatTextView pointText,
      TextClock datetimeClock, HeaderWithLogo header, ConstraintLayout pointLayout) {
    super(bindingComponent, root, localFieldCount);
    this.animation = animation;
    this.barcodeLayout = barcodeLayout;
    this.title = title;
    this.cardImage = cardImage;
    this.barcodeImage = barcodeImage;
    this.coinImage = coinImage;
    this.subtitle = subtitle;
    this.currentPointText = currentPointText;
    this.pointText = pointText;
    this.datetimeClock = datetimeClock;
    this.header = header;
    this.pointLayout = pointLayout;
  }

  /**
   * RentaRelPageBindingImpl stores the model, marks its dirty bit and requests a rebind, so views
   * update on the next executeBindings pass rather than at once.
   */
  public abstract void setViewModel(@Nullable MemberViewModel viewModel);
}
