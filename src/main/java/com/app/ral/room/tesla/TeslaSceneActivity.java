package com.app.ral.room.tesla;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.utils.MessageWrap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Edits the car's scenes loaded by TeslaDetailActivity: one row per scene with its type and
 * subType, and one field per content entry. Save posts each changed scene; when all answer 0 it
 * tells TeslaDetailActivity to reload the scenes and closes. It extends BaseActivity, not
 * CBaseActivity, because it subscribes to no event.
 */
public class TeslaSceneActivity extends BaseActivity {

    private String deviceNo;
    private ArrayList<HashMap<String, Object>> scenes;
    /**
     * The fields of each scene, in the order of scenes, keyed by content key.
     */
    private final ArrayList<HashMap<String, EditText>> sceneEdits = new ArrayList<>();
    private int pending;
    private boolean failed;

    @Override
    public int getContentView() {
        return R.layout.tesla_scene_layout;
    }

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        // 场景还没加载时为 null，列表为空
        scenes = TeslaDetailActivity.teslaScene;
        LinearLayout sceneList = findViewById(R.id.scene_list);
        if (scenes != null) {
            for (HashMap<String, Object> scene : scenes) {
                TextView title = new TextView(this);
                title.setText(scene.get("type") + " " + scene.get("subType"));
                sceneList.addView(title);
                JSONObject content = (JSONObject) scene.get("content");
                HashMap<String, EditText> edits = new HashMap<>();
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    TextView label = new TextView(this);
                    label.setText(key);
                    sceneList.addView(label);
                    EditText edit = new EditText(this);
                    edit.setHint(key);
                    edit.setText(String.valueOf(content.opt(key)));
                    sceneList.addView(edit);
                    edits.put(key, edit);
                }
                sceneEdits.add(edits);
            }
        }
        findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.save_btn) {
            save();
        }
    }

    /**
     * Posts only the scenes with an edited field. Unedited entries keep their original values.
     * With nothing edited the screen just closes.
     */
    private void save() {
        ArrayList<HashMap<String, Object>> changedScenes = new ArrayList<>();
        ArrayList<HashMap<String, Object>> changedMaps = new ArrayList<>();
        for (int i = 0; i < sceneEdits.size(); i++) {
            JSONObject content = (JSONObject) scenes.get(i).get("content");
            HashMap<String, Object> map = new HashMap<>();
            boolean changed = false;
            for (Map.Entry<String, EditText> e : sceneEdits.get(i).entrySet()) {
                Object old = content.opt(e.getKey());
                String text = e.getValue().getText().toString();
                if (text.equals(String.valueOf(old))) {
                    map.put(e.getKey(), old);
                } else {
                    changed = true;
                    map.put(e.getKey(), parseValue(old, text));
                }
            }
            if (changed) {
                changedScenes.add(scenes.get(i));
                changedMaps.add(map);
            }
        }
        if (changedScenes.isEmpty()) {
            finish();
            return;
        }
        pending = changedScenes.size();
        failed = false;
        for (int i = 0; i < changedScenes.size(); i++) {
            HashMap<String, Object> scene = changedScenes.get(i);
            CarBiz.postTeslaScene(this, App.selectBoxDeviceNo, deviceNo, (String) scene.get("subType"), (String) scene.get("type"), changedMaps.get(i), new OnHttpRequestListener<String>() {
                @Override
                public void onResult(final int code, final String msg, String bean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPosted(code, msg);
                        }
                    });
                }
            });
        }
    }

    // 所有场景都保存成功后通知 TeslaDetailActivity 重新加载并关闭
    private void onPosted(int code, String msg) {
        pending--;
        if (code != 0) {
            failed = true;
            Toast.makeText(this, "保存失败，原因是" + msg, Toast.LENGTH_SHORT).show();
        }
        if (pending == 0 && !failed) {
            EventBus.getDefault().post(new MessageWrap("updateScene"));
            finish();
        }
    }

    /**
     * Gives the text back the type the value came as where it parses so (Boolean from
     * "true"/"false", Integer, Long, Double); otherwise the text itself.
     */
    private static Object parseValue(Object old, String text) {
        try {
            if (old instanceof Boolean && (text.equals("true") || text.equals("false"))) {
                return Boolean.parseBoolean(text);
            }
            if (old instanceof Integer) {
                return Integer.parseInt(text);
            }
            if (old instanceof Long) {
                return Long.parseLong(text);
            }
            if (old instanceof Double) {
                return Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            // 不是数字时按文字保存
        }
        return text;
    }
}
