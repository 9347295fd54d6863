/*
 * Shares images and web pages to WeChat, QQ and QQ Zone through their SDKs, and text or images
 * through the system chooser. An instance is bound to one Activity. The constructor registers a
 * WeChat API handle used by both WeChat methods, while each QQ method creates a fresh Tencent
 * instance and reports cancel or error as a toast via ShareListener. WeChat thumbnails are JPEG
 * bytes squeezed toward a size limit by compressToLimit, and each WeChat request gets a
 * time-stamped transaction id. The static helpers need only a Context.
 */
package com.bralevo.shiwan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bralevo.shiwan.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享相关
 */
public class ShareHelper {

    /**
     * Supplies the SDK context, Glide's lifecycle, resources and the toasts shown by
     * ShareListener.
     */
    private Activity activity;

    /**
     * Replaced on every QQ or QQ Zone share before shareToQQ is called.
     */
    private Tencent tencent;
    private IWXAPI wxApi;


    public ShareHelper(Activity activity) {
        this.activity = activity;
        // 通过WXAPIFactory工厂获取 wxapi的实例
        wxApi = WXAPIFactory.createWXAPI(activity, "", true);
        // 将应用的appId注册到微信
        wxApi.registerApp("");
    }

    /**
     * 压缩bitmap
     */
    private Bitmap compressImage(Bitmap bitmap) {
        // Starts from a quality-100 JPEG. While the output is over 100 KB by integer division (at
        // least 103,424 bytes), it retries at 75, 71, 67 and so on, the last try being 3, then
        // decodes whatever it ended with.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 75;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
            quality -= 4;// 每次都减少4
            if (quality <= 0)
                break;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // decodeStream returns a new Bitmap; the argument bitmap is neither changed nor recycled.
        bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    /**
     * 调用系统中的应用分享text
     */
    public static void shareBySystem(Context context, String subject, String text,
                                     String imagePath, String linkUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK lets a non-Activity context start the chooser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //设置分享图片
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()
                    && new File(imagePath).isFile()) {
                // An image is attached only for a non-empty path naming an existing regular file;
                // otherwise the share falls back to plain text.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            //设置分享标题
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            //设置分享内容
            if (TextUtils.isEmpty(linkUrl)) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                // For example, text "Look" and link "u" produce "Look: u".
                intent.putExtra(Intent.EXTRA_TEXT, text + ": " + linkUrl);
            }
            //弹出选择
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 打开页面
     */
    public static boolean openUrl(Context context, String url) {
        Intent intent = new Intent();

        // Concatenating with an empty string turns a null url into the text "null" instead of
        // throwing.
        intent.setData(Uri.parse("" + url));

        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // false means startActivity threw, for example when nothing can handle the URI. true
            // only means the start call returned.
            return false;
        }

        return true;
    }

    /**
     * 压缩Bitmap
     */
    private byte[] compressToLimit(Bitmap image, float limitSize) {
        // Unlike compressImage, quality drops before each retry, so after the quality-100 attempt
        // the tries are 71, 67 and down to 3, and the size test uses exact kilobytes. With
        // limitSize 20 the target is at most 20,480 bytes, and the last bytes are returned even if
        // still larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 75;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length / 1024.0f > limitSize) {
            quality -= 4;//每次都减少4
            if (quality <= 0) {
                break;
            }
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();

    }

    /**
     * 压缩Bitmap
     */
    private Bitmap scaleBitmap(Bitmap image) {
        // Recompresses at 50 if the quality-100 JPEG exceeds 1024 KB, then reads only the bounds,
        // picks a sample size from the longer side, decodes again and finishes with compressImage.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        if (baos.toByteArray().length / 1024 > 1024) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int sourceWidth = newOpts.outWidth;
        int sourceHeight = newOpts.outHeight;
        int maxWidth = 320;
        int maxHeigth = 480;
        // 缩放的比例
        int inSampleSize = 1;
        if (sourceWidth > sourceHeight && sourceWidth > maxWidth) {
            // Example: 1280x720 is wider than 320, giving 1280 / 320 = 4; a 720x1920 portrait
            // gives 1920 / 480 = 4; a square image takes neither branch and keeps 1.
            inSampleSize = (int) (newOpts.outWidth / (float) maxWidth);
        } else if (sourceWidth < sourceHeight && sourceHeight > maxHeigth) {
            inSampleSize = (int) (newOpts.outHeight / (float) maxHeigth);
        }
        if (inSampleSize <= 0) {
            inSampleSize = 1; // 防止其值小于或等于0
        }
        // BitmapFactory rounds this down to a power of two, so 3 decodes as 2.
        newOpts.inSampleSize = inSampleSize;
        // A new stream is needed because the bounds pass already consumed the first one.
        isBm = new ByteArrayInputStream(baos.toByteArray());
        return compressImage(BitmapFactory.decodeStream(isBm, null, newOpts));
    }

