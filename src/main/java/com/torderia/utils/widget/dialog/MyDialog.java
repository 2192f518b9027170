/*
 * Shows a dialog built from a fixed layout that has a title, a content text and two buttons.
 * Callers store the texts with setContent and the click handlers with setOnClickListener before
 * the dialog is first created. onCreate copies those fields into the views only once, so calling
 * the setters after that does not change what is already on screen. Every constructor and onCreate
 * set the same layout.
 */
package com.torderia.utils.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

public class MyDialog extends Dialog {
    Context context;
    /**
     * These are held here until onCreate pushes them into the two TextViews.
     */
    String title, content;
    /**
     * Either listener may stay null, and the matching button is then left without a handler.
     */
    View.OnClickListener cancelOCL, confirmOCL;
    TextView textViewDialogContent, textViewDialogTitle;
    Button buttonCancel, buttonConfirm;

    /**
     * Creates a dialog window that uses the default dialog theme.
     */
    public MyDialog(Context context) {
        super(context);
        setContentView(R.layout.common_utils_my_dialog);
    }

    /**
     * Creates a dialog window that uses a custom dialog style.
     *
     * @param themeResId a style resource describing the theme to use for the
     * window, or {@code 0} to use the default dialog theme
     */
    public MyDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.common_utils_my_dialog);
    }

    /**
     * Creates a dialog window with a custom cancel callback.
     *
     * @param cancelable whether the dialog is cancelable
     * @param cancelListener the listener to call when this dialog is canceled
     */
    protected MyDialog(Context context,
                       boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setContentView(R.layout.common_utils_my_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set again here because onCreate runs after the constructor, and the
        // lookups below read the views from this layout.
        setContentView(R.layout.common_utils_my_dialog);
        textViewDialogContent = (TextView) findViewById(R.id.dialog_content);
        textViewDialogTitle = (TextView) findViewById(R.id.dialog_title);
        buttonConfirm = (Button) findViewById(R.id.dialog_button_ok);
        buttonCancel = (Button) findViewById(R.id.dialog_button_cancel);
        textViewDialogTitle.setText(title);
        textViewDialogContent.setText(content);
        // A button with no listener does nothing when tapped, and it does not close the dialog
        // either.
        if (cancelOCL != null) {
            buttonCancel.setOnClickListener(cancelOCL);
        }
        if (confirmOCL != null) {
            buttonConfirm.setOnClickListener(confirmOCL);
        }
    }

    public void setContent(String title, String content){
        this.title = title;
        this.content = content;
    }

    /**
     * The confirm listener comes first and the cancel listener second, which is the reverse of the
     * field order above.
     */
    public void setOnClickListener(View.OnClickListener confirmOCL, View.OnClickListener cancelOCL) {
        this.cancelOCL = cancelOCL;
        this.confirmOCL = confirmOCL;
    }
}
