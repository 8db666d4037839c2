package net.s17s.s17ray.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import b.e.b.a.b.a_2;
import b.e.b.a.b.b_2;
import b.e.b.a.f.d_2;
import b.e.b.a.f.e_2;
import b.e.b.a.f.g_2;

import d.n;
import d.t.c.c_2;

import net.s17s.s17ray.R;
import net.s17s.s17ray.RKApplication;
import net.s17s.s17ray.data.ApiClient;
import net.s17s.s17ray.utils.DialogUtil;
import net.s17s.s17ray.view.main.RKMainActivity;

/**
 * Screen that receives payment results, shows the outcome over the main activity and then closes
 * itself.
 */
public class WXPayEntryActivity extends Activity implements e_2 {
    private d_2 payApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxapi_result);

        payApi = g_2.a(this, RKApplication.Companion.getConfig().getWxAppId());
        payApi.c(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest delivery when this instance is reused.
        setIntent(intent);
        payApi.c(intent, this);
    }

    @Override
    public void a(a_2 baseReq) {
    }

    @Override
    public void b(b_2 baseResp) {
        RKMainActivity activity = RKApplication.Companion.getInstance().getMainActivity();

        // 5 is the payment response type
        if (baseResp.b() == 5) {
            switch (baseResp.a) {
                case 0:
                    // Dialogs are built on the main activity, not this one, because this screen
                    // finishes at the end of the callback.
                    DialogUtil.Builder builder = new DialogUtil.Builder(activity);
                    builder.setTitle(R.string.you_get_diamond);
                    builder.setMessage(R.string.thanks_donation);
                    builder.create().show();

                    // The refresh outcome is ignored; the success dialog is already shown.
                    ApiClient.ActionDispatcher.refreshAccount(activity, new c_2<Integer, String, n>() {
                        @Override
                        public n b(Integer integer, String s) {
                            return null;
                        }
                    });
                    break;
                case -2:
                    // cancelled by the user
                    break;
                // Any code other than 0 and -2 counts as a failure.
                default:
                    DialogUtil.Builder builder2 = new DialogUtil.Builder(activity);
                    builder2.setTitle(R.string.purchase_fail);
                    String msg = baseResp.b_4;
                    if (msg == null) {
                        msg = getString(R.string.unkown_error);
                    }
                    builder2.setMessage(msg);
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
        // Runs for every response, including cancels and other types.
        finish();
    }
}
