/*
 * Stand-in for the support library's AlertDialog under the short name the app calls it by
 * (android.support.v7.app.c), with its builder c.a and the builder's parameters c.a.a. Only the
 * members the app calls are here; a() builds a real android.support.v7.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static final class a {
        /** The dialog's parameters; the app sets the title and the negative button directly. */
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        public a b(CharSequence message) {
            this.a.message = message;
            return this;
        }

        /** The positive button, with the platform's OK text. */
        public a a(DialogInterface.OnClickListener listener) {
            this.a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            this.a.view = view;
            return this;
        }

        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a)
                    .setTitle(this.a.f)
                    .setMessage(this.a.message)
                    .setView(this.a.view)
                    .setOnCancelListener(this.a.cancelListener);
            if (this.a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, this.a.positiveListener);
            }
            if (this.a.k != null) {
                builder.setNegativeButton(this.a.k, this.a.l);
            }
            return builder.create();
        }
    }

    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        Params(Context context) {
            this.a = context;
        }
    }
}
