package com.bralevo.shiwan.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AdInfo implements Serializable, Comparable<AdInfo> {

    /**
     * trackingUrls is created here, so a new instance never has a null map. Its keys are the
     * TrackingEvent_* codes.
     */
    public AdInfo(){
        this.trackingUrls = new HashMap<Integer ,ArrayList<String>>();
    }

    /**
     * Ended ads sort after ads that have not ended. Two ads that have both ended, or both not,
     * compare as 0.
     */
    public int compareByEnd( @NonNull AdInfo that) {
        return this.isEnd == that.isEnd ? 0 : (this.isEnd ? 1 : -1);
    }

    @Override
    public int compareTo(@NonNull AdInfo o) {
        return compareByEnd(o);
    }

    /**
     * Event codes 1000 to 1007, used as keys of trackingUrls.
     */
    public static final int TrackingEvent_AD_CLICK = 1000;
    public static final int TrackingEvent_AD_EXPOSURE = 1001;
    public static final int TrackingEvent_AD_CLOSE = 1002;

    //appAd
    public static final int TrackingEvent_APP_AD_DOWNLOAD_START = 1003;
    public static final int TrackingEvent_APP_AD_DOWNLOAD = 1004;
    public static final int TrackingEvent_APP_AD_INSTALL_START = 1005;
    public static final int TrackingEvent_APP_AD_INSTALL = 1006;
    public static final int TrackingEvent_APP_AD_ACTIVE = 1007;

    public HashMap<Integer, ArrayList<String>> trackingUrls;

    public String ad_id = "";
    public String id_int	="";  //新闻的唯一id号(数字),数字类型，用于新闻页转场
    public int ad_type = 1;  //{1：APP之间链接，2：直接外链}
    public int ad_op_type = 1;  //{1：网盟类；2：SDK类}
    public String ad_name = "";  //{标题}
    public String ad_adwords = "";  //广告语(新闻摘要)
    public String ad_searchword = "";  //搜索关键词(用于搜索页面)
    public String ad_tip = "";  //APP工具提示(即广告切换时的关键字或 所需道具提示)
    public String ad_icon = "";  //图标(或新闻页的标题图片)
    public String ad_image_url = "";  //多张图片链接，逗号隔开(用于商城、图接广告类型)
    public String ad_download = "";  //下载链接
    public String ad_size = "";  //广告包大小(utf-8字符串，MB)
    public String ad_num = "0";  //剩余任务数 广告web端 用过用用户可领取数
    public String ad_remain = "0";  //剩余可用任务数
    /**
     * Kept as a string with two decimals, e.g. "0.12".
     */
    public String ad_price = "";  //单价(utf-8数字字符 小数点两位有效 例如0.12 或0.00(领取了的))
    public String ad_points = "";  //分享积分
    public String ad_packname = "";  //平台时的APP应用包名(用于识别详情页)
    /**
     * Milliseconds: 120000 ms = 120 s. Note the unit differs from the seconds used by the two
     * timestamps below.
     */
    public long ad_task_time = 120000; //任务耗时 需要的任务时间(毫秒 默认为120秒)
    public long ad_end_time = 0;  //投放结束时间戳(单位:秒, 默认为0 时不做限制  或来自task到期时间)
    public long ad_begin_time= 0; //投放开始时间戳(单位:秒, 默认为0 时不做限制)

    public int ad_comment_required = 2;  //评论要求 {2：不确认用户是否评论；1：确认用户是否评论}
    public String ad_comment_prompt = "";  //评论提示 当用户评论时的推荐评论

    public boolean isAD;
    public boolean ad_app_filter; //是否需要过滤已安装应用;
    public boolean isSelf; //新闻中的三方APP
    public boolean isEnd; //任务是否结束

    public ArrayList<ColoredText> tags = new ArrayList<ColoredText>();  //多文案标题 存着新闻页的多标题

    public int ad_lad = 0;
    public long ad_itunes_id; // ios时
    public int ad_rapidactivation = 0;  //是否是快速激活 0 不是 1是
    public String ad_sort_name = "";  //分类id


    /*************************  task object params **********************/
    public int taskDrawerId;

    /************************ temp **********************/
    public Bitmap ad_bitmap_icon;
    public boolean downloading;
    public int progress;
    public String state;
}
