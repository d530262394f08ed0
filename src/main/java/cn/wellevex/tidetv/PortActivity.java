/*
 * Lets the user pick the location used for tide lookups. On create it posts the current
 * StaticClass coordinates to the tide server, and the reply is handed through the handler as
 * message 0 to build the list. Tapping a row copies that row's coordinates and name into
 * StaticClass, returns RESULT_OK and closes; the caller reads the choice from StaticClass, since
 * the result intent is empty.
 */
package cn.wellevex.tidetv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Http;
import cn.wellevex.classes.HttpCallback;
import cn.wellevex.classes.ItemClick;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.PortAdapter;
import cn.wellevex.classes.PortItem;
import cn.wellevex.classes.StaticClass;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortActivity extends BaseActivity {
    ListView list_port;
    List<PortItem> listPort;
    PortAdapter portAdapter;
    /**
     * Only what 0 is handled; its obj is the raw server reply, which iniListView parses.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String res = (String) msg.obj;
                iniListView(res);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port);
        tag="PortActivity";
        mContext=this;

        try{
            list_port=(ListView)findViewById(R.id.list_port);
            // Lets focusable views inside each row receive focus.
            list_port.setItemsCanFocus(true);
            loadPort();
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    private void loadPort(){
        try {
            showDialog("正在加载");
            // The request sends the current StaticClass lat and lng, so the reply depends on the
            // location found before this screen opened.
            String params="func=tide_get_tide2021_port_location&flag=cn.wellevex.tidetv&lat="+ StaticClass.lat +"&lng="+ StaticClass.lng;
            new Http().HttpPost("https://tide-server.example/WebServer/Api.aspx",params,new HttpCallback(){
                @Override
                public void Result(String res) {
                    hideDialog();
                    // The reply is routed through the handler, so the list is built in
                    // handleMessage rather than in the HTTP callback.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            });
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }
    private void iniListView(String res){
        try{
            JSONObject js=new JSONObject(res);
            JSONArray jsPorts=js.getJSONArray("datas");
            listPort=new ArrayList<PortItem>();

            // Row 0 is always this extra entry with the current coordinates and distance 0, ahead
            // of the server's ports; picking it keeps the location and sets the place name to this
            // label.
            PortItem portItem=new PortItem();
            portItem.name="当前定位";
            portItem.lat=StaticClass.lat;
            portItem.lng=StaticClass.lng;
            portItem.distance=0;
            listPort.add(portItem);

            // Each element of datas must carry port, lat, lng and distance; a missing key throws,
            // the adapter is never set and only a log entry remains.
            for (int i=0;i<jsPorts.length();i++){
                JSONObject jsPort=jsPorts.getJSONObject(i);
                portItem=new PortItem();
                portItem.name=jsPort.getString("port");
                portItem.lat=jsPort.getDouble("lat");
                portItem.lng=jsPort.getDouble("lng");
                portItem.distance=jsPort.getDouble("distance");
                listPort.add(portItem);
            }
            portAdapter=new PortAdapter(listPort, mContext, new ItemClick() {
                @Override
                public void OnClick(int position) {
                    try{
                        StaticClass.lat=listPort.get(position).lat;
                        StaticClass.lng=listPort.get(position).lng;
                        StaticClass.placename=listPort.get(position).name;
                        // The intent carries no extras; TideActivity relies on RESULT_OK and the
                        // updated StaticClass fields.
                        Intent it = new Intent();
                        setResult(RESULT_OK,it);
                        finish();
                    }catch (Exception e){
                        Logs.addLog(tag,e);
                    }
                }
            });
            list_port.setAdapter(portAdapter);
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