    private String createTransaction(final String type) {
        // The ternary covers the whole concatenation: null gives just the current milliseconds,
        // and "img" gives "img" followed by them.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * 分享图片到微信好友和微信朋友圈
     *
     * @param bitmap             分享的图片
     * @param shareToFriendChart (true)分享给好友(false)分享到朋友圈
     */
    public void shareImageToWeChat(Bitmap bitmap, boolean shareToFriendChart) {

        // A null bitmap sends nothing.
        if (bitmap != null) {
            WXImageObject object = new WXImageObject(bitmap);
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = object;
            message.thumbData = compressToLimit(bitmap, 20);
            // The bitmap is recycled only after the image object and the 20 KB-target thumbnail
            // are built from it, so the caller must not use it after this call.
            bitmap.recycle();
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // transaction字段用于唯一标识一个请求
            req.transaction = createTransaction("img");
            req.message = message;
            // 发送给朋友圈,发送到对话
            req.scene = shareToFriendChart ? SendMessageToWX.Req.WXSceneSession
                    : SendMessageToWX.Req.WXSceneTimeline;
            // 调用api接口发送数据到微信
            wxApi.sendReq(req);
        }

    }

    /**
     * 分享图片到QQ
     *
     * @param imagePath 本地图片路径
     */
    public void shareImageToQQ(String imagePath) {
        tencent = Tencent.createInstance("", activity);
        Bundle bundle = new Bundle();
        //分享的本地图片路径
        bundle.putString("imageLocalUrl", imagePath);
        bundle.putInt("req_type", 5);
        tencent.shareToQQ(activity, bundle, new ShareListener());
    }

    /**
     * 分享网页到QQ
     *
     * @param title     网页标题
     * @param summary   网页描述
     * @param imagePath 网页图片链接
     * @param linkUrl   网页链接
     */
    public void shareWebToQQ(final String title, final String summary,
                             final String imagePath, final String linkUrl) {
        tencent = Tencent.createInstance("", activity);
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        //分享的标题。
        bundle.putString("title", title);
        //分享的主要内容
        bundle.putString("summary", summary);
        //分享的跳转URL。
        bundle.putString("targetUrl", linkUrl);
        //分享的图片URL
        bundle.putString("imageUrl", imagePath);

        tencent.shareToQQ(activity, bundle, new ShareListener());
    }

    /**
     * 分享网页到微信
     *
     * @param url            网页地址
     * @param title          标题
     * @param description    描述
     * @param imageUrl       网页的图标的网页地址
     * @param shareToSession true: 微信好友，false: 朋友圈
     */
    public void shareWebToWeChat(final String title, final String description,
                                 final String imageUrl, final String url,
                                 final boolean shareToSession) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage message = new WXMediaMessage(webpage);
        // Chat shares use the title as heading; timeline shares use the description in its place.
        message.title = shareToSession ? title : description;
        message.description = description;

        // The request is sent from the Glide callback, after this method has returned. If neither
        // the download nor the bundled share_icon yields a bitmap, nothing is sent.
        Glide.with(activity)
                .load(imageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Bitmap b = resource;
                        if (b == null) {
                            b = BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.share_icon);
                        }
                        if (b != null) {
                            message.thumbData = compressToLimit(b, 20);
                            // 构造一个Req
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // transaction字段用于唯一标识一个请求
                            req.transaction = createTransaction("webpage");
                            req.message = message;
                            // 发送给朋友圈,发送到对话
                            req.scene = shareToSession ? SendMessageToWX.Req.WXSceneSession
                                    : SendMessageToWX.Req.WXSceneTimeline;
                            // 调用api接口发送数据到微信
                            wxApi.sendReq(req);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // 图标加载失败时同样用默认图标分享
                        onResourceReady(null, null);
                    }
                });
    }

    /**
     * 分享图片到手机系统
     */
    public void shareImageToSystem(Context context, String imagePath) {
        //图片资源
        Uri imageUri = Uri.fromFile(new File(imagePath));
        // Unlike shareBySystem, this adds no NEW_TASK flag and no try block, so the context should
        // be an Activity and a start failure propagates to the caller.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_to)));
    }

    /**
     * 分享图片到QQ空间
     *
     * @param imagePath 本地图片路径
     */
    public void shareImageToQZone(String imagePath) {
        final Bundle bundle = new Bundle();
        tencent = Tencent.createInstance("", activity);

        bundle.putInt("req_type", 5);
        //标识该消息的来源应用的名称
        bundle.putString("appName", activity.getResources().getString(R.string.app_name));
        //分享的本地图片路径
        bundle.putString("imageLocalUrl", imagePath);
        //自动打开QQ空间分享
        bundle.putInt("cflag", 1);

        tencent.shareToQQ(activity, bundle, new ShareListener());
    }

    /**
     * 分享链接到QQ空间
     *
     * @param title     网页标题
     * @param summary   网页描述
     * @param imagePath 网页缩略图链接
     * @param linkUrl   网页链接
     */
    public void shareWebToQZone(final String title, final String summary,
                                final String imagePath, final String linkUrl) {
        final Bundle bundle = new Bundle();
        tencent = Tencent.createInstance("", activity);
        bundle.putInt("req_type", 1);
        //标识该消息的来源应用的名称
        bundle.putString("appName", activity.getResources().getString(R.string.app_name));
        //分享的标题
        bundle.putString("title", title);
        //分享的主要内容
        bundle.putString("summary", summary);
        //分享的跳转URL
        bundle.putString("targetUrl", linkUrl);
        //分享的图片URL
        bundle.putString("imageUrl", imagePath);
        //自动打开QQ空间分享
        bundle.putInt("cflag", 1);
        tencent.shareToQQ(activity, bundle, new ShareListener());
    }

    /**
     * QQ分享监听器
     */
    private class ShareListener implements IUiListener {

        // 分享完成后的回调
        protected void handleResponse(JSONObject response) {
        }

        @Override
        public void onCancel() {
            MessageUtil.showToast(activity, activity.getString(R.string.shared_cancel));
        }

        @Override
        public void onComplete(Object response) {
            try {
                // The SDK's response object is parsed through its string form, and a JSONException
                // is only printed.
                handleResponse(new JSONObject(response.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            MessageUtil.showToast(activity, activity.getString(R.string.shared_fail));
        }
    }
}
