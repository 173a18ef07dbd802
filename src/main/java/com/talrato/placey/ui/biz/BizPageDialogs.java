package com.talrato.placey.ui.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.talrato.app.function.Callback;
import com.talrato.app.function.Consumer;
import com.talrato.placey.R;
import com.talrato.placey.widget.DialogBuilder;

/**
 * The business pages' dialogs (card payment pages and the campaign area picker). Each is built,
 * not shown: the page shows it through showDialog. A button's action runs after the dialog closes
 * with that button.
 */
public final class BizPageDialogs {

  private BizPageDialogs() {
  }

  private static DialogBuilder message(Context context, int message) {
    DialogBuilder builder = DialogBuilder.create(context);
    builder.setMessage(message);
    return builder;
  }

  private static AlertDialog okOnly(Context context, int message) {
    return message(context, message).addOkButton().build();
  }

  /** A request failed. */
  public static Dialog createErrorDialog(Context context) {
    return okOnly(context, R.string.error_generic);
  }

  /** Explains one card field: its picture, title and description. */
  public static Dialog createInfoDialog(Context context, int iconRes, int titleRes, int descRes) {
    DialogBuilder builder = message(context, descRes);
    builder.setIcon(iconRes);
    builder.setTitle(titleRes);
    return builder.addOkButton().build();
  }

  /** Leaving drops the unsaved changes: Discard runs onDiscard, Cancel stays. */
  public static Dialog createDiscardDialog(Context context, Callback onDiscard) {
    DialogBuilder builder = message(context, R.string.biz_discard_changes);
    builder.setPositiveButton(R.string.discard, (d, w) -> onDiscard.call());
    builder.setNegativeButton();
    return builder.build();
  }

  /** How the advertised area is picked. */
  public static Dialog createAreaHintDialog(Context context) {
    return okOnly(context, R.string.biz_area_hint);
  }

  /**
   * The first-time notice over the area picker, with a "don't show again" box; onDismiss gets
   * whether the box was checked when the notice closed.
   */
  public static Dialog createSelectionNoticeDialog(Context context, Consumer<Boolean> onDismiss) {
    View view = View.inflate(context, R.layout.biz_selection_notice_dialog, null);
    CheckBox dontShow = view.findViewById(R.id.dontShowCheckBox);
    DialogBuilder builder = DialogBuilder.create(context);
    builder.setView(view);
    builder.addOkButton();
    builder.setOnDismissListener(d -> onDismiss.accept(dontShow.isChecked()));
    return builder.build();
  }

  /** The primary card can't be charged: Edit runs onEdit. */
  public static Dialog invalidPrimaryCardDialog(Context context, Callback onEdit) {
    DialogBuilder builder = message(context, R.string.biz_invalid_primary_card);
    builder.setPositiveButton(R.string.edit, (d, w) -> onEdit.call());
    builder.setNegativeButton();
    return builder.build();
  }

  /** A card that can't be charged: onPick gets 0 for Delete, 1 for Edit. */
  public static Dialog invalidCardDialog(Context context, Consumer<Integer> onPick) {
    DialogBuilder builder = message(context, R.string.biz_invalid_card);
    builder.setNegativeButton(R.string.delete, (d, w) -> onPick.accept(0));
    builder.setPositiveButton(R.string.edit, (d, w) -> onPick.accept(1));
    return builder.build();
  }

  /** The last charge failed: Retry runs onRetry (the card is validated again). */
  public static Dialog paymentIssueDialog(Context context, Callback onRetry) {
    DialogBuilder builder = message(context, R.string.biz_payment_issue);
    builder.setPositiveButton(R.string.biz_validate_card, (d, w) -> onRetry.call());
    builder.setNegativeButton();
    return builder.build();
  }

  /** The card passed validation. */
  public static Dialog validatedDialog(Context context) {
    return okOnly(context, R.string.biz_card_validated);
  }

  /** The card failed validation or the payment failed. */
  public static Dialog failedDialog(Context context) {
    return okOnly(context, R.string.payment_failure);
  }

  /** Make this the primary card? onAnswer gets true for Yes, false for No or a dismissal. */
  public static Dialog setPrimaryDialog(Context context, Consumer<Boolean> onAnswer) {
    final boolean[] answered = {false};
    DialogBuilder builder = message(context, R.string.biz_set_primary_card);
    builder.setPositiveButton(R.string.yes, (d, w) -> answered[0] = true);
    builder.setNegativeButton(R.string.no, null);
    builder.setOnDismissListener(d -> onAnswer.accept(answered[0]));
    return builder.build();
  }

  /** Delete this card? Delete runs onDelete. */
  public static Dialog confirmDeleteDialog(Context context, Callback onDelete) {
    DialogBuilder builder = message(context, R.string.biz_confirm_delete_card);
    builder.setPositiveButton(R.string.delete, (d, w) -> onDelete.call());
    builder.setNegativeButton();
    return builder.build();
  }
}
