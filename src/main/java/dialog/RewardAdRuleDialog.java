/*
 * Displays either the rules of the reward-video offer or the success message after ads were
 * removed, chosen by adRemoved. Both use the minute count from the ad's reward, and one button
 * dismisses the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Ad;

/**
 * 功能描述:视频广告免广告的规则说明及结果提示
 */
public class RewardAdRuleDialog extends Dialog {

    /**
     * Must be non-null, since onCreate reads its reward in both branches.
     */
    private Ad ad;
    private boolean adRemoved;

    public RewardAdRuleDialog(@NonNull Context context, Ad ad, boolean adRemoved) {
        super(context, R.style.rechargeDialogStyle);
        this.ad = ad;
        this.adRemoved = adRemoved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_ad_rule);

        TextView titleTv = findViewById(R.id.title_tv);
        TextView contentTv = findViewById(R.id.content_tv);

        if (adRemoved) {
            titleTv.setText("恭喜你！");
            // %s accepts the reward whatever its type, so the number appears in its string form.
            contentTv.setText(String.format("已成功去除%s分钟广告啦~", ad.getReward()));
        } else {
            titleTv.setText("规则说明");
            contentTv.setText(String.format("完成观看视频，可免广告%s分钟", ad.getReward()));
        }

        findViewById(R.id.sure_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
