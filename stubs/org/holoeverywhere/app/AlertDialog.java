// Stands in for HoloEverywhere's org.holoeverywhere.app.AlertDialog: hands on to the platform's own alert dialog.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * An HoloEverywhere Dialog that shows a platform android.app.AlertDialog in its place: showing,
 * hiding, dismissing, cancelling, its listeners and its saved state all go to the platform dialog,
 * so a DialogFragment that returns this dialog runs the platform one.
 */
public class AlertDialog extends Dialog {

    private final android.app.AlertDialog platformDialog;

    /**
     * Unlike HoloEverywhere, which draws its own Holo-styled dialog, every call here goes to the
     * wrapped platform AlertDialog and shows with the platform theme.
     */
    AlertDialog(Context context, android.app.AlertDialog platformDialog) {
        super(context);
        this.platformDialog = platformDialog;
    }

    @Override
    public void show() {
        platformDialog.show();
    }

    @Override
    public void hide() {
        platformDialog.hide();
    }

    @Override
    public void dismiss() {
        platformDialog.dismiss();
    }

    @Override
    public void cancel() {
        platformDialog.cancel();
    }

    @Override
    public boolean isShowing() {
        return platformDialog.isShowing();
    }

    @Override
    public void setCancelable(boolean flag) {
        platformDialog.setCancelable(flag);
    }

    @Override
    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        platformDialog.setOnCancelListener(listener == null ? null : new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(AlertDialog.this);
            }
        });
    }

    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        platformDialog.setOnDismissListener(listener == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(AlertDialog.this);
            }
        });
    }

    @Override
    public Bundle onSaveInstanceState() {
        return platformDialog.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        platformDialog.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the dialog with android.app.AlertDialog.Builder.
     */
    public static class Builder {

        private final Context context;
        private final android.app.AlertDialog.Builder platformBuilder;

        /**
         * This builder offers only some of the library's setters; for example, there is no neutral
         * button and no single-choice list.
         */
        public Builder(Context context) {
            this.context = context;
            this.platformBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            platformBuilder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            platformBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            platformBuilder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            platformBuilder.setMessage(message);
            return this;
        }

        public Builder setIcon(int iconId) {
            platformBuilder.setIcon(iconId);
            return this;
        }

        public Builder setView(View view) {
            platformBuilder.setView(view);
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            platformBuilder.setItems(itemsId, listener);
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            platformBuilder.setMultiChoiceItems(items, checkedItems, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            platformBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            platformBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(context, platformBuilder.create());
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
