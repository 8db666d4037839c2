/*
 * Shows the outcome of a WeChat Pay request to the user. onCreate builds the SDK handle and passes
 * the launching intent to it; onNewIntent does the same for later intents, and the SDK then calls
 * onResp with this activity as handler. For a payment response, success shows a thank-you dialog
 * and refreshes user info, user cancel shows nothing, and any other code shows a failure dialog.
 * The activity then finishes.
 */
package net.s17s.s17ray.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.s17s.s17ray.R;
import net.s17s.s17ray.RKApplication;
import net.s17s.s17ray.data.ApiClient;
import net.s17s.s17ray.utils.AppDialog;
import net.s17s.s17ray.view.main.RKMainActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI payApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxapi_result);

        // onNewIntent reuses this handle, so it must be created before any intent is handled.
        payApi = WXAPIFactory.createWXAPI(this, RKApplication.Companion.getInstance().getWeChatAppId());
        payApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this newest intent.
        setIntent(intent);
        payApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Dialogs are built on the main activity because this activity finishes at the end of the
        // method.
        RKMainActivity activity = RKApplication.Companion.getSessionManager().getMainActivity();

        // 5 is the payment response type
        if (baseResp.getType() == 5) {
            switch (baseResp.errCode) {
                case 0:
                    AppDialog.AlertDialogBuilder builder = new AppDialog.AlertDialogBuilder(activity);
                    builder.setTitle(R.string.you_get_diamond);
                    builder.setMessage(R.string.thanks_donation);
                    builder.create().show();

                    // The callback ignores both arguments, so the refresh result is never shown to
                    // the user.
                    ApiClient.INSTANCE.refreshUserInfo(activity, new Function2<Integer, String, Unit>() {
                        @Override
                        public Unit invoke(Integer integer, String s) {
                            return Unit.INSTANCE;
                        }
                    });
                    break;
                case -2:
                    // cancelled by the user
                    break;
                default:
                    AppDialog.AlertDialogBuilder builder2 = new AppDialog.AlertDialogBuilder(activity);
                    builder2.setTitle(R.string.purchase_fail);
                    String msg = baseResp.errStr;
                    // A null error string is replaced by the localized unknown-error text.
                    if (msg == null) {
                        msg = getString(R.string.unkown_error);
                    }
                    builder2.setMessage(msg);
                    // Tapping this button opens feedback on the main activity.
                    builder2.setPositiveButton(R.string.purchase_fail, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            activity.openFeedback();
                        }
                    });
                    builder2.create().show();
                    break;
            }
        }
        // Runs for every response, including types other than payment.
        finish();
    }
}
