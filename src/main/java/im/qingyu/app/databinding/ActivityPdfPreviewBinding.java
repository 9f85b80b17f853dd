/*
 * Gives typed access to the PDF preview screen's root LinearLayout and its six child views: the
 * close, previous and next buttons, the page image, the page label and the title. Both inflate
 * overloads build the activity_pdf_preview layout and pass its root to bind. bind looks up each
 * child by ID and either returns an instance holding all six or throws. The constructor is private
 * and is reached only from bind after every lookup has succeeded, so each field of an instance is
 * non-null.
 */
package im.qingyu.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import im.qingyu.app.R;

public final class ActivityPdfPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton pdfClose;

  @NonNull
  public final ImageButton pdfNext;

  @NonNull
  public final ImageView pdfPage;

  @NonNull
  public final TextView pdfPageLabel;

  @NonNull
  public final ImageButton pdfPrev;

  @NonNull
  public final TextView pdfTitle;

  private ActivityPdfPreviewBinding(@NonNull LinearLayout rootView, @NonNull ImageButton pdfClose,
      @NonNull ImageButton pdfNext, @NonNull ImageView pdfPage, @NonNull TextView pdfPageLabel,
      @NonNull ImageButton pdfPrev, @NonNull TextView pdfTitle) {
    this.rootView = rootView;
    this.pdfClose = pdfClose;
    this.pdfNext = pdfNext;
    this.pdfPage = pdfPage;
    this.pdfPageLabel = pdfPageLabel;
    this.pdfPrev = pdfPrev;
    this.pdfTitle = pdfTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the inflated root rather than the
    // parent; the parent, if there is one, still supplies the layout params.
    View root = inflater.inflate(R.layout.activity_pdf_preview, parent, false);
    // A true flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfPreviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first missing view's
    // ID for the message below.
    missingId: {
      id = R.id.pdfClose;
      ImageButton pdfClose = ViewBindings.findChildViewById(rootView, id);
      if (pdfClose == null) {
        break missingId;
      }

      id = R.id.pdfNext;
      ImageButton pdfNext = ViewBindings.findChildViewById(rootView, id);
      if (pdfNext == null) {
        break missingId;
      }

      id = R.id.pdfPage;
      ImageView pdfPage = ViewBindings.findChildViewById(rootView, id);
      if (pdfPage == null) {
        break missingId;
      }

      id = R.id.pdfPageLabel;
      TextView pdfPageLabel = ViewBindings.findChildViewById(rootView, id);
      if (pdfPageLabel == null) {
        break missingId;
      }

      id = R.id.pdfPrev;
      ImageButton pdfPrev = ViewBindings.findChildViewById(rootView, id);
      if (pdfPrev == null) {
        break missingId;
      }

      id = R.id.pdfTitle;
      TextView pdfTitle = ViewBindings.findChildViewById(rootView, id);
      if (pdfTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityPdfPreviewBinding((LinearLayout) rootView, pdfClose, pdfNext, pdfPage,
          pdfPageLabel, pdfPrev, pdfTitle);
    }
    // For a missing pdfNext, the message reads "Missing required view with ID:
    // im.qingyu.app:id/pdfNext".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
