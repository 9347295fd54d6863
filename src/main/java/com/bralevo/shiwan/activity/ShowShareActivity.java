/*
 * Renders the logged-in user's invite card and shares it as a picture. The card shows total
 * withdrawals, a code image, and a download hint with the invite code highlighted. Tapping share
 * draws the card view into a bitmap, writes it as a PNG under the camera folder of external
 * storage, and stores both the bitmap and the file path in fields. Only after that does the share
 * dialog open. Its callback then sends the bitmap to WeChat, or the file path to QZone or QQ,
 * depending on the chosen channel.
 */
package com.bralevo.shiwan.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.dialog.ShareDialog;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.ShareHelper;
import com.bralevo.shiwan.util.SpanUtils;
import com.bralevo.shiwan.util.TitleBar;

import java.io.File;
import java.io.FileOutputStream;

public class ShowShareActivity extends BaseFragmentActivity implements ShareDialog.ShareListener {
    private View shareLayout;
    /**
     * Set only after a successful save. Channels 1 and 2 send this bitmap.
     */
    private Bitmap shareBitmap;
    /**
     * Path of the last saved PNG. It stays null until a save succeeds, which the share click
     * checks before opening the dialog. Channels 3 and 4 send this path.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_share);

        TitleBar.setTitleWithBack(this, R.string.activity_show_share);
    }

    @Override
    public void initViews() {
        UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();

        // 分享图层
        shareLayout = findViewById(R.id.rl_share_layout);

        // 总提现金额
        TextView withDrawals = (TextView) findViewById(R.id.tv_total_withdrawals);
        withDrawals.setText(getString(R.string.money_yuan, userInfo.totalWithdrawals));

        // 二维码
        ImageView qrCode = (ImageView) findViewById(R.id.iv_qrcode);
        // Without an avatar bitmap, the image view keeps whatever its layout supplies.
        if(userInfo.avatarBitmap != null) {
            qrCode.setImageBitmap(userInfo.avatarBitmap);
        }

        // 下载
        TextView download = (TextView) findViewById(R.id.tv_download);
        String downloadText = String.format("长按二维码下载【考拉试玩】\n输入邀请码 %s\n领新人红包", userInfo.inviteCode);
        // Both the bracketed app name and the invite code are colored red inside the hint text.
        download.setText(SpanUtils.colorSpan(getResources().getColor(R.color.red), downloadText,
                new String[]{"【考拉试玩】", userInfo.inviteCode}));

        // 分享
        findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must run before the dialog opens so shareBitmap and imagePath are set when
                // onShareSelected fires. If saving fails, both keep their previous values; with no
                // image saved yet there is nothing to share, so the dialog does not open.
                viewSaveToImage(shareLayout);
                if (imagePath == null) {
                    MessageUtil.showToastResource(context, R.string.shared_fail);
                    return;
                }
                new ShareDialog(context, ShowShareActivity.this).show();
            }
        });
    }

    @Override
    public void onShareSelected(int shareChannel) {
        // Channels 1 and 2 both go to WeChat, differing only in the boolean passed. Channels 3 and
        // 4 send the saved file path instead of the bitmap, and any other value does nothing.
        if(shareChannel == 1) {
            if(AppUtil.isInstalled(context, "com.tencent.mm")) {
                new ShareHelper(activity).shareImageToWeChat(shareBitmap, false);
            } else {
                MessageUtil.showToastResource(context, R.string.wx_not_install);
            }
        } else if(shareChannel == 2) {
            if(AppUtil.isInstalled(context, "com.tencent.mm")) {
                new ShareHelper(activity).shareImageToWeChat(shareBitmap, true);
            } else {
                MessageUtil.showToastResource(context, R.string.wx_not_install);
            }
        } else if(shareChannel == 3) {
            new ShareHelper(activity).shareImageToQZone(imagePath);
        } else if(shareChannel == 4) {
            new ShareHelper(activity).shareImageToQQ(imagePath);
        }
    }

    private Bitmap drawViewToBitmap(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        // The view must already be laid out with a nonzero size, since createBitmap rejects a zero
        // width or height. This call sits outside viewSaveToImage's try block.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Color.WHITE is opaque (0xFFFFFFFF), so transparent parts of the card come out white.
        canvas.drawColor(Color.WHITE);
        // Laying the view out at 0,0 with its current size makes it draw from the bitmap's
        // top-left corner.
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    public void viewSaveToImage(View view) {
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheBackgroundColor(Color.WHITE);
        Bitmap bitmap = drawViewToBitmap(view);
        try {
            // Without mounted external storage, the thrown exception is caught below and both
            // fields stay unchanged.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new Exception("创建文件失败!");
            }
            // The millisecond timestamp gives each save a new file name, so repeated shares leave
            // separate files. mkdirs creates the folder if it is absent.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera", "kaola" + System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // The path and bitmap are assigned only after the stream is written and closed. An
            // exception while writing therefore skips both assignments.
            imagePath = file.getPath();
            shareBitmap = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.destroyDrawingCache();
    }
}
