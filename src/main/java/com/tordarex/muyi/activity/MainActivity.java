package com.tordarex.muyi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordarex.muyi.R;
import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.util.AppUtils;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * The launcher: holds MainFragment as root and passes activity and permission results on to it.
 */
public class MainActivity extends SupportActivity {

    private MainFragment mainFragment;

    /**
     * SetTab stores the new tab data and sends this broadcast; MainFragment is built anew from it.
     */
    private final BroadcastReceiver loadTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().remove(mainFragment).commitNowAllowingStateLoss();
            loadMainFragment();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After a recreate the app starts again from its tabs: MainFragment builds its bar and tabs
        // only when it has no TabFragment children, so the saved fragments are not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        loadMainFragment();
        LocalBroadcastManager.getInstance(this).registerReceiver(loadTabReceiver, new IntentFilter("com.tordarex.load.tab"));
    }

    private void loadMainFragment() {
        mainFragment = MainFragment.newInstance();
        AppUtils.setMainFragment(mainFragment);
        loadRootFragment(R.id.fl_container, mainFragment);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadTabReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
