package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk name of the support library's AlertDialog, which no served jar has.
 * Only its builder {@link a} is used; it hands on to the platform's {@link AlertDialog.Builder}.
 */
public class c {

    /** The dialog builder, with the members the screens call. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Lets the dialog be cancelled with the back key. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Adds the OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the dialog's message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
