/*
 * Main screen showing a tide curve and the day's tide table for one location. On create it finds a
 * rough location by chaining lookups (public IP, then IP to coordinates), stores it in StaticClass
 * and loads today's tides; the location button opens PortActivity and the three day buttons reload
 * for today, tomorrow or the day after. Tide replies fill the chart lists and tideData, then
 * message 0 on the handler redraws the chart and labels. Separately, a remote config decides
 * whether the ad image is hidden or rotated every ten seconds through message 1, which onDestroy
 * stops.
 */
package cn.wellevex.tidetv;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Http;
import cn.wellevex.classes.HttpCallback;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.Times;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TideActivity extends BaseActivity {
    LineChartView chart;
    Button btn_location, btn_day1, btn_day2, btn_day3;
    /**
     * Last parsed tide reply; iniViews reads its placename, date, type, time and waterlevel
     * fields.
     */
    JSONObject tideData;
    ImageView img_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tide);
        tag = "TideActivity";
        mContext = this;
        try {

            // Starts the location chain that ends in LoadTide and sets StaticClass.lat, lng and
            // date for every later request.
            iniLocation();

            chart = (LineChartView) findViewById(R.id.chart);

            btn_location = (Button) findViewById(R.id.btn_location);
            btn_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent it = new Intent(mContext, PortActivity.class);
                        // Request code 0 is the one onActivityResult checks to reload after a port
                        // is chosen.
                        startActivityForResult(it, 0);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            btn_day1 = (Button) findViewById(R.id.btn_day1);
            btn_day1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offsets 0, 1 and 2 select today, tomorrow and the day after for the next
                    // tide request.
                    SetDate(0);
                }
            });
            btn_day2 = (Button) findViewById(R.id.btn_day2);
            btn_day2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetDate(1);
                }
            });
            btn_day3 = (Button) findViewById(R.id.btn_day3);
            btn_day3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetDate(2);
                }
            });

            img_ad=(ImageView)findViewById(R.id.img_ad);

            // Fetches the remote config that decides whether the ad image shows.
            loadSp();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    try {
                        // Coordinates of exactly 0 count as unset, so a pick whose lat or lng is 0
                        // does not reload.
                        if (StaticClass.lat != 0 && StaticClass.lng != 0) {
                            // SetDate(0) resets the date to today and also starts a LoadTide of
                            // its own on a new thread.
                            SetDate(0);
                            LoadTide();
                        }
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets StaticClass.date to today plus day days as yyyy-MM-dd, then loads tides for that date
     * on a new thread; for example day 2 moves the calendar two days forward, and Calendar carries
     * over month and year ends.
     */
    private void SetDate(int day) {
        try {
            Date date = new Date();
            Calendar ca = new GregorianCalendar();
            ca.setTime(date);
            ca.add(Calendar.DATE, day);
            StaticClass.date = Times.getFormatTimes(ca.getTime(), "yyyy-MM-dd");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoadTide();
                }
            }).start();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * First step of the location chain: asks a public service for this device's public IP. A null
     * reply falls back to iniLocation2, a reply whose code is not "0" uses a fixed IP, and either
     * way solveLocation turns the IP into coordinates.
     */
    private void iniLocation() {
        showDialog("正在定位.");
        new Http().HttpGet("http://mini.browser.360.cn/area/getlocation", new HttpCallback() {
            @Override
            public void Result(String res) {
                hideDialog();
                try {
                    if (res == null) {
                        iniLocation2();
                    } else {
                        JSONObject js = new JSONObject(res);
                        String ip = "";
                        // getString throws if code is missing, which ends the chain here with only
                        // a log entry and no tide load.
                        if (js.getString("code").equalsIgnoreCase("0")) {
                            ip = js.getJSONObject("data").getString("ip");
                        } else {
                            ip = "203.0.113.10";
                        }
                        solveLocation(ip);
                    }
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        });

    }

    /**
     * Second IP lookup, reached only when the first reply is null; it uses the same code check and
     * fixed fallback IP before calling solveLocation.
     */
    private void iniLocation2() {
        showDialog("正在定位..");
        new Http().HttpPost("http://ip.taobao.com/outGetIpInfo", "ip=myip&accessKey=alibaba-inc", new HttpCallback() {
            @Override
            public void Result(String res) {
                hideDialog();
                try {
                    JSONObject js = new JSONObject(res);
                    String ip = "";
                    if (js.getString("code").equalsIgnoreCase("0")) {
                        ip = js.getJSONObject("data").getString("ip");
                    } else {
                        ip = "203.0.113.10";
                    }
                    solveLocation(ip);
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        });
    }

    /**
     * Turns an IP into coordinates with a map service's IP-location query. On status "0" the
     * point's y becomes lat and x becomes lng; any other status uses fixed fallback coordinates.
     * Either way the date is reset to today and tides are loaded.
     */
    private void solveLocation(String ip) {
        try {
            showDialog("正在定位...");
            String url = "http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&ip=" + ip + "&coor=bd09ll";
            new Http().HttpGet(url, new HttpCallback() {
                @Override
                public void Result(String res) {
                    hideDialog();
                    try {
                        JSONObject js = new JSONObject(res);
                        if (js.getString("status").equalsIgnoreCase("0")) {
                            JSONObject content = js.getJSONObject("content");
                            JSONObject point = content.getJSONObject("point");
                            StaticClass.lat = point.getDouble("y");
                            StaticClass.lng = point.getDouble("x");
                        } else {
                            StaticClass.lat = 36.146012;
                            StaticClass.lng = 120.396222;
                        }
                        StaticClass.date = Times.getFormatTimes("yyyy-MM-dd");
                        LoadTide();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Posts date, lat and lng from StaticClass, so callers must set those first. From the reply,
     * dates become x-axis labels and waterlevels become points, both using the array index as x so
     * label i sits under point i; three dates and three levels give x = 0, 1, 2. The parsed object
     * is kept in tideData and message 0 tells the handler to redraw.
     */
    private void LoadTide() {
        try {
            showDialog("正在加载");
            String params = "func=tide_get_tide2021&flag=cn.wellevex.tidetv&date=" + StaticClass.date + "&lat=" + StaticClass.lat + "&lng=" + StaticClass.lng;
            new Http().HttpPost("https://tide-server.example/WebServer/Api.aspx", params, new HttpCallback() {
                @Override
                public void Result(String res) {
                    hideDialog();
                    try {
                        JSONObject js_tides = new JSONObject(res);
                        JSONArray js_dates = js_tides.getJSONArray("dates");
                        JSONArray js_heights = js_tides.getJSONArray("waterlevels");
                        // Both lists are replaced, not appended to; if parsing throws before the
                        // message is sent, the handler is never told to redraw.
                        mAxisXValues = new ArrayList<AxisValue>();
                        for (int i = 0; i < js_dates.length(); i++) {
                            mAxisXValues.add(new AxisValue(i).setLabel(js_dates.getString(i)));
                        }
                        mPointValues = new ArrayList<PointValue>();
                        for (int i = 0; i < js_heights.length(); i++) {
                            mPointValues.add(new PointValue(i, (float) js_heights.getDouble(i)));
                        }

                        tideData = js_tides;

                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Builds a single-line chart from mPointValues with labels from mAxisXValues, so LoadTide must
     * have filled both first.
     */
    private void iniLineChart() {
        try {
            Line line = new Line(mPointValues).setColor(getResources().getColor(R.color.main));
            List<Line> lines = new ArrayList<Line>();
            line.setShape(ValueShape.CIRCLE);//设置折线图的点为圆形
            line.setCubic(false);//设置是否是立体的、平滑的
            line.setFilled(false);
            line.setHasLabels(false);//曲线的数据坐标是否加上备注
            line.setHasLines(true);  //是否用线显示，如果为false则没有曲线只有点显示
            line.setHasPoints(true);//是否显示圆点

            lines.add(line);
            LineChartData data = new LineChartData();
            data.setLines(lines);

            Axis axisX = new Axis();  //X轴
            axisX.setHasTiltedLabels(true);
            axisX.setTextColor(getResources().getColor(R.color.black));  //设置字体颜色
            axisX.setName("潮汐时刻");  //轴名称
            axisX.setTextSize(10);//设置字体大小
            axisX.setMaxLabelChars(8); //X轴标签最多字符数
            axisX.setValues(mAxisXValues);  //填充X轴的坐标名称
            data.setAxisXBottom(axisX); //x 轴在底部
            axisX.setHasLines(true); //x 轴分割线

            // Y轴是根据数据的大小自动设置Y轴上限和下限
            Axis axisY = new Axis();  //Y轴
            axisY.setName("潮汐高度（cm）");//y轴标注
            axisY.setTextColor(getResources().getColor(R.color.black));
            axisY.setTextSize(10);//设置字体大小
            data.setAxisYLeft(axisY);  //Y轴设置在左边
            // The same Axis object serves as both left and right Y axis, so both show identical
            // names and settings.
            data.setAxisYRight(axisY);  //y轴设置在右边

            //设置行为属性
            chart.setInteractive(false);
            chart.setZoomType(ZoomType.HORIZONTAL);
            chart.setMaxZoom(2);//最大放大比例
            chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
            chart.setLineChartData(data);
            chart.setVisibility(View.VISIBLE);
            // The visible window starts at x 0 and ends at twice the label count; for 24 labels it
            // spans 0 to 48.
            Viewport v = new Viewport(chart.getMaximumViewport());
            v.left = 0;
            v.right = 2*mAxisXValues.size();
            chart.setCurrentViewport(v);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Fills the text views from tideData; a missing key throws and leaves the fields after it
     * unchanged.
     */
    private void iniViews() {
        try {
            String placeName=tideData.getString("placename");
            // An empty placename from the server falls back to StaticClass.placename, which
            // PortActivity sets.
            setText(R.id.txt_placename, placeName.equalsIgnoreCase("")?StaticClass.placename:placeName);
            setText(R.id.txt_date, StaticClass.date);
            setText(R.id.txt_daten, tideData.getString("chinesedate") + tideData.getString("wavetype"));
            setText(R.id.txt_average, "平均水位：" + formateData(tideData.getString("average")) + "cm");
            setText(R.id.txt_type1, tideData.getString("type1"));
            setText(R.id.txt_type2, tideData.getString("type2"));
            setText(R.id.txt_type3, tideData.getString("type3"));
            setText(R.id.txt_type4, tideData.getString("type4"));
            setText(R.id.txt_time1, tideData.getString("time1"));
            setText(R.id.txt_time2, tideData.getString("time2"));
            setText(R.id.txt_time3, tideData.getString("time3"));
            setText(R.id.txt_time4, tideData.getString("time4"));
            setText(R.id.txt_height1, tideData.getString("waterlevel1") + "cm");
            setText(R.id.txt_height2, tideData.getString("waterlevel2") + "cm");
            setText(R.id.txt_height3, tideData.getString("waterlevel3") + "cm");
            setText(R.id.txt_height4, tideData.getString("waterlevel4") + "cm");
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * A wrong id or a view that is not a TextView is logged here rather than thrown, so one bad
     * field does not stop the rest of iniViews.
     */
    private void setText(int id, String val) {
        try {
            TextView tvtext = (TextView) findViewById(id);
            tvtext.setText(val);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Keeps exactly two decimal places by truncating, not rounding: "12.345" gives pos 2, removing
     * "12." leaves "345", which is cut to "34" for "12.34"; "12.5" is padded to "12.50"; a value
     * with no point, such as "12", is returned unchanged.
     */
    public String formateData(String td) {
        String newVal = "";
        if (td.indexOf(".") != -1) {
            int pos = td.indexOf(".");
            String val = td.replace(td.substring(0, pos + 1), "");
            if (val.length() < 2) {
                val = val + "0";
            }
            String val2 = val.substring(0, 2);
            newVal = td.substring(0, pos) + "." + val2;
        } else {
            newVal = td;
        }
        return newVal;
    }

    /**
     * Reads the latest published version name from a remote config and compares it with the
     * installed versionName. A match sets StaticClass.sp to 1, which hides the ad; otherwise sp is
     * 0. It then sends message 1 with arg1 1 to start the ad display.
     */
    private void loadSp() {
        try{
            new Http().HttpGet("http://config-host.example/config.json", new HttpCallback() {

                @Override
                public void Result(String res) {
                    try{
                        JSONObject json=new JSONObject(res);
                        String lastVer=json.getString("潮汐表TV版");
                        PackageManager pm = mContext.getPackageManager();
                        PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
                        String nowVer = pinfo.versionName;

                        if(lastVer.equalsIgnoreCase(nowVer)){
                            StaticClass.sp=1;
                        }else{
                            StaticClass.sp=0;
                        }

                        Message msg=new Message();
                        msg.what=1;
                        msg.arg1=1;
                        handler.sendMessage(msg);

                    }catch (Exception e){
                        Logs.addLog(tag,e);
                    }
                }
            });
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * Message 0 redraws chart and labels from the latest tide reply. Message 1 either hides the ad
     * image or shows one of two images and schedules another message 1 ten seconds later with the
     * other arg1, so images alternate ad1, ad2, ad1 until sp becomes 1 or the activity is
     * destroyed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    iniLineChart();
                    iniViews();
                    break;
                case 1:
                    if(StaticClass.sp==1){
                        img_ad.setVisibility(View.GONE);
                    }else{
                        img_ad.setVisibility(View.VISIBLE);
                        Message msg2=new Message();
                        msg2.what=1;

                        if(msg.arg1==1){
                            img_ad.setImageResource(R.mipmap.ad1);
                            msg2.arg1=2;
                        }else{
                            img_ad.setImageResource(R.mipmap.ad2);
                            msg2.arg1=1;
                        }

                        handler.sendMessageDelayed(msg2,10000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //region 折线图
    private List<PointValue> mPointValues = new ArrayList<PointValue>();
    /**
     * Chart data shared by LoadTide, which replaces both lists, and iniLineChart, which reads
     * them; their indexes line up as x positions.
     */
    private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();

    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent onResume here is paired with onPause below, matching the activity's
        // visible lifetime.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Removing pending message 1 ends the ten-second ad loop, which would otherwise keep
        // posting itself after the activity is gone.
        handler.removeMessages(1);
        super.onDestroy();
    }
}
