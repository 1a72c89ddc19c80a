/*
 * A full-screen confirm-or-cancel dialog built from the exit_dialog layout; each button sends its
 * tap to a Callback supplied through a constructor. Confirm calls exitListen and leaves closing to
 * the callback owner; cancel calls cannelListen and then dismisses. Touches outside do not close
 * it. From KitKat on, the decor view hides the navigation and status bars in sticky immersive
 * mode. The default constructor applies the R.style.ExitDialog theme, while the other constructor
 * takes any theme id.
 */
package platform.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zenravio.library_npc.R;

import platform.datatracking.LogUtil;

public class ExitDialog extends Dialog {

    /**
     * Read inside both click listeners when a button is tapped; it is the callback passed to the
     * constructor.
     */
    private Callback mback;
    private Context mContext;
    private Button mConfirm, mCancel;

    public interface Callback{
        void exitListen();

        void cannelListen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.exit_dialog);
        setCanceledOnTouchOutside(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With sticky immersive mode a swipe shows the bars only briefly, then they hide
            // again.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            LogUtil.debug("SdkInvoker", "SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE");
        }

        // The exit_dialog layout must contain both ids, or findViewById returns null and the
        // listener call throws.
        mConfirm = (Button) findViewById(R.id.dialog_confirm);
        mCancel = (Button) findViewById(R.id.dialog_cancel);
        mConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No dismiss here: the dialog stays visible unless the callback closes it.
                        mback.exitListen();
                    }
                }
        );

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel callback runs first, then the dialog closes itself.
                mback.cannelListen();
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public ExitDialog(Context context, int theme, Callback callback) {
        super(context, theme);
        mContext = context;
        mback = callback;

    }

    public ExitDialog(Context context, Callback callback) {
        super(context, R.style.ExitDialog);
        mContext = context;
        mback = callback;

    }
}
