/*
 * Edits three stored preferences. initData fills the fields from the current values: the server
 * address through RequestManager, the protocol with a default of "hdl", and the switch with a
 * default of off. The save button writes them back under "server_url", "live_play_protocol" and
 * "change_music", then closes the screen. initView must run before initData, since initData writes
 * into the views initView finds.
 */
package qsbk.app.remix.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import qsbk.app.core.b.RequestManager;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;

/**
 * The hidden settings screen (ten taps on the icon in settings): the server address and the live
 * play protocol the app reads, and whether a long press on a clip changes its music.
 */
public class RemixConfigActivity extends BaseActivity {

    private EditText mServerUrl;
    private EditText mLiveProtocol;
    private Switch mChangeMusic;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_remix_config;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.config_title));
        mServerUrl = (EditText) findViewById(R.id.et_server_url);
        mLiveProtocol = (EditText) findViewById(R.id.et_live_play_protocol);
        mChangeMusic = (Switch) findViewById(R.id.sw_change_music);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are trimmed before storing, and a blank field is stored as it is
                // rather than skipped.
                PreferenceManager.instance().putString("server_url", mServerUrl.getText().toString().trim());
                PreferenceManager.instance().putString("live_play_protocol", mLiveProtocol.getText().toString().trim());
                PreferenceManager.instance().putBoolean("change_music", mChangeMusic.isChecked());
                // Only this button saves, so leaving the screen any other way writes nothing.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // The address is read through RequestManager, not from the "server_url" key that the save
        // button writes.
        mServerUrl.setText(RequestManager.getServerUrl());
        mLiveProtocol.setText(PreferenceManager.instance().getString("live_play_protocol", "hdl"));
        mChangeMusic.setChecked(PreferenceManager.instance().getBoolean("change_music", false));
    }
}
