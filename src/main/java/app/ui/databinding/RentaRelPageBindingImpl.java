/*
 * Connects four LiveData values of a MemberViewModel to four views of the page and refreshes only
 * the views whose data changed. Each source owns one bit in dirtyFlags. Change callbacks and
 * setViewModel set bits, and invalidateAll sets a catch-all bit. executeBindings takes and clears
 * the bits, re-registers observers on the current model and writes the new values to the views.
 */
package app.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.rentarel.MemberViewModel;
import app.web.BitmapBinder;
import jp.apprelation.ozeki.R;

public class RentaRelPageBindingImpl extends RentaRelPageBinding {
  private static final ViewDataBinding.IncludedLayouts includes = null;

  /**
   * Maps IDs of views that have no binding expression to array slots 5 to 12. Slots 0 to 4 hold
   * the root and the four views written by executeBindings.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.page_member_permitted_barcode, 5);
    sViewsWithIds.put(R.id.page_member_permitted_header, 6);
    sViewsWithIds.put(R.id.page_member_permitted_animation, 7);
    sViewsWithIds.put(R.id.page_member_permitted_card_image, 8);
    sViewsWithIds.put(R.id.page_member_permitted_point_layout, 9);
    sViewsWithIds.put(R.id.page_member_permitted_current_point_text, 10);
    sViewsWithIds.put(R.id.page_member_permitted_coin, 11);
    sViewsWithIds.put(R.id.page_member_permitted_datetime, 12);
  }

  // views
  @NonNull
  private final ConstraintLayout rootLayout;

  public RentaRelPageBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings walks the view tree once and fills 13 slots, which the private constructor then
    // casts into the typed fields.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, includes, sViewsWithIds));
  }
  private RentaRelPageBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 4 is the number of LiveData sources this binding observes, matching local field IDs 0 to
    // 3 in onFieldChange.
    super(bindingComponent, root, 4
        , (com.airbnb.lottie.LottieAnimationView) bindings[7]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[5]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[11]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
        , (android.widget.TextClock) bindings[12]
        , (jp.co.midelor.plusm.molecules.HeaderWithLogo) bindings[6]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
        );
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.title.setTag(null);
    this.cardImage.setTag(null);
    this.subtitle.setTag(null);
    this.pointText.setTag(null);
    // setRootTag ties the root view to this binding. invalidateAll then makes the first pass
    // evaluate every expression, even before any view model is set.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigned rather than ORed: 0x20 matches every mask in executeBindings, so any bits already
      // set are covered anyway.
      dirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called for local field 0, the barcode source. fieldId 0 marks bit 0x1 and returns true so the
   * base class schedules a rebind. Any other fieldId returns false and changes nothing.
   */
  private boolean onChangeImageLiveData(MutableLiveData<android.graphics.Bitmap> ImageLiveData, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          dirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Same pattern for local field 1, the card number source, marking 0x2.
   */
  private boolean onChangeTitleLiveData(MutableLiveData<java.lang.String> TitleLiveData, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          dirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Local field 2, the name source, marking 0x4.
   */
  private boolean onChangeSubtitleLiveData(MutableLiveData<java.lang.String> SubtitleLiveData, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          dirtyFlags |= 0x4L;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Local field 3, the points source, marking 0x8.
   */
  private boolean onChangePointTextLiveData(MutableLiveData<java.lang.String> PointTextLiveData, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
          dirtyFlags |= 0x8L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable MemberViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      // Bit 0x10 is part of every per-value mask, so all four sources are re-read and
      // re-registered against the new model on the next pass.
      dirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // 1 is the id of the viewModel variable, the only one this layout declares.
    if (variableId == 1) {
      setViewModel((MemberViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateLiveDataRegistration: 0 barcode, 1 card number, 2
    // name, 3 points. Each cast relies on executeBindings registering exactly those sources in
    // those slots.
    switch (localFieldId) {
      case 0: {
        return onChangeImageLiveData((MutableLiveData<android.graphics.Bitmap>) object, fieldId);
      }
      case 1: {
        return onChangeTitleLiveData((MutableLiveData<java.lang.String>) object, fieldId);
      }
      case 2: {
        return onChangeSubtitleLiveData((MutableLiveData<java.lang.String>) object, fieldId);
      }
      case 3: {
        return onChangePointTextLiveData((MutableLiveData<java.lang.String>) object, fieldId);
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are copied and zeroed under the lock, so a change arriving while views are written
      // sets fresh bits and triggers another pass.
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    java.lang.String viewModelName = null;
    java.lang.String viewModelCardNo = null;
    android.graphics.Bitmap viewModelBarcode = null;
    java.lang.String viewModelPoints = null;
    MemberViewModel viewModel = this.viewModel;

    if ((dirtyFlags & 0x3fL) != 0) {


      // 0x34 is the name bit 0x4 plus the model bit 0x10 and the catch-all 0x20. A change to
      // points alone leaves dirtyFlags at 0x8, which fails this mask, so the name is neither
      // re-read nor re-registered.
      if ((dirtyFlags & 0x34L) != 0) {
        // read viewModel.name
        LiveData<java.lang.String> viewModelNameLiveData = null;
        if (viewModel != null) {
          // read viewModel.getName()
          viewModelNameLiveData = viewModel.getName();
        }
        // Registering in slot 2 observes the current name LiveData and replaces any observer on a
        // previous model's. With a null model the slot holds nothing. viewModelName then stays
        // null and is written to the subtitle as such.
        updateLiveDataRegistration(2, viewModelNameLiveData);


        if (viewModelNameLiveData != null) {
          // read viewModel.getName().getValue()
          viewModelName = viewModelNameLiveData.getValue();
        }
      }
      if ((dirtyFlags & 0x32L) != 0) {
        // read viewModel.cardNo
        LiveData<java.lang.String> viewModelCardNoLiveData = null;
        if (viewModel != null) {
          // read viewModel.getCardNo()
          viewModelCardNoLiveData = viewModel.getCardNo();
        }
        // Slot 1 now tracks the card number source, whose changes set 0x2.
        updateLiveDataRegistration(1, viewModelCardNoLiveData);


        if (viewModelCardNoLiveData != null) {
          // read viewModel.getCardNo().getValue()
          viewModelCardNo = viewModelCardNoLiveData.getValue();
        }
      }
      if ((dirtyFlags & 0x31L) != 0) {
        // read viewModel.barcode
        LiveData<android.graphics.Bitmap> viewModelBarcodeLiveData = null;
        if (viewModel != null) {
          // read viewModel.getBarcode()
          viewModelBarcodeLiveData = viewModel.getBarcode();
        }
        // Slot 0 tracks the barcode bitmap source, whose changes set 0x1.
        updateLiveDataRegistration(0, viewModelBarcodeLiveData);


        if (viewModelBarcodeLiveData != null) {
          // read viewModel.getBarcode().getValue()
          viewModelBarcode = viewModelBarcodeLiveData.getValue();
        }
      }
      if ((dirtyFlags & 0x38L) != 0) {
        // read viewModel.points
        LiveData<java.lang.String> viewModelPointsLiveData = null;
        if (viewModel != null) {
          // read viewModel.getPoints()
          viewModelPointsLiveData = viewModel.getPoints();
        }
        updateLiveDataRegistration(3, viewModelPointsLiveData);


        if (viewModelPointsLiveData != null) {
          // read viewModel.getPoints().getValue()
          viewModelPoints = viewModelPointsLiveData.getValue();
        }
      }
    }
    // View writes reuse the read masks, so each view is written only when its own value, the model
    // or the catch-all bit changed. The card number goes into title.
    if ((dirtyFlags & 0x32L) != 0) {

      TextViewBindingAdapter.setText(this.title, viewModelCardNo);
    }
    if ((dirtyFlags & 0x31L) != 0) {

      // The bitmap is handed to BitmapBinder together with cardImage, the view from bindings slot
      // 1.
      BitmapBinder.showBitmap(this.cardImage, viewModelBarcode);
    }
    if ((dirtyFlags & 0x34L) != 0) {

      TextViewBindingAdapter.setText(this.subtitle, viewModelName);
    }
    if ((dirtyFlags & 0x38L) != 0) {

      TextViewBindingAdapter.setText(this.pointText, viewModelPoints);
    }
  }
  // dirty flag
  private  long dirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): viewModel.barcode
      flag 1 (0x2L): viewModel.cardNo
      flag 2 (0x4L): viewModel.name
      flag 3 (0x8L): viewModel.points
      flag 4 (0x10L): viewModel
      flag 5 (0x20L): null
    flag mapping end*/
}
